precision mediump float;
varying highp vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform sampler2D uTexture_1;
uniform float uProgress;
vec4 fromColor(vec2 p) { return texture2D(uTexture_1, p); }
vec4 toColor(vec2 p) { return texture2D(sTexture, p); }
// vertical ripples while cross-fading
void main() {
  vec2 uv = vTextureCoord;
  float w = sin(uProgress * 3.1416) * 0.03;
  vec2 p = uv + vec2(0.0, sin(uv.x * 30.0) * w);
  gl_FragColor = mix(fromColor(p), toColor(p), uProgress);
}
