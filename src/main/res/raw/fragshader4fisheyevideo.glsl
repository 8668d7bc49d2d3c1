#extension GL_OES_EGL_image_external : require
precision mediump float;
// The video frame holds all four lenses.
uniform samplerExternalOES u_Texture0;
uniform float yaw0;
uniform float yaw1;
uniform float yaw2;
uniform float yaw3;
varying vec2 v_TexCoordinate0;
varying vec2 v_TexCoordinate1;
varying vec2 v_TexCoordinate2;
varying vec2 v_TexCoordinate3;
varying float v_Longitude;

// Weight of a lens: 1 where it looks, falling to 0 at 90 degrees away.
float weight(float yaw) {
    float d = abs(mod(v_Longitude - yaw, 360.0));
    return max(1.0 - min(d, 360.0 - d) / 90.0, 0.0);
}

void main() {
    vec4 w = vec4(weight(yaw0), weight(yaw1), weight(yaw2), weight(yaw3));
    w /= max(w.x + w.y + w.z + w.w, 0.0001);
    gl_FragColor = texture2D(u_Texture0, v_TexCoordinate0) * w.x + texture2D(u_Texture0, v_TexCoordinate1) * w.y
            + texture2D(u_Texture0, v_TexCoordinate2) * w.z + texture2D(u_Texture0, v_TexCoordinate3) * w.w;
}
