#version 300 es
precision mediump float;
in vec2 vTexCoord;
uniform sampler2D uTextureY;
uniform sampler2D uTextureU;
uniform sampler2D uTextureV;
uniform int uPlane;
out vec4 fragColor;

void main() {
    fragColor = uPlane == 0 ? vec4(texture(uTextureY, vTexCoord).r, 0.0, 0.0, 1.0)
                      : vec4(texture(uTextureU, vTexCoord).r, texture(uTextureV, vTexCoord).r, 0.0, 1.0);
}
