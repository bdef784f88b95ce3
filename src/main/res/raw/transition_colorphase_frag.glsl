precision mediump float;
varying highp vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform sampler2D uTexture_1;
uniform float uProgress;
vec4 fromColor(vec2 p) { return texture2D(uTexture_1, p); }
vec4 toColor(vec2 p) { return texture2D(sTexture, p); }
// red, green and blue change at different times
void main() {
  vec2 uv = vTextureCoord;
  vec4 m = smoothstep(vec4(0.0, 0.2, 0.4, 0.0), vec4(0.6, 0.8, 1.0, 1.0), vec4(uProgress));
  gl_FragColor = mix(fromColor(uv), toColor(uv), m);
}
