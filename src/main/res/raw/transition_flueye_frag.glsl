precision mediump float;
varying highp vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform sampler2D uTexture_1;
uniform float uProgress;
vec4 fromColor(vec2 p) { return texture2D(uTexture_1, p); }
vec4 toColor(vec2 p) { return texture2D(sTexture, p); }
// a lens bulge at the centre while cross-fading
void main() {
  vec2 uv = vTextureCoord;
  vec2 d = uv - 0.5;
  vec2 p = uv - d * sin(uProgress * 3.1416) * (0.5 - length(d));
  gl_FragColor = mix(fromColor(p), toColor(p), uProgress);
}
