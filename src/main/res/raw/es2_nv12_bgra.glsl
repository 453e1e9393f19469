precision mediump float;
varying vec2 vTexCoord;
uniform sampler2D uTextureY;
uniform sampler2D uTextureUV;

void main() {
    float y = texture2D(uTextureY, vTexCoord).r;
    float u = texture2D(uTextureUV, vTexCoord).r;
    float v = texture2D(uTextureUV, vTexCoord).a;
    vec3 yuv = vec3(y - 0.0625, u - 0.5, v - 0.5);
    vec3 rgb = mat3(1.164, 1.164, 1.164,
                    0.0, -0.392, 2.017,
                    1.596, -0.813, 0.0) * yuv;
    gl_FragColor = vec4(clamp(rgb.b, 0.0, 1.0), clamp(rgb.g, 0.0, 1.0), clamp(rgb.r, 0.0, 1.0), 1.0);
}
