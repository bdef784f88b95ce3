precision mediump float;
varying highp vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform sampler2D uTexture_1;
uniform float uProgress;
vec4 fromColor(vec2 p) { return texture2D(uTexture_1, p); }
vec4 toColor(vec2 p) { return texture2D(sTexture, p); }
// left to right warp: from stretches away as to arrives
void main() {
  vec2 uv = vTextureCoord;
  float x = smoothstep(0.0, 1.0, uProgress * 2.0 + uv.x - 1.0);
  gl_FragColor = mix(fromColor((uv - 0.5) * (1.0 - x) + 0.5), toColor((uv - 0.5) * x + 0.5), x);
}
