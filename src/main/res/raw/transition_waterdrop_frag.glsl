precision mediump float;
varying highp vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform sampler2D uTexture_1;
uniform float uProgress;
vec4 fromColor(vec2 p) { return texture2D(uTexture_1, p); }
vec4 toColor(vec2 p) { return texture2D(sTexture, p); }
// a drop falls in the centre and its wave carries to outwards
void main() {
  vec2 uv = vTextureCoord;
  vec2 d = uv - 0.5;
  float len = length(d);
  if (len <= uProgress) {
    vec2 p = uv + d * sin(len * 30.0 - uProgress * 30.0) * 0.03;
    gl_FragColor = mix(fromColor(p), toColor(uv), uProgress);
  } else {
    gl_FragColor = fromColor(uv);
  }
}
