precision mediump float;
varying highp vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform sampler2D uTexture_1;
uniform float uProgress;
vec4 fromColor(vec2 p) { return texture2D(uTexture_1, p); }
vec4 toColor(vec2 p) { return texture2D(sTexture, p); }
// a clock hand sweeps to in around the centre
void main() {
  vec2 uv = vTextureCoord;
  vec2 d = uv - 0.5;
  float a = (atan(d.x, -d.y) + 3.1416) / 6.2832;
  gl_FragColor = a < uProgress ? toColor(uv) : fromColor(uv);
}
