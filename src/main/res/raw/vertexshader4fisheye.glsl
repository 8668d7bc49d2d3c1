uniform mat4 u_MVPMatrix;
uniform int modetype;
attribute vec4 a_Position;
attribute vec2 a_TexCoordinate0;
attribute vec2 a_TexCoordinate1;
attribute vec2 a_TexCoordinate2;
attribute vec2 a_TexCoordinate3;
varying vec2 v_TexCoordinate0;
varying vec2 v_TexCoordinate1;
varying vec2 v_TexCoordinate2;
varying vec2 v_TexCoordinate3;
varying float v_Longitude;

void main() {
    v_TexCoordinate0 = a_TexCoordinate0;
    v_TexCoordinate1 = a_TexCoordinate1;
    v_TexCoordinate2 = a_TexCoordinate2;
    v_TexCoordinate3 = a_TexCoordinate3;
    // Longitude of the vertex in degrees: from x on the flat grid, else around the sphere's y axis.
    if (modetype == 2) {
        v_Longitude = (a_Position.x + 1.0) * 180.0;
    } else {
        v_Longitude = degrees(atan(-a_Position.x, a_Position.z));
    }
    gl_Position = u_MVPMatrix * a_Position;
}
