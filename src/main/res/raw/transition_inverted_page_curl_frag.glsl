precision mediump float;
varying highp vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform sampler2D uTexture_1;
uniform float uProgress;
vec4 fromColor(vec2 p) { return texture2D(uTexture_1, p); }
vec4 toColor(vec2 p) { return texture2D(sTexture, p); }
// a diagonal fold sweeps from the right with a shadow on its edge
void main() {
  vec2 uv = vTextureCoord;
  float edge = (1.0 - uProgress) * 2.0 - uv.y;
  float d = edge - uv.x;
  vec4 c = d > 0.0 ? fromColor(uv) : toColor(uv);
  gl_FragColor = vec4(c.rgb * (1.0 - 0.4 * (1.0 - smoothstep(0.0, 0.05, abs(d)))), c.a);
}
