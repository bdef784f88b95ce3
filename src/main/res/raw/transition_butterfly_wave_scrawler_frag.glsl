precision mediump float;
varying highp vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform sampler2D uTexture_1;
uniform float uProgress;
vec4 fromColor(vec2 p) { return texture2D(uTexture_1, p); }
vec4 toColor(vec2 p) { return texture2D(sTexture, p); }
// wavy distortion while cross-fading
void main() {
  vec2 uv = vTextureCoord;
  float w = sin(uProgress * 3.1416) * 0.05;
  vec2 p = uv + w * vec2(sin(uv.y * 25.0), cos(uv.x * 25.0));
  gl_FragColor = mix(fromColor(p), toColor(p), uProgress);
}
