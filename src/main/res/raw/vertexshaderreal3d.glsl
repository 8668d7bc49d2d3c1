uniform mat4 u_MVPMatrix;
uniform int modetype;
attribute vec4 a_Position;
attribute vec2 a_TexCoordinateA;
attribute vec2 a_TexCoordinateB;
varying vec2 v_TexCoordinate;

void main() {
    // modetype 2 draws the right eye from the B coordinates
    v_TexCoordinate = modetype == 2 ? a_TexCoordinateB : a_TexCoordinateA;
    gl_Position = u_MVPMatrix * a_Position;
}
