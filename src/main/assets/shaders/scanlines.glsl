// darker lines between the lines of the picture, as on a tube
#pragma id shader_scanlines
#pragma parameter SCANLINE_WEIGHT "Scanline weight" 0.5 0.0 1.0 0.02
#pragma parameter BRIGHTNESS "Brightness" 1.0 0.5 1.5 0.02
precision mediump float;
uniform sampler2D tex;
uniform float SCANLINE_WEIGHT;
uniform float BRIGHTNESS;
uniform vec2 size;
varying vec2 uv;
void main() {
  float line = mod(floor(uv.y * size.y * 2.0), 2.0);
  gl_FragColor = texture2D(tex, uv) * BRIGHTNESS * (1.0 - line * SCANLINE_WEIGHT);
}
