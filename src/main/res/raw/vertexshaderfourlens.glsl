uniform mat4 u_MVPMatrix;
attribute vec4 a_Position;
attribute vec2 a_TexCoordinate0;
attribute vec2 a_TexCoordinate1;
attribute vec2 a_TexCoordinate2;
attribute vec2 a_TexCoordinate3;
attribute vec2 aw_TexCoordinate0;
attribute vec2 aw_TexCoordinate1;
attribute vec2 aw_TexCoordinate2;
attribute vec2 aw_TexCoordinate3;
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
    v_TexCoordinate0 = a_TexCoordinate0;
    v_TexCoordinate1 = a_TexCoordinate1;
    v_TexCoordinate2 = a_TexCoordinate2;
    v_TexCoordinate3 = a_TexCoordinate3;
    vw_TexCoordinate0 = aw_TexCoordinate0;
    vw_TexCoordinate1 = aw_TexCoordinate1;
    vw_TexCoordinate2 = aw_TexCoordinate2;
    vw_TexCoordinate3 = aw_TexCoordinate3;
    v_PositionX = a_Position.x;
    gl_Position = u_MVPMatrix * a_Position;
}
