precision mediump float;
varying highp vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform sampler2D uTexture_1;
uniform float uProgress;
vec4 fromColor(vec2 p) { return texture2D(uTexture_1, p); }
vec4 toColor(vec2 p) { return texture2D(sTexture, p); }
// tiles grow to the middle, then shrink on to
void main() {
  vec2 uv = vTextureCoord;
  float n = mix(100.0, 8.0, sin(uProgress * 3.1416));
  vec2 p = (floor(uv * n) + 0.5) / n;
  gl_FragColor = mix(fromColor(p), toColor(p), step(0.5, uProgress));
}
