/*
 * Builds serpentine triangle-strip texture coordinates for a sphere mesh whose geometry comes from
 * the base class, and adds a two-pass front/back draw. setImage picks one of three layouts: a
 * vertically cropped band when image.device is 101, a split layout in front/back mode that fills
 * texCoords and texCoordsAlt from the left and right halves of the texture, or the full 0..1
 * layout otherwise. drawFrame calls setImage again when the view mode changes, so the coordinates
 * follow the current mode.
 */
package com.player.render;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.player.data.panoramas.Image;
import com.player.panoplayer.ViewMode;

public class FrontBackRenderer extends PanoramaMeshRenderer {
    /**
     * Vertex count of the full-sphere strip, 2 * latSegments * (lonSegments + 1), since each row
     * gives a top and a bottom vertex per column.
     */
    int vertexCount3;
    /**
     * Vertex count of one half in front/back mode, built from half as many latitude rows.
     */
    int frontBackVertexCount;


    @Override
    public void setImage(Image image) {
        super.setImage(image);

        this.image = image;
        // The device 101 layout keeps the strip shape but squeezes v into a band: the step 1/v2 is
        // 320/(latSegments*height), so all rows together span 320/height, and the offset
        // (height-320)/(2*height) centers that band; a height of 640 gives v from 0.25 to 0.75.
        if (this.image.device == 101) 
        {
            float v2 = this.latSegments * this.image.height * 1.0f / 320.0f;
            this.vertexCount3 = 2 * this.latSegments * (this.lonSegments + 1);
            float[] tempCoords = new float[this.vertexCount3 * 2];
            int ir = 0;
            for (int b = 0, f = 1; b < this.latSegments; ++b) 
            {
                for (int a = 0; a < this.lonSegments + 1; ++a) 
                {
                    // Each (row, column) pair fills four floats, (u, v) for the row's top vertex
                    // and (u, v + step) for its bottom vertex, so ir advances by 4.
                    ir = (b * (this.lonSegments + 1) + a) * 4;

                    float v = (float) b * 1.0f / v2 + (this.image.height - 320) * 1.0f / (2 * this.image.height);
                    // u runs 0 to 1 on even rows and 1 to 0 on odd rows, so consecutive rows join
                    // end to end and one triangle strip can snake through the whole grid without
                    // restarting.
                    float u = f != 0 ? (float) a * 1.0f / (float) this.lonSegments : 1.0f - (float) a * 1.0f / (float) this.lonSegments;

                    tempCoords[ir + 1] = v;
                    tempCoords[ir + 3] = v + 1.0f / v2;
                    tempCoords[ir + 2] = u;
                    tempCoords[ir] = u;
                }

                // The texture strip pairs with the position strip vertex by vertex, so both must
                // alternate direction the same way.
                f = f != 0 ? 0 : 1;
            }

            this.texCoords = toFloatBuffer(tempCoords);
            return;
        }

        if (viewMode.equals(ViewMode.VIEWMODE_FRONTBACK)) {
            // Front/back mode uses half the latitude rows per strip, and latsize = 2 * lonSegments
            // halves each u step, so a row spans only 0.5 of the texture.
            int aupper = (int) (0.5 * this.latSegments);
            int latsize = this.lonSegments * 2;
            this.frontBackVertexCount = 2 * aupper * (this.lonSegments + 1);
            int ir = 0;
            float[] tempCoords3 = new float[this.frontBackVertexCount * 2];
            for (int b = 0, f = 1; b < aupper; ++b) 
            {
                for (int a = 0; a < this.lonSegments + 1; ++a) 
                {
                    ir = (b * (this.lonSegments + 1) + a) * 4;
                    float v = (float) b * 1.0f / aupper;
                    // The front strip reads the left half: with lonSegments = 4, forward rows give
                    // u = 0, 0.125, ..., 0.5 and reversed rows 0.5 down to 0.
                    float u = f != 0 ? (float) a * 1.0f / (float) latsize : 0.5f - (float) a * 1.0f / (float) latsize;
                    tempCoords3[ir + 1] = v;
                    tempCoords3[ir + 3] = v + 1.0f / aupper;
                    tempCoords3[ir + 2] = u;
                    tempCoords3[ir] = u;
                }

                f = f != 0 ? 0 : 1;
            }

            this.texCoords = toFloatBuffer(tempCoords3);

            ir = 0;
            float[] tempCoordsB = new float[this.frontBackVertexCount * 2];
            for (int b = 0, f = 1; b < aupper; ++b) 
            {
                for (int a = 0; a < this.lonSegments + 1; ++a) 
                {
                    ir = (b * (this.lonSegments + 1) + a) * 4;
                    float v = (float) b * 1.0f / aupper;
                    // The back strip reads the right half, u from 0.5 to 1 on forward rows and 1
                    // to 0.5 on reversed rows, with the same v values as the front strip.
                    float u = f != 0 ? (float) 0.5 + (float) a * 1.0f / (float) latsize : 1.0f - (float) a * 1.0f / (float) latsize;
                    tempCoordsB[ir + 1] = v;
                    tempCoordsB[ir + 3] = v + 1.0f / aupper;
                    tempCoordsB[ir + 2] = u;
                    tempCoordsB[ir] = u;
                }

                f = f != 0 ? 0 : 1;
            }

            this.texCoordsAlt = toFloatBuffer(tempCoordsB);

            return;
        }

        // Default layout covers the whole texture, with v stepping by 1/latSegments from 0 to 1.
        this.vertexCount3 = 2 * this.latSegments * (this.lonSegments + 1);
        int ir = 0;
        float[] tempCoords2 = new float[this.vertexCount3 * 2];
        for (int b = 0, f = 1; b < this.latSegments; ++b) 
        {
            for (int a = 0; a < this.lonSegments + 1; ++a) 
            {
                ir = (b * (this.lonSegments + 1) + a) * 4;
                float v = (float) b * 1.0f / (float) this.latSegments;
                float u = f != 0 ? (float) a * 1.0f / (float) this.lonSegments : 1.0f - (float) a * 1.0f / (float) this.lonSegments;
                tempCoords2[ir + 1] = v;
                tempCoords2[ir + 3] = v + 1.0f / (float) this.latSegments;
                tempCoords2[ir + 2] = u;
                tempCoords2[ir] = u;
            }

            f = f != 0 ? 0 : 1;
        }

        this.texCoords = toFloatBuffer(tempCoords2);


    }

    @Override
    protected void applyRotation(float[] rot) {
        // Vrid först 90 grader kring y-axeln
        android.opengl.Matrix.rotateM(rot, 0, 90.0f, 0.0f, 1.0f, 0.0f);

        // Lägg sedan till bildens rotation
        if (image != null) {
            // Matrix.rotateM multiplies rot on the right, so each vertex gets the image's z, then
            // y, then x rotation before the fixed 90 degree turn about y.
            android.opengl.Matrix.rotateM(rot, 0, image.rx, 1.0f, 0.0f, 0.0f);
            android.opengl.Matrix.rotateM(rot, 0, image.ry, 0.0f, 1.0f, 0.0f);
            android.opengl.Matrix.rotateM(rot, 0, image.rz, 0.0f, 0.0f, 1.0f);
        }
    }

    @Override
    protected void drawFrame(float[] rotationMatrix) 
    {
        // Texture coordinates depend on the view mode, so they are rebuilt once after each change,
        // except in plane mode; builtViewMode records the mode they were last built for.
        if( viewMode.equals(builtViewMode) == false
                &&  (viewMode.equals(ViewMode.VIEWMODE_PLANE) == false)
                &&  this.image != null )
        {
            // Bygg om texturkoordinaterna när visningsläget ändrats
            setImage(this.image);

            // The mode is recorded only after a rebuild, so while the image is null builtViewMode
            // stays stale and the rebuild is tried again on a later frame.
            builtViewMode = viewMode;
        }

        // The front/back strips below are drawn after the base class pass and reuse its attribute
        // locations.
        super.drawFrame(rotationMatrix);

        if (viewMode.equals(ViewMode.VIEWMODE_FRONTBACK)) 
        {
            // Both halves are needed; if setImage has not built them in front/back mode, no extra
            // strips are drawn.
            if (texCoords == null) return;
            if (texCoordsAlt == null) return;

            // Positions have two components here: the front strip pairs texCoords with vertices,
            // the back strip pairs texCoordsAlt with verticesBack, and each draws halfVertexCount
            // vertices.
            GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, texCoords);
            GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertices);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, halfVertexCount);

            GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, texCoordsAlt);
            GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, verticesBack);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, halfVertexCount);
        }
    }
}
