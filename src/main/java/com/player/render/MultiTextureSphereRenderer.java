/*
 * Renders a sphere textured from up to four fisheye lenses in one pass. setImage projects every
 * grid vertex once per lens through projectPoint, which rotates the sphere point by that lens's
 * yaw, pitch and roll and maps it into that lens's area of the image. The result is four
 * serpentine triangle-strip coordinate buffers. setTextureWithIndex loads the lens bitmaps, and
 * one of the shader init methods must run to get the program and variable locations. drawFrame
 * then binds each texture to its own unit and draws vertexCount strip vertices, doing nothing
 * until setImage has filled all four buffers.
 */
package com.player.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.player.data.panoramas.Image;
import com.player.media.ShaderLoader;
import com.player.ijkplane.Vector3;
import com.player.util.SphereUtil;
import com.player.util.TextureES;
import com.player.panoplayer.ViewMode;

import java.nio.FloatBuffer;

import org.opencv.core.Point;

public class MultiTextureSphereRenderer extends PanoramaMeshRenderer {
    /**
     * One coordinate buffer per lens, all laid out identically, so vertex k of the strip reads
     * entry k of each.
     */
    FloatBuffer texCoord0Buffer;     // Buffer for texture coordinates
    FloatBuffer texCoord1Buffer;
    FloatBuffer texCoord2Buffer;
    FloatBuffer texCoord3Buffer;
    // Handles to shader variables
    protected int texture0Location;
    protected int texture1Location;
    protected int texture2Location;
    protected int texture3Location;
    protected int texCoord0Location;
    protected int texCoord1Location;
    protected int texCoord2Location;
    protected int texCoord3Location;
    /**
     * Uniform that tells the shader how to read positions: drawFrame sets 2 for flat-line mode and
     * 1 otherwise.
     */
    protected int modeTypeLocation;

    int modeType = 1;
    /**
     * One texture per lens; the index matches the texture unit and coordinate buffer it is paired
     * with in drawFrame.
     */
    public TextureES[] textures = new TextureES[4];
    SphereUtil sphere;
    /**
     * Axes for the per-lens corrections in projectPoint: yaw about -z, pitch about -x, roll about
     * -y.
     */
    Vector3 yawAxis = new Vector3(0,0,-1);
    Vector3 pitchAxis = new Vector3(-1,0,0);
    Vector3 rollAxis = new Vector3(0,-1,0);

    public MultiTextureSphereRenderer() {
        sphere = new SphereUtil(lonSegments, latSegments);
        // All four textures exist from construction, so setTextureWithIndex and drawFrame can
        // index any of them.
        for (int i = 0;i < 4;i++) {
            textures[i] = new TextureES();
        }
    }

    @Override
    public void setImage(Image img) {
        // vertexCount is read after the base setImage runs, so the arrays are sized from what that
        // call sets up. Each grid column costs eight projectPoint calls: two rows times four
        // lenses.
        super.setImage(img);
        image = img;

        float[] texCoords0 = new float[vertexCount * 2];
        float[] texCoords1 = new float[vertexCount * 2];
        float[] texCoords2 = new float[vertexCount * 2];
        float[] texCoords3 = new float[vertexCount * 2];
        // Generate texture coordinates for each of the four lenses
        boolean direction = true;
        // Covers all latSegments rows; row i pairs grid rows i and i + 1, and every other row
        // reverses its column order so consecutive strip rows join end to end.
        for (int i = 0; i < latSegments; i++) {
            for (int j = 0; j <= lonSegments; j++) {
                // Four floats per column: (u, v) on row i, then on row i + 1.
                int texCoordIndex = (i * (lonSegments + 1) + j) * 4;
                Point point00 = new Point(0,0);
                Point point01 = new Point(0,0);
                Point point10 = new Point(0,0);
                Point point11 = new Point(0,0);
                Point point20 = new Point(0,0);
                Point point21 = new Point(0,0);
                Point point30 = new Point(0,0);
                Point point31 = new Point(0,0);

                if (direction) {
                    point00 = projectPoint(j, i, img, 0);
                    point01 = projectPoint(j, i+1, img, 0);
                    point10 = projectPoint(j, i, img, 1);
                    point11 = projectPoint(j, i+1, img, 1);
                    point20 = projectPoint(j, i, img, 2);
                    point21 = projectPoint(j, i+1, img, 2);
                    point30 = projectPoint(j, i, img, 3);
                    point31 = projectPoint(j, i+1, img, 3);
                }
                else {
                    point00 = projectPoint(lonSegments-j, i, img, 0);
                    point01 = projectPoint(lonSegments-j, i+1, img, 0);
                    point10 = projectPoint(lonSegments-j, i, img, 1);
                    point11 = projectPoint(lonSegments-j, i+1, img, 1);
                    point20 = projectPoint(lonSegments-j, i, img, 2);
                    point21 = projectPoint(lonSegments-j, i+1, img, 2);
                    point30 = projectPoint(lonSegments-j, i, img, 3);
                    point31 = projectPoint(lonSegments-j, i+1, img, 3);
                }

                // Every lens is normalised by the full image width and height, so all four centres
                // are expressed in the same image's pixel space.
                texCoords0[texCoordIndex] = (float)(point00.x/img.width);
                texCoords0[texCoordIndex + 1] = (float)(point00.y/img.height);

                texCoords0[texCoordIndex + 2] = (float)(point01.x/img.width);
                texCoords0[texCoordIndex + 3] = (float)(point01.y/img.height);

                // Texture coordinates
                texCoords1[texCoordIndex] = (float)(point10.x/img.width);
                texCoords1[texCoordIndex + 1] = (float)(point10.y/img.height);
                texCoords1[texCoordIndex + 2] = (float)(point11.x/img.width);
                texCoords1[texCoordIndex + 3] = (float)(point11.y/img.height);

                texCoords2[texCoordIndex] = (float)(point20.x/img.width);
                texCoords2[texCoordIndex + 1] = (float)(point20.y/img.height);

                texCoords2[texCoordIndex + 2] = (float)(point21.x/img.width);
                texCoords2[texCoordIndex + 3] = (float)(point21.y/img.height);

                texCoords3[texCoordIndex] = (float)(point30.x/img.width);
                texCoords3[texCoordIndex + 1] = (float)(point30.y/img.height);

                texCoords3[texCoordIndex + 2] = (float)(point31.x/img.width);
                texCoords3[texCoordIndex + 3] = (float)(point31.y/img.height);
            }
            direction = !direction;
        }
        texCoord0Buffer = toFloatBuffer(texCoords0);
        texCoord1Buffer = toFloatBuffer(texCoords1);
        texCoord2Buffer = toFloatBuffer(texCoords2);
        texCoord3Buffer = toFloatBuffer(texCoords3);
    }

    /**
     * Maps sphere grid point (lon, lat) to pixels for lens index 0 to 3. The sphere vector is
     * first turned by that lens's yaw, pitch and roll, given in degrees and each skipped when
     * zero. It is then converted with the same linear fisheye model for every lens; only the
     * angles, dr and centre differ per index. An index outside 0 to 3 applies no rotation and
     * returns (0, 0).
     */
    private org.opencv.core.Point projectPoint(int lon, int lat, Image img, int index) {
        float theta, phi;
        double x, y;

        // cal_sphere_xyz leaves its result in sphere.dx, dy and dz, which are copied into a fresh
        // vector that the rotations below work on.
        sphere.cal_sphere_xyz(lon, lat);
        Vector3 v = new Vector3();
        float dr = 0.0f;
        float centerX = 0.0f;
        float centerY = 0.0f;
        float fpX = 0.0f;
        float fpY = 0.0f;
        v.x = sphere.dx;
        v.y = sphere.dy;
        v.z = sphere.dz;
        switch (index) {
            // The order is yaw, then pitch, then roll; rotations about different axes don't
            // commute, so reordering changes the mapping.
            case 0:
                if (img.yaw != 0) {
                    sphere.Rotation(yawAxis, (float) Math.toRadians(img.yaw), v);
                }
                if (img.pitch != 0) {
                    sphere.Rotation(pitchAxis, (float) Math.toRadians(img.pitch), v);
                }
                if (img.roll != 0) {
                    sphere.Rotation(rollAxis, (float) Math.toRadians(img.roll), v);
                }
                break;
            case 1:
                if (img.yaw2 != 0) {
                    sphere.Rotation(yawAxis, (float) Math.toRadians(img.yaw2), v);
                }
                if (img.pitch2 != 0) {
                    sphere.Rotation(pitchAxis, (float) Math.toRadians(img.pitch2), v);
                }
                if (img.roll2 != 0) {
                    sphere.Rotation(rollAxis, (float) Math.toRadians(img.roll2), v);
                }
                break;
            case 2:
                if (img.yaw3 != 0) {
                    sphere.Rotation(yawAxis, (float) Math.toRadians(img.yaw3), v);
                }
                if (img.pitch3 != 0) {
                    sphere.Rotation(pitchAxis, (float) Math.toRadians(img.pitch3), v);
                }
                if (img.roll3 != 0) {
                    sphere.Rotation(rollAxis, (float) Math.toRadians(img.roll3), v);
                }
                break;
            case 3:
                if (img.yaw4 != 0) {
                    sphere.Rotation(yawAxis, (float) Math.toRadians(img.yaw4), v);
                }
                if (img.pitch4 != 0) {
                    sphere.Rotation(pitchAxis, (float) Math.toRadians(img.pitch4), v);
                }
                if (img.roll4 != 0) {
                    sphere.Rotation(rollAxis, (float) Math.toRadians(img.roll4), v);
                }
                break;

        }
        // theta is the angle from +y in degrees divided by half of img.degree, so 1 marks the edge
        // of the field; phi is the azimuth atan2(z, x). Example: degree 190 and a point 95 degrees
        // from +y give theta 1.
        theta = (float) Math.atan2(Math.sqrt(v.x * v.x + v.z * v.z), v.y);
        theta = (float) (theta / Math.PI * 180.0);
        theta = theta / (img.degree / 2.0f);
        phi = (float) Math.atan2(v.z, v.x);
        switch (index) {
            case 0:
                dr = img.dr;
                centerX = (float)this.image.centerx;
                centerY = (float)this.image.centery;
                // x and y stay in 0 to 1 while theta is at most 1, and scale into the square from
                // centre - dr to centre + dr. Example: dr 500 at centre (1500, 600) with theta 0.5
                // and phi 0 gives x 0.75, so fpX = 0.75 * 1000 + 1000 = 1750 and fpY = 600.
                x = 0.5 * (1 + theta * Math.cos(phi));
                y = 0.5 * (1 + theta * Math.sin(phi));
                fpX = (float) (x * dr * 2.0 + (centerX - dr));
                fpY = (float) (y * dr * 2.0 + (centerY - dr));
                break;
            case 1:
                dr = img.dr2;
                centerX = (float)this.image.centerx2;
                centerY = (float)this.image.centery2;
                x = 0.5 * (1 + theta * Math.cos(phi));
                y = 0.5 * (1 + theta * Math.sin(phi));
                fpX = (float) (x * dr * 2.0 + (centerX - dr));
                fpY = (float) (y * dr * 2.0 + (centerY - dr));
                break;
            case 2:
                dr = img.dr3;
                centerX = (float)this.image.centerx3;
                centerY = (float)this.image.centery3;
                x = 0.5 * (1 + theta * Math.cos(phi));
                y = 0.5 * (1 + theta * Math.sin(phi));
                fpX = (float) (x * dr * 2.0 + (centerX - dr));
                fpY = (float) (y * dr * 2.0 + (centerY - dr));
                break;
            case 3:
                dr = img.dr4;
                centerX = (float)this.image.centerx4;
                centerY = (float)this.image.centery4;
                x = 0.5 * (1 + theta * Math.cos(phi));
                y = 0.5 * (1 + theta * Math.sin(phi));
                fpX = (float) (x * dr * 2.0 + (centerX - dr));
                fpY = (float) (y * dr * 2.0 + (centerY - dr));
                break;
        }
        return new Point(fpX, fpY);
    }
    // Override the drawFrame method to bind all four textures
    @Override
    protected void drawFrame(float[] viewMatrix) {
        if (texCoord0Buffer == null || texCoord1Buffer == null || texCoord2Buffer == null || texCoord3Buffer == null)
            return;
        // Rebuilds only when switching into or out of flat-line mode, never when switching to
        // plane mode. It calls the base-class setImage rather than this override, so the four lens
        // coordinate buffers are not regenerated.
        if (!viewMode.equals(builtViewMode) && !viewMode.equals(ViewMode.VIEWMODE_PLANE) &&
                image.url != null && (builtViewMode.equals(ViewMode.VIEWMODEL_LINEFLAT) || viewMode.equals(ViewMode.VIEWMODEL_LINEFLAT))) {
            super.setImage(image);
            builtViewMode = viewMode;
        }
        // Sampler 0 reads unit 0, whose texture is bound unconditionally below; units 1 to 3 are
        // wired only when their bind() returns true.
        GLES20.glUniform1i(texture0Location, 0);
        // Enable vertex attribute array
        GLES20.glEnableVertexAttribArray(positionLocation);
        // Pass vertex data to OpenGL
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
        // mvpMatrix is projection times view, so the view transform acts on vertices first.
        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);
        // Bind texture
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        textures[0].bind();
        // Enable texture coordinate attribute array
        GLES20.glEnableVertexAttribArray(texCoord0Location);
        // Pass texture coordinate data to OpenGL
        GLES20.glVertexAttribPointer(texCoord0Location, 2, GLES20.GL_FLOAT, false, 0, texCoord0Buffer);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        // A lens whose bind() returns false leaves its sampler and coordinate attribute unset for
        // this frame.
        if (textures[1].bind()) {
            GLES20.glUniform1i(texture1Location, 1);
            // Enable texture coordinate attribute array
            GLES20.glEnableVertexAttribArray(texCoord1Location);
            // Pass texture coordinate data to OpenGL
            GLES20.glVertexAttribPointer(texCoord1Location, 2, GLES20.GL_FLOAT, false, 0, texCoord1Buffer);
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        if (textures[2].bind()) {
            GLES20.glUniform1i(texture2Location, 2);
            // Enable texture coordinate attribute array
            GLES20.glEnableVertexAttribArray(texCoord2Location);
            // Pass texture coordinate data to OpenGL
            GLES20.glVertexAttribPointer(texCoord2Location, 2, GLES20.GL_FLOAT, false, 0, texCoord2Buffer);
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glUniform1i(texture3Location, 3);
        if (textures[3].bind()) {
            GLES20.glUniform1i(texture2Location, 2);
            // Enable texture coordinate attribute array
            GLES20.glEnableVertexAttribArray(texCoord3Location);
            // Pass texture coordinate data to OpenGL
            GLES20.glVertexAttribPointer(texCoord3Location, 2, GLES20.GL_FLOAT, false, 0, texCoord3Buffer);
        }

        // Flat-line mode feeds 2-component positions with modetype 2, and other modes feed
        // 3-component positions with modetype 1, so vertices must hold data in the matching
        // layout.
        if (viewMode.equals(ViewMode.VIEWMODEL_LINEFLAT)){
            modeType = 2;
            GLES20.glUniform1i(modeTypeLocation, modeType);
            GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertices);
        }
        else {
            modeType = 1;
            GLES20.glUniform1i(modeTypeLocation, modeType);
            GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 0, vertices);
        }
        // Draw sphere
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
    }

    @Override
    protected void applyRotation(float[] rotationMatrix) {
        if (image != null) {
            Matrix.rotateM(rotationMatrix, 0, image.rx, 1f, 0f, 0f);
            Matrix.rotateM(rotationMatrix, 0, image.ry, 0f, 1f, 0f);
            Matrix.rotateM(rotationMatrix, 0, image.rz, 0f, 0f, 1f);
        }
    }

    @Override
    public void setTextureWithIndex(Bitmap bitmap, int index) {
        // index picks lens 0 to 3, which drawFrame binds to the texture unit of the same number;
        // any other index throws ArrayIndexOutOfBoundsException.
        textures[index].setPhoto(bitmap);
    }

    // Load the fisheye shaders and look up their variable locations
    @Override
    public void initDefaultShader(Context context) {
        // Load vertex and fragment shaders source code
        String vertexShaderSource = ShaderLoader.getVertexShaderFisheye(context);
        String fragmentShaderSource = ShaderLoader.getFragmentShaderFisheye(context);
        // Compile vertex and fragment shaders
        int vertexShader = ShaderLoader.compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource);
        int fragmentShader = ShaderLoader.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);
        // Link vertex and fragment shaders into a program
        String[] att = new String[]{"a_Position", "a_TexCoordinate0", "a_TexCoordinate1", "a_TexCoordinate2", "a_TexCoordinate3"};
        program = ShaderLoader.linkProgram(vertexShader, fragmentShader,
                att);
        // Get locations of shader variables
        mvpLocation = GLES20.glGetUniformLocation(program, "u_MVPMatrix");
        // modetype is looked up here so drawFrame can switch the position layout.
        modeTypeLocation = GLES20.glGetUniformLocation(program, "modetype");
        texture0Location = GLES20.glGetUniformLocation(program, "u_Texture0");
        texture1Location = GLES20.glGetUniformLocation(program, "u_Texture1");
        texture2Location = GLES20.glGetUniformLocation(program, "u_Texture2");
        texture3Location = GLES20.glGetUniformLocation(program, "u_Texture3");

        positionLocation = GLES20.glGetAttribLocation(program, "a_Position");
        texCoord0Location = GLES20.glGetAttribLocation(program, "a_TexCoordinate0");
        texCoord1Location = GLES20.glGetAttribLocation(program, "a_TexCoordinate1");
        texCoord2Location = GLES20.glGetAttribLocation(program, "a_TexCoordinate2");
        texCoord3Location = GLES20.glGetAttribLocation(program, "a_TexCoordinate3");
    }

    @Override
    public void initAltShader(Context context) {
        // Load vertex and fragment shaders source code
        String vertexShaderSource = ShaderLoader.getVertexShaderFisheye(context);
        String fragmentShaderSource = ShaderLoader.getFragmentShaderFisheyeVideo(context);

        // Compile vertex and fragment shaders
        int vertexShader = ShaderLoader.compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource);
        int fragmentShader = ShaderLoader.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);

        // Link vertex and fragment shaders into a program
        String[] att = new String[]{"a_Position", "a_TexCoordinate0", "a_TexCoordinate1", "a_TexCoordinate2", "a_TexCoordinate3"};
        program = ShaderLoader.linkProgram(vertexShader, fragmentShader,
                att);

        // Get locations of shader variables
        mvpLocation = GLES20.glGetUniformLocation(program, "u_MVPMatrix");
        texture0Location = GLES20.glGetUniformLocation(program, "u_Texture0");
        texture1Location = GLES20.glGetUniformLocation(program, "u_Texture1");
        texture2Location = GLES20.glGetUniformLocation(program, "u_Texture2");
        texture3Location = GLES20.glGetUniformLocation(program, "u_Texture3");

        positionLocation = GLES20.glGetAttribLocation(program, "a_Position");
        texCoord0Location = GLES20.glGetAttribLocation(program, "a_TexCoordinate0");
        texCoord1Location = GLES20.glGetAttribLocation(program, "a_TexCoordinate1");
        texCoord2Location = GLES20.glGetAttribLocation(program, "a_TexCoordinate2");
        texCoord3Location = GLES20.glGetAttribLocation(program, "a_TexCoordinate3");
    }
}
