precision mediump float;
varying highp vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform sampler2D uTexture_1;
uniform float uProgress;
vec4 fromColor(vec2 p) { return texture2D(uTexture_1, p); }
vec4 toColor(vec2 p) { return texture2D(sTexture, p); }
// from falls and bounces off the bottom, showing to behind it
void main() {
  vec2 uv = vTextureCoord;
  float y = uProgress * 1.2 - abs(sin(uProgress * 9.42)) * 0.2 * (1.0 - uProgress);
  vec2 p = uv + vec2(0.0, y);
  gl_FragColor = p.y > 1.0 ? toColor(uv) : fromColor(p);
}
