// vibrant: colours through the blowout, overlay and vibrant lookup strips, by strength
precision mediump float;
varying highp vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform sampler2D inputImageTexture1;
uniform sampler2D inputImageTexture2;
uniform sampler2D inputImageTexture3;
uniform float strength;
vec3 lookup(sampler2D map, vec3 c) {
  return vec3(texture2D(map, vec2(c.r, 0.5)).r, texture2D(map, vec2(c.g, 0.5)).g, texture2D(map, vec2(c.b, 0.5)).b);
}
void main() {
  vec4 src = texture2D(sTexture, vTextureCoord);
  vec3 c = lookup(inputImageTexture1, src.rgb);
  c = lookup(inputImageTexture2, c);
  c = lookup(inputImageTexture3, c);
  gl_FragColor = vec4(mix(src.rgb, c, strength), src.a);
}
