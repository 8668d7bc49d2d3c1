/*
 * Builds one equirectangular panorama from two fisheye photos taken back to back. Each photo is
 * unwrapped with GLProjectiveImage using a 183-degree lens centred in the frame, with a yaw of 0
 * for the first and π for the second. The wider result is then scaled to the narrower one's size,
 * and the two are merged column by column: the first image fills the middle half and the second
 * fills the outer quarters. Narrow seams of linear color blending sit between them. The output is
 * an RGB_565 bitmap whose height is half its width.
 */
package com.player.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;

import com.player.data.panoramas.Image;
import com.player.data.panoramas.LenParam;

/**
 * 对两张图片进行拼成全景图
 */
public class GLStitchImage {

    public Bitmap stitchPanoImage(Bitmap bitmap1, Bitmap bitmap2) {
        long t_s = System.currentTimeMillis();
        GLProjectiveImage mPro = new GLProjectiveImage(); // 生成全景
        Bitmap bitmap = null;
        // Lens field of view in degrees; the 3 degrees beyond 180 give the overlap used for
        // blending.
        int mDegree = 183;
        int pwidth = 0;
        int pheight = 0;
        //第一张图
        //生成全景
        Image image1 = new Image();
        image1.width = bitmap1.getWidth();
        image1.height = bitmap1.getHeight();
        image1.degree = mDegree;

        LenParam lenParam1 = new LenParam();
        lenParam1.centerx = image1.width / 2;
        lenParam1.centery = image1.height / 2;
        // The image circle is assumed centred, with radius half the height.
        lenParam1.dr = image1.height / 2;
        lenParam1.yaw = 0.0f;
        lenParam1.pitch = 0.0f;
        lenParam1.roll = 0.0f;

        image1.lenParam.add(lenParam1);

        Bitmap mbitmap1 = mPro.convertFisheyeToPanoByRotaion(bitmap1, image1);

        //第二张图
        //生成全景
        Image image2 = new Image();
        image2.width = bitmap2.getWidth();
        image2.height = bitmap2.getHeight();
        image2.degree = mDegree;

        LenParam lenParam2 = new LenParam();
        lenParam2.centerx = image2.width / 2;
        lenParam2.centery = image2.height / 2;
        lenParam2.dr = image2.height / 2;
        // A yaw of π turns the second lens to face the opposite way from the first.
        lenParam2.yaw = (float) Math.PI;
        lenParam2.pitch = 0.0f;
        lenParam2.roll = 0.0f;

        image2.lenParam.add(lenParam2);

        Bitmap mbitmap2 = mPro.convertFisheyeToPanoByRotaion(bitmap2, image2);

        //拼接，返回拼接后的图
        Bitmap newImage = null;
        // Equal widths skip scaling, so the later pixel indexing assumes both bitmaps already
        // share pwidth.
        if(mbitmap1.getWidth() < mbitmap2.getWidth()){//对图片大小进行重新调整
            newImage = scaleBitmap(mbitmap2, mbitmap1.getWidth(), mbitmap1.getHeight());
            mbitmap2 = null;
            mbitmap2 = newImage;
        }else if(mbitmap1.getWidth() > mbitmap2.getWidth()){
            newImage = scaleBitmap(mbitmap1, mbitmap2.getWidth(), mbitmap2.getHeight());
            mbitmap1 = null;
            mbitmap1 = newImage;
        }
        pwidth = mbitmap1.getWidth();
        // Output is 2:1, so pixels are read at index i + j * pwidth for rows j below pwidth / 2.
        pheight = pwidth/2;
        int blendValue = 0;
        // Overlap width in pixels per seam side; with pheight 1000 it is (183 - 180) / 2 * 1000 /
        // 180 = 8.33, truncated to 8.
        blendValue = (int) ((mDegree - 180) / 2f * pheight / 180f);
        int[] leftcolor = new int[mbitmap1.getWidth() * mbitmap1.getHeight()];
        mbitmap1.getPixels(leftcolor, 0, mbitmap1.getWidth(), 0, 0, mbitmap1.getWidth(), mbitmap1.getHeight());
        mbitmap1.recycle();
        int[] rightcolor = new int[mbitmap2.getWidth() * mbitmap2.getHeight()];
        mbitmap2.getPixels(rightcolor, 0, mbitmap2.getWidth(), 0, 0, mbitmap2.getWidth(), mbitmap2.getHeight());
        mbitmap2.recycle();
        int[] colors = new int[pwidth * pheight];
        for (int i = 0; i < pwidth; i++) {
            for (int j = 0; j < pheight; j++) {
                // Strictly inside [pwidth/4 + blend, 3*pwidth/4 - blend] the first image is used;
                // with pwidth 2000 and blend 8 that is columns 509 to 1491.
                if (i > pwidth * 1 / 4 + blendValue && i < pwidth * 3 / 4 - blendValue) {
                    colors[j * pwidth + i] = leftcolor[i + j * pwidth];
                } else if (i >= pwidth * 1 / 4 - blendValue
                        && i <= pwidth * 3 / 4 + blendValue) {
                    // t counts columns from the start of the current seam, which spans 2 *
                    // blendValue columns.
                    int t = i - (pwidth * 1 / 4 - blendValue);
                    if (i > pwidth / 2) {
                        t = i - (pwidth * 3 / 4 - blendValue);
                    }
                    // Weight rises from 0 to 1 across the left seam and falls from 1 to 0 across
                    // the right seam after the flip below; with blend 8, column 492 gives 0, a
                    // pure second image, and column 508 gives 1, a pure first image.
                    float weight = t * 1f / (blendValue * 2);
                    if (i > pwidth / 2) {
                        weight = 1 - weight;
                    }
                    // interpolate(right, left, w) returns right * (1 - w) + left * w, applied
                    // separately to red, green and blue.
                    int cr = (int) interpolate(Color.red(rightcolor[i + j * pwidth]),
                            Color.red(leftcolor[i + j * pwidth]), weight);
                    int cg = (int) interpolate(Color.green(rightcolor[i + j * pwidth]),
                            Color.green(leftcolor[i + j * pwidth]), weight);
                    int cb = (int) interpolate(Color.blue(rightcolor[i + j * pwidth]),
                            Color.blue(leftcolor[i + j * pwidth]), weight);

                    colors[j * pwidth + i] = Color.rgb(cr, cg, cb);
                } else {
                    // Columns outside both seams come from the second image; alpha is not kept.
                    colors[j * pwidth + i] = rightcolor[i + j * pwidth];
                }
            }
        }
        leftcolor = null;
        rightcolor = null;
        bitmap = Bitmap.createBitmap(pwidth, pheight, Bitmap.Config.RGB_565);
        bitmap.setPixels(colors, 0, pwidth, 0, 0, pwidth, pheight);
        long t_e = System.currentTimeMillis();
        Log.e("convertPanoUIImageByRotaion", "end-start=" + (t_e - t_s));
        return bitmap;
    }

    private float interpolate(float x, float y, float d) {
        // Linear blend: d = 0 returns x and d = 1 returns y.
        return x * (1f - d) + y * d;

    }

    /**
     * 图片伸缩
     * @param srcbitmap
     * @param scalewidth
     * @param scaleheight
     * @return
     */
    private Bitmap scaleBitmap(Bitmap srcbitmap, int scalewidth, int scaleheight) {
        // Stretches the whole source onto a new RGB_565 bitmap of the requested size, which can
        // also change its aspect ratio.
        Bitmap desBitmap = Bitmap.createBitmap(scalewidth, scaleheight, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(desBitmap);
        Rect src = new Rect(0, 0, srcbitmap.getWidth(), srcbitmap.getHeight());
        Rect dst = new Rect(0, 0, scalewidth, scaleheight);
        canvas.drawBitmap(srcbitmap, src, dst, null);
        return desBitmap;
    }

}
