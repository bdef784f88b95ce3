precision mediump float;
varying highp vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform sampler2D uTexture_1;
uniform float uProgress;
vec4 fromColor(vec2 p) { return texture2D(uTexture_1, p); }
vec4 toColor(vec2 p) { return texture2D(sTexture, p); }
// rings ripple out of the centre while cross-fading
void main() {
  vec2 uv = vTextureCoord;
  vec2 d = uv - 0.5;
  float len = length(d);
  vec2 p = uv + d / max(len, 0.001) * sin(len * 60.0 - uProgress * 30.0) * 0.02 * (1.0 - uProgress);
  gl_FragColor = mix(fromColor(p), toColor(uv), uProgress);
}
