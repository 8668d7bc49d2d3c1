/*
 * Renders a panorama from four fisheye lens images in one GL draw, with one texture and one
 * texture-coordinate stream per lens. initialize walks the parent's sphere grid row by row and,
 * for each lens, maps every grid point through that lens's yaw, pitch, roll and distortion curve
 * to a pixel in the source image, then normalizes it by image width and height into four
 * FloatBuffers. initProgram or initProgramWithShaders must run first to build the program and
 * cache its locations. draw then binds the four textures to units 0 to 3, uploads per-lens yaw
 * angles and the shared view offsets, and draws one triangle strip; it does nothing until all four
 * buffers exist.
 */
package com.player.render;

import android.content.Context;
import android.graphics.Bitmap;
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
import com.player.util.TextureES;

import java.nio.FloatBuffer;

import org.opencv.core.Point;

/**
 * 4画面拼接渲染类
 */

public class FourLensDistortionRenderer extends PanoRenderer {
    private static final String TAG = FourLensDistortionRenderer.class.getSimpleName();

    /**
     * Sphere grid generator sized by the parent's segment counts; distortPoint reads its dx, dy,
     * dz right after each cal_sphere_xyz call, so it serves as shared scratch state.
     */
    SphereUtil sphere;

    // 四路纹理坐标
    FloatBuffer texCoordBuffer0;
    /**
     * Each of these four buffers stays null until initialize succeeds, and draw skips every frame
     * while any of them is null.
     */
    FloatBuffer texCoordBuffer1;
    FloatBuffer texCoordBuffer2;
    FloatBuffer texCoordBuffer3;


    /**
     * 设置uniform变量位置
     * 顶点矩阵 mvpMatrixHandle positionHandle 同父类
     */
    protected int modeTypeLocation;

    /**
     * The locations below are filled by initProgram or initProgramWithShaders; a name the linked
     * program lacks gives -1, and GL ignores uniform uploads to location -1.
     */
    protected int yaw0Location;
    protected int yaw1Location;
    protected int yaw2Location;
    protected int yaw3Location;

    protected int value0Location;
    protected int value1Location;
    protected int value2Location;
    protected int value3Location;

    protected int texture0Location;
    protected int texture1Location;
    protected int texture2Location;
    protected int texture3Location;

    /**
     * texCoord纹理变量
     */
    protected int texCoord0Location;
    protected int texCoord1Location;
    protected int texCoord2Location;
    protected int texCoord3Location;


    /**
     * uniform变量传值
     */
    protected float yaw0Angle;// uniform变量(预览) yaw角度
    /**
     * Each per-lens angle is the lens yaw plus 225 degrees, reduced by 360 once when above 360;
     * e.g. yaw 150 gives 375, stored as 15, while a sum of exactly 360 stays 360.
     */
    protected float yaw1Angle;
    protected float yaw2Angle;
    protected float yaw3Angle;


    /**
     * Rewritten by draw on every frame: 2 for the line-flat view and 1 for every other mode.
     */
    int modeType = 1; // 类型是需要传值的
    /**
     * Rotation axes used by distortPoint, which applies yaw first, then pitch, then roll.
     */
    Vector3 yawAxis = new Vector3(0f, 0f, -1f);// yaw旋转轴
    Vector3 pitchAxis = new Vector3(-1f, 0f, 0f);
    Vector3 rollAxis = new Vector3(0f, -1f, 0f);

    /**
     * One texture per lens, indexed 0 to 3 to match the texture units, samplers and coordinate
     * buffers used in draw; setBitmapAt fills them.
     */
    public TextureES[] textures = new TextureES[4];

    /**
     * Built from the image in initialize and read by distortPoint, so distortPoint only works once
     * initialize has reached that step.
     */
    DistortiondataStruct distortionData;

    public FourLensDistortionRenderer() {
        super();
        // The sphere is sized from the parent's segment counts, so those must be set by the time
        // the parent constructor returns.
        sphere = new SphereUtil(widthSegments, heightSegments);
        for (int i = 0; i < 4; ++i)
            textures[i] = new TextureES();
    }

    //纹理赋值
    @Override
    public void initialize(Image image) {
        // The parent setup runs first, and the lens list is then read from this.image; a non-empty
        // list must hold at least four entries or get(3) throws.
        super.initialize(image);
        if (!this.image.lenParam.isEmpty()) {
            this.image = image;
            // 从image中获取矫正参数
            LenParam r0 = this.image.lenParam.get(0);
            LenParam r1 = this.image.lenParam.get(1);
            LenParam r2 = this.image.lenParam.get(2);
            LenParam r3 = this.image.lenParam.get(3);
            distortionData = new DistortiondataStruct(this.image);

            // 创建纹理坐标
            float texCoords0[] = new float[vertexCount * 2]; // xy对相邻存储，总长2*count
            float texCoords1[] = new float[vertexCount * 2];
            float texCoords2[] = new float[vertexCount * 2];
            float texCoords3[] = new float[vertexCount * 2];

            // Rows alternate direction: even rows sample grid columns left to right and odd rows
            // right to left; e.g. with widthSegments 2, x = 0 on an odd row reads column 2.
            boolean flip = true;
            for (int y = 0; y < heightSegments; y++) {
                for (int x = 0; x <= widthSegments; x++) {
                    //对应textureCoords数组的下标
                    int indexSrc = (y * (widthSegments + 1) + x) * 4;
                    Point p0 = new Point(0, 0);
                    Point p0v = new Point(0, 0);
                    Point p1 = new Point(0, 0);
                    Point p1v = new Point(0, 0);
                    Point p2 = new Point(0, 0);
                    Point p2v = new Point(0, 0);
                    Point p3 = new Point(0, 0);
                    Point p3v = new Point(0, 0);
                    if (flip) {
                        p0 = distortPoint(x, y, r0);
                        p0v = distortPoint(x, y + 1, r0);
                        p1 = distortPoint(x, y, r1);
                        p1v = distortPoint(x, y + 1, r1);
                        p2 = distortPoint(x, y, r2);
                        p2v = distortPoint(x, y + 1, r2);
                        p3 = distortPoint(x, y, r3);
                        p3v = distortPoint(x, y + 1, r3);
                    } else {
                        p0 = distortPoint(widthSegments - x, y, r0);
                        p0v = distortPoint(widthSegments - x, y + 1, r0);
                        p1 = distortPoint(widthSegments - x, y, r1);
                        p1v = distortPoint(widthSegments - x, y + 1, r1);
                        p2 = distortPoint(widthSegments - x, y, r2);
                        p2v = distortPoint(widthSegments - x, y + 1, r2);
                        p3 = distortPoint(widthSegments - x, y, r3);
                        p3v = distortPoint(widthSegments - x, y + 1, r3);
                    }

                    // Pixel coordinates become texture coordinates by dividing by the image's
                    // width and height.
                    texCoords0[indexSrc] = (float) (p0.x / this.image.width);
                    texCoords0[indexSrc + 1] = (float) (p0.y / this.image.height);

                    texCoords0[indexSrc + 2] = (float) (p0v.x / this.image.width);
                    texCoords0[indexSrc + 3] = (float) (p0v.y / this.image.height);

                    texCoords1[indexSrc] = (float) (p1.x / this.image.width);
                    texCoords1[indexSrc + 1] = (float) (p1.y / this.image.height);

                    texCoords1[indexSrc + 2] = (float) (p1v.x / this.image.width);
                    texCoords1[indexSrc + 3] = (float) (p1v.y / this.image.height);

                    texCoords2[indexSrc] = (float) (p2.x / this.image.width);
                    texCoords2[indexSrc + 1] = (float) (p2.y / this.image.height);

                    texCoords2[indexSrc + 2] = (float) (p2v.x / this.image.width);
                    texCoords2[indexSrc + 3] = (float) (p2v.y / this.image.height);

                    texCoords3[indexSrc] = (float) (p3.x / this.image.width);
                    texCoords3[indexSrc + 1] = (float) (p3.y / this.image.height);

                    texCoords3[indexSrc + 2] = (float) (p3v.x / this.image.width);
                    texCoords3[indexSrc + 3] = (float) (p3v.y / this.image.height);
                }
                flip = !flip;
            }

            texCoordBuffer0 = toFloatBuffer(texCoords0);
            texCoordBuffer1 = toFloatBuffer(texCoords1);
            texCoordBuffer2 = toFloatBuffer(texCoords2);
            texCoordBuffer3 = toFloatBuffer(texCoords3);

            // Adding 225 and subtracting 360 at most once maps yaw inputs from -225 to 495 into 0
            // to 360; inputs outside that span stay outside it.
            yaw0Angle = image.lenParam.get(0).yaw + 180 + 45;
            if (yaw0Angle > 360) {
                yaw0Angle -= 360;
            }
            yaw1Angle = image.lenParam.get(1).yaw + 180 + 45;
            if (yaw1Angle > 360) {
                yaw1Angle -= 360;
            }
            yaw2Angle = image.lenParam.get(2).yaw + 180 + 45;
            if (yaw2Angle > 360) {
                yaw2Angle -= 360;
            }
            yaw3Angle = image.lenParam.get(3).yaw + 180 + 45;
            if (yaw3Angle > 360) {
                yaw3Angle -= 360;
            }
        } else {
            // Without lens data the buffers stay null, so draw renders nothing, and the inherited
            // initialized flag is cleared to report the failure.
            DLog.w(TAG, "标注信息未获取到,初始化失败  !!!");
            initialized = false;
        }
    }

    /**
     * 计算球面网格点在鱼眼图像上的像素坐标
     *
     * @param x        网格上的x坐标
     * @param y        网格上的y坐标
     * @param lenParam 标注图像的参数
     * @return 图像上的像素坐标
     */
    private Point distortPoint(int x, int y, LenParam lenParam) {
        // Fills sphere.dx, dy, dz for grid point (x, y); the point is copied into pos, turned by
        // the lens yaw, pitch, then roll, each skipped when zero, and the result is read back from
        // pos.
        sphere.cal_sphere_xyz(x, y);
        Vector3 pos = new Vector3();
        float lat = 0;
        float lon = 0f;
        float nlat = 0f;
        float nlon = 0f;
        pos.x = sphere.dx;
        pos.y = sphere.dy;
        pos.z = sphere.dz;
        if (lenParam.yaw != 0) {
            // rotate
            sphere.Rotation(yawAxis, (float) Math.toRadians(lenParam.yaw), pos);
        }
        if (lenParam.pitch != 0) {
            sphere.Rotation(pitchAxis, (float) Math.toRadians(lenParam.pitch), pos);
        }
        if (lenParam.roll != 0) {
            sphere.Rotation(rollAxis, (float) Math.toRadians(lenParam.roll), pos);
        }

        // Polar angle from the +Y axis in radians, 0 to pi; lon is the azimuth around Y, measured
        // in the XZ plane from +X toward +Z.
        float r2 = (float) Math.atan2(Math.sqrt(pos.x * pos.x + pos.z * pos.z), pos.y);
        //  world 2 sphere
        lat = (float) (r2 / Math.PI * 180);
        lon = (float) Math.atan2(pos.z, pos.x);
        // Latitude is divided by half the image's field of view in degrees; e.g. degree 200 and
        // lat 50 give 0.5, and lat 100 gives 1.
        nlat = lat / (image.degree / 2);
        //  fisheye picture [0, 1]
        float dn = distortionData.GetDetuF4DistortValue(nlat, lenParam);

        // The 0.5 and the 2 cancel, leaving centerx + dn * dr * cos(lon); e.g. centerx 1000, dr
        // 900, dn 0.5 and lon 0 give 1450, and yPos is likewise centery + dn * dr * sin(lon).
        float xPos = (float) (0.5 * ((1 + dn * Math.cos(lon)) * lenParam.dr) * 2 + (lenParam.centerx - lenParam.dr));
        float yPos = (float) (0.5 * ((1 + dn * Math.sin(lon)) * lenParam.dr) * 2 + (lenParam.centery - lenParam.dr));
        return new Point(xPos, yPos);
    }

    @Override
    protected void draw(float[] modelMatrix) {
        // Until initialize has built all four coordinate buffers, nothing is set up or drawn.
        if (texCoordBuffer0 != null && texCoordBuffer1 != null && texCoordBuffer2 != null && texCoordBuffer3 != null) {
            // A rebuild happens only when the view mode has changed, is not plane, an image url is
            // set, and line-flat is on one side of the change; only the parent's initialize runs,
            // so the lens texture coordinates are kept.
            if (!viewMode.equals(builtViewMode)) {
                if (!viewMode.equals(ViewMode.VIEWMODE_PLANE)) {
                    if (image.url != null) {
                        if (ViewMode.VIEWMODEL_LINEFLAT.equals(builtViewMode) || viewMode.equals(ViewMode.VIEWMODEL_LINEFLAT)) {    // linefalt -- hemisphere
                            super.initialize(image);
                            // builtViewMode is updated only after the rebuild, so other transitions
                            // leave it unchanged and are rechecked every frame.
                            builtViewMode = viewMode;
                        }
                    }
                }
            }
            GLES20.glEnableVertexAttribArray(positionHandle);
            // 将投影矩阵与模型矩阵相乘
            // 将上一步的mvp矩阵传进着色器
            Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelMatrix, 0);
            // mvpMatrix is overwritten on each frame with projection times model before the
            // upload.
            GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);

            GLES20.glUniform1f(yaw0Location, yaw0Angle);
            GLES20.glUniform1f(yaw1Location, yaw1Angle);
            GLES20.glUniform1f(yaw2Location, yaw2Angle);
            GLES20.glUniform1f(yaw3Location, yaw3Angle);

            // value0 to value3 carry the shared yaw, pitch, roll and zoom offsets, in that order.
            GLES20.glUniform1f(value0Location, yawOffset);
            GLES20.glUniform1f(value1Location, pitchOffset);
            GLES20.glUniform1f(value2Location, rollOffset);
            GLES20.glUniform1f(value3Location, zoomOffset);

            // 纹理数据
            textures[0].bind();
            // Sampler uniforms hold unit numbers, not texture ids: u_Texture0 reads unit 0, and
            // units 1 to 3 are selected with glActiveTexture before the other textures are bound.
            GLES20.glUniform1i(texture0Location, 0);
            GLES20.glEnableVertexAttribArray(texCoord0Location);
            GLES20.glVertexAttribPointer(texCoord0Location, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer0);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);

            textures[1].bind();
            GLES20.glUniform1i(texture1Location, 1);
            GLES20.glEnableVertexAttribArray(texCoord1Location);
            GLES20.glVertexAttribPointer(texCoord1Location, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer1);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            textures[2].bind();
            GLES20.glUniform1i(texture2Location, 2);
            GLES20.glEnableVertexAttribArray(texCoord2Location);
            GLES20.glVertexAttribPointer(texCoord2Location, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer2);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            textures[3].bind();
            GLES20.glUniform1i(texture3Location, 3);
            GLES20.glEnableVertexAttribArray(texCoord3Location);
            GLES20.glVertexAttribPointer(texCoord3Location, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer3);

            //画面类型
            if (viewMode.equals(ViewMode.VIEWMODEL_LINEFLAT)) { // line flat
                // Line-flat positions are read from the same vertices buffer as 2 floats per
                // vertex, and all other modes as 3, which ties the parent rebuild above to
                // entering or leaving line-flat.
                modeType = 2;
                GLES20.glUniform1i(modeTypeLocation, modeType); // type 线性展开值为2
                // 传入顶点坐标
                GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, vertices);
            } else {  //  画面类型 1
                modeType = 1;
                GLES20.glUniform1i(modeTypeLocation, modeType); //  type 默认值为1
                // 传入顶点坐标
                GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertices); // {fisheye verticals : 立体图形坐标}
            }
            // GL reads vertexCount entries from each enabled attribute, so every coordinate buffer
            // and the vertices buffer must hold at least that many.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
        }
    }

    @Override
    protected void applyRotation(float[] modelMatrix) {
        // Orientation comes only from image.rx, ry and rz in degrees, applied about X, then Y,
        // then Z; with no image the matrix is left unchanged.
        if (image != null) {
            // 旋转以图像信息为准 不包括用户交互
            Matrix.rotateM(modelMatrix, 0, image.rx, 1.0f, 0.0f, 0.0f);
            Matrix.rotateM(modelMatrix, 0, image.ry, 0.0f, 1.0f, 0.0f);
            Matrix.rotateM(modelMatrix, 0, image.rz, 0.0f, 0.0f, 1.0f);
        }
    }


    @Override
    public void setBitmapAt(Bitmap bitmap, int which) {
        // which must be 0 to 3; any other index throws ArrayIndexOutOfBoundsException.
        textures[which].setPhoto(bitmap);
    }

    /**
     * Builds GL ES program, getting location of variables
     */
    @Override
    public void initProgram(Context context) {
        // Compiles the fisheye vertex and fragment shaders; the attribute names are handed to
        // linkProgram in the order listed.
        int vertexShader = ShaderLoader.compileShader(GLES20.GL_VERTEX_SHADER, ShaderLoader.getVertexShader4Fisheye(context));
        int fragmentShader = ShaderLoader.compileShader(GLES20.GL_FRAGMENT_SHADER, ShaderLoader.getFragShader4Fisheye(context));

        String[] attributes = {
                "a_Position",
                "a_TexCoordinate0",
                "a_TexCoordinate1",
                "a_TexCoordinate2",
                "a_TexCoordinate3"
        };

        program = ShaderLoader.linkProgram(vertexShader, fragmentShader, attributes);

        // Set up shader variables    uniform 只读变量
        mvpMatrixHandle = GLES20.glGetUniformLocation(program, "u_MVPMatrix");

        modeTypeLocation = GLES20.glGetUniformLocation(program, "modetype");

        yaw0Location = GLES20.glGetUniformLocation(program, "yaw0");
        yaw1Location = GLES20.glGetUniformLocation(program, "yaw1");
        yaw2Location = GLES20.glGetUniformLocation(program, "yaw2");
        yaw3Location = GLES20.glGetUniformLocation(program, "yaw3");

        value0Location = GLES20.glGetUniformLocation(program, "value0");
        value1Location = GLES20.glGetUniformLocation(program, "value1");
        value2Location = GLES20.glGetUniformLocation(program, "value2");
        value3Location = GLES20.glGetUniformLocation(program, "value3");

        // 得到uniform变量纹理参数引用 （采样器引用）   实际上是把sample2D与一个纹理单元绑定，然后在纹理单元上采样数据
        texture0Location = GLES20.glGetUniformLocation(program, "u_Texture0");
        texture1Location = GLES20.glGetUniformLocation(program, "u_Texture1");
        texture2Location = GLES20.glGetUniformLocation(program, "u_Texture2");
        texture3Location = GLES20.glGetUniformLocation(program, "u_Texture3");

        // positionHandle and mvpMatrixHandle are inherited handles that are refilled here for this
        // program.
        positionHandle = GLES20.glGetAttribLocation(program, "a_Position");
        texCoord0Location = GLES20.glGetAttribLocation(program, "a_TexCoordinate0");
        texCoord1Location = GLES20.glGetAttribLocation(program, "a_TexCoordinate1");
        texCoord2Location = GLES20.glGetAttribLocation(program, "a_TexCoordinate2");
        texCoord3Location = GLES20.glGetAttribLocation(program, "a_TexCoordinate3");
    }

    /**
     * Looks up the same names as initProgram, so draw works with either program; a name a shader
     * lacks only yields -1.
     */
    @Override
    public void initProgramWithShaders(Context context) {
        // Same vertex shader as initProgram; only the fragment shader differs.
        int vertexShader = ShaderLoader.compileShader(GLES20.GL_VERTEX_SHADER, ShaderLoader.getVertexShader4Fisheye(context));
        int fragmentShader = ShaderLoader.compileShader(GLES20.GL_FRAGMENT_SHADER, ShaderLoader.getFragShader4FisheyeVideo(context));

        String[] attributes = {
                "a_Position",
                "a_TexCoordinate0",
                "a_TexCoordinate1",
                "a_TexCoordinate2",
                "a_TexCoordinate3"
        };

        program = ShaderLoader.linkProgram(vertexShader, fragmentShader, attributes);

        // Set up shader variables    uniform 只读变量
        mvpMatrixHandle = GLES20.glGetUniformLocation(program, "u_MVPMatrix");

        modeTypeLocation = GLES20.glGetUniformLocation(program, "modetype");

        yaw0Location = GLES20.glGetUniformLocation(program, "yaw0");
        yaw1Location = GLES20.glGetUniformLocation(program, "yaw1");
        yaw2Location = GLES20.glGetUniformLocation(program, "yaw2");
        yaw3Location = GLES20.glGetUniformLocation(program, "yaw3");

        value0Location = GLES20.glGetUniformLocation(program, "value0");
        value1Location = GLES20.glGetUniformLocation(program, "value1");
        value2Location = GLES20.glGetUniformLocation(program, "value2");
        value3Location = GLES20.glGetUniformLocation(program, "value3");

        // 得到uniform变量纹理参数引用 （采样器引用）   实际上是把sample2D与一个纹理单元绑定，然后在纹理单元上采样数据
        texture0Location = GLES20.glGetUniformLocation(program, "u_Texture0");
        texture1Location = GLES20.glGetUniformLocation(program, "u_Texture1");
        texture2Location = GLES20.glGetUniformLocation(program, "u_Texture2");
        texture3Location = GLES20.glGetUniformLocation(program, "u_Texture3");

        positionHandle = GLES20.glGetAttribLocation(program, "a_Position");
        texCoord0Location = GLES20.glGetAttribLocation(program, "a_TexCoordinate0");
        texCoord1Location = GLES20.glGetAttribLocation(program, "a_TexCoordinate1");
        texCoord2Location = GLES20.glGetAttribLocation(program, "a_TexCoordinate2");
        texCoord3Location = GLES20.glGetAttribLocation(program, "a_TexCoordinate3");
    }
}
