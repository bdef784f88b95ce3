precision mediump float;
varying highp vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform sampler2D uTexture_1;
uniform float uProgress;
vec4 fromColor(vec2 p) { return texture2D(uTexture_1, p); }
vec4 toColor(vec2 p) { return texture2D(sTexture, p); }
// colour channels split apart in bands while cross-fading
void main() {
  vec2 uv = vTextureCoord;
  float s = sin(uProgress * 3.1416) * 0.03 * step(0.5, fract(uv.y * 20.0));
  vec4 a = vec4(fromColor(uv + vec2(s, 0.0)).r, fromColor(uv).g, fromColor(uv - vec2(s, 0.0)).b, 1.0);
  vec4 b = vec4(toColor(uv + vec2(s, 0.0)).r, toColor(uv).g, toColor(uv - vec2(s, 0.0)).b, 1.0);
  gl_FragColor = mix(a, b, uProgress);
}
