/*
 * Maps a fisheye image onto the inherited mesh by filling texture-coordinate buffers from one
 * calibrated lens circle. initialize checks and rescales the calibration and builds the distortion
 * lookup that toRealXY delegates to. It then searches for the radius dstr that sets the ring
 * spacing and picks one layout by view mode: a sphere-sampled grid for line-flat with rz -90, two
 * mirrored half-circle buffers for front/back, or concentric rings otherwise. applyModelRotation
 * turns the model by a fixed yaw plus the image's rx, ry and rz, and draw adds the two front/back
 * strips after the base draw.
 */
package com.player.render;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.player.ijkplane.Vector3;
import com.player.data.panoramas.Image;
import com.player.data.panoramas.LenParam;
import com.player.panoplayer.ViewMode;
import com.player.util.DLog;
import com.player.util.DistortiondataStruct;
import com.player.util.SphereUtil;

import org.opencv.core.Point;

public class GLSphereDistortion extends PanoRenderer {
    /** The image being displayed, as handed to initialize */
    Image imageInfo;
    private static final String TAG = GLSphereDistortion.class.getSimpleName();
    int frontBackVertexCount;
    int stripCount;
    /**
     * Distortion lookup built from the image in initialize; toRealXY reads it, so it is null until
     * then.
     */
    DistortiondataStruct distortionData;
    /**
     * Created once in the constructor with the segment counts the base class holds at that moment;
     * sphereToImagePoint reads grid points from it.
     */
    SphereUtil sphereUtil;
    Vector3 sphereVector = new Vector3();

    public GLSphereDistortion() {
        super();

        sphereUtil = new SphereUtil(this.widthSegments, this.heightSegments);
    }

    @Override
    public void initialize(Image image) {
        // The base setup runs first; vertexCount and resetParam are then overwritten below.
        super.initialize(image);
        imageInfo = image;


        // Without calibration the renderer is marked uninitialized and no buffer is built; every
        // later step reads lenParam.get(0), so this check keeps that index valid.
        if (imageInfo.lenParam.isEmpty()) {
            DLog.w(TAG, "标注信息未获取到,初始化失败  !!!");
            initialized = false;
            return;
        }

        // Calibration is in original-image pixels; rescaling by width/originwidth moves it into
        // the loaded image, e.g. 4000 to 2000 halves dr, centerx and centery. Only the first
        // LenParam is rescaled, and the image then counts as its own original, so it is not
        // rescaled again.
        if (image.originwidth != 0) {
            // The 1.0 factor forces floating division, so a downscale such as 2000 / 4000 gives
            // 0.5 rather than 0.
            double scale = image.width * 1.0 / image.originwidth;
            LenParam len = image.lenParam.get(0);
            // The int casts truncate: dr 901 at scale 0.5 becomes 450.
            len.dr = (int) (len.dr * scale);
            len.centerx = (int) (len.centerx * scale);
            len.centery = (int) (len.centery * scale);
            image.originwidth = image.width;
            image.originheight = image.height;
        } else {
            // With no original width there is no scale factor, so the calibration is used as
            // stored.
            DLog.w(TAG, "img.originwidth ==0 ， not scale   !!!");
        }

        // 按照等距投影来展开鱼眼图
        this.resetParam = 0;

        // Built after the rescale, so whatever it takes from the image sees the rescaled
        // calibration; toRealXY cannot run before this line.
        this.distortionData = new DistortiondataStruct(image);

        // number of rings covering the lens field of view
        int ringCount = (int) Math.ceil(image.degree * heightSegments / 360f);

        // Two vertices per column per ring: with 36 rings and 64 width segments that is 2 * 36 *
        // 65 = 4680 vertices, and the ring buffers hold twice as many floats.
        this.vertexCount = 2 * ringCount * (widthSegments + 1);

        // dstr stays 0 unless the edge search below runs or the rz -90 and device 360 case
        // overrides it; ringStep is proportional to it.
        int dstr = 0;

        /////////////////////////////////
        // 第1步： 确定半径的最大值
        float correctedX = 0;
        // Left edge of the lens circle in image pixels, e.g. centre 1000 and dr 900 give 100.
        int circleLeftEdge = imageInfo.lenParam.get(0).centerx - imageInfo.lenParam.get(0).dr;
        int temp_cent_x = imageInfo.lenParam.get(0).centerx;
        int temp_cent_y = imageInfo.lenParam.get(0).centery;
        // Maps the lens centre through the distortion lookup; the search runs only when the mapped
        // x lies right of the left edge.
        PointF temp_top_xy = toRealXY(temp_cent_x, temp_cent_y);
        correctedX = temp_top_xy.x;
        if (correctedX > circleLeftEdge) {
            // Steps the sample x left by 2 pixels until its mapped x is within 4 pixels of the
            // edge or x drops below 0. dstr is then the distance walked from the centre, e.g.
            // stopping at 150 with centre 1000 gives 850; if x went below 0 the calibrated dr is
            // used instead.
            while (Math.abs(correctedX - circleLeftEdge) > 4) {
                if (temp_cent_x < 0) {
                    break;
                }
                temp_cent_x -= 2;
                temp_top_xy = toRealXY(temp_cent_x, temp_cent_y);
                correctedX = temp_top_xy.x;
            }

            if (temp_cent_x < 0)
                dstr = image.lenParam.get(0).dr;
            else
                dstr = imageInfo.lenParam.get(0).centerx - temp_cent_x;
        }

        Log.d("PanoPlayer", "dstr " + dstr + " : img.dr" + image.lenParam.get(0).dr);
        //////////////////////////////////////////////////////////////

        if (imageInfo.rz == -90f && imageInfo.device == 360) {
            // For rz -90 on device 360 the searched radius is replaced by the calibrated dr and
            // the inherited extraParam is set to 1.
            dstr = image.lenParam.get(0).dr;

            extraParam = 1;
        }


        // Radial step per ring in source pixels: dstr spread over the lens half-angle in radians,
        // scaled by angleStep.
        float ringStep = (float) (dstr * angleStep / (image.degree * Math.PI / 360.0));


        // Line-flat with rz -90 samples the sphere grid instead of rings: each of heightSegments
        // rows has widthSegments + 1 columns, and each column stores two points, from rows i and i
        // + 1, as four floats.
        if (this.viewMode.equals(ViewMode.VIEWMODEL_LINEFLAT) && imageInfo.rz == -90f) {
            resetParam = 1;
            float[] texCoordsBuff = new float[(widthSegments + 1) * heightSegments * 2 * 2];
            Point src = null;
            Point dst = null;
            boolean t = true;
            for (int i = 0; i < heightSegments; i++) {
                for (int j = 0; j <= widthSegments; j++) {
                    // For example widthSegments 64, row 1, column 2 gives (65 + 2) * 4 = 268.
                    int offset = (i * (widthSegments + 1) + j) * 4;

                    src = new Point(0, 0);
                    dst = new Point(0, 0);

                    // t alternates per row: even rows read columns 0 to widthSegments and odd rows
                    // read them backwards, so each row starts where the previous one ended.
                    if (t) {
                        src = sphereToImagePoint(j, i, imageInfo);
                        dst = sphereToImagePoint(j, i + 1, imageInfo);
                    } else {
                        src = sphereToImagePoint(widthSegments - j, i, imageInfo);
                        dst = sphereToImagePoint(widthSegments - j, i + 1, imageInfo);

                    }

                    // Dividing by the image size turns pixel positions into 0..1 texture
                    // coordinates.
                    texCoordsBuff[offset + 0] = (float) (src.x / (double) imageInfo.width);
                    texCoordsBuff[offset + 1] = (float) (src.y / (double) imageInfo.height);
                    texCoordsBuff[offset + 2] = (float) (dst.x / (double) imageInfo.width);
                    texCoordsBuff[offset + 3] = (float) (dst.y / (double) imageInfo.height);
                }
                t = !t;
            }

            texCoords = toFloatBuffer(texCoordsBuff);
        } else if (this.viewMode.equals(ViewMode.VIEWMODE_FRONTBACK)) {
            // Front/back splits each ring into two half circles (angles use angleStep / 2), one
            // per buffer. The radial step is stretched by 1 / 0.75 except when rz is -180.
            float frontBackRingStep = ringStep / 0.75f;
            // Same count as vertexCount; each half-circle buffer gets its own array of this many
            // vertices.
            frontBackVertexCount = 2 * ringCount * (widthSegments + 1);
            float[] texCoordsBuff = new float[frontBackVertexCount * 2];
            PointF src = null;
            PointF dst = null;
            boolean t = true;
            int wd;
            int wd1;
            // Ring i spans radius newDstr to newDstr1. For example ringStep 10 gives a stretched
            // step of about 13.33, so ring 2 runs from 26.67 to 40.
            for (int i = 0; i < ringCount - 1; i++) {
                if (imageInfo.rz == -180) {
                    frontBackRingStep = ringStep;
                }
                float newDstr = frontBackRingStep * i;
                float newDstr1 = frontBackRingStep + newDstr;

                for (int j = 0; j <= widthSegments; j++) {
                    int offset = (i * (widthSegments + 1) + j) * 4;
                    // Halving angleStep makes the columns sweep half the arc of the default ring
                    // layout; rows with t false walk the same angles in reverse.
                    float angle = t ? (j * angleStep / 2) : (angleStep * (widthSegments - j) / 2);
                    float sinJ = (float) Math.sin(angle);
                    float cosJ = (float) Math.cos(angle);

                    // Points are the centre plus (sin, cos) times the radius, so angle 0 lies
                    // along +y from the centre; src is on the outer radius and dst on the inner.
                    src = toRealXY(image.lenParam.get(0).centerx + sinJ * newDstr1, image.lenParam.get(0).centery + cosJ * newDstr1);
                    dst = toRealXY(image.lenParam.get(0).centerx + sinJ * newDstr, image.lenParam.get(0).centery + cosJ * newDstr);

                    if (imageInfo.rz == -180) {
                        // For rz -180 ring i goes to slot ringCount - 2 - i and column j to
                        // widthSegments - j, with outer and inner swapped, so the buffer is
                        // written in reverse; ring 0, column 0 lands in the last column of the
                        // last written ring.
                        wd = 2 * ((ringCount - 2 - i) * (widthSegments + 1) + widthSegments - j) * 2;

                        texCoordsBuff[wd + 0] = src.x / image.width;
                        texCoordsBuff[wd + 1] = src.y / image.height;
                        texCoordsBuff[wd + 2] = dst.x / image.width;
                        texCoordsBuff[wd + 3] = dst.y / image.height;
                    } else {
                        // Otherwise the inner point comes first in each column, then the outer.
                        texCoordsBuff[offset + 0] = dst.x / image.width;
                        texCoordsBuff[offset + 1] = dst.y / image.height;
                        texCoordsBuff[offset + 2] = src.x / image.width;
                        texCoordsBuff[offset + 3] = src.y / image.height;
                    }
                }
                t = !t;
            }
            // draw pairs texCoords with vertices and texCoordsAlt with verticesBack.
            texCoords = toFloatBuffer(texCoordsBuff);

            float[] texCoordsBuff1 = new float[frontBackVertexCount * 2];
            // After ringCount - 1 flips plus this one, the second buffer starts forward when
            // ringCount is even and reversed when it is odd.
            t = !t;

            for (int i = 0; i < ringCount - 1; i++) {
                float newDstr = frontBackRingStep * i;
                float newDstr1 = frontBackRingStep + newDstr;
                for (int j = 0; j <= widthSegments; j++) {
                    int offset = (i * (widthSegments + 1) + j) * 4;
                    // Negating the angles flips the sign of sin only, so this half circle mirrors
                    // the first across the vertical through the centre.
                    float angle = t ? (-j * angleStep / 2) : (angleStep * (j - widthSegments) / 2);
                    float sinJ = (float) Math.sin(angle);
                    float cosJ = (float) Math.cos(angle);

                    src = toRealXY(image.lenParam.get(0).centerx + sinJ * newDstr1, image.lenParam.get(0).centery + cosJ * newDstr1);
                    dst = toRealXY(image.lenParam.get(0).centerx + sinJ * newDstr, image.lenParam.get(0).centery + cosJ * newDstr);

                    if (imageInfo.rz == -180) {
                        wd1 = 2 * ((ringCount - 2 - i) * (widthSegments + 1) + widthSegments - j) * 2;
                        texCoordsBuff1[wd1 + 0] = src.x / image.width;
                        texCoordsBuff1[wd1 + 1] = src.y / image.height;
                        texCoordsBuff1[wd1 + 2] = dst.x / image.width;
                        texCoordsBuff1[wd1 + 3] = dst.y / image.height;

                    } else {
                        texCoordsBuff1[offset + 0] = dst.x / image.width;
                        texCoordsBuff1[offset + 1] = dst.y / image.height;
                        texCoordsBuff1[offset + 2] = src.x / image.width;
                        texCoordsBuff1[offset + 3] = src.y / image.height;
                    }
                }
                t = !t;
            }
            texCoordsAlt = toFloatBuffer(texCoordsBuff1);
        } else {
            // Default layout uses the full angleStep per column with the same inner and outer
            // point rule and no stretch.
            float[] texCoordsBuff = new float[vertexCount * 2];
            boolean t = true;
            int wd;
            for (int i = 0; i < (ringCount - 1); i++) {
                float newDstr = ringStep * i;
                float newDstr1 = ringStep + newDstr;
                for (int j = 0; j <= widthSegments; j++) {
                    int offset = (i * (widthSegments + 1) + j) * 4;
                    float angle = t ? (j * angleStep) : (angleStep * (widthSegments - j));
                    float sinJ = (float) Math.sin(angle);
                    float cosJ = (float) Math.cos(angle);

                    PointF dst = toRealXY(image.lenParam.get(0).centerx + sinJ * newDstr, image.lenParam.get(0).centery + cosJ * newDstr);
                    PointF src = toRealXY(image.lenParam.get(0).centerx + sinJ * newDstr1, image.lenParam.get(0).centery + cosJ * newDstr1);

                    // Line-flat with rz -180 uses the reversed layout without texturerange; every
                    // other case scales by texturerange, e.g. x 1000 over width 2000 with
                    // texturerange.x 0.8 gives 0.4.
                    if (viewMode.equals(ViewMode.VIEWMODEL_LINEFLAT) && imageInfo.rz == -180) {
                        wd = 2 * ((ringCount - 2 - i) * (widthSegments + 1) + widthSegments - j) * 2;

                        texCoordsBuff[wd + 0] = src.x / image.width;
                        texCoordsBuff[wd + 1] = src.y / image.height;
                        texCoordsBuff[wd + 2] = dst.x / image.width;
                        texCoordsBuff[wd + 3] = dst.y / image.height;
                    } else {
                        texCoordsBuff[offset + 0] = dst.x / image.width * imageInfo.texturerange.x;
                        texCoordsBuff[offset + 1] = dst.y / image.height * imageInfo.texturerange.y;
                        texCoordsBuff[offset + 2] = src.x / image.width * imageInfo.texturerange.x;
                        texCoordsBuff[offset + 3] = src.y / image.height * imageInfo.texturerange.y;
                    }
                }
                t = !t;
            }
            texCoords = toFloatBuffer(texCoordsBuff);
        }
    }

    /**
     * Delegates to distortionData, which only initialize creates.
     */
    PointF toRealXY(float x, float y) {
        return this.distortionData.getRealXY(x, y);
    }

    /**
     * Turns grid point (j, i) into source pixels. A point on the lens axis (x = z = 0, y > 0) has
     * dcam 0 and lands on the circle centre. With a 180-degree lens, a point 90 degrees off the
     * axis has dcam 1 and lands dr from the centre along azimuth ftemp.
     */
    private Point sphereToImagePoint(int j, int i, Image img) {

        // The sphere position comes back in sphereUtil's dx, dy and dz fields, which are read
        // right after the call.
        sphereUtil.cal_sphere_xyz(j, i);

        Vector3 sphereXyz = new Vector3();
        sphereXyz.x = sphereUtil.dx;
        sphereXyz.y = sphereUtil.dy;
        sphereXyz.z = sphereUtil.dz;

        // angle from the lens axis in degrees, relative to half the lens field of view
        float dcam = (float) ((float) Math.atan2(Math.sqrt(sphereXyz.x * sphereXyz.x + sphereXyz.z * sphereXyz.z), sphereXyz.y) / Math.PI * 180.0)
                / (img.degree / 2.0f);
        // Azimuth around the lens axis in the x-z plane, used as the direction away from the
        // circle centre.
        float ftemp = (float) Math.atan2(sphereXyz.z, sphereXyz.x);

        // A normalised radius dcam in [-1, 1] maps onto the lens circle of diameter 2 * dr, placed
        // at centre minus dr. initialize has already rescaled the circle, so the rescale below keeps
        // the result as it is.
        float src_x = (float) (0.5 * (1.0 + dcam * Math.cos(ftemp)) * img.lenParam.get(0).dr * 2.0
                + (imageInfo.lenParam.get(0).centerx - img.lenParam.get(0).dr));
        float src_y = (float) (0.5 * (1.0 + dcam * Math.sin(ftemp)) * img.lenParam.get(0).dr * 2.0
                + (imageInfo.lenParam.get(0).centery - img.lenParam.get(0).dr));

        if (imageInfo.originwidth != 0) {
            src_x = imageInfo.width * src_x / imageInfo.originwidth;
            src_y = imageInfo.height * src_y / imageInfo.originheight;
        } else {
            // With no original size the point is returned unscaled.
            Log.w(TAG, "GetimgXY () --> imgdata.originwidth==0");
        }
        return new Point(src_x, src_y);
    }


    /**
     * rotateM multiplies on the right, so vertices get rz first, then ry, then rx, and last the
     * fixed 90-degree yaw.
     */
    @Override
    protected void applyModelRotation(float[] mat) {
        //旋转到正确的方向
        Matrix.rotateM(mat, 0, 90, 0.0f, 1.0f, 0.0f);

        //方向矫正
        if (this.imageInfo != null) {
            // Before initialize imageInfo is null and only the fixed yaw applies.
            Matrix.rotateM(mat, 0, this.imageInfo.rx, 1.0f, 0.0f, 0.0f);
            Matrix.rotateM(mat, 0, this.imageInfo.ry, 0.0f, 1.0f, 0.0f);
            Matrix.rotateM(mat, 0, this.imageInfo.rz, 0.0f, 0.0f, 1.0f);
        }

    }

    /**
     * In front/back mode, after the base draw, the first half is drawn from texCoords on vertices
     * and the second from texCoordsAlt on verticesBack, with two-component positions. Nothing more
     * is drawn while either buffer is null, as when initialize returned early.
     */
    @Override
    protected void draw(float[] mat) {
        super.draw(mat);
        if (viewMode.equals(ViewMode.VIEWMODE_FRONTBACK)) {
            if (texCoords == null) return;
            if (texCoordsAlt == null) return;
            GLES20.glVertexAttribPointer(this.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoords);
            GLES20.glVertexAttribPointer(this.positionHandle, 2, GLES20.GL_FLOAT, false, 0, vertices);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, this.backVertexCount);
            GLES20.glVertexAttribPointer(this.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoordsAlt);
            GLES20.glVertexAttribPointer(this.positionHandle, 2, GLES20.GL_FLOAT, false, 0, verticesBack);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, this.backVertexCount);
        }
    }
}
