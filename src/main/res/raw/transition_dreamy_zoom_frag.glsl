precision mediump float;
varying highp vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform sampler2D uTexture_1;
uniform float uProgress;
vec4 fromColor(vec2 p) { return texture2D(uTexture_1, p); }
vec4 toColor(vec2 p) { return texture2D(sTexture, p); }
// turning zoom into the centre while cross-fading
void main() {
  vec2 uv = vTextureCoord - 0.5;
  float a = sin(uProgress * 3.1416) * 0.5;
  vec2 p = mat2(cos(a), -sin(a), sin(a), cos(a)) * uv / (1.0 + a) + 0.5;
  gl_FragColor = mix(fromColor(p), toColor(p), uProgress);
}
