precision mediump float;
uniform sampler2D u_Texture;
uniform sampler2D SamplerY;
uniform sampler2D SamplerU;
uniform sampler2D SamplerV;
uniform mat3 colorConversionMatrix;
uniform float isYuv420;
varying vec2 v_TexCoordinate;

void main() {
    if (isYuv420 > 0.5) {
        vec3 yuv = vec3(texture2D(SamplerY, v_TexCoordinate).r - 16.0 / 255.0,
                        texture2D(SamplerU, v_TexCoordinate).r - 0.5,
                        texture2D(SamplerV, v_TexCoordinate).r - 0.5);
        gl_FragColor = vec4(colorConversionMatrix * yuv, 1.0);
    } else {
        gl_FragColor = texture2D(u_Texture, v_TexCoordinate);
    }
}
