/*
 * Builds fisheye texture coordinates for a sphere-shaped mesh and draws it, choosing one of three
 * layouts by view mode. setImage is the entry point. It creates a DistortiondataStruct from the
 * image, measures dstr by walking left from the image centre through toRealXY, and turns that into
 * a ring spacing. It then fills texCoords, plus texCoordsAlt in front/back mode, as serpentine
 * triangle-strip rows. projectPoint serves the flat-line layout by mapping sphere points straight
 * to pixels, and drawFrame rebuilds the coordinates whenever the view mode has changed since the
 * last build.
 */
package com.player.render;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.player.data.panoramas.Image;
import com.player.ijkplane.Vector3;
import com.player.util.DistortiondataStruct;
import com.player.util.SphereUtil;
import com.player.panoplayer.ViewMode;

import org.opencv.core.Point;

public class DistortionSphereRenderer extends PanoramaMeshRenderer {
    /**
     * Sampler for projectPoint; cal_sphere_xyz leaves its result in dx, dy and dz, so each call
     * overwrites the previous point.
     */
    SphereUtil sphere;
    /**
     * Recreated from the image on every setImage call; toRealXY reads it, so it is null until the
     * first setImage.
     */
    DistortiondataStruct distortionData;
    Vector3 tempVector = new Vector3();
    int lineCount;
    int frontBackVertexCount;

    public DistortionSphereRenderer() {
        sphere = new SphereUtil(lonSegments, latSegments);
    }

    @Override
    public void setImage(Image img) {
        // The base setImage runs first, then eyeCount is reset to 0; only the flat-line branch
        // below raises it to 1.
        super.setImage(img);
        this.image = img;
        this.eyeCount = 0;
        distortionData = new DistortiondataStruct(img);
        // Rows needed to cover the lens field of view, rounded up: for example degree 200 with
        // latSegments 64 gives 200 * 64 / 360 = 35.6, so 36 rows.
        int tmpLatSegments = (int) Math.ceil(img.degree * latSegments / 360.0f);
        // Two vertices (inner and outer ring) per column per row: with lonSegments 64 and 36 rows
        // that is 65 * 36 * 2 = 4680.
        vertexCount = (lonSegments + 1) * tmpLatSegments * 2;
        int dstr = 0;
        int pTest = this.image.centerx - this.image.dr;
        int test = this.image.centerx;
        PointF pt1 = toRealXY(test, this.image.centery);
        // Step left from the centre until the corrected x reaches the left edge of the image circle
        if (pt1.x > pTest) {
            // Stops once the corrected x is within 4 of pTest (centerx - dr) or test drops below
            // 0. Example: centerx 1000 and dr 900 give pTest 100; if toRealXY(120, centery).x is
            // 103, dstr becomes 1000 - 120 = 880.
            while (Math.abs(pt1.x - pTest) > 4 && test >= 0) {
                test = test - 2;
                pt1 = toRealXY(test, this.image.centery);
            }
            // Running off the image falls back to dr; if the centre already maps at or left of
            // pTest, the search is skipped and dstr stays 0.
            if (test < 0)
                dstr = img.dr;
            else
                dstr = this.image.centerx - test;
        }
        Log.d("PanoPlayer", "dstr " + dstr + " : img.dr" + img.dr);
        // This device at rz -90 ignores the search result, uses dr directly and sets eyeIndex to
        // 1.
        if (this.image.rz == -90 && this.image.device == Image.DEVICE_SPHERE360) {
            dstr = img.dr;
            eyeIndex = 1;
        }
        // img.degree * PI / 360 is half the field of view in radians, so distance is the pixel
        // spacing between rings per angleStep. Example: dstr 880 and degree 180 give 880 *
        // angleStep / 1.571, about 560 * angleStep pixels.
        float distance = (float) (dstr * angleStep / (img.degree * Math.PI / 360.0));
        // Flat-line layout at rz -90 skips ring spacing and maps every vertex of all latSegments
        // rows through projectPoint.
        if (viewMode.equals(ViewMode.VIEWMODEL_LINEFLAT) && this.image.rz == -90) {
            this.eyeCount = 1;
            float[] texCoords = new float[(lonSegments + 1) * latSegments * 2 * 2];
            // Generate texture coordinates
            boolean direction = true;
            for (int i = 0; i < latSegments; i++) {
                for (int j = 0; j <= lonSegments; j++) {
                    // Each column writes 4 floats: (u, v) on row i, then on row i + 1, matching
                    // the strip order of two vertices per column.
                    int texCoordIndex = (i * (lonSegments + 1) + j) * 4;
                    Point point00 = new Point(0,0);
                    Point point01 = new Point(0,0);

                    if (direction) {
                        point00 = projectPoint(j, i, img);
                        point01 = projectPoint(j, i+1, img);
                    }
                    else {
                        point00 = projectPoint(lonSegments-j, i, img);
                        point01 = projectPoint(lonSegments-j, i+1, img);
                    }

                    texCoords[texCoordIndex] = (float)(point00.x/img.width);
                    texCoords[texCoordIndex + 1] = (float)(point00.y/img.height);

                    texCoords[texCoordIndex + 2] = (float)(point01.x/img.width);
                    texCoords[texCoordIndex + 3] = (float)(point01.y/img.height);
                }
                // Alternating direction makes every other row run its columns from lonSegments
                // down to 0, so each strip row starts where the previous one ended.
                direction = !direction;
            }
            this.texCoords = toFloatBuffer(texCoords);
        }
        else if (viewMode.equals(ViewMode.VIEWMODE_FRONTBACK)){
            // Rings are spaced 1 / 0.75 times the default, a third wider; at rz -180 the loop
            // resets this to distance.
            float ringDistance = distance / 0.75f;
            frontBackVertexCount = (lonSegments + 1) * tmpLatSegments * 2;
            // Generate texture coordinates
            boolean direction = true;
            float[] texCoords = new float[frontBackVertexCount * 2];
            // Fills rows 0 through tmpLatSegments - 2; row i samples the rings at radii i *
            // ringDistance and (i + 1) * ringDistance.
            for (int i = 0; i < tmpLatSegments - 1; i++) {
                if (this.image.rz == -180)
                    ringDistance = distance;
                float tmpDistance = (float) i * ringDistance;
                float tmpDistance1 = tmpDistance + ringDistance;
                for (int j = 0; j <= lonSegments; j++) {
                    int texCoordIndex = (i * (lonSegments + 1) + j) * 4;
                    float angle = 0.0f;
                    if (direction) {
                        // The front half sweeps angles from 0 up to lonSegments * angleStep / 2,
                        // half the sweep of the default layout.
                        angle = (float) j* angleStep / 2.0f;
                    }
                    else {
                        angle = (float) (lonSegments-j)* angleStep / 2.0f;
                    }
                    float sinAngle = (float) Math.sin(angle);
                    float cosAngle = (float) Math.cos(angle);
                    // sin goes with x and cos with y, so angle 0 points along +y from the centre;
                    // toRealXY then corrects each ring point.
                    PointF point01 = toRealXY(this.image.centerx + sinAngle * tmpDistance, this.image.centery + cosAngle * tmpDistance);
                    PointF point02 = toRealXY(this.image.centerx + sinAngle * tmpDistance1, this.image.centery + cosAngle * tmpDistance1);
                    if (this.image.rz == -180) {
                        // At rz -180, rows and columns are written mirrored and inner and outer
                        // are swapped. With 36 rows, i = 0 lands in row 34 at column lonSegments -
                        // j, so the outermost ring starts the strip.
                        int texCoordIndex2 = ((tmpLatSegments - 2 - i) * (lonSegments + 1) + lonSegments - j) * 4;
                        texCoords[texCoordIndex2] = point02.x / this.image.width;
                        texCoords[texCoordIndex2 + 1] = point02.y / this.image.height;
                        texCoords[texCoordIndex2 + 2] = point01.x / this.image.width;
                        texCoords[texCoordIndex2 + 3] = point01.y / this.image.height;
                    } else {
                        texCoords[texCoordIndex] = point01.x / this.image.width;
                        texCoords[texCoordIndex + 1] = point01.y / this.image.height;
                        texCoords[texCoordIndex + 2] = point02.x / this.image.width;
                        texCoords[texCoordIndex + 3] = point02.y / this.image.height;
                    }
                }
                direction = !direction;
            }
            this.texCoords = toFloatBuffer(texCoords);
            float[] texCoordsBack = new float[frontBackVertexCount * 2];
            // The back half starts with direction inverted from where the front loop left it, and
            // reuses ringDistance as the front loop left it.
            direction = !direction;
            for (int i = 0; i < tmpLatSegments - 1; i++) {
                float tmpDistance = (float) i * ringDistance;
                float tmpDistance1 = tmpDistance + ringDistance;
                for (int j = 0; j <= lonSegments; j++) {
                    int texCoordIndex = (i * (lonSegments + 1) + j) * 4;
                    float angle = 0.0f;
                    if (direction) {
                        // The back half mirrors the front by sweeping the negative angles from 0
                        // to -lonSegments * angleStep / 2.
                        angle = (float) -j * angleStep / 2.0f;
                    }
                    else {
                        angle = (float) (j-lonSegments)* angleStep / 2.0f;
                    }
                    float sinAngle = (float) Math.sin(angle);
                    float cosAngle = (float) Math.cos(angle);
                    PointF point01 = toRealXY(this.image.centerx + sinAngle * tmpDistance, this.image.centery + cosAngle * tmpDistance);
                    PointF point02 = toRealXY(this.image.centerx + sinAngle * tmpDistance1, this.image.centery + cosAngle * tmpDistance1);
                    if (this.image.rz == -180) {
                        int texCoordIndex2 = ((tmpLatSegments - 2 - i) * (lonSegments + 1) + lonSegments - j) * 4;
                        texCoordsBack[texCoordIndex2] = point02.x / this.image.width;
                        texCoordsBack[texCoordIndex2 + 1] = point02.y / this.image.height;
                        texCoordsBack[texCoordIndex2 + 2] = point01.x / this.image.width;
                        texCoordsBack[texCoordIndex2 + 3] = point01.y / this.image.height;
                    } else {
                        texCoordsBack[texCoordIndex] = point01.x / this.image.width;
                        texCoordsBack[texCoordIndex + 1] = point01.y / this.image.height;
                        texCoordsBack[texCoordIndex + 2] = point02.x / this.image.width;
                        texCoordsBack[texCoordIndex + 3] = point02.y / this.image.height;
                    }
                }
                direction = !direction;
            }
            this.texCoordsAlt = toFloatBuffer(texCoordsBack);
        }
        else {
            // Generate texture coordinates
            boolean direction = true;
            float[] texCoords = new float[vertexCount * 2];
            for (int i = 0; i < tmpLatSegments - 1; i++) {
                float tmpDistance = (float) i * distance;
                float tmpDistance1 = tmpDistance + distance;
                for (int j = 0; j <= lonSegments; j++) {
                    int texCoordIndex = (i * (lonSegments + 1) + j) * 4;
                    float angle = 0.0f;
                    if (direction) {
                        angle = (float) j * angleStep;
                    }
                    else {
                        angle = (float) (lonSegments - j)* angleStep;
                    }
                    float sinAngle = (float) Math.sin(angle);
                    float cosAngle = (float) Math.cos(angle);
                    PointF point01 = toRealXY(this.image.centerx + sinAngle * tmpDistance, this.image.centery + cosAngle * tmpDistance);
                    PointF point02 = toRealXY(this.image.centerx + sinAngle * tmpDistance1, this.image.centery + cosAngle * tmpDistance1);
                    // Reached only in flat-line mode with rz other than -90, since rz -90 takes
                    // the first branch; it mirrors rows like the front/back rz -180 case.
                    if (viewMode.equals(ViewMode.VIEWMODEL_LINEFLAT) && this.image.rz == -180) {
                        int texCoordIndex2 = ((tmpLatSegments - 2 - i) * (lonSegments + 1) + lonSegments - j) * 4;
                        texCoords[texCoordIndex2] = point02.x / this.image.width;
                        texCoords[texCoordIndex2 + 1] = point02.y / this.image.height;
                        texCoords[texCoordIndex2 + 2] = point01.x / this.image.width;
                        texCoords[texCoordIndex2 + 3] = point01.y / this.image.height;
                    } else {
                        texCoords[texCoordIndex] = point01.x / this.image.width;
                        texCoords[texCoordIndex + 1] = point01.y / this.image.height;
                        texCoords[texCoordIndex + 2] = point02.x / this.image.width;
                        texCoords[texCoordIndex + 3] = point02.y / this.image.height;
                    }
                }
                direction = !direction;
            }
            this.texCoords = toFloatBuffer(texCoords);
        }

    }

    /**
     * Maps a raw pixel position through the distortion data built in setImage.
     */
    PointF toRealXY(float x, float y) {
        return distortionData.getRealXY(x, y);
    }

    /**
     * Converts sphere grid point (lon, lat) to image pixels with a linear fisheye model. theta is
     * the angle from +y in degrees divided by half of img.degree, so 0 is the centre and 1 the
     * edge of the field; phi is atan2(z, x). Example: a point 100 degrees from +y with degree 200
     * gives theta 1, and with phi 0 it lands at (centerX + dr, centerY).
     */
    private org.opencv.core.Point projectPoint(int lon, int lat, Image img) {
        float theta, phi;
        double x, y;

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


        theta = (float) Math.atan2(Math.sqrt(v.x * v.x + v.z * v.z), v.y);
        theta = (float) (theta / Math.PI * 180.0);
        theta = theta / (img.degree / 2.0f);
        phi = (float) Math.atan2(v.z, v.x);
        dr = img.dr;
        centerX = (float)this.image.centerx;
        centerY = (float)this.image.centery;
        x = 0.5 * (1 + theta * Math.cos(phi));
        y = 0.5 * (1 + theta * Math.sin(phi));
        fpX = (float) (x * dr * 2.0 + (centerX - dr));
        fpY = (float) (y * dr * 2.0 + (centerY - dr));
        return new Point(fpX, fpY);
    }

    @Override
    protected void applyRotation(float[] rotationMatrix) {
        Matrix.rotateM(rotationMatrix, 0, 90f, 0f, 1f, 0f);
        if (image != null) {
            Matrix.rotateM(rotationMatrix, 0, image.rx, 1f, 0f, 0f);
            Matrix.rotateM(rotationMatrix, 0, image.ry, 0f, 1f, 0f);
            Matrix.rotateM(rotationMatrix, 0, image.rz, 0f, 0f, 1f);
        }
    }

    @Override
    protected void drawFrame(float[] viewMatrix) {
        // Rebuilds coordinates whenever the mode differs from the one they were built for, except
        // plane mode; builtViewMode is then updated so this runs once per change.
        if (!viewMode.equals(builtViewMode) && !viewMode.equals(ViewMode.VIEWMODE_PLANE) && this.image != null) {
            setImage(this.image);
            this.builtViewMode = viewMode;
        }
        super.drawFrame(viewMatrix);
        // Front/back mode adds two strips after the base draw, halfVertexCount vertices each:
        // texCoords with vertices, then texCoordsAlt with verticesBack, both with 2-component
        // positions. It stops if either coordinate set is missing.
        if (viewMode.equals(ViewMode.VIEWMODE_FRONTBACK)) {
            if (texCoords == null)
                return;

            if (texCoordsAlt == null)
                return;
            GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, texCoords);
            GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertices);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, halfVertexCount);

            GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, texCoordsAlt);
            GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, verticesBack);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, halfVertexCount);
        }
    }

}
