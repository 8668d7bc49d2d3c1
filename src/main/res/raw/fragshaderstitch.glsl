precision mediump float;
uniform sampler2D u_Texture;
uniform sampler2D SamplerY;
uniform sampler2D SamplerU;
uniform sampler2D SamplerV;
uniform mat3 colorConversionMatrix;
uniform float isYuv420;

vec4 sampleColor(vec2 coord) {
    if (isYuv420 > 0.5) {
        vec3 yuv = vec3(texture2D(SamplerY, coord).r - 16.0 / 255.0,
                        texture2D(SamplerU, coord).r - 0.5,
                        texture2D(SamplerV, coord).r - 0.5);
        return vec4(colorConversionMatrix * yuv, 1.0);
    }
    return texture2D(u_Texture, coord);
}
uniform int modetype;
uniform float isright;
uniform float yaw0;
uniform float yaw1;
varying vec2 v_TexCoordinateA;
varying vec2 v_TexCoordinateB;
varying float v_Longitude;

float angleBetween(float a, float b) {
    float d = abs(mod(a - b, 360.0));
    return min(d, 360.0 - d);
}

void main() {
    float weightA;
    if (modetype == 3) {
        // front/back: each half is drawn from one lens
        weightA = 1.0 - isright;
    } else {
        // the lens whose yaw is nearer wins, blended over 10 degrees at the seam
        weightA = clamp(0.5 + (angleBetween(v_Longitude, yaw1) - angleBetween(v_Longitude, yaw0)) / 20.0, 0.0, 1.0);
    }
    gl_FragColor = mix(sampleColor(v_TexCoordinateB), sampleColor(v_TexCoordinateA), weightA);
}
