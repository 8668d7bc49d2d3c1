precision mediump float;
uniform sampler2D u_Texture;
uniform sampler2D SamplerY;
uniform sampler2D SamplerU;
uniform sampler2D SamplerV;
uniform mat3 colorConversionMatrix;
uniform float isYuv420;
uniform float useFliter;
uniform float brightness;
uniform float contrast;
uniform float saturation;
uniform float exposure;
uniform float gamma;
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
    if (useFliter > 0.5) {
        vec3 c = gl_FragColor.rgb * pow(2.0, exposure) + vec3(brightness);
        c = (c - 0.5) * contrast + 0.5;
        c = mix(vec3(dot(c, vec3(0.2125, 0.7154, 0.0721))), c, saturation);
        if (gamma > 0.0) {
            c = pow(max(c, 0.0), vec3(gamma));
        }
        gl_FragColor = vec4(clamp(c, 0.0, 1.0), gl_FragColor.a);
    }
}
