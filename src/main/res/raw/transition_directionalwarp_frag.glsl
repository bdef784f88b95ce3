precision mediump float;
varying highp vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform sampler2D uTexture_1;
uniform float uProgress;
vec4 fromColor(vec2 p) { return texture2D(uTexture_1, p); }
vec4 toColor(vec2 p) { return texture2D(sTexture, p); }
// diagonal soft wipe from the bottom left
void main() {
  vec2 uv = vTextureCoord;
  float d = (uv.x + uv.y) * 0.5;
  float m = smoothstep(-0.1, 0.0, uProgress * 1.1 - d);
  gl_FragColor = mix(fromColor(uv), toColor(uv), m);
}
