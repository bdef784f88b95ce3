precision mediump float;
varying highp vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform sampler2D uTexture_1;
uniform float uProgress;
vec4 fromColor(vec2 p) { return texture2D(uTexture_1, p); }
vec4 toColor(vec2 p) { return texture2D(sTexture, p); }
// both shrink into side by side cards, then to grows back
void main() {
  vec2 uv = vTextureCoord;
  float s = 1.0 - sin(uProgress * 3.1416) * 0.3;
  vec2 p = (uv - 0.5) / s + 0.5;
  bool inside = p.x >= 0.0 && p.x <= 1.0 && p.y >= 0.0 && p.y <= 1.0;
  vec4 c = uProgress < 0.5 ? fromColor(p) : toColor(p);
  gl_FragColor = inside ? c : vec4(0.0, 0.0, 0.0, 1.0);
}
