/*
 * Builds two sets of texture coordinates that map each point of a latitude/longitude sphere grid
 * into one of two circular fisheye regions of the source image, A and B, and then draws the
 * inherited mesh with them in the current view mode. setImage turns grid points into 3D directions
 * through SphereUtil and rotates each by that region's own yaw, pitch and roll. It then bends the
 * radius with the lens distortion table and normalizes the result to the image size. drawFrame
 * relies on the shader locations stored by initDefaultShader or initAltShader. It rebuilds the
 * coordinates through setImage when the view mode changes, and skips drawing while the buffers it
 * needs are null.
 */
package com.player.render;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.player.media.ShaderLoader;
import com.player.ijkplane.Vector3;
import com.player.data.panoramas.Image;
import com.player.util.DistortiondataStruct;
import com.player.util.SphereUtil;
import com.player.panoplayer.ViewMode;

import java.nio.FloatBuffer;

import org.opencv.core.Point;

public class FisheyeSphereRenderer extends PanoramaMeshRenderer {
    /**
     * Shader uniform and attribute locations, filled by initDefaultShader or initAltShader and
     * read in drawFrame.
     */
    protected int isRightLocation;
    protected int modeTypeLocation;

    protected int texCoordBLocation;
    protected int texCoordALocation;

    float unusedAngle;
    float unusedValueW;
    float unusedValueV;


    /**
     * Texture coordinates for region B (the second lens), laid out like texCoords, which holds
     * region A.
     */
    FloatBuffer frontBackTexBuffer;

    Vector3 forwardDir = new Vector3(0.0f, 0.0f, -1.0f);
    Vector3 rightDir = new Vector3(-1.0f, 0.0f, 0.0f);
    Vector3 upDir = new Vector3(0.0f, 1.0f, 0.0f);


    Vector3 tempVector = new Vector3();
    int modeType = 1;               //1为默认,2为平铺/前后,3为plane
    int isRight = 0;                //0为左,1为右

    SphereUtil sphereUtil;

    public FisheyeSphereRenderer() {
        // The grid height given here is replaced in setImage, which sets it to a full or a half
        // grid depending on the view mode.
        sphereUtil = new SphereUtil(lonSegments, latSegments);
    }

    DistortiondataStruct distortionData;

    @Override
    public void setImage(Image image){
        super.setImage(image);
        this.image = image;
        // sphereProjectPoint reads this distortion table, so it must be rebuilt from the new image
        // before the projection loop below.
        distortionData = new DistortiondataStruct(this.image);

        // Each grid row gives lonSegments + 1 columns with two vertices each (top and bottom edge
        // of the row). For example, lonSegments = 4 and latSegments = 2 give 5 * 2 * 2 = 20
        // vertices.
        vertexCount = (lonSegments + 1) * latSegments * 2;
        float[] textureCoordsA = null;
        float[] textureCoordsB = null;
        int height;
        // Front/back mode only fills half the rows, sized by the inherited halfVertexCount. Both
        // buffers are cleared first so drawFrame skips frames until the new ones are assigned.
        if (viewMode.equals(ViewMode.VIEWMODE_FRONTBACK)) {
            texCoords = null;
            frontBackTexBuffer = null;
            sphereUtil.setHeight((int) (latSegments * 0.5f));
            textureCoordsA = new float[halfVertexCount * 2];
            textureCoordsB = new float[halfVertexCount * 2];
            height = (int) (latSegments * 0.5f);
        }else{
            texCoords = null;
            frontBackTexBuffer = null;
            sphereUtil.setHeight(latSegments);
            textureCoordsA = new float[vertexCount * 2];
            textureCoordsB = new float[vertexCount * 2];
            height = latSegments;
        }
        // the column direction alternates from row to row
        int forwardRow = 1;
        Point pA0;
        Point pA1;
        Point pB0;
        Point pB1;
        // Rows whose flag is 0 walk the columns from lonSegments down to 0, so the coordinate
        // order must match the serpentine vertex order of the single triangle strip drawn in
        // drawFrame.
        for (int lat = 0; lat < height; lat++) {
            for (int lon = 0; lon <= lonSegments; lon++) {
                // Each column stores 4 floats: (u,v) for the row's top vertex and (u,v) for its
                // bottom vertex. With lonSegments = 4, lat = 1 and lon = 2, idx = (5 + 2) * 4 =
                // 28.
                int idx = (lat * (lonSegments + 1) + lon) * 4;
                pA0 = new Point(0,0);
                pA1 = new Point(0,0);
                pB0 = new Point(0,0);
                pB1 = new Point(0,0);
                if(forwardRow!= 0) {
                    // The same grid point is projected twice: once with region A's rotation and
                    // circle (false) and once with region B's (true).
                    pA0 = sphereProjectPoint(lon, lat, this.image, false);
                    pA1 = sphereProjectPoint(lon, lat + 1, this.image, false);

                    pB0 = sphereProjectPoint(lon, lat, this.image, true);
                    pB1 = sphereProjectPoint(lon, lat + 1, this.image, true);
                }else{
                    pA0 = sphereProjectPoint(lonSegments - lon, lat, this.image, false);
                    pA1 = sphereProjectPoint(lonSegments - lon, lat + 1, this.image, false);

                    pB0 = sphereProjectPoint(lonSegments - lon, lat, this.image, true);
                    pB1 = sphereProjectPoint(lonSegments - lon, lat + 1, this.image, true);
                }
                // Pixel positions are divided by the image size to give 0..1 texture coordinates.
                textureCoordsA[idx] = (float)(pA0.x/this.image.width);
                textureCoordsA[idx + 1] = (float)(pA0.y/this.image.height);
                textureCoordsA[idx + 2] = (float)(pA1.x/this.image.width);
                textureCoordsA[idx + 3] = (float)(pA1.y/this.image.height);
                textureCoordsB[idx] = (float)(pB0.x/this.image.width);
                textureCoordsB[idx + 1] = (float)(pB0.y/this.image.height);
                textureCoordsB[idx + 2] = (float)(pB1.x/this.image.width);
                textureCoordsB[idx + 3] = (float)(pB1.y/this.image.height);
            }
            forwardRow = forwardRow == 0 ? 1 : 0;
        }
        // The buffers are only replaced once every row has been computed.
        texCoords = toFloatBuffer(textureCoordsA);
        frontBackTexBuffer = toFloatBuffer(textureCoordsB);
    }

    /**
     * Maps grid point (lon, lat) to a pixel position in the chosen fisheye circle. cal_sphere_xyz
     * leaves its result in sphereUtil.dx/dy/dz, so it must run just before those fields are read.
     * The direction is rotated about -z (yaw), then -x (pitch), then -y (roll), and an angle of
     * zero skips its rotation.
     */
    private Point sphereProjectPoint(int lon, int lat, Image image, boolean isbeh){
        sphereUtil.cal_sphere_xyz(lon, lat);
        float dx = 0;
        float dy = 0;
        float dz = 0;
        // A fresh local vector, so the rotations of one call never carry over into the next.
        Vector3 tempVector = new Vector3();

        tempVector.x = sphereUtil.dx;
        tempVector.y = sphereUtil.dy;
        tempVector.z = sphereUtil.dz;

        if(isbeh){
            if(image.yaw2 != 0) {
                sphereUtil.Rotation(new Vector3(0.0f, 0.0f, -1.0f), (float) Math.toRadians(image.yaw2), tempVector);
            }
            if(image.pitch2 != 0) {
                sphereUtil.Rotation(new Vector3(-1.0f, 0.0f, 0.0f), (float) Math.toRadians(image.pitch2), tempVector);
            }
            if(image.roll2 != 0) {
                sphereUtil.Rotation(new Vector3(0.0f, -1.0f, 0.0f), (float) Math.toRadians(image.roll2), tempVector);
            }
        }else{
            if(image.yaw != 0) {
                sphereUtil.Rotation(new Vector3(0.0f, 0.0f, -1.0f), (float) Math.toRadians(image.yaw), tempVector);
            }
            if(image.pitch != 0) {
                sphereUtil.Rotation(new Vector3(-1.0f, 0.0f, 0.0f), (float) Math.toRadians(image.pitch), tempVector);
            }
            if(image.roll != 0) {
                sphereUtil.Rotation(new Vector3(0.0f, -1.0f, 0.0f), (float) Math.toRadians(image.roll), tempVector);
            }
        }

        dx = tempVector.x;
        dy = tempVector.y;
        dz = tempVector.z;

        // Angle in degrees between the direction and the +y axis, which is the lens axis here: dy
        // = 1 gives 0° and a point with dy = 0 gives 90°.
        float angle = (float) ((float) Math.atan2(Math.sqrt((dx * dx) + (dz * dz)), dy) / Math.PI * 180.0);
        // The radius is normalized by the distortion at half the lens field of view, so a point at
        // exactly degree/2 lands on the circle edge (r1 = 1). With degree = 200, the denominator
        // is the value at 100°.
        float r1 = distortionData.GetDistortValue(angle, image.device)/ distortionData.GetDistortValue(image.degree/2.0f, image.device);
        float azimuth = (float)Math.atan2(dz, dx);

        float texX = 0f;
        float texY = 0f;

        if(isbeh) {
            // Equals center + dr * r1 * cos/sin(azimuth). r1 = 0 gives the circle center, and r1 =
            // 1 with azimuth 0 gives centerx + dr.
            texX = (float)(0.5f*(1.0d+r1*Math.cos(azimuth))*image.dr2*2 + (this.image.centerx2 - image.dr2));
            texY = (float)(0.5f*(1.0d+r1*Math.sin(azimuth))*image.dr2*2 + (this.image.centery2 - image.dr2));
        }else{
            texX = (float)(0.5f*(1.0d+r1*Math.cos(azimuth))*image.dr*2 + (this.image.centerx - image.dr));
            texY = (float)(0.5f*(1.0d+r1*Math.sin(azimuth))*image.dr*2 + (this.image.centery - image.dr));
        }

        // Rescales from the original image's pixel space to the current image size.
        float pixX = texX*image.width/image.originwidth;
        float pixY = texY*image.height/image.originheight;
        return new Point(pixX, pixY);
    }



    /**
     * Sets the texture and MVP (projection times the given matrix) and then draws one pass for the
     * current view mode. modeType and isRight are uploaded before each draw so the shader knows
     * which layout and which coordinate attribute to use.
     */
    @Override
    protected void drawFrame(float[] matrix)
    {
        if(texture!=null) {
            synchronized (this) {
                texture.bind();
            }
        }                                              //纹理
        GLES20.glUniform1i(textureLocation, 0);
        GLES20.glEnableVertexAttribArray(positionLocation);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, matrix, 0);                                //将视图矩阵和投影矩阵相乘得到模型视图矩阵
        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);                                 //着色器和模型视图矩阵
        // A mode change other than PLANE rebuilds the meshes only once the image has a url.
        // builtViewMode records the mode that was built.
        if (!viewMode.equals(builtViewMode) && !viewMode.equals(ViewMode.VIEWMODE_PLANE) && image.url!=null) {
            setImage(image);
            builtViewMode = viewMode;
        }

        // builtViewMode is set to PLANE here so that switching back to any other mode differs from
        // it and triggers a rebuild above. A false result from updatePlaneMesh skips the frame.
        if (viewMode.equals(ViewMode.VIEWMODE_PLANE)) {
            builtViewMode = viewMode;
            if(updatePlaneMesh() == false){
                return;
            }
            modeType = 3;
            GLES20.glUniform1i(modeTypeLocation, modeType);
            isRight = 0;
            GLES20.glUniform1i(isRightLocation, isRight);
            GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, planeVertices);
            GLES20.glEnableVertexAttribArray(texCoordALocation);
            GLES20.glVertexAttribPointer(texCoordALocation, 2, GLES20.GL_FLOAT, false, 0, planeTexCoords);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }
        else if (viewMode.equals(ViewMode.VIEWMODEL_LINEFLAT)) {
            if (texCoords == null) {
                return;
            }
            modeType = 2;
            GLES20.glUniform1i(modeTypeLocation, modeType);
            isRight = 0;
            GLES20.glUniform1i(isRightLocation, isRight);
            GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertices); //着色器 坐标
            GLES20.glEnableVertexAttribArray(texCoordALocation);
            GLES20.glVertexAttribPointer(texCoordALocation, 2, GLES20.GL_FLOAT, false, 0, texCoords);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
        }
        else if (viewMode.equals(ViewMode.VIEWMODE_FRONTBACK)) {
            if (texCoords == null) {
                return;
            }
            if(frontBackTexBuffer == null){
                return;
            }
            modeType = 2;
            GLES20.glUniform1i(modeTypeLocation, modeType);
            isRight = 0;
            GLES20.glUniform1i(isRightLocation, isRight);
            GLES20.glEnableVertexAttribArray(texCoordALocation);
            GLES20.glVertexAttribPointer(texCoordALocation, 2, GLES20.GL_FLOAT, false, 0, texCoords);            //texture     GL_FLOAT
            GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertices);             //shader position
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, halfVertexCount);

            isRight = 1;
            GLES20.glUniform1i(isRightLocation, isRight);
            GLES20.glEnableVertexAttribArray(texCoordBLocation);
            GLES20.glVertexAttribPointer(texCoordBLocation, 2, GLES20.GL_FLOAT, false, 0, frontBackTexBuffer);
            GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, verticesBack); //着色器 坐标
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, halfVertexCount);
        }
        else{
            if (texCoords == null) {
                return;
            }
            if(frontBackTexBuffer == null){
                return;
            }
            modeType = 1;
            GLES20.glUniform1i(modeTypeLocation, modeType);
            GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 0, vertices); //位置字段  前三个是坐标

            if( viewModeType == "viewmodetype_defaulteye" || viewModeType == "viewmodetype_leftteye") {
                isRight = 0;
                GLES20.glUniform1i(isRightLocation, isRight);
                GLES20.glEnableVertexAttribArray(texCoordALocation);                                                //texCoords 纹理
                GLES20.glVertexAttribPointer(texCoordALocation, 2, GLES20.GL_FLOAT, false, 0, texCoords);           //texture     GL_FLOAT
            } else{
                isRight = 1;
                GLES20.glUniform1i(isRightLocation, isRight);
                GLES20.glEnableVertexAttribArray(texCoordBLocation);                                                  //texCoords
                GLES20.glVertexAttribPointer(texCoordBLocation, 2, GLES20.GL_FLOAT, false, 0, frontBackTexBuffer);    //frontbacktexture
            }
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);                           //带三角面条的绘图
        }
    }

    /**
     * Adds the image's own x, y and z rotations in degrees, in that order, after the camera
     * rotation that render builds.
     */
    @Override
    protected void applyRotation(float[] matrix)
    {
        if (image!=null) {
            Matrix.rotateM(matrix, 0, image.rx, 1, 0, 0);                                               //矩阵 返回乘积后的矩阵 所要乘上去的 所要乘的矩阵  矩阵的长度  x坐标  y坐标  z坐标
            Matrix.rotateM(matrix, 0, image.ry, 0, 1, 0);
            Matrix.rotateM(matrix, 0, image.rz, 0, 0, 1);
        }
    }


    /**
     * Links the 3D fisheye shaders with two texture-coordinate attributes and stores every
     * location that drawFrame uses. This must run on the GL thread before the first draw.
     */
    @Override
    public void initDefaultShader(Context context) {
        String vertexShader = ShaderLoader.getVertexShaderReal3d(context);
        String fragmentShader = ShaderLoader.getFragmentShaderReal3d(context);
        int vs = ShaderLoader.compileShader(GLES20.GL_VERTEX_SHADER, vertexShader);
        int fs = ShaderLoader.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        program = ShaderLoader.linkProgram(vs, fs, new String[]{"a_Position", "a_TexCoordinateA","a_TexCoordinateB"});
        mvpLocation = GLES20.glGetUniformLocation(program, "u_MVPMatrix");
        textureLocation = GLES20.glGetUniformLocation(program, "u_Texture");
        isRightLocation = GLES20.glGetUniformLocation(program, "isright");
        modeTypeLocation = GLES20.glGetUniformLocation(program, "modetype");
        positionLocation = GLES20.glGetAttribLocation(program, "a_Position");
        texCoordALocation = GLES20.glGetAttribLocation(program, "a_TexCoordinateA");
        texCoordBLocation = GLES20.glGetAttribLocation(program, "a_TexCoordinateB");
    }

    /**
     * Same as initDefaultShader except for the fragment shader, which is the video variant.
     */
    @Override
    public void initAltShader(Context context) {
        String vertexShader = ShaderLoader.getVertexShaderReal3d(context);
        String fragmentShader = ShaderLoader.getFragmentShaderVideoReal3d(context);
        int vs = ShaderLoader.compileShader(GLES20.GL_VERTEX_SHADER, vertexShader);
        int fs = ShaderLoader.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        program = ShaderLoader.linkProgram(vs, fs, new String[]{"a_Position", "a_TexCoordinateA","a_TexCoordinateB"});
        mvpLocation = GLES20.glGetUniformLocation(program, "u_MVPMatrix");
        textureLocation = GLES20.glGetUniformLocation(program, "u_Texture");
        isRightLocation = GLES20.glGetUniformLocation(program, "isright");
        modeTypeLocation = GLES20.glGetUniformLocation(program, "modetype");
        positionLocation = GLES20.glGetAttribLocation(program, "a_Position");
        texCoordALocation = GLES20.glGetAttribLocation(program, "a_TexCoordinateA");
        texCoordBLocation = GLES20.glGetAttribLocation(program, "a_TexCoordinateB");
    }
}
