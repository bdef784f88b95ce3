precision mediump float;
varying highp vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform sampler2D uTexture_1;
uniform float uProgress;
vec4 fromColor(vec2 p) { return texture2D(uTexture_1, p); }
vec4 toColor(vec2 p) { return texture2D(sTexture, p); }
// vertical blinds open onto to
void main() {
  vec2 uv = vTextureCoord;
  float m = step(fract(uv.x * 10.0), uProgress);
  gl_FragColor = mix(fromColor(uv), toColor(uv), m);
}
