/*
 * Renders a two-lens fisheye image onto a sphere, a flat unrolled strip, a single framed plane or
 * a front/back pair. setImage lets the base class build the sphere mesh, then runs each grid
 * vertex through projectPoint once per lens, turning a sphere direction into a pixel inside that
 * lens's circle. It stores two parallel texture-coordinate buffers in the same serpentine order as
 * the base meshes. drawFrame then uploads per-lens yaw, mask, gamma and device uniforms and feeds
 * one or both buffers to the stitching shader. Its uniform and attribute locations come from
 * initProgram or initProgramWithShaders, one of which must run before drawing.
 */
package com.player.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.player.gl.ShaderUtil;
import com.player.ijkplane.Vector3;
import com.player.data.panoramas.Image;
import com.player.data.panoramas.LenParam;
import com.player.panoplayer.ViewMode;
import com.player.util.DLog;
import com.player.util.DistortiondataStruct;
import com.player.util.SphereUtil;

import java.nio.FloatBuffer;

import org.opencv.core.Point;

public class FisheyeRenderer extends PanoBaseRenderer {
    private static final String TAG = FisheyeRenderer.class.getSimpleName();

    float zoom;
    Vector3 axisZ = new Vector3(0.0f, 0.0f, -1.0f);// yaw旋转轴
    Vector3 axisX = new Vector3(-1.0f, 0.0f, 0.0f);// pitch旋转轴
    Vector3 axisY = new Vector3(0.0f, -1.0f, 0.0f);// roll旋转轴
    Vector3 tempVector;
    SphereUtil sphereUtil;

    /**
     * Last mask angle sent to the shader: image.maskdegree minus 180. It is left unchanged while
     * maskdegree is 0.
     */
    public float maskDegree = 0.0f;


    float offsetX, offsetY;

    /**
     * 0 while drawing the first front/back pass and 1 for the second; drawFrame uploads it to the
     * isright uniform.
     */
    float isRight = 0.0f;

    /**
     * Distortion model rebuilt from each new image in setImage; projectPoint asks it for the
     * radial distortion of each lens.
     */
    DistortiondataStruct distortion;

    /**
     * Shader mode code: 1 for plane and sphere views, 2 for the flat strip, 3 for front/back.
     */
    int modeType = 1;
    /**
     * Texture coordinates for lens 1, laid out exactly like texCoords (lens 0), so both attribute
     * streams index the same vertex.
     */
    FloatBuffer texCoordsBack;

    /**
     * Filled by initProgram or initProgramWithShaders. A uniform name absent from the linked
     * program yields -1, and OpenGL ES silently ignores glUniform calls on -1.
     */
    protected int modeTypeLoc, isRightLoc, deviceTypeLoc,yaw0Loc,yaw1Loc,maskDegreeLoc,texCoordALoc, texCoordBLoc, gammaLoc;
    /**
     * Lens 0 and lens 1 yaw plus 270 degrees, folded once into range; uploaded every frame as yaw0
     * and yaw1.
     */
    protected float yaw0,yaw1;

    public FisheyeRenderer() {

        // Sized from the default grid, because base-class field initializers have already run;
        // setImage later updates only its height from rows.
        sphereUtil = new SphereUtil(cols, rows);

    }

    @Override
    public void setImage(Image newImage) {
        // Builds sphereVertices and vertexCount and sets initialized before the lens check. The
        // loop below relies on vertexCount matching the current rows and cols.
        super.setImage(newImage);

        // Both lenParam entries 0 and 1 are read below, so at least two are required. When there
        // are fewer, initialized stays false and no coordinates are built.
        if (image.lenParam.size() < 2) {
            DLog.w(TAG, "标注信息未获取到,初始化失败  !!!");
            initialized = false;
            return;
        }

        image = newImage;
        distortion = new DistortiondataStruct(image);
        LenParam lp0 = image.lenParam.get(0);
        LenParam lp1 = image.lenParam.get(1);
        Bitmap bitmap = null;
        // Cleared before the rebuild; drawFrame returns early in every mode except plane while
        // either buffer is null.
        texCoords = null;
        texCoordsBack = null;

        sphereUtil.setHeight(rows);

        // Four floats per column per row: (u, v) of this row's vertex, then of the next row's
        // vertex, matching the base mesh pair layout. The size vertexCount*2 equals
        // (cols+1)*rows*4.
        float[] textureCoords0 = new float[vertexCount * 2];
        float[] textureCoords1 = new float[vertexCount * 2];


        boolean leftSide = true;

        for (int row = 0; row < rows; row++) {

            for (int col = 0; col <= cols; col++) {

                // Example: cols 160, row 1, col 2 gives (1*161 + 2)*4 = 652.
                int index = (row * (cols + 1) + col) * 4;

                Point febOne = new Point(0, 0);
                Point fetOne = new Point(0, 0);
                Point febTwo = new Point(0, 0);
                Point fetTwo = new Point(0, 0);
                // Column order alternates per row to match the serpentine strip built in
                // PanoBaseRenderer.
                if (leftSide) {
                    febOne = projectPoint(col, row, lp0);
                    fetOne = projectPoint(col, row + 1, lp0);
                    febTwo = projectPoint(col, row, lp1);
                    fetTwo = projectPoint(col, row + 1, lp1);
                } else {
                    febOne = projectPoint(cols - col, row, lp0);
                    fetOne = projectPoint(cols - col, row + 1, lp0);
                    febTwo = projectPoint(cols - col, row, lp1);
                    fetTwo = projectPoint(cols - col, row + 1, lp1);
                }


                // Pixel position over image size gives 0..1, then texturerange scales it to the
                // used part of the texture. For example, x 1000 of width 2000 with texturerange.x
                // 0.9 gives 0.45.
                textureCoords0[index + 0] = (float) (febOne.x / image.width)*image.texturerange.x;
                textureCoords0[index + 1] = (float) (febOne.y / image.height)*image.texturerange.y;
                textureCoords0[index + 2] = (float) (fetOne.x / image.width)*image.texturerange.x;
                textureCoords0[index + 3] = (float) (fetOne.y / image.height)*image.texturerange.y;


                textureCoords1[index + 0] = (float) (febTwo.x / image.width)*image.texturerange.x;
                textureCoords1[index + 1] = (float) (febTwo.y / image.height)*image.texturerange.y;
                textureCoords1[index + 2] = (float) (fetTwo.x / image.width)*image.texturerange.x;
                textureCoords1[index + 3] = (float) (fetTwo.y / image.height)*image.texturerange.y;

            }

            leftSide = (leftSide) ? false : true;

        }
        texCoords = toFloatBuffer(textureCoords0);
        texCoordsBack = toFloatBuffer(textureCoords1);

        DLog.w(TAG, "初始化完成...");

        // Adds 270 degrees and wraps once: yaw 120 gives 390, then 30. Yaw 90 gives exactly 360,
        // which the > test keeps. Inputs below -270 or above 450 stay outside 0..360.
        yaw0 = lp0.yaw + 180 +90;
        yaw0 = (yaw0 > 360)? yaw0-360:yaw0;
        yaw1 = lp1.yaw + 180 +90;
        yaw1 = (yaw1 > 360)? yaw1-360:yaw1;

    }


    /**
     * Maps grid vertex (col, row) to a pixel for one lens. The sphere direction is rotated by the
     * lens yaw, pitch and roll, then split into an angle from +y and an azimuth. That angle is
     * bent by the distortion model and placed on the circle of radius dr around (centerx,
     * centery), in original-image pixels. The result is finally rescaled to image.width ×
     * image.height.
     */
    private Point projectPoint(int col, int row, LenParam lp) {

        // SphereUtil returns its result through the dx, dy and dz fields, so this call must come
        // before they are read.
        sphereUtil.cal_sphere_xyz(col, row);

        Vector3 dv3 = new Vector3();
        float tx, ty, td, tf;
        tx = ty = td = tf = 0.0f;
        dv3.x = sphereUtil.dx;
        dv3.y = sphereUtil.dy;
        dv3.z = sphereUtil.dz;

        // Rotations run in yaw, pitch, roll order about the fixed Z, X and Y axes, and a zero
        // angle skips its call. Changing the order changes the result, because rotations don't
        // commute.
        if (lp.yaw != 0.0f) {
            sphereUtil.Rotation(axisZ, (float) Math.toRadians(lp.yaw), dv3);
            //用镜头参数中的yaw旋转球面
        }
        if (lp.pitch != 0.0f) {
            sphereUtil.Rotation(axisX, (float) Math.toRadians(lp.pitch), dv3);
        }
        if (lp.roll != 0.0f) {
            sphereUtil.Rotation(axisY, (float) Math.toRadians(lp.roll), dv3);
        }


        // Angle between the rotated direction and +y, from 0 to π.
        float r = (float) Math.atan2(Math.sqrt(dv3.x * dv3.x + dv3.z * dv3.z), dv3.y);
        // Degrees divided by half the lens field of view, so 1.0 lands on the field-of-view edge.
        // For example, image.degree 200 and r = π/2 give 90/100 = 0.9.
        float theta = (float) (r / Math.PI * 180.0f) / (image.degree / 2.0f);
        // Azimuth around the y axis, measured in the x–z plane.
        float phi = (float) Math.atan2(dv3.z, dv3.x);
        //畸变校正

        float rd = distortion.GetDetuTwinsDistortValue(theta, lp);

        //投影到镜头圆内,并偏移出正确的园心
        float x = (float) (0.5 * (1 + rd * Math.cos(phi)) * lp.dr * 2 + (lp.centerx - lp.dr));
        // 0.5*(1 + rd*cos(phi))*2*dr + centerx - dr simplifies to centerx + rd*dr*cos(phi); this
        // line likewise gives centery + rd*dr*sin(phi). With rd = 1 the point sits on the circle's
        // edge.
        float y = (float) (0.5 * (1 + rd * Math.sin(phi)) * lp.dr * 2 + (lp.centery - lp.dr));

        //偏移校正
        x = addOffset(x, lp.hd);
        // hd shifts x and ve shifts y, both in original-image pixels, after placement on the
        // circle.
        y = addOffsetY(y, lp.ve);

        // Rescales from original pixels to the loaded image size; setImage then divides by width,
        // so the net u is x/originwidth × texturerange.x. For example, x 1500 with originwidth
        // 3000 and width 1000 gives 500, then u = 0.5 × texturerange.x.
        float finallyX = image.width * x / image.originwidth;
        float finallyY = image.height * y / image.originheight;

        return new Point(finallyX, finallyY);

    }

    /**
     * Returns pos plus offset with no clamping, so the result may fall outside the lens circle or
     * the image.
     */
    float addOffset(float pos, float offset) {
        return pos + offset;
    }

    float addOffsetY(float pos, float offset) {
        return pos + offset;
    }

    /**
     * 前map 功能.
     */
    PointF mapForward(float srcX, float srcY,
                      float coeffX, float coeffY) {
        // Shear: each output axis adds the other input scaled by its coefficient. For example, (2,
        // 3) with coeffX 0.1 and coeffY 0.2 gives (2.3, 3.4).
        return new PointF(srcX + (srcY * coeffX),
                srcY + (srcX * coeffY));
    }

    /**
     * 反 map 功能.
     */
    PointF mapInverse(float srcX, float srcY,
                      float coeffX, float coeffY) {
        // The y result divides by 1 - coeffX*coeffY; when that product is 1, float division gives
        // infinity or NaN.
        return new PointF(srcX - (srcY * coeffX),
                (srcY - (coeffY * srcX))
                        / (1 - (coeffX * coeffY)));
    }

    /**
     * Binds the texture, uploads per-frame uniforms and the MVP, then picks geometry by viewMode.
     * All uniforms are set before the mode checks, so an early return on null coordinates draws
     * nothing but leaves them uploaded.
     */
    @Override
    protected void drawFrame(float[] om) {
        // yuv图片生成纹理
        if (isYuv) {
            // YUV frames use three textures on units 0–2, one per plane, each tied to its sampler
            // uniform, plus the 3×3 colour matrix.
            if (texture != null) {
                for (int i = 0; i < 3; ++i) {
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
                    texture.bind(i);
                    GLES20.glUniform1i(samplerHandles[i], i);
                }
            }
            GLES20.glUniformMatrix3fv(colorMatrixHandle, 1, false, colorMatrix, 0);
            GLES20.glUniform1f(yuvFlagHandle, 1.0f);

        } else { // 普通图片生成纹理
            if (texture != null)
                texture.bind();
            GLES20.glUniform1f(yuvFlagHandle, 0.0f);
        }

        //左右眼镜头中心点 角度修正
        GLES20.glUniform1f(yaw0Loc, yaw0);
        GLES20.glUniform1f(yaw1Loc, yaw1);
        // Only a nonzero maskdegree updates the uniform, shifted by 180, so 200 becomes 20. When
        // maskdegree is 0, the shader keeps the value uploaded earlier.
        if(image.maskdegree != 0){
            maskDegree = image.maskdegree - 180.0f;
            GLES20.glUniform1f(maskDegreeLoc, maskDegree);
        }

        // Device id 2003 selects shader device type 2; any other id selects 1.
        int devicetype = ((image.device == 2003)?2:1);
        GLES20.glUniform1f(gammaLoc, image.gamma);
        GLES20.glUniform1i(deviceTypeLoc, devicetype);

        GLES20.glUniform1i(textureHandle, 0);

        GLES20.glEnableVertexAttribArray(positionHandle);

        // projection × om goes to the shader as one matrix.
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, om, 0);
        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);


        // Plane view: the quad from buildFrameGeometry, with both lens attributes reading the same
        // frame coordinates. Nothing is drawn until an aspect ratio is known.
        if (viewMode.equals(ViewMode.VIEWMODE_PLANE)) {
            modeType = 0x1;
            GLES20.glUniform1i(modeTypeLoc, modeType);
            if (buildFrameGeometry()) {
                GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, frameVertices);//2d平面数据
                GLES20.glEnableVertexAttribArray(texCoordALoc);
                GLES20.glVertexAttribPointer(texCoordALoc, 2, GLES20.GL_FLOAT, false, 0, frameTexCoords);//纹理坐标
                GLES20.glEnableVertexAttribArray(texCoordBLoc);
                GLES20.glVertexAttribPointer(texCoordBLoc, 2, GLES20.GL_FLOAT, false, 0, frameTexCoords);//纹理坐标
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            }

        } else if (viewMode.equals(ViewMode.VIEWMODEL_LINEFLAT)) {
            // Flat strip: the 2D grid from initPlane, paired vertex for vertex with both lens
            // buffers.
            if (texCoords == null)
                return;
            if (texCoordsBack == null)
                return;
            modeType = 0x2;
            GLES20.glUniform1i(modeTypeLoc, modeType);

            GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, planeVertices);
            GLES20.glEnableVertexAttribArray(texCoordALoc);
            GLES20.glVertexAttribPointer(texCoordALoc, 2, GLES20.GL_FLOAT, false, 0, texCoords);//纹理坐标
            GLES20.glEnableVertexAttribArray(texCoordBLoc);
            GLES20.glVertexAttribPointer(texCoordBLoc, 2, GLES20.GL_FLOAT, false, 0, texCoordsBack);//纹理坐标
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);

        } else if (viewMode.equals(ViewMode.VIEWMODE_FRONTBACK)) {

            // Front/back: two draws of halfVertexCount vertices. The first uses lens 0 coordinates
            // with isright 0; the second uses lens 1 coordinates with isright 1 and reads its 2D
            // positions from backTexCoords.
            if (texCoords == null)
                return;
            if (texCoordsBack == null)
                return;
            modeType = 0x3;
            GLES20.glUniform1i(modeTypeLoc, modeType);

            isRight = 0.0f;
            GLES20.glUniform1f(isRightLoc, isRight);
            GLES20.glEnableVertexAttribArray(texCoordALoc);
            GLES20.glVertexAttribPointer(texCoordALoc, 2, GLES20.GL_FLOAT, false, 0, texCoords);//纹理坐标A
            GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, sphereVertices);//顶点坐标
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, halfVertexCount);

            isRight = 1.0f;
            GLES20.glUniform1f(isRightLoc, isRight);
            GLES20.glEnableVertexAttribArray(texCoordBLoc);
            GLES20.glVertexAttribPointer(texCoordBLoc, 2, GLES20.GL_FLOAT, false, 0, texCoordsBack);//纹理坐标
            GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, backTexCoords);//顶点坐标
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, halfVertexCount);


        } else {

            // Any other mode draws the full 3D sphere with both lens coordinate streams bound.
            if (texCoords == null)
                return;
            if (texCoordsBack == null)
                return;
            modeType = 0x1;
            GLES20.glUniform1i(modeTypeLoc, modeType);
            GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, sphereVertices);//3D数据
            GLES20.glEnableVertexAttribArray(texCoordALoc);
            GLES20.glVertexAttribPointer(texCoordALoc, 2, GLES20.GL_FLOAT, false, 0, texCoords);//纹理坐标
            GLES20.glEnableVertexAttribArray(texCoordBLoc);
            GLES20.glVertexAttribPointer(texCoordBLoc, 2, GLES20.GL_FLOAT, false, 0, texCoordsBack);//纹理坐标
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);


        }

    }


    /**
     * Rotates om in place by the image's rx, ry and rz degrees. rotateM post-multiplies, so
     * vertices get the Z rotation first and the X rotation last. Nothing happens while no image is
     * set.
     */
    @Override
    protected void applyRotation(float[] om) {
        if (image != null) {
            Matrix.rotateM(om, 0, image.rx, 1, 0, 0);
            Matrix.rotateM(om, 0, image.ry, 0, 1, 0);
            Matrix.rotateM(om, 0, image.rz, 0, 0, 1);
        }
    }

    /**
     * Compiles the still-image stitching shaders and passes the three attribute names to
     * linkProgram. It then caches every location drawFrame uses, which needs a current GL context.
     */
    @Override
    public void initProgram(Context context) {
        String vss = ShaderUtil.getVertexShaderStitch(context);

        String fss = ShaderUtil.getFragShaderStitch(context);

        int vs = ShaderUtil.compileShader(GLES20.GL_VERTEX_SHADER, vss);
        int fs = ShaderUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, fss);

        program = ShaderUtil.linkProgram(vs, fs, new String[]{"a_Position", "a_TexCoordinateA", "a_TexCoordinateB"});

        mvpMatrixHandle = GLES20.glGetUniformLocation(program, "u_MVPMatrix");
        modeTypeLoc = GLES20.glGetUniformLocation(program, "modetype");
        isRightLoc = GLES20.glGetUniformLocation(program, "isright");
        deviceTypeLoc = GLES20.glGetUniformLocation(program, "devicetype");


        yaw0Loc = GLES20.glGetUniformLocation(program, "yaw0");
        yaw1Loc = GLES20.glGetUniformLocation(program, "yaw1");
        maskDegreeLoc = GLES20.glGetUniformLocation(program, "v_maskdegree");
        textureHandle = GLES20.glGetUniformLocation(program, "u_Texture");
        positionHandle = GLES20.glGetAttribLocation(program, "a_Position");
        texCoordALoc = GLES20.glGetAttribLocation(program, "a_TexCoordinateA");
        texCoordBLoc = GLES20.glGetAttribLocation(program, "a_TexCoordinateB");


        gammaLoc = GLES20.glGetUniformLocation(program, "gamma");

        samplerHandles[0] = GLES20.glGetUniformLocation(program, "SamplerY");
        samplerHandles[1] = GLES20.glGetUniformLocation(program, "SamplerU");
        samplerHandles[2] = GLES20.glGetUniformLocation(program, "SamplerV");
        colorMatrixHandle = GLES20.glGetUniformLocation(program, "colorConversionMatrix");
        yuvFlagHandle = GLES20.glGetUniformLocation(program, "isYuv420");
    }

    @Override
    public void initProgramWithShaders(Context context) {

        String vss = ShaderUtil.getVertexShaderStitch(context);
        // Same vertex shader as initProgram, with a different fragment shader.
        String fss = ShaderUtil.getFragShaderStitchVideo(context);

        int vs = ShaderUtil.compileShader(GLES20.GL_VERTEX_SHADER, vss);
        int fs = ShaderUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, fss);

        program = ShaderUtil.linkProgram(vs, fs, new String[]{"a_Position", "a_TexCoordinateA", "a_TexCoordinateB"});

        // Looks up the same names as initProgram, because drawFrame uses these fields whichever
        // program was linked.
        mvpMatrixHandle = GLES20.glGetUniformLocation(program, "u_MVPMatrix");
        modeTypeLoc = GLES20.glGetUniformLocation(program, "modetype");
        isRightLoc = GLES20.glGetUniformLocation(program, "isright");
        deviceTypeLoc = GLES20.glGetUniformLocation(program, "devicetype");
        yaw0Loc = GLES20.glGetUniformLocation(program, "yaw0");
        yaw1Loc = GLES20.glGetUniformLocation(program, "yaw1");
        gammaLoc = GLES20.glGetUniformLocation(program, "gamma");

        maskDegreeLoc = GLES20.glGetUniformLocation(program, "v_maskdegree");
        textureHandle = GLES20.glGetUniformLocation(program, "u_Texture");
        positionHandle = GLES20.glGetAttribLocation(program, "a_Position");
        texCoordALoc = GLES20.glGetAttribLocation(program, "a_TexCoordinateA");
        texCoordBLoc = GLES20.glGetAttribLocation(program, "a_TexCoordinateB");

        samplerHandles[0] = GLES20.glGetUniformLocation(program, "SamplerY");
        samplerHandles[1] = GLES20.glGetUniformLocation(program, "SamplerU");
        samplerHandles[2] = GLES20.glGetUniformLocation(program, "SamplerV");
        colorMatrixHandle = GLES20.glGetUniformLocation(program, "colorConversionMatrix");
        yuvFlagHandle = GLES20.glGetUniformLocation(program, "isYuv420");
    }


}
