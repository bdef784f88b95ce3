precision mediump float;
varying highp vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform sampler2D uTexture_1;
uniform float uProgress;
vec4 fromColor(vec2 p) { return texture2D(uTexture_1, p); }
vec4 toColor(vec2 p) { return texture2D(sTexture, p); }
// pixels whose colours are close switch first
void main() {
  vec2 uv = vTextureCoord;
  vec4 a = fromColor(uv);
  vec4 b = toColor(uv);
  float m = step(distance(a.rgb, b.rgb) / 1.733, uProgress);
  gl_FragColor = mix(a, b, m);
}
