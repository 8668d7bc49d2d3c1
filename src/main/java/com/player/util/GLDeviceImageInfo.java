/*
 * Thin wrapper that runs circle detection on a Bitmap or an OpenCV Mat by passing the image, its
 * Image record, a fixed Threshold and that record's public_errand to one shared GLGetCircle.
 */
package com.player.util;

import android.graphics.Bitmap;

import com.player.data.panoramas.Image;
import com.player.util.structs.CircleStruct;

import org.opencv.core.Mat;

public class GLDeviceImageInfo {

    private static final String TAG = GLDeviceImageInfo.class.getSimpleName();
    /**
     * Fixed value passed unchanged to every findBestCircleFromImage call.
     */
    int Threshold = 47;
    GLGetCircle glgetcircle;


    public GLDeviceImageInfo(){
        glgetcircle = new GLGetCircle();

    }
    
    /**
     * 自动找圆
     * @param data
     * @param mimg
     * @return
     */
    public CircleStruct getDeviceImageInfo(Bitmap data,Image mimg){
        DLog.d(TAG,"自动找圆----start----");
        CircleStruct cs;
        // mimg must be non-null because its public_errand field is read.
        cs = glgetcircle.findBestCircleFromImage(data, mimg,Threshold,mimg.public_errand);
        DLog.d(TAG,"自动找圆----end----");

        return cs;
    }

    public CircleStruct getDeviceImageInfo(Mat data,Image mimg){
        DLog.d(TAG,"自动找圆----start----");
        CircleStruct cs;
        cs = glgetcircle.findBestCircleFromImage(data, mimg,Threshold,mimg.public_errand);
        DLog.d(TAG,"自动找圆----end----");
        return cs;
    }
}
