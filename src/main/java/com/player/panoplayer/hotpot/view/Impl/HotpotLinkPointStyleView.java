/*
 * Link-point hotspot view: a thumbnail image and a tunnel image, with a round progress bar centred
 * over them. initViews inflates the layout, reads thumb, tunnel, th, tx and ty from the hotspot's
 * stylearg JSON, sizes and places the thumbnail, and starts loading the tunnel image through a
 * queue. When the tunnel bitmap arrives, onLoadingComplete scales it and takes its size as sw and
 * sh, which the base class uses for placement and clipping. handleLinkEvent then resizes the
 * containers and centres the bar. Until the tunnel image loads, sw and sh stay 0.
 */
package com.player.panoplayer.hotpot.view.Impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.player.data.panoramas.Hotspot;
import com.player.panoplayer.PanoPlayer;
import com.player.panoplayer.hotpot.view.AbsHotspotView;
import com.player.util.PLImageLoaderQueue;
import com.player.util.QueueImageLoadingListener;
import com.player.util.ResourceUtil;
import com.player.util.barview.RoundProgressBar;

import org.json.JSONException;
import org.json.JSONObject;

public class HotpotLinkPointStyleView extends AbsHotspotView implements QueueImageLoadingListener{

    // No initialisers on fields that initViews sets: the base constructor runs initViews before
    // they would apply.
    int dp;
    int maskW, maskH;
    View view, clickView;
    HorizontalScrollView scrollview;
    RelativeLayout contentview1;
    String hotimg,tunnel;
    int th,tx,ty;
    ImageView thumbimageview,tunnelimageview;
    RoundProgressBar progressBar;
    int tunnelimageW,tunnelimageH;

    public HotpotLinkPointStyleView(PanoPlayer panoPlayer, Hotspot hotspot){
        super(panoPlayer, hotspot);
    }

    public HotpotLinkPointStyleView(PanoPlayer panoPlayer, Hotspot hotspot, String basepath){
        super(panoPlayer, hotspot,basepath);
    }

    @Override
    public void initViews(){
        super.initViews();
        sw=0;
        sh=0;
        // Density is truncated to an int: 1.5 gives 1 and 2.75 gives 2.
        dp = (int)mcontext.getResources().getDisplayMetrics().density;
        LayoutInflater inflater = (LayoutInflater) mcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            view =  inflater.inflate(ResourceUtil.getLayoutId(mcontext, "linkpointstyleview"), this, true);
            scrollview= (HorizontalScrollView)view.findViewById(ResourceUtil.getId(mcontext, "scrolllink"));
            contentview1=(RelativeLayout) (view.findViewById(ResourceUtil.getId(mcontext, "contentview1")));
            clickView = view.findViewById(ResourceUtil.getId(mcontext, "clickhotview"));
        }
        try {
            JSONObject tmpstyleobj = new JSONObject(hotspot.stylearg);
            if(tmpstyleobj.has("thumb")){
                String thumbimgtmp=tmpstyleobj.getString("thumb");
                // A path starting with / or \ is joined to basePath; anything else is used as is.
                // For example, basePath "a" with thumb "/t.png" gives "a/t.png".
                if(thumbimgtmp.startsWith("/")||thumbimgtmp.startsWith("\\")){
                   hotimg=basePath+thumbimgtmp;
                }else{
                   hotimg=thumbimgtmp;
                }
            }
            if(tmpstyleobj.has("tunnel")){
                String thumbimgtmp=tmpstyleobj.getString("tunnel");
                if(thumbimgtmp.startsWith("/")||thumbimgtmp.startsWith("\\")){
                    tunnel=basePath+thumbimgtmp;
                }else{
                    tunnel=thumbimgtmp;
                }
            }
            // th is the thumbnail side before density and scale; tx and ty become its margins,
            // scaled by hotspot.scale but not by density. For example, tx 10 at scale 1.5 gives
            // 15.
            if(tmpstyleobj.has("th")) th=(int)tmpstyleobj.getDouble("th");
            if(tmpstyleobj.has("tx")){
                 tx = (int) tmpstyleobj.getDouble("tx");
                tx=(int)(tx*hotspot.scale);
            }
            if(tmpstyleobj.has("ty")){
                ty=(int) tmpstyleobj.getDouble("ty");
                ty=(int)(ty*hotspot.scale);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // At densities 2 and 4 the JSON margins are replaced by fixed values; at density 2 and
        // scale 1 they become 16 and 19.
        if(dp==2) {tx=(int)(16*hotspot.scale);ty=(int)(19*hotspot.scale);}
        if(dp==4) {tx=(int)(33*hotspot.scale);ty=(int)(35*hotspot.scale);}

        thumbimageview=(ImageView)view.findViewById(ResourceUtil.getId(mcontext, "hotimage"));
        tunnelimageview=(ImageView)view.findViewById(ResourceUtil.getId(mcontext, "hottunnel"));
        progressBar=(RoundProgressBar)view.findViewById(ResourceUtil.getId(mcontext,"RprogressBar"));
        progressBar.setVisibility(View.GONE);
        // Square thumbnail of side th × dp × scale; for example, th 40, dp 2 and scale 1 give 80
        // px.
        maskW=(int)(th*dp*hotspot.scale);maskH=(int)(th*dp*hotspot.scale);
        RelativeLayout.LayoutParams tparam1 = new RelativeLayout.LayoutParams(maskW, maskH);
        tparam1.leftMargin = tx;
        tparam1.topMargin = ty;
        ImageLoader imageLoader = ImageLoader.getInstance();
        if(hotimg!=null) {
            imageLoader.displayImage(hotimg, thumbimageview);
            thumbimageview.setLayoutParams(tparam1);
        }
        if(tunnel!=null){
            // This view is the queue's listener, so the loaded bitmap comes back through
            // onLoadingComplete.
            PLImageLoaderQueue plImageLoaderQueue=new PLImageLoaderQueue(this);
            plImageLoaderQueue.addqueue(tunnel);
            plImageLoaderQueue.start();
        }
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // Callbacks for any other URI are ignored. The bitmap is rescaled only when scale is not
        // 1, and its pixel size is then multiplied by dp; for example, a 50x40 bitmap at scale 1
        // and dp 2 gives sw 100 and sh 80.
        if(imageUri!=null&&imageUri.equals(tunnel)){
            if(hotspot.scale!=1.0f){
                Matrix matrix = new Matrix();
                matrix.postScale(hotspot.scale, hotspot.scale);
                loadedImage = Bitmap.createBitmap(loadedImage, 0, 0, loadedImage.getWidth(), loadedImage.getHeight(), matrix, true);
            }
            tunnelimageW=loadedImage.getWidth()*dp;
            tunnelimageH=loadedImage.getHeight()*dp;
            RelativeLayout.LayoutParams tparam2 = new RelativeLayout.LayoutParams(tunnelimageW, tunnelimageH);
            tunnelimageview.setLayoutParams(tparam2);
            tunnelimageview.setImageBitmap(loadedImage);
            // An alpha of 0..1 maps to 0..255. setImageAlpha needs API 16, so older devices keep
            // full opacity.
            int alpha = (int)(255*hotspot.alpha);
            if (Build.VERSION.SDK_INT >= 16)  tunnelimageview.setImageAlpha(alpha);
            sw=tunnelimageW;sh=tunnelimageH;
            // Must run after sw and sh are set, since it sizes the containers from them.
            handleLinkEvent();
        }

    }

    @Override
    public void SetMaskProcess(int process) {
            // The bar's maximum is 3000, matching TIMER_COUNT in TriggerDetector; 0 or below hides
            // it.
            if(process>0){
                progressBar.setVisibility(View.VISIBLE); //显示进度条
                progressBar.setMax(3000);
                progressBar.setProgress(process);
            }else{
                progressBar.setVisibility(View.GONE); //隐藏进度条
            }
    }

    /**
     * Makes scrollview and contentview1 sw×sh and centres a 32dp-square bar with margins (sw -
     * 32dp)/2 and (sh - 32dp)/2; for example, sw 100, sh 80 and dp 2 give 18 and 8. A side smaller
     * than the bar shrinks the bar to the image on that side with margin 0. When both sides are
     * smaller, only the height case's params are kept.
     */
    private void handleLinkEvent() {
        RelativeLayout.LayoutParams tparam = new RelativeLayout.LayoutParams(sw, sh);
        scrollview.setLayoutParams(tparam);
        RelativeLayout.LayoutParams tparam1 = new RelativeLayout.LayoutParams(sw, sh);
        contentview1.setLayoutParams(tparam1);

        RelativeLayout.LayoutParams tparam3 = new RelativeLayout.LayoutParams(32*dp, 32*dp);
        tparam3.leftMargin = (int)((sw-32*dp)*0.5f);
        tparam3.topMargin = (int)((sh-32*dp)*0.5f);
        if((sw-32*dp)<0){
            tparam3 = new RelativeLayout.LayoutParams(sw, 32*dp);
            tparam3.leftMargin=0;
        }
        if((sh-32*dp)<0){
            tparam3 = new RelativeLayout.LayoutParams(32*dp, sh);
            tparam3.topMargin=0;
        }
        progressBar.setCircleColor(Color.DKGRAY);
        progressBar.setTextSize(30f);
        progressBar.setRoundWidth(7.0f);
        progressBar.setLayoutParams(tparam3);
    }

    /**
     * Only records the new state; nothing in this class acts on it.
     */
    @Override
    public void onStateChange(UIState newState) {
        state = newState;
    }

}
