precision mediump float;
varying highp vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform sampler2D uTexture_1;
uniform float uProgress;
vec4 fromColor(vec2 p) { return texture2D(uTexture_1, p); }
vec4 toColor(vec2 p) { return texture2D(sTexture, p); }
// from is squeezed to a line at the middle, uncovering to
void main() {
  vec2 uv = vTextureCoord;
  float h = 1.0 - uProgress;
  float y = (uv.y - 0.5) / max(h, 0.001) + 0.5;
  gl_FragColor = (y < 0.0 || y > 1.0) ? toColor(uv) : fromColor(vec2(uv.x, y));
}
