precision mediump float;
varying highp vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform sampler2D uTexture_1;
uniform float uProgress;
vec4 fromColor(vec2 p) { return texture2D(uTexture_1, p); }
vec4 toColor(vec2 p) { return texture2D(sTexture, p); }
// from fades to black, then black fades to to
void main() {
  vec2 uv = vTextureCoord;
  vec4 c = uProgress < 0.5 ? fromColor(uv) : toColor(uv);
  gl_FragColor = vec4(c.rgb * abs(uProgress * 2.0 - 1.0), c.a);
}
