// pencil sketch: dark where the brightness changes between neighbours
precision mediump float;
varying highp vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform vec2 singleStepOffset;
float lum(vec2 p) { return dot(texture2D(sTexture, p).rgb, vec3(0.299, 0.587, 0.114)); }
void main() {
  float c = lum(vTextureCoord);
  float dx = lum(vTextureCoord + vec2(singleStepOffset.x, 0.0)) - lum(vTextureCoord - vec2(singleStepOffset.x, 0.0));
  float dy = lum(vTextureCoord + vec2(0.0, singleStepOffset.y)) - lum(vTextureCoord - vec2(0.0, singleStepOffset.y));
  float edge = clamp(length(vec2(dx, dy)) * 4.0, 0.0, 1.0);
  gl_FragColor = vec4(vec3(1.0 - edge) * mix(1.0, c, 0.2) + 0.1 * (1.0 - edge), 1.0);
}
