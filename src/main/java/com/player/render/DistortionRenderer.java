/*
 * Renders a two-lens fisheye image as a sphere, a flat strip, a split front/back view or a plain
 * quad. initialize lets the superclass build the vertex mesh for the current view mode. It then
 * sends every mesh vertex through each lens model with projectPoint, giving two texture-coordinate
 * buffers in the mesh's serpentine row order. draw feeds both buffers to the stitching shader as
 * attributes A and B, together with per-lens yaw, mask, gamma and device uniforms. initProgram or
 * initProgramWithShaders must have looked up the shader handles first. Both coordinate buffers
 * follow the view mode at initialize time, so a mode change needs a new initialize.
 */
package com.player.render;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.player.ijkplane.ShaderLoader;
import com.player.ijkplane.Vector3;
import com.player.data.panoramas.Image;
import com.player.data.panoramas.LenParam;
import com.player.panoplayer.ViewMode;
import com.player.util.DLog;
import com.player.util.DistortiondataStruct;
import com.player.util.SphereUtil;

import java.nio.FloatBuffer;

import org.opencv.core.Point;

public class DistortionRenderer extends PanoRenderer {
    private static final String TAG = DistortionRenderer.class.getSimpleName();
    protected int deviceTypeHandle;
    /**
     * Shader flag for front/back mode: 0 while the first lens is drawn and 1 for the second. draw
     * sets it again on every frame.
     */
    float isRight = 0;;
    protected int isRightHandle;
    protected int modeTypeHandle;
    protected int texCoordAHandle, texCoordBHandle;
    FloatBuffer texCoordsLens2; // 第二镜头的贴图坐标
    float aspectScaleX, aspectScaleY;
    /**
     * Lens distortion model, rebuilt from the image on each initialize that gets past the lens
     * check; projectPoint asks it for the radial value.
     */
    DistortiondataStruct distortion;
    protected int maskDegreeHandle;
    protected int yaw0Handle, yaw1Handle, gammaHandle;
    /**
     * Lens yaws turned by 270 degrees for the shader uniforms yaw0 and yaw1; set at the end of
     * initialize and sent on every draw.
     */
    protected float yaw0, yaw1;
    /**
     * Last mask angle sent to the shader, as image.maskdegree minus 180. It keeps its last value
     * when the image has no mask.
     */
    public float maskDegree = 0f;
    /**
     * Draw type sent as modetype: 1 for sphere and plane, 2 for the flat strip, 3 for front/back.
     */
    int modeType = 1;
    /**
     * The sphere grid takes the segment counts current at construction, 160 by 80 by default. A
     * later setSegments does not rebuild it.
     */
    public DistortionRenderer() {
        sphere = new SphereUtil(widthSegments, heightSegments);
    }
    @Override
    public void initialize(Image img){
        // The superclass builds vertices, verticesBack, vertexCount and backVertexCount for the
        // current view mode and sets initialized; the lens coordinates below are laid out to match
        // those buffers.
        super.initialize(img);
        // Both lenses need a parameter entry. With fewer, the renderer is marked uninitialized and
        // the existing coordinate buffers are left as they were.
        if(this.image.lenParam.size() < 2) {
            DLog.w(TAG, "标注信息未获取到,初始化失败  !!!");
            initialized = false;
            return ;
        }
        // distortion is rebuilt from the new image so that projectPoint uses this image's lens
        // model.
        this.image = img;
        distortion = new DistortiondataStruct(this.image);
        LenParam lenParam1 = this.image.lenParam.get(0);
        LenParam lenParam2 = this.image.lenParam.get(1);
        float[] vt1 = null;
        float[] vt2 = null;
        // Front/back mode fills only heightSegments / 2 rows (40 by default), giving
        // backVertexCount vertices per lens, the size of each half mesh.
        if( viewMode.equals(ViewMode.VIEWMODE_FRONTBACK)){
            texCoords = null;
            texCoordsLens2 = null;
            // The sphere grid height is set to the row count this branch walks before any
            // projectPoint call.
            sphere.setHeight((int) (0.5F * heightSegments));
            vt1 = new float[backVertexCount * 2];
            vt2 = new float[backVertexCount * 2];
            boolean firstSlice = true;
            int maxlatitude = (int) (0.5F * heightSegments);
            // 贴图填充
            for (int latitude = 0; latitude < maxlatitude; latitude++) {
                // 水平方向
                for (int j = 0; j <= widthSegments; j++) {
                    // Each column of a row stores two vertices, the row's top (latitude) and
                    // bottom (latitude + 1), with u and v each, so 4 floats. For example, row 1,
                    // column 0 with 160 width segments starts at (161 + 0) * 4 = 644.
                    int p = (latitude * (widthSegments + 1) + j) * 4;
                    Point point01 = new Point(0, 0);
                    Point point02 = new Point(0, 0);
                    Point point11 = new Point(0, 0);
                    Point point12 = new Point(0, 0);

                    // Rows alternate direction as in the PanoRenderer mesh: even rows run from
                    // column 0 to widthSegments and odd rows run back. Each coordinate pair thus
                    // lands on the vertex the strip draws at that index.
                    if (firstSlice) {
                        point01 = projectPoint(j, latitude, lenParam1);       // 第一镜头 1
                        point02 = projectPoint(j, latitude + 1, lenParam1);   // 第一镜头 2
                        point11 = projectPoint(j, latitude, lenParam2);       // 第二镜头 1
                        point12 = projectPoint(j, latitude + 1, lenParam2);   // 第二镜头 2
                    } else {
                        point01 = projectPoint(widthSegments - j, latitude, lenParam1);       // 第一镜头 1
                        point02 = projectPoint(widthSegments - j, latitude + 1, lenParam1);   // 第一镜头 2
                        point11 = projectPoint(widthSegments - j, latitude, lenParam2);       // 第二镜头 1
                        point12 = projectPoint(widthSegments - j, latitude + 1, lenParam2);   // 第二镜头 2
                    }

                    // 贴图贴到球面
                    vt1[p + 0] = (float) (point01.x / this.image.width) * this.image.texturerange.x;
                    // Pixel positions from projectPoint are divided by the image size and scaled
                    // by texturerange. For example, x 960 in a 1920-wide image with texturerange.x
                    // 1 gives u 0.5.
                    vt1[p + 1] = (float) (point01.y / this.image.height) * this.image.texturerange.y;
                    vt1[p + 2] = (float) (point02.x / this.image.width) * this.image.texturerange.x;
                    vt1[p + 3] = (float) (point02.y / this.image.height) * this.image.texturerange.y;
                    // vt2 holds the same vertices projected through the second lens; it becomes
                    // texCoordsLens2, fed to attribute B.
                    vt2[p + 0] = (float) (point11.x / this.image.width) * this.image.texturerange.x;
                    vt2[p + 1] = (float) (point11.y / this.image.height) * this.image.texturerange.y;
                    vt2[p + 2] = (float) (point12.x / this.image.width) * this.image.texturerange.x;
                    vt2[p + 3] = (float) (point12.y / this.image.height) * this.image.texturerange.y;
                }
                firstSlice = !firstSlice;
            }
        } else {
            // Sphere, flat-strip and plane modes walk all heightSegments rows and fill vertexCount
            // vertices; plane drawing itself uses planeTexCoords instead.
            texCoords = null;
            texCoordsLens2 = null;
            sphere.setHeight(heightSegments);
            vt1 = new float[vertexCount * 2];
            vt2 = new float[vertexCount * 2];
            boolean firstSlice = true;
            int maxlatitude = heightSegments;
            // 贴图填充
            for (int latitude = 0; latitude < maxlatitude; latitude++) {
                // 水平方向
                for (int j = 0; j <= widthSegments; j++) {
                    int p = (latitude * (widthSegments + 1) + j) * 4;
                    Point point01 = new Point(0, 0);
                    Point point02 = new Point(0, 0);
                    Point point11 = new Point(0, 0);
                    Point point12 = new Point(0, 0);

                    if (firstSlice) {
                        point01 = projectPoint(j, latitude, lenParam1);       // 第一镜头 1
                        point02 = projectPoint(j, latitude + 1, lenParam1);   // 第一镜头 2
                        point11 = projectPoint(j, latitude, lenParam2);       // 第二镜头 1
                        point12 = projectPoint(j, latitude + 1, lenParam2);   // 第二镜头 2
                    } else {
                        point01 = projectPoint(widthSegments - j, latitude, lenParam1);       // 第一镜头 1
                        point02 = projectPoint(widthSegments - j, latitude + 1, lenParam1);   // 第一镜头 2
                        point11 = projectPoint(widthSegments - j, latitude, lenParam2);       // 第二镜头 1
                        point12 = projectPoint(widthSegments - j, latitude + 1, lenParam2);   // 第二镜头 2
                    }

                    // 贴图贴到球面
                    vt1[p + 0] = (float) (point01.x / this.image.width) * this.image.texturerange.x;
                    vt1[p + 1] = (float) (point01.y / this.image.height) * this.image.texturerange.y;
                    vt1[p + 2] = (float) (point02.x / this.image.width) * this.image.texturerange.x;
                    vt1[p + 3] = (float) (point02.y / this.image.height) * this.image.texturerange.y;
                    vt2[p + 0] = (float) (point11.x / this.image.width) * this.image.texturerange.x;
                    vt2[p + 1] = (float) (point11.y / this.image.height) * this.image.texturerange.y;
                    vt2[p + 2] = (float) (point12.x / this.image.width) * this.image.texturerange.x;
                    vt2[p + 3] = (float) (point12.y / this.image.height) * this.image.texturerange.y;
                }
                firstSlice = !firstSlice;
            }
        }
        // texCoords feeds attribute A and texCoordsLens2 feeds attribute B in draw.
        texCoords = toFloatBuffer(vt1);
        texCoordsLens2 = toFloatBuffer(vt2);
        DLog.w(TAG, "初始化完成...");

        // The lens yaw is turned by 270 degrees, and 360 is taken off once if the result is above
        // 360. For example, yaw 120 gives 390 and then 30, and yaw 0 gives 270. Only one 360 is
        // taken off, so a yaw above 450 still gives more than 360.
        yaw0 = lenParam1.yaw + 180 + 90;
        if(yaw0 > 360) {
            yaw0 = yaw0 - 360;
        }
        yaw1 = lenParam2.yaw + 180 + 90;
        if(yaw1 > 360) {
            yaw1 = yaw1 - 360;
        }
    }
    /**
     * Rotation axes for projectPoint: yaw turns about forwardAxis (-z), pitch about leftAxis (-x)
     * and roll about upAxis (-y).
     */
    Vector3 forwardAxis = new Vector3(0, 0, -1);
    Vector3 leftAxis = new Vector3(-1, 0, 0);
    Vector3 upAxis = new Vector3(0, -1, 0);
    SphereUtil sphere;
    Vector3 scratchVector;
    float scratchScale;
    /**
     * Maps mesh column j, row i to a pixel in the lens image described by param. The grid point on
     * the sphere is rotated by the lens yaw, pitch and roll. Its angle from +y then gives a
     * distortion radius, and its angle around y gives the direction from the lens centre.
     */
    private Point projectPoint(int j, int i, LenParam param) {
        sphere.cal_sphere_xyz(j, i);
        Vector3 perpoint = new Vector3();
        float lat = 0;
        float lon = 0;
        float d = 0;
        float dx = 0F;
        float dy = 0F;
        perpoint.x = sphere.dx;
        perpoint.y = sphere.dy;
        perpoint.z = sphere.dz;
        // Rotations run yaw, then pitch, then roll on perpoint. The order matters because 3D
        // rotations do not commute, and a zero angle skips its call.
        if(param.yaw != 0f) {
            sphere.Rotation(forwardAxis, (float) Math.toRadians(param.yaw), perpoint);
        }
        if(param.pitch != 0f) {
            sphere.Rotation(leftAxis, (float) Math.toRadians(param.pitch), perpoint);
        }
        if(param.roll != 0f) {
            sphere.Rotation(upAxis, (float) Math.toRadians(param.roll), perpoint);
        }
        // lat is the angle in degrees between the point and +y, 0 to 180, divided by half of
        // image.degree. For example, 50 degrees with degree 200 gives 0.5, so 1 means half the
        // lens field away from the axis.
        lat = (float) ((float) Math.atan2(Math.sqrt(perpoint.x * perpoint.x + perpoint.z * perpoint.z),
                perpoint.y) / Math.PI * 180);
        lat /= image.degree / 2.0F;
        // lon is the angle around y in radians, measured from +x toward +z, in the range -pi to
        // pi.
        lon = (float) Math.atan2(perpoint.z, perpoint.x);
        d = distortion.GetDetuTwinsDistortValue(lat, param);  // 镜头失真
        // Both lines reduce to centre + d * dr * cos or sin(lon), with d the radius as a fraction
        // of the lens circle radius dr. For example, centerx 960, dr 900, d 0.5 and lon 0 give 960
        // + 450 = 1410.
        dx = (float) (0.5 * (1 + d * Math.cos(lon)) * param.dr * 2
                + (param.centerx - param.dr));
        dy = (float) (0.5 * (1 + d * Math.sin(lon)) * param.dr * 2
                + (param.centery - param.dr));
        // Offsets hd and ve are added in source pixel space, then each axis is scaled from
        // originwidth/originheight to width/height. For example, 1410 with originwidth 3840 and
        // width 1920 gives 705, so initialize's later division by width amounts to dividing by
        // originwidth.
        dx = shiftX(dx, image.hd);
        dy = shiftY(dy, image.ve);
        dx = image.width * dx / image.originwidth;
        dy = image.height * dy / image.originheight;
        return new Point(dx, dy);
    }

    float shiftX(float x, float offset) {
        return x + offset;
    }

    float shiftY(float y, float offset) {
        return y + offset;
    }
    /**
     * Returns (f + f2 * f3, f2 + f * f4); for example, (1, 2, 0.5, 0) gives (2, 2).
     */
    PointF mapPointForward(float f, float f2, float f3, float f4) {
        return new PointF(f + (f2 * f3), f2 + (f * f4));
    }
    /**
     * x is f - f2 * f3 and y is (f2 - f4 * f) / (1 - f3 * f4); when f3 * f4 equals 1, the float
     * division gives an infinite or NaN y.
     */
    PointF mapPointInverse(float f, float f2, float f3, float f4) {
        return new PointF(f - (f2 * f3), (f2 - (f4 * f)) / (1 - (f3 * f4)));
    }
    /**
     * Sets every uniform for the stitching shader, then draws the mesh chosen by viewMode. Sphere,
     * strip and front/back return early while either coordinate buffer is null, which is the case
     * before any initialize gets past the lens check.
     */
    @Override
    protected void draw(float[] view) {
        // Video frames bind the Y, U and V planes to texture units 0 to 2 and send yuvToRgbMatrix;
        // the sampler and matrix handles are looked up by initProgram.
        if(useYuv) {    // 如果是视频帧数据
            if(texture != null) {
                for (int i = 0; i < 3; i++) {
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
                    texture.bind(i); // i表示TEXTURE0、1、2
                    GLES20.glUniform1i(samplerHandles[i], i);
                }
            }
            GLES20.glUniformMatrix3fv(colorMatrixHandle, 1, false, yuvToRgbMatrix, 0);
            GLES20.glUniform1f(yuvFlagHandle, 1.0F);      // 渲染流程选择控制符，1表示使用YUV
        } else {
            if(texture != null) {
                texture.bind();     // 照片贴图
            }
            GLES20.glUniform1f(yuvFlagHandle, 0.0F);      // 渲染流程选择控制符，0表示不使用YUV
        }
        GLES20.glUniform1f(yaw0Handle, yaw0);
        GLES20.glUniform1f(yaw1Handle, yaw1);
        // The mask angle is sent only when the image has one, shifted down by 180, so 200 becomes
        // 20. Otherwise the uniform keeps its last value in the program.
        if(image.maskdegree != 0){
            maskDegree = image.maskdegree - 180;
            GLES20.glUniform1f(maskDegreeHandle, maskDegree) ;
        }
        // devicetype is 2 for image.device 2003 and 1 for any other device.
        int devtype = 1;
        if(image.device == 2003) {
            devtype = 2;
        }
        GLES20.glUniform1f(gammaHandle, image.gamma);  // 发送gamma校正值到着色脚本
        GLES20.glUniform1i(deviceTypeHandle, devtype);   // 传递设备类型
        GLES20.glUniform1i(textureHandle, 0);
        GLES20.glEnableVertexAttribArray(positionHandle);
        // mvpMatrix is projection times view; no separate model matrix is applied here.
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, view, 0);
        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);
        // Plane mode feeds the same planeTexCoords to both attributes and draws one 4-vertex quad.
        // The frame is skipped while aspectRatio is unknown.
        if(viewMode.equals(ViewMode.VIEWMODE_PLANE)){    // 生成平面
            modeType = 1;
            GLES20.glUniform1i(modeTypeHandle, modeType);   // 传递绘制类型
            if (updatePlaneVertices()) {
                GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, planeVertices);
                GLES20.glEnableVertexAttribArray(texCoordAHandle);
                GLES20.glVertexAttribPointer(texCoordAHandle, 2, GLES20.GL_FLOAT, false, 0, planeTexCoords);
                GLES20.glEnableVertexAttribArray(texCoordBHandle);
                GLES20.glVertexAttribPointer(texCoordBHandle, 2, GLES20.GL_FLOAT, false, 0, planeTexCoords);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            }
        } else if(viewMode.equals(ViewMode.VIEWMODEL_LINEFLAT)) {    // 线型展开
            if(texCoords == null) {
                return;
            }
            if(texCoordsLens2 == null) {
                return;
            }
            // The strip uses 2-component positions from the flat mesh and both lens coordinate
            // sets over all vertexCount vertices.
            modeType = 2;
            GLES20.glUniform1i(modeTypeHandle, modeType);   // 传递绘制类型
            GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, vertices);
            GLES20.glEnableVertexAttribArray(texCoordAHandle);
            GLES20.glVertexAttribPointer(texCoordAHandle, 2, GLES20.GL_FLOAT, false, 0, texCoords);
            GLES20.glEnableVertexAttribArray(texCoordBHandle);
            GLES20.glVertexAttribPointer(texCoordBHandle, 2, GLES20.GL_FLOAT, false, 0, texCoordsLens2);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
        } else if(viewMode.equals(ViewMode.VIEWMODE_FRONTBACK)) {  // 前后直通
            if(texCoords == null) {
                return;
            }
            if(texCoordsLens2 == null) {
                return;
            }
            // Two passes of backVertexCount vertices each. With isright 0, the first lens is drawn
            // on the upper-half mesh; with isright 1, the second lens is drawn on the lower-half
            // verticesBack. The uniform is set before each glDrawArrays so each pass reads its own
            // value.
            modeType = 3;
            GLES20.glUniform1i(modeTypeHandle, modeType);   // 传递绘制类型
            isRight = 0f;
            GLES20.glUniform1f(isRightHandle, isRight);   // 是否右镜头
            GLES20.glEnableVertexAttribArray(texCoordAHandle);
            GLES20.glVertexAttribPointer(texCoordAHandle, 2, GLES20.GL_FLOAT, false, 0, texCoords);
            GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, vertices);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, backVertexCount);
            isRight = 1f;
            GLES20.glUniform1f(isRightHandle, isRight);   // 是否右镜头
            GLES20.glEnableVertexAttribArray(texCoordBHandle);
            GLES20.glVertexAttribPointer(texCoordBHandle, 2, GLES20.GL_FLOAT, false, 0, texCoordsLens2);
            GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, verticesBack);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, backVertexCount);
        } else {    // 球型展开
            if(texCoords == null) {
                return;
            }
            if(texCoordsLens2 == null) {
                return;
            }
            // Sphere positions have 3 components per vertex; every other mesh is 2D.
            modeType = 1;
            GLES20.glUniform1i(modeTypeHandle, modeType);   // 传递绘制类型
            GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertices);
            GLES20.glEnableVertexAttribArray(texCoordAHandle);
            GLES20.glVertexAttribPointer(texCoordAHandle, 2, GLES20.GL_FLOAT, false, 0, texCoords);
            GLES20.glEnableVertexAttribArray(texCoordBHandle);
            GLES20.glVertexAttribPointer(texCoordBHandle, 2, GLES20.GL_FLOAT, false, 0, texCoordsLens2);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
        }
    }
    // 按图像的rx、ry、rz旋转矩阵
    @Override
    protected void applyRotation(float[] m) {
        // rotateM post-multiplies, so the result is m * Rx * Ry * Rz with angles in degrees, and a
        // vertex is turned about z first, then y, then x. A null image leaves m untouched.
        if (image != null) {
            Matrix.rotateM(m, 0, image.rx, 1.0F, 0.0F, 0.0F);
            Matrix.rotateM(m, 0, image.ry, 0.0F, 1.0F, 0.0F);
            Matrix.rotateM(m, 0, image.rz, 0.0F, 0.0F, 1.0F);
        }
    }
    /**
     * Links the stitch vertex shader with the video fragment shader. Unlike initProgram, it looks
     * up no Y/U/V sampler, colour-matrix or isYuv420 locations, so the YUV branch of draw uses
     * whatever those fields already hold.
     */
    @Override
    public void initProgramWithShaders(Context context) {
        String vertexShader = ShaderLoader.getVertexShaderStitch(context);
        String fragmentShader = ShaderLoader.getFragShaderStitchVideo(context);
        program = ShaderLoader.linkProgram(
                ShaderLoader.compileShader(GLES20.GL_VERTEX_SHADER, vertexShader),
                ShaderLoader.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader),
                new String[]{"a_Position", "a_TexCoordinateA", "a_TexCoordinateB"});
        mvpMatrixHandle = GLES20.glGetUniformLocation(program, "u_MVPMatrix");  // 获取顶点变换的模型视图矩阵

        // 获取其他着色器参数的位置指针
        modeTypeHandle  = GLES20.glGetUniformLocation(program, "modetype");
        isRightHandle   = GLES20.glGetUniformLocation(program, "isright");
        deviceTypeHandle= GLES20.glGetUniformLocation(program, "devicetype");
        yaw0Handle      = GLES20.glGetUniformLocation(program, "yaw0");
        yaw1Handle      = GLES20.glGetUniformLocation(program, "yaw1");
        gammaHandle     = GLES20.glGetUniformLocation(program, "gamma");

        // 获取剪裁指针
        maskDegreeHandle = GLES20.glGetUniformLocation(program, "v_maskdegree");

        textureHandle = GLES20.glGetUniformLocation(program, "u_Texture");// 获取纹理
        positionHandle = GLES20.glGetAttribLocation(program, "a_Position"); // 获取顶点数组位置
        texCoordAHandle = GLES20.glGetAttribLocation(program, "a_TexCoordinateA");
        texCoordBHandle = GLES20.glGetAttribLocation(program, "a_TexCoordinateB");
    }
    /**
     * Makes the same lookups as initProgramWithShaders but with the photo fragment shader, plus
     * the YUV sampler, colour-matrix and flag locations that draw uses when useYuv is set. It
     * needs a current GL context.
     */
    @Override
    public void initProgram(Context context) {
        String vertexShader = ShaderLoader.getVertexShaderStitch(context);
        String fragmentShader = ShaderLoader.getFragShaderStitch(context);
        program = ShaderLoader.linkProgram(
                ShaderLoader.compileShader(GLES20.GL_VERTEX_SHADER, vertexShader),
                ShaderLoader.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader),
                new String[]{"a_Position", "a_TexCoordinateA", "a_TexCoordinateB"});
        mvpMatrixHandle = GLES20.glGetUniformLocation(program, "u_MVPMatrix");  // 获取顶点变换的模型视图矩阵

        // 获取其他着色器参数的位置指针
        modeTypeHandle  = GLES20.glGetUniformLocation(program, "modetype");
        isRightHandle   = GLES20.glGetUniformLocation(program, "isright");
        deviceTypeHandle= GLES20.glGetUniformLocation(program, "devicetype");
        yaw0Handle      = GLES20.glGetUniformLocation(program, "yaw0");
        yaw1Handle      = GLES20.glGetUniformLocation(program, "yaw1");
        gammaHandle     = GLES20.glGetUniformLocation(program, "gamma");

        // 获取剪裁指针
        maskDegreeHandle = GLES20.glGetUniformLocation(program, "v_maskdegree");

        textureHandle = GLES20.glGetUniformLocation(program, "u_Texture");// 获取纹理
        positionHandle = GLES20.glGetAttribLocation(program, "a_Position"); // 获取顶点数组位置
        texCoordAHandle = GLES20.glGetAttribLocation(program, "a_TexCoordinateA");
        texCoordBHandle = GLES20.glGetAttribLocation(program, "a_TexCoordinateB");

        samplerHandles[0] = GLES20.glGetUniformLocation(program, "SamplerY");  // 获取YUV采样器位置
        samplerHandles[1] = GLES20.glGetUniformLocation(program, "SamplerU");
        samplerHandles[2] = GLES20.glGetUniformLocation(program, "SamplerV");
        colorMatrixHandle = GLES20.glGetUniformLocation(program, "colorConversionMatrix");     // 颜色数据
        yuvFlagHandle = GLES20.glGetUniformLocation(program, "isYuv420"); // 是否YUV数据
    }
}
