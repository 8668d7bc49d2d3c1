#extension GL_OES_EGL_image_external : require
precision mediump float;
uniform samplerExternalOES u_Texture;

vec4 sampleColor(vec2 coord) {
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
