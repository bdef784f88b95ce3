precision mediump float;
varying highp vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform sampler2D uTexture_1;
uniform float uProgress;
vec4 fromColor(vec2 p) { return texture2D(uTexture_1, p); }
vec4 toColor(vec2 p) { return texture2D(sTexture, p); }
// to shows in a circle growing from the centre
void main() {
  vec2 uv = vTextureCoord;
  float r = uProgress * 0.75;
  gl_FragColor = distance(uv, vec2(0.5)) < r ? toColor(uv) : fromColor(uv);
}
