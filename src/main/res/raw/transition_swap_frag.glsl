precision mediump float;
varying highp vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform sampler2D uTexture_1;
uniform float uProgress;
vec4 fromColor(vec2 p) { return texture2D(uTexture_1, p); }
vec4 toColor(vec2 p) { return texture2D(sTexture, p); }
// from slides out to the left as to slides in from the right
void main() {
  vec2 uv = vTextureCoord;
  gl_FragColor = uv.x < 1.0 - uProgress ? fromColor(uv + vec2(uProgress, 0.0)) : toColor(uv - vec2(1.0 - uProgress, 0.0));
}
