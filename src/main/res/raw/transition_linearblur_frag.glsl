precision mediump float;
varying highp vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform sampler2D uTexture_1;
uniform float uProgress;
vec4 fromColor(vec2 p) { return texture2D(uTexture_1, p); }
vec4 toColor(vec2 p) { return texture2D(sTexture, p); }
// both blur towards the middle while cross-fading
void main() {
  vec2 uv = vTextureCoord;
  float r = sin(uProgress * 3.1416) * 0.02;
  vec4 c = vec4(0.0);
  for (int i = -2; i <= 2; i++) {
    vec2 p = uv + vec2(float(i) * r, 0.0);
    c += mix(fromColor(p), toColor(p), uProgress);
  }
  gl_FragColor = c / 5.0;
}
