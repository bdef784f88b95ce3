precision mediump float;
varying highp vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform sampler2D uTexture_1;
uniform float uProgress;
vec4 fromColor(vec2 p) { return texture2D(uTexture_1, p); }
vec4 toColor(vec2 p) { return texture2D(sTexture, p); }
// from turns away to the left as to comes in from the right
void main() {
  vec2 uv = vTextureCoord;
  float edge = 1.0 - uProgress;
  if (uv.x < edge) {
    gl_FragColor = fromColor(vec2(uv.x / edge, uv.y));
  } else {
    gl_FragColor = toColor(vec2((uv.x - edge) / uProgress, uv.y));
  }
}
