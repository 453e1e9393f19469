#version 300 es
precision mediump float;
in vec2 vTexCoord;
uniform sampler2D uTexture;
uniform int uPlane;
out vec4 fragColor;

void main() {
    vec3 rgb = texture(uTexture, vTexCoord).bgr;
    float y = dot(rgb, vec3(0.257, 0.504, 0.098)) + 0.0625;
    float u = dot(rgb, vec3(-0.148, -0.291, 0.439)) + 0.5;
    float v = dot(rgb, vec3(0.439, -0.368, -0.071)) + 0.5;
    // The luma pass writes Y, the chroma pass writes the interleaved U and V.
    fragColor = uPlane == 0 ? vec4(y, 0.0, 0.0, 1.0) : vec4(u, v, 0.0, 1.0);
}
