precision mediump float;
varying vec2 vTexCoord;
uniform sampler2D uTextureY;
uniform sampler2D uTextureU;
uniform sampler2D uTextureV;
uniform int uPlane;

void main() {
    gl_FragColor = uPlane == 0 ? vec4(texture2D(uTextureY, vTexCoord).r, 0.0, 0.0, 1.0)
                      : vec4(texture2D(uTextureU, vTexCoord).r, texture2D(uTextureV, vTexCoord).r, 0.0, 1.0);
}
