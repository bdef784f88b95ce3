precision mediump float;
varying highp vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform sampler2D uTexture_1;
uniform float uProgress;
vec4 fromColor(vec2 p) { return texture2D(uTexture_1, p); }
vec4 toColor(vec2 p) { return texture2D(sTexture, p); }
// from zooms into the centre, fading out to to
void main() {
  vec2 uv = vTextureCoord;
  vec2 p = (uv - 0.5) * (1.0 - uProgress * 0.8) + 0.5;
  gl_FragColor = mix(fromColor(p), toColor(uv), smoothstep(0.5, 1.0, uProgress));
}
