#extension GL_OES_EGL_image_external : require
precision mediump float;
// One video texture per lens, and a blend texture whose quarters weight the lenses.
uniform samplerExternalOES u_Texture0;
uniform samplerExternalOES u_Texture1;
uniform samplerExternalOES u_Texture2;
uniform samplerExternalOES u_Texture3;
uniform sampler2D uw_Texture;
uniform int modetype;
uniform float xlimt;
varying vec2 v_TexCoordinate0;
varying vec2 v_TexCoordinate1;
varying vec2 v_TexCoordinate2;
varying vec2 v_TexCoordinate3;
varying vec2 vw_TexCoordinate0;
varying vec2 vw_TexCoordinate1;
varying vec2 vw_TexCoordinate2;
varying vec2 vw_TexCoordinate3;
varying float v_PositionX;

void main() {
    if (modetype == 2) {
        // flat: the lenses side by side, each a quarter of -xlimt..xlimt
        float lens = floor((v_PositionX + xlimt) * 2.0 / xlimt);
        if (lens < 0.5) {
            gl_FragColor = texture2D(u_Texture0, v_TexCoordinate0);
        } else if (lens < 1.5) {
            gl_FragColor = texture2D(u_Texture1, v_TexCoordinate1);
        } else if (lens < 2.5) {
            gl_FragColor = texture2D(u_Texture2, v_TexCoordinate2);
        } else {
            gl_FragColor = texture2D(u_Texture3, v_TexCoordinate3);
        }
    } else {
        vec4 w = vec4(texture2D(uw_Texture, vw_TexCoordinate0).r, texture2D(uw_Texture, vw_TexCoordinate1).r,
                texture2D(uw_Texture, vw_TexCoordinate2).r, texture2D(uw_Texture, vw_TexCoordinate3).r);
        w /= max(w.x + w.y + w.z + w.w, 0.0001);
        gl_FragColor = texture2D(u_Texture0, v_TexCoordinate0) * w.x + texture2D(u_Texture1, v_TexCoordinate1) * w.y
                + texture2D(u_Texture2, v_TexCoordinate2) * w.z + texture2D(u_Texture3, v_TexCoordinate3) * w.w;
    }
}
