uniform mat4 u_MVPMatrix;
uniform mediump int modetype;
attribute vec4 a_Position;
attribute vec2 a_TexCoordinateA;
attribute vec2 a_TexCoordinateB;
varying vec2 v_TexCoordinateA;
varying vec2 v_TexCoordinateB;
varying float v_Longitude;

void main() {
    v_TexCoordinateA = a_TexCoordinateA;
    v_TexCoordinateB = a_TexCoordinateB;
    // Longitude of the vertex in degrees: from x on the flat grid, else around the sphere's y axis.
    if (modetype == 2) {
        v_Longitude = (a_Position.x + 1.0) * 180.0;
    } else {
        v_Longitude = degrees(atan(-a_Position.x, a_Position.z));
    }
    gl_Position = u_MVPMatrix * a_Position;
}
