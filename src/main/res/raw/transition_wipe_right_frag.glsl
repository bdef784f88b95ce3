precision mediump float;
varying highp vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform sampler2D uTexture_1;
uniform float uProgress;
vec4 fromColor(vec2 p) { return texture2D(uTexture_1, p); }
vec4 toColor(vec2 p) { return texture2D(sTexture, p); }
// to is wiped in from the left edge
void main() {
  vec2 uv = vTextureCoord;
  gl_FragColor = uv.x < uProgress ? toColor(uv) : fromColor(uv);
}
