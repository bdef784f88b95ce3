precision mediump float;
varying highp vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform sampler2D uTexture_1;
uniform float uProgress;
vec4 fromColor(vec2 p) { return texture2D(uTexture_1, p); }
vec4 toColor(vec2 p) { return texture2D(sTexture, p); }
// to pushes from out to the left
void main() {
  vec2 uv = vTextureCoord;
  vec2 p = uv + vec2(uProgress, 0.0);
  gl_FragColor = p.x > 1.0 ? toColor(p - vec2(1.0, 0.0)) : fromColor(p);
}
