/*
 * Resamples fisheye and panoramic bitmaps into corrected images or 2:1 panoramas by inverse
 * mapping. Each output pixel computes a source coordinate and samples it with bilinear
 * interpolation. The public convert methods copy the input's ARGB pixels into the shared
 * fisherPixel buffer (or into local buffers) and set imagedata, and sometimes disStruct. They then
 * loop over output pixels, turn each into a SphereUtil direction rotated by a lens's yaw, pitch
 * and roll, and blend two lenses across seam bands. Because interpolatePixel and
 * interpolatePixelOf read those shared fields, one instance must not run two conversions at once,
 * and each method sets the fields before its loop. Results come back as new RGB_565 bitmaps, so
 * alpha is dropped.
 */
package com.player.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;

import com.player.ijkplane.MathUtil;
import com.player.ijkplane.Matrix4;
import com.player.ijkplane.Vector3;
import com.player.data.panoramas.Image;
import com.player.data.panoramas.LenParam;

/**
 * 对于畸变校正的补充
 *
 */
public class GLProjectiveImage {
	
	/**
	 * Stored by the context constructor; no method shown here reads it.
	 */
	Context mContext;
	/**
	 * Distortion model built from imagedata; convertDistortBitmap uses it for the per-pixel
	 * mapping, and StitchImage passes it to getDistortedPoint.
	 */
	DistortiondataStruct disStruct;
	/**
	 * Image whose width and height interpolatePixel uses to index fisherPixel, so it must describe
	 * the same bitmap the buffer was filled from.
	 */
	Image imagedata;
	/**
	 * Source ARGB pixels in row-major order at index y*width+x; each convert method fills it
	 * before its loop, and some set it back to null afterwards.
	 */
	int [] fisherPixel;
	
	
	
	/**
	 * Default constructor
	 */
	public GLProjectiveImage(){
	}
	
	/**
	 * Constructor with a context
	 * @param context the application context
	 */
	public GLProjectiveImage(Context context){
		this.mContext = context;
	}
	
	/**
	 * Bilinear interpolation of the current fisherPixel buffer.
	 * @param x current x position to sample from
	 * @param y current y position to sample from
	 * @return interpolated pixel of the current fisherPixel buffer (@see fisherPixel)
	 */
	private int interpolatePixel(float x, float y) {
		// Truncation picks the top-left neighbour, so x and y must be non-negative and below width
		// and height; every caller checks or clamps before calling.
		int x1 = (int)x;
		int y1 = (int)y;
		int c = fisherPixel[y1*imagedata.width+x1];
		int cx = c;
		int cy = c;
		int cxy = c;
		// On the last column or row the missing neighbour keeps the value of c, so the edge pixel
		// is repeated rather than read out of bounds.
		if(x1+1 < imagedata.width) {
			cx = fisherPixel[y1*imagedata.width+x1+1];
		}
		if(y1+1 < imagedata.height) {
			cy = fisherPixel[(y1+1)*imagedata.width+x1];
		}
		if(x1+1 < imagedata.width && y1+1 < imagedata.height) {
			cxy = fisherPixel[(y1+1)*imagedata.width+x1+1];
		}
		float x2 = x - x1;
		float y2 = y - y1;
		float x1y1 = (1-x2) * (1-y2);
		float x2y1 = (x2) * (1-y2);
		float x1y2 = (1-x2) * (y2);
		float x2y2 = (x2) * (y2);
		// Weights become 8-bit fixed point. For example x=10.25 and y=4.5 give fractions 0.25 and
		// 0.5, weights 0.375, 0.125, 0.375 and 0.125, and integers 96, 32, 96 and 32. Truncation
		// can make the sum fall under 256: fractions 0.3 and 0.3 give 125+53+53+23 = 254, which
		// darkens the result slightly.
		int rgba1 = (int)(x1y1*256);
		int rgba2 = (int)(x2y1*256);
		int rgba3 = (int)(x1y2*256);
		int rgba4 = (int)(x2y2*256);
		// Each channel is unpacked by shift and mask, weighted, summed and shifted down by 8; the
		// largest sum, 255*256, keeps every channel within 0..255.
		int a = (((c>>24)&0xff)*rgba1 + 
				((cx>>24)&0xff)*rgba2 + 
				((cy>>24)&0xff)*rgba3 + 
				((cxy>>24)&0xff)*rgba4) >> 8;
		int r = (((c>>16)&0xff)*rgba1 + 
				((cx>>16)&0xff)*rgba2 + 
				((cy>>16)&0xff)*rgba3 + 
				((cxy>>16)&0xff)*rgba4) >> 8;
		int g = (((c>>8)&0xff)*rgba1 + 
				((cx>>8)&0xff)*rgba2 + 
				((cy>>8)&0xff)*rgba3 + 
				((cxy>>8)&0xff)*rgba4) >> 8;
		int b = ((c&0xff)*rgba1 +
				(cx&0xff)*rgba2 + 
				(cy&0xff)*rgba3 +
				(cxy&0xff)*rgba4) >> 8;
		// Channels are repacked in ARGB order, the layout Bitmap.getPixels produces.
		return ((a<<24) | (r<<16) | (g<<8) | b);
	}

	/**
	 * Same bilinear sampling as interpolatePixel, but on a caller-supplied buffer and Image, so
	 * the two-bitmap panorama can read two sources without the shared fields; data must hold
	 * img.width*img.height pixels.
	 */
	private int interpolatePixelFrom(float x, float y, int []data, Image img) {
		int x1 = (int)x;
		int y1 = (int)y;
		int c = data[y1*img.width+x1];
		int cx = c;
		int cy = c;
		int cxy = c;
		if(x1+1 < img.width) {
			cx = data[y1*img.width+x1+1];
		}
		if(y1+1 < img.height)
		{
			cy = data[(y1+1)*img.width+x1];
		}
		if(x1+1 < img.width && y1+1 < img.height) {
			cxy = data[(y1+1)*img.width+x1+1];
		}
		float x2 = x - x1;
		float y2 = y - y1;
		float x1y1 = (1-x2) * (1-y2);
		float x2y1 = (x2) * (1-y2);
		float x1y2 = (1-x2) * (y2);
		float x2y2 = (x2) * (y2);

		int rgba1 = (int)(x1y1*256);
		int rgba2 = (int)(x2y1*256);
		int rgba3 = (int)(x1y2*256);
		int rgba4 = (int)(x2y2*256);

		int a = (((c>>24)&0xff)*rgba1 +
				((cx>>24)&0xff)*rgba2 +
				((cy>>24)&0xff)*rgba3 +
				((cxy>>24)&0xff)*rgba4) >> 8;

		int r = (((c>>16)&0xff)*rgba1 +
				((cx>>16)&0xff)*rgba2 +
				((cy>>16)&0xff)*rgba3 +
				((cxy>>16)&0xff)*rgba4) >> 8;

		int g = (((c>>8)&0xff)*rgba1 +
				((cx>>8)&0xff)*rgba2 +
				((cy>>8)&0xff)*rgba3 +
				((cxy>>8)&0xff)*rgba4) >> 8;
		int b = ((c&0xff)*rgba1 +
				(cx&0xff)*rgba2 +
				(cy&0xff)*rgba3 +
				(cxy&0xff)*rgba4) >> 8;

		return ((a<<24) | (r<<16) | (g<<8) | b);
	}

	/**
	 * Same sampling again, reading the shared fisherPixel but taking row width and bounds from
	 * img; the single-bitmap dual-lens methods pass the Image that fisherPixel was filled from.
	 */
	private int interpolatePixelOf(float x, float y, Image img) {
		int x1 = (int)x;
		int y1 = (int)y;
		int c = fisherPixel[y1*img.width+x1];
		int cx = c;
		int cy = c;
		int cxy = c;
		if(x1+1 < img.width) {
			cx = fisherPixel[y1*img.width+x1+1];
		}
		if(y1+1 < img.height)
		{
			cy = fisherPixel[(y1+1)*img.width+x1];
		}
		if(x1+1 < img.width && y1+1 < img.height) {
			cxy = fisherPixel[(y1+1)*img.width+x1+1];
		}
		float x2 = x - x1;
		float y2 = y - y1;
		float x1y1 = (1-x2) * (1-y2);
		float x2y1 = (x2) * (1-y2);
		float x1y2 = (1-x2) * (y2);
		float x2y2 = (x2) * (y2);

		int rgba1 = (int)(x1y1*256);
		int rgba2 = (int)(x2y1*256);
		int rgba3 = (int)(x1y2*256);
		int rgba4 = (int)(x2y2*256);

		int a = (((c>>24)&0xff)*rgba1 +
				((cx>>24)&0xff)*rgba2 +
				((cy>>24)&0xff)*rgba3 +
				((cxy>>24)&0xff)*rgba4) >> 8;

		int r = (((c>>16)&0xff)*rgba1 +
				((cx>>16)&0xff)*rgba2 +
				((cy>>16)&0xff)*rgba3 +
				((cxy>>16)&0xff)*rgba4) >> 8;

		int g = (((c>>8)&0xff)*rgba1 +
				((cx>>8)&0xff)*rgba2 +
				((cy>>8)&0xff)*rgba3 +
				((cxy>>8)&0xff)*rgba4) >> 8;
		int b = ((c&0xff)*rgba1 +
				(cx&0xff)*rgba2 +
				(cy&0xff)*rgba3 +
				(cxy&0xff)*rgba4) >> 8;

		return ((a<<24) | (r<<16) | (g<<8) | b);
	}

	/**
	 * Builds a single-lens Image centred on the bitmap with distortion coefficients a to d, then
	 * delegates; typename selects the mapping used in the pixel loop.
	 */
	public Bitmap convertDistortBitmap(Bitmap bitmap,String typename,float distortA,float distortB,float distortC,float distortD){
		Image image = new Image();
		LenParam param = new LenParam();
		image.lenParam.add(param);
		image.width = bitmap.getWidth();
		image.height = bitmap.getHeight();
		image.lenParam.get(0).centerx = image.width/2;
		image.lenParam.get(0).centery = image.height/2;
		image.type = typename;

		image.lenParam.get(0).a = distortA;
		image.lenParam.get(0).b = distortB;
		image.lenParam.get(0).c = distortC;
		image.lenParam.get(0).d = distortD;
		return convertDistortBitmap(bitmap, image);
	}

	/**
	 * Fills fisherPixel from the bitmap and builds disStruct from the Image. For each output pixel
	 * it then asks disStruct for a source position and samples it; output pixels whose source
	 * falls outside the image stay 0.
	 */
	public Bitmap convertDistortBitmap(Bitmap bitmap,Image image){
		Bitmap bit=null;
		this.imagedata = image;
		int width = imagedata.width;
		int height = imagedata.height;

		fisherPixel = new int[imagedata.width * imagedata.height];
		// image.width and image.height must match the bitmap, since getPixels reads exactly that
		// rectangle into a buffer of that size.
		bitmap.getPixels(fisherPixel,0,imagedata.width,0,0,imagedata.width,imagedata.height);
		// The input bitmap is recycled here, so the caller cannot use it after this call.
		bitmap.recycle();
		bitmap=null;

		disStruct = new DistortiondataStruct(imagedata);
		int outpixels[] = new int[width*height]; //目标图的数据

		PointF tempPoint ;
		long tempstart=System.currentTimeMillis();
		for( int y= 0 ; y <  height ;y++){
			for( int x = 0 ; x < width ;x++){
				// Type "wangle" uses WidegetXY and any other type uses getRealXY; the choice is
				// re-evaluated for every pixel.
				if(imagedata.type.equals("wangle")){
					tempPoint = disStruct.WidegetXY(x, y);
				}else{
					tempPoint = disStruct.getRealXY(x, y);
				}
				// Sources outside [0,width)×[0,height) are skipped, leaving the pixel 0, which
				// shows as black in the RGB_565 result.
				if((tempPoint.x < 0) || (tempPoint.x >= imagedata.width) ||(tempPoint.y < 0)|| (tempPoint.y >= imagedata.height))
				{

					continue;
				}
				//复制会出现偏移
				if (y == tempPoint.x && x > 0) {
					outpixels[y*width+x] = outpixels[y*imagedata.width+x-1];
					continue;
				}
				if (x == tempPoint.y && y > 0) {
					outpixels[y*width+x] = outpixels[(y-1)*imagedata.width+x];
					continue;
				}
				outpixels[y*width+x] = interpolatePixel(tempPoint.x,tempPoint.y);
			}
		}

		fisherPixel=null;
		long tempend=System.currentTimeMillis();
		Log.e("convertDistortBitmap","end-start="+(tempend-tempstart));
		// RGB_565 drops alpha and reduces colour depth to 5-6-5 bits.
		bit=Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		bit.setPixels(outpixels,0,width,0,0,width,height);

		return bit;
	}
	/**
	 * 等同于全景变换,进行鱼眼图片转换为柱面的2：1比例图片
	 * @param bitmap
	 * @param deviceid
	 * @return
	 */
	public Bitmap convertPanoFromFisherimage(Bitmap bitmap, int deviceid){
		return convertPanoFromFisherimage(bitmap,deviceid,false);
	}
	/**
	 * 进行鱼眼图片转换为柱面的2：1比例图片
	 * @param bitmap
	 * @param deviceid
	 * @return
	 */
	public Bitmap convertPanoFromFisherimage(Bitmap bitmap, int deviceid,boolean indeclipimage){
		// Only size and device id are set here; degree and lenParam, which the conversion reads,
		// are not set by this overload.
		Image img = new Image();
		img.width = bitmap.getWidth();
		img.height = bitmap.getHeight();
		img.device = deviceid;
		return convertPanoFromFisherimage(bitmap,img,indeclipimage);
	}

	/**
	 * 进行鱼眼图片转换为柱面的2：1比例图片
	 * @param bitmap
	 * @param img
	 * @return
	 */
	public Bitmap convertPanoFromFisherimage(Bitmap bitmap, Image img,boolean indeclipimage){
		Bitmap bit=null;
		imagedata = img;
		long tempstart=System.currentTimeMillis();
		disStruct = new DistortiondataStruct(imagedata);
		// Runs before the pixels are copied and before degree and lenParam are read below.
		imagedata.deviceFilterWithBitmap(bitmap);

		fisherPixel = new int[imagedata.width * imagedata.height];
		bitmap.getPixels(fisherPixel,0,imagedata.width,0,0,imagedata.width,imagedata.height);
		// The input is not recycled in this method, so the caller still owns it.
		bitmap=null;

		float fovRadians=(float) (imagedata.degree*Math.PI/180.0); //摄像头的广度范围,目前是鱼眼参数
		int width = imagedata.width;
		int height = imagedata.height;

		int cameradis=imagedata.lenParam.get(0).dr;  	//获取镜头距离

		//计算2：1 比值
		int panoh=(int)(cameradis*2f/fovRadians*Math.PI/2)*2;
		int panow=panoh*2;
		
		int centerX=imagedata.lenParam.get(0).centerx;
		int centerY=imagedata.lenParam.get(0).centery;

		// Angle step per output column, taken from the uncropped height so that the panow columns
		// span 2π: π/panoh times 2*panoh.
		float deltascope=(float)(Math.PI/panoh); 	//每个点的扫描角度

		//裁剪时输出高度只取镜头半径
		if(indeclipimage){
			// Cropping keeps rows 0..cameradis-1, i.e. radii up to the lens edge; deltascope was
			// fixed above, so the angle step is unchanged.
			panoh= cameradis;
		}
		
		int outpixels[] = new int[panow*panoh];

		float pcos;
		float ptan;

		float ps, tempw,temph;
		int imageflipw;
		float disx,disy;
		
		// Polar unwrap: column j is an angle around the lens centre and row i a distance from it,
		// so the top row samples the centre and lower rows move outward.
		for(int j=0;j<panow;j++)
		{
			ps=deltascope*j;
			pcos=(float) Math.cos(ps); //计算三角函数
			ptan=(float) Math.sin(ps);
			// Writing column j at panow-1-j mirrors the result left to right.
			imageflipw=panow-1-j;			//进行图片左右镜像翻转
			for(int i=0;i<panoh;i++)
			{
				// Rows deeper than the lens radius, which exist only without cropping, are left 0.
				if(i<=cameradis)//cameradis 图片左右的投影是可用的进行直接投影
				{
					disx=pcos*i;
					disy=ptan*i;
					tempw = centerX+disx;
					temph=centerY+disy;

					// Samples outside the bitmap are skipped and leave the pixel 0.
					if(tempw<0 || temph<0 || tempw>=width || temph>=height)
					{
						continue;
					}

					outpixels[i*panow+imageflipw]=interpolatePixel(tempw,temph);

				}
			}
		}

		fisherPixel=null;

		bit = Bitmap.createBitmap(panow, panoh, Bitmap.Config.RGB_565);
		bit.setPixels(outpixels, 0, panow, 0, 0, panow, panoh);

		long tempend=System.currentTimeMillis();
		Log.e("convertPanoFromFisherimage","end-start="+(tempend-tempstart));
		return bit;
	}
	
	
	/**
	 * 进行鱼眼图片裁剪
	 * @param bitmap
	 * @param deviceid
	 * @return
	 */
	public Bitmap convertFisheyeToRect(Bitmap bitmap,int deviceid){
		// Crops a 2*dr square around the lens centre, clamped to the bitmap size. It then paints
		// black every pixel farther than dr from the crop's centre, leaving the lens disc on
		// black.
		long tempstart=System.currentTimeMillis();
		imagedata = new Image();
		imagedata.width = bitmap.getWidth();
		imagedata.height = bitmap.getHeight();
		imagedata.device = deviceid;
		imagedata.type = "sphere";
		// Must run before lenParam is read below.
		imagedata.deviceFilterWithBitmap(bitmap);
		
		int nh=0;
		int nw=0;
		Bitmap tempbit;
		nh=imagedata.lenParam.get(0).dr*2;
		nw=imagedata.lenParam.get(0).dr*2;
		
		if(nh>imagedata.height)
		{
			nh=imagedata.height;
		}
		if(nw>imagedata.width)
		{
			nw=imagedata.width;
		}
		tempbit=Bitmap.createBitmap(nw,nh,Bitmap.Config.RGB_565);//
		Canvas can=new Canvas(tempbit);

		// The crop origin is clamped at 0, so a lens near the top or left edge shifts the crop,
		// and the disc is then masked around the crop centre rather than the lens centre.
		int startx=imagedata.lenParam.get(0).centerx-imagedata.lenParam.get(0).dr;
		int starty=imagedata.lenParam.get(0).centery-imagedata.lenParam.get(0).dr;
		if(startx<0)
		{
			startx=0;
		}
		if(starty<0)
		{
			starty=0;
		}
		Rect src=new Rect(startx,starty,startx+nw,starty+nh);
		Rect dest=new Rect(0,0,nw,nh);
		can.drawBitmap(bitmap, src, dest, null);

		for(int i=0;i<tempbit.getHeight();i++){
			for(int j=0;j<tempbit.getWidth();j++){
				// Distance from the crop centre in integer pixel steps; for a 1000-pixel crop with
				// dr 500, the corner (0,0) is about 707 away and becomes black.
				float cols=(float)Math.abs(Math.sqrt(
							(i-tempbit.getHeight()/2)*(i-tempbit.getHeight()/2)+
							(j-tempbit.getWidth()/2)*(j-tempbit.getWidth()/2)));
				if(cols>imagedata.lenParam.get(0).dr){
					// setPixel writes into the new bitmap one pixel at a time; the input bitmap is
					// only read by drawBitmap and is not recycled.
					tempbit.setPixel(j, i, Color.BLACK);
				}
			}
		}
		long tempend=System.currentTimeMillis();
		Log.e("convertFisheyeToRect","end-start="+(tempend-tempstart));
		return tempbit;
	}
	/**
	 * 图片绕(1,1,1)轴旋转239.5度
	 * @param bitmap
	 * @return
	 */
	public Bitmap convertImgeToRolate(Bitmap bitmap){


		// Treats the bitmap as an equirectangular panorama and rotates it about the (1,1,1) axis;
		// for each output pixel the matching sphere direction is rotated and mapped back to a
		// source pixel.
		Bitmap bit=null;
		long tempstart=System.currentTimeMillis();
		imagedata = new Image();
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		imagedata.width = width;
		imagedata.height = height;

		fisherPixel = new int[width * height];
		bitmap.getPixels(fisherPixel,0,width,0,0,width,height);
		// The input bitmap is recycled, so the caller must not use it afterwards.
		bitmap.recycle();
		bitmap=null;

		// The rotation matrix is built once, outside the loops, and applied to every pixel.
		Matrix4 m=MathUtil.AxisAngleToMatrix(new Vector3(1,1,1),239.5f);
		int outpixels[] = new int[width*height]; //目标图的数据

		for(int w=0;w<width;++w) {

			// Column w maps to longitude in [0,2π); for example w = width/2 gives π.
			float nx = (float) (1f*w / width * Math.PI * 2);

			for (int h = 0; h < height; ++h) {
				// Row h maps to latitude from -π/2 at the top row up to just under π/2 at the last
				// row.
				float ny = (float) ((2f * h / height - 1) * Math.PI / 2);
				float[] direction = MathUtil.anglesToVector(new float[]{nx, ny});
				Vector3 vector = MathUtil.TransformPoint(m, new Vector3(direction[0], direction[1], direction[2]));
				float[] newpoints = MathUtil.toAngles(new float[]{vector.x, vector.y, vector.z});
				// Angles are turned back into pixel coordinates by inverting the two formulas
				// above.
				float tmpw = (float) (newpoints[0] / (2 * Math.PI)) * width;
				float tmph = (float) (1 + 2 * newpoints[1] / Math.PI) * height / 2;
				// Clamping pins any out-of-range coordinate to the nearest edge, so
				// interpolatePixel stays in bounds.
				if (tmpw < 0) {

					tmpw = 0;
				}
				if(tmph<0){
					tmph=0;

				}
				if(tmpw>=width){
					tmpw=width-1;
				}
				if(tmph>=height){
					tmph=height-1;
				}
				outpixels[h*width+w]=interpolatePixel(tmpw,tmph);
			}
		}
		fisherPixel = null;
		bit = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		bit.setPixels(outpixels, 0, width, 0, 0, width, height);
		long tempend=System.currentTimeMillis();
		Log.e("convertImgeToRolate","end-start="+(tempend-tempstart));

		return bit;
	}
	
	/**
	 * @param bitmap
	 * @return 一个比较拉升的横的2:1 图片
	 */
	public Bitmap convertFisheyeToPanoByRotaion(Bitmap bitmap,Image img){

		// Fills a 2:1 panorama by inverse projection from one fisheye lens. Each output pixel
		// becomes a sphere direction rotated by the lens yaw, pitch and roll, then a radius and
		// azimuth on the fisheye circle.
		Bitmap input=null;
		long tempstart=System.currentTimeMillis();
		// Runs before width, height, degree and lenParam are read from img.
		img.deviceFilterWithBitmap(bitmap);

		this.imagedata=img;
		int width = imagedata.width;
		int height = imagedata.height;

		float fovRadians=(float) (imagedata.degree*Math.PI/180.0); //视野范围
		float cameradis=imagedata.lenParam.get(0).dr;  			//获取镜头距离

		int panoh=(int)(cameradis*2/fovRadians*Math.PI/2)*2;
		int panow=panoh*2;  //panow 2：1 规则
		// Caps the width at 1024 and keeps the 2:1 ratio, so panoh becomes 512.
		if(panow>1024){
			panow=1024;
			panoh=panow/2;
		}
		int centerX=imagedata.lenParam.get(0).centerx;
		int centerY=imagedata.lenParam.get(0).centery;

		fisherPixel = new int[width * height];
		bitmap.getPixels(fisherPixel,0,width,0,0,width,height);
		// The input bitmap is recycled, so the caller must not use it afterwards.
		bitmap.recycle();

		// Axes for yaw, pitch and roll, handed to SphereUtil.Rotation through computeSphereVector.
		Vector3 x = new Vector3(0, 0, -1);
		Vector3 y = new Vector3(-1, 0, 0);
		Vector3 z = new Vector3(0, -1, 0);
		Vector3 tempvec3=new Vector3();
		SphereUtil mysphere=new SphereUtil(panow,panoh);
		int outpixels[] = new int[panow * panoh];

		for(int j=0;j<panow;j++) {
			for (int i = 0; i < panoh; i++) {
				Vector3 vec = computeSphereVector(tempvec3, mysphere, img.lenParam.get(0), j, i, x, y, z);
				// Angle from the +y axis scaled by 2/fov, so 0 is the lens axis and 1 the half-FOV
				// edge; with degree 190, a direction 95° off-axis gives 1.
				float tempdis=(float) (Math.atan2(Math.sqrt(vec.x*vec.x + vec.z*vec.z),vec.y)*2.0/fovRadians);
				float ps=(float) Math.atan2(vec.z,vec.x);
				// Simplifies to centerX + cameradis*tempdis*cos(ps). For example tempdis 0.5, ps
				// 0, dr 500 and centerX 960 give 1210.
				float dis1 = (float) (0.5*(1+tempdis*Math.cos(ps))*cameradis*2 + (centerX - cameradis));
				float dis2 = (float) (0.5*(1+tempdis*Math.sin(ps))*cameradis*2 + (centerY - cameradis));

				float tempxdis=dis1-centerX;
				float tempydis=dis2-centerY;
				// Points beyond the lens circle are black, as are points within a pixel of the
				// border; that margin keeps the +1 neighbour inside the buffer.
				if((float) Math.sqrt(tempxdis*tempxdis+tempydis*tempydis)>cameradis) {
					outpixels[i*panow+j]=Color.BLACK;
				}else if(dis1>width-2||dis2>height-2) {
					outpixels[i*panow+j]=Color.BLACK;
				}else if(dis1<1||dis2<1) {
					outpixels[i*panow+j]=Color.BLACK;
				}else {
					outpixels[i*panow+j]=interpolatePixel(dis1,dis2);
				}
			}
		}
		fisherPixel=null;

		input=Bitmap.createBitmap(panow, panoh, Bitmap.Config.RGB_565);
		input.setPixels(outpixels, 0, panow, 0, 0, panow, panoh);

		long tempend=System.currentTimeMillis();
		Log.e("convertPanoUIImageByRotaion","end-start="+(tempend-tempstart));

		return  input ;

	}

	/**
	 * 旋转两张图片
	 * @param bitmap1
	 * @param bitmap2
	 * @return
	 */
	public Bitmap convertFisheyeToPanoByRotaion(Bitmap bitmap1,Bitmap bitmap2){
		// Stitches two separate fisheye bitmaps, each given 190°, into one panorama. The middle
		// columns come from the first lens, the outer ones from the second, and columns near the
		// quarter lines blend both.
		long tempstart=System.currentTimeMillis();
		final int validAngle=190;
		// The second lens gets a yaw of π, which computeSphereVector passes to Rotation without
		// conversion.
		Image img1 = createImageWith(bitmap1, validAngle, 0.f, 0.f, 0.f);
		Image img2 = createImageWith(bitmap2, validAngle, (float)Math.PI, 0.f, 0.f);
		// Filtering runs after createImageWith, so any lens values it sets replace those defaults.
		img1.deviceFilterWithBitmap(bitmap1);
		img2.deviceFilterWithBitmap(bitmap2);

		// The image with the larger lens radius is scaled down so both radii match and one
		// cameradis serves both. For example radii 600 and 500 give ratio 0.833, and a 2000×1200
		// first image becomes 1666×1000.
		if(img1.lenParam.get(0).dr>img2.lenParam.get(0).dr){
			//需要标准化一下图片
			float ratio = img2.lenParam.get(0).dr*1f/img1.lenParam.get(0).dr;
			img1.width  = (int)(img1.width*ratio);
			img1.height = (int)(img1.height*ratio);
			img1.lenParam.get(0).centerx = (int)(img1.lenParam.get(0).centerx*ratio);
			img1.lenParam.get(0).centery = (int)(img1.lenParam.get(0).centery*ratio);
			img1.lenParam.get(0).dr = (int)(img1.lenParam.get(0).dr*ratio);
			// scaleBitmap returns a new bitmap; the original bitmap1 is not recycled, and the
			// later recycle applies to the scaled copy.
			bitmap1 = scaleBitmap(bitmap1,img1.width,img1.height);
		}else if(img1.lenParam.get(0).dr<img2.lenParam.get(0).dr){
			//需要标准化一下图片
			float ratio = img1.lenParam.get(0).dr*1f/img2.lenParam.get(0).dr;
			img2.width  = (int)(img2.width*ratio);
			img2.height = (int)(img2.height*ratio);
			img2.lenParam.get(0).centerx = (int)(img2.lenParam.get(0).centerx*ratio);
			img2.lenParam.get(0).centery = (int)(img2.lenParam.get(0).centery*ratio);
			img2.lenParam.get(0).dr = (int)(img2.lenParam.get(0).dr*ratio);
			bitmap2 = scaleBitmap(bitmap2,img2.width,img2.height);
		}

		int width = img1.width;
		int height = img1.height;
		int width2 = img2.width;
		int height2 = img2.height;


		// FOV and radius come from the first image only; after scaling the radii match, and the
		// second image's degree is not read.
		float fovRadians=(float) (img1.degree*Math.PI/180.0); //视野范围
		float cameradis=img1.lenParam.get(0).dr;  			//获取镜头距离

		int panoh=(int)(cameradis*2/fovRadians*Math.PI/2)*2;
		int panow=panoh*2;  //panow 2：1 规则
		if(panow>1024){
			panow=1024;
			panoh=panow/2;
		}
		int centerX=img1.lenParam.get(0).centerx;
		int centerY=img1.lenParam.get(0).centery;

		int centerX2=img2.lenParam.get(0).centerx;
		int centerY2=img2.lenParam.get(0).centery;

		int [] fisherPixel1 = new int[width * height];
		bitmap1.getPixels(fisherPixel1,0,width,0,0,width,height);
		bitmap1.recycle();
		bitmap1=null;

		int [] fisherPixel2 = new int[width2 * height2];
		bitmap2.getPixels(fisherPixel2,0,width2,0,0,width2,height2);
		bitmap2.recycle();
		bitmap2=null;

		Vector3 x = new Vector3(0, 0, -1);
		Vector3 y = new Vector3(-1, 0, 0);
		Vector3 z = new Vector3(0, -1, 0);
		Vector3 tempvec3=new Vector3();
		Vector3 tempvec2;
		Vector3 tempvec1;
		SphereUtil mysphere=new SphereUtil(panow,panoh);
		int outpixels[] = new int[panow * panoh];
		// Half the overlap beyond 180°, in columns: (190-180)/2 = 5 degrees times panoh/180, which
		// is 14 for panoh 512.
		int seamdegree=(int)((validAngle-180)/2f*panoh/180);
		for(int j=0;j<panow;j++) {
			for (int i = 0; i < panoh; i++) {
				// Columns strictly inside (panow/4+seam, 3*panow/4-seam) use the first lens alone;
				// with panow 1024 and seam 14 that is columns 271..753.
				if(j>panow*1/4+seamdegree &&j<panow*3/4-seamdegree){
					tempvec1=computeSphereVector(tempvec3,mysphere,img1.lenParam.get(0),j,i,x,y,z);
					float tempdis1=(float) (Math.atan2(Math.sqrt(tempvec1.x*tempvec1.x + tempvec1.z*tempvec1.z),tempvec1.y)*2.0/fovRadians);
					float ps1= (float) Math.atan2(tempvec1.z,tempvec1.x);
					float tempw1 = (float) (0.5*(1+tempdis1*Math.cos(ps1) )*cameradis*2 + (centerX - cameradis));
					float temph1 = (float) (0.5*(1+tempdis1*Math.sin(ps1) )*cameradis*2 + (centerY - cameradis));

					float tempxdis=tempw1-centerX;
					float tempydis=temph1-centerY;
					float dis1=(float) (Math.sqrt(tempxdis*tempxdis+tempydis*tempydis));
					if(dis1>cameradis){
						outpixels[i*panow+j]= Color.BLACK;
					}else if(tempw1>img1.width-2||temph1>img1.height-2){
						outpixels[i*panow+j]= Color.BLACK;
					}else if(tempw1<1||temph1<1){
						outpixels[i*panow+j]= Color.BLACK;
					}else {
						outpixels[i*panow+j]=interpolatePixelFrom(tempw1,temph1,fisherPixel1,img1);
					}

				}else if(j>=panow*1/4-seamdegree && j<=panow*3/4+seamdegree){
					tempvec1=computeSphereVector(tempvec3,mysphere,img1.lenParam.get(0),j,i,x,y,z);
					float tempdis1 = (float) (Math.atan2(Math.sqrt(tempvec1.x * tempvec1.x + tempvec1.z * tempvec1.z), tempvec1.y) * 2.0 / fovRadians);
					float ps1 = (float) Math.atan2(tempvec1.z, tempvec1.x);
					float tempw1 = (float) (0.5 * (1 + tempdis1 * Math.cos(ps1)) * cameradis * 2 + (centerX - cameradis));
					float temph1 = (float) (0.5 * (1 + tempdis1 * Math.sin(ps1)) * cameradis * 2 + (centerY - cameradis));

					float tempxdis = tempw1 - centerX;
					float tempydis = temph1 - centerY;

					float dis1 = (float) (Math.sqrt(tempxdis * tempxdis + tempydis * tempydis));

					// computeSphereVector returns tempvec3 each time, so tempvec1 and tempvec2 are
					// the same object; tempw1 and temph1 must already be computed before this call
					// overwrites it.
					tempvec2=computeSphereVector(tempvec3,mysphere,img2.lenParam.get(0),j,i,x,y,z);
					float tempdis2 = (float) (Math.atan2(Math.sqrt(tempvec2.x * tempvec2.x + tempvec2.z * tempvec2.z), tempvec2.y) * 2.0 / fovRadians);
					float ps2 = (float) Math.atan2(tempvec2.z, tempvec2.x);
					float tempw2 = (float) (0.5 * (1 + tempdis2 * Math.cos(ps2)) * cameradis * 2 + (centerX2 - cameradis));
					float temph2 = (float) (0.5 * (1 + tempdis2 * Math.sin(ps2)) * cameradis * 2 + (centerY2 - cameradis));

					tempxdis = tempw2 - centerX2;
					tempydis = temph2 - centerY2;

					float dis2 = (float) (Math.sqrt(tempxdis * tempxdis + tempydis * tempydis));
					// If only one lens covers the point, its sample is used; if neither does, or a
					// distance equals cameradis exactly, the pixel stays 0.
					if(dis1>cameradis &&dis2<cameradis){
						outpixels[i*panow+j]=interpolatePixelFrom(tempw2,temph2,fisherPixel2,img2);
					}else if(dis1<cameradis &&dis2>cameradis){
						outpixels[i*panow+j]=interpolatePixelFrom(tempw1,temph1,fisherPixel1,img1);
					}else if(dis1<cameradis && dis2<cameradis){
						int color1=interpolatePixelFrom(tempw1,temph1,fisherPixel1,img1);
						int color2=interpolatePixelFrom(tempw2,temph2,fisherPixel2,img2);
						// tempj counts from the start of the seam band. percent runs 0 to 1 across
						// the left band and 1 to 0 across the right, so the first lens weighs more
						// towards the middle. For example j=256 gives tempj 14 and percent 0.5.
						int tempj = j-(panow*1/4-seamdegree);
						if(j>panow/2){
							tempj=j-(panow*3/4-seamdegree);
						}
						float percent=tempj*1f/(seamdegree*2);
						if(j>panow/2){
							percent=1-percent;
						}

						// lerp(color2,color1,p) gives color2 at p=0 and color1 at p=1; Color.rgb
						// makes the blend opaque.
						float r = lerp(Color.red(color2),Color.red(color1),percent);
						float b = lerp(Color.blue(color2),Color.blue(color1),percent);
						float g = lerp(Color.green(color2),Color.green(color1),percent);
						outpixels[i*panow+j]=Color.rgb((int)r,(int)g,(int)b);
					}

				}else{
					// Outer columns use the second lens alone, with the same black rules as the
					// middle band.
					tempvec2=computeSphereVector(tempvec3,mysphere,img2.lenParam.get(0),j,i,x,y,z);
					float tempdis2 = (float) (Math.atan2(Math.sqrt(tempvec2.x * tempvec2.x + tempvec2.z * tempvec2.z), tempvec2.y) * 2.0 / fovRadians);
					float ps2 = (float) Math.atan2(tempvec2.z, tempvec2.x);
					float tempw2 = (float) (0.5 * (1 + tempdis2 * Math.cos(ps2)) * cameradis * 2 + (centerX2 - cameradis));
					float temph2 = (float) (0.5 * (1 + tempdis2 * Math.sin(ps2)) * cameradis * 2 + (centerY2 - cameradis));

					float tempxdis = tempw2 - centerX2;
					float tempydis = temph2 - centerY2;

					float dis2 = (float) (Math.sqrt(tempxdis * tempxdis + tempydis * tempydis));
					if(dis2>cameradis){
						outpixels[i*panow+j]= Color.BLACK;
					}else if(tempw2>img2.width-2||temph2>img2.height-2){
						outpixels[i*panow+j]= Color.BLACK;

					}else if(tempw2<1||temph2<1){
						outpixels[i*panow+j]= Color.BLACK;
					}else {
						outpixels[i*panow+j]=interpolatePixelFrom(tempw2,temph2,fisherPixel2,img2);
					}
				}
			}
  		}

		fisherPixel1=null;
		fisherPixel2=null;
		Bitmap input=null;
		input=Bitmap.createBitmap(panow, panoh, Bitmap.Config.RGB_565);
		input.setPixels(outpixels, 0, panow, 0, 0, panow, panoh);

		long tempend=System.currentTimeMillis();
		Log.e("convertFisheyeToPanoByRotaion","end-start="+(tempend-tempstart));

		return  input ;

	}

	/**
	 * 进行转换圈图为2：1 柱面图
	 * @param bitmap
	 * @param doubletype 设备名称
	 * @return
	 */
	public Bitmap convertFisheyeToPanoByRotaion(Bitmap bitmap, String doubletype){
		// Unwraps one bitmap holding two fisheye circles, lenParam 0 and 1 of the same Image, into
		// a 2:1 panorama. The middle columns come from lens 1, the outer ones from lens 0, and
		// seam bands blend them. Rotation here receives angles converted with toRadians.
		long tempstart=System.currentTimeMillis();
		Bitmap input=null;
		Image img1 = new Image();
		img1.devicename = doubletype;
		// Device name is the only input to filtering; width, height, degree and both lens entries
		// are read from img1 after it runs.
		img1.deviceFilterWithBitmap(bitmap);

		float cameradis=img1.lenParam.get(0).dr;  			//获取镜头距离
		float fovRadians=(float) (img1.degree*Math.PI/180.0); //视野范围

		// Here the quotient is truncated before multiplying by π/2. For example dr 500 and degree
		// 190 give (int)301.56 = 301 and 301*π/2 = 472.8, so panoh is 944 and panow 1888. No 1024
		// cap applies.
		int panoh=(int)((int)(cameradis*2/fovRadians)*Math.PI/2)*2;
		int panow=panoh*2;  //panow 2：1 规则

		fisherPixel = new int[img1.width * img1.height];
		bitmap.getPixels(fisherPixel,0,img1.width,0,0,img1.width,img1.height);
		bitmap.recycle();
		bitmap=null;

		Vector3 x = new Vector3(0, 0, -1);
		Vector3 y = new Vector3(-1, 0, 0);
		Vector3 z = new Vector3(0, -1, 0);
		Vector3 tempvec3=new Vector3();
		Vector3 tempvec1=new Vector3();
		Vector3 tempvec2=new Vector3();
		SphereUtil mysphere=new SphereUtil(panow,panoh);
		int outpixels[] = new int[panow * panoh];
		float tempw1, temph1, tempxdis, tempydis, dis1;
		float tempw2, temph2;
		// Seam half-width in columns from the lens degree; degree 190 and panoh 944 give 5*944/180
		// = 26.
		int seamdegree=(int)((img1.degree-180f)/2f*panoh/180f);
		for(int j=0;j<panow;j++) {
			for (int i = 0; i < panoh; i++) {
				// Fills mysphere.dx, dy and dz for this pixel; each branch copies them into a
				// vector before rotating.
				mysphere.cal_sphere_xyz(j, i);
				tempvec3.x = mysphere.dx;
				tempvec3.y = mysphere.dy;
				tempvec3.z = mysphere.dz;
				int color = 0;
				if(j>=panow*1/4-seamdegree && j<=panow*3/4+seamdegree) {
					if(j>panow*1/4+seamdegree &&j<panow*3/4-seamdegree) {
						//中间区域只取第二个镜头
						tempvec2 = tempvec3;
						if (img1.lenParam.get(1).yaw != 0) {
							mysphere.Rotation(x, (float) Math.toRadians(img1.lenParam.get(1).yaw), tempvec2);
						}
						if (img1.lenParam.get(1).pitch != 0) {
							mysphere.Rotation(y, (float) Math.toRadians(img1.lenParam.get(1).pitch), tempvec2);
						}
						if (img1.lenParam.get(1).roll != 0) {
							mysphere.Rotation(z, (float) Math.toRadians(img1.lenParam.get(1).roll), tempvec2);
						}
						float tempdis2 = (float) (Math.atan2(Math.sqrt(tempvec2.x * tempvec2.x + tempvec2.z * tempvec2.z), tempvec2.y) * 2.0 / fovRadians);
						float ps2 = (float) Math.atan2(tempvec2.z, tempvec2.x);
						tempw2 = (float) (0.5 * (1 + tempdis2 * Math.cos(ps2)) * cameradis * 2 + (img1.lenParam.get(1).centerx - cameradis));
						temph2 = (float) (0.5 * (1 + tempdis2 * Math.sin(ps2)) * cameradis * 2 + (img1.lenParam.get(1).centery - cameradis));

						tempxdis = tempw2 - img1.lenParam.get(1).centerx;
						tempydis = temph2 - img1.lenParam.get(1).centery;
						if ((float) (Math.sqrt(tempxdis * tempxdis + tempydis * tempydis)) > cameradis) {
							// -1,-1 marks a point outside the lens circle and is tested below.
							tempw2 = -1;
							temph2 = -1;
						}
						if (tempw2 == -1 && temph2 == -1) {
							color = Color.BLACK;
						}else {
							color = interpolatePixelOf(tempw2,temph2,img1);
						}
					}else if(j>=panow*1/4-seamdegree &&j<=panow*1/4+seamdegree
							||j>=panow*3/4-seamdegree &&j<=panow*3/4+seamdegree){

						tempvec1.x = mysphere.dx;
						tempvec1.y = mysphere.dy;
						tempvec1.z = mysphere.dz;
						if (img1.lenParam.get(0).yaw != 0) {
							mysphere.Rotation(x, (float) Math.toRadians(img1.lenParam.get(0).yaw), tempvec1);
						}
						if (img1.lenParam.get(0).pitch != 0) {
							mysphere.Rotation(y, (float) Math.toRadians(img1.lenParam.get(0).pitch), tempvec1);
						}
						if (img1.lenParam.get(0).roll != 0) {
							mysphere.Rotation(z, (float) Math.toRadians(img1.lenParam.get(0).roll), tempvec1);
						}
						float tempdis1 = (float) (Math.atan2(Math.sqrt(tempvec1.x * tempvec1.x + tempvec1.z * tempvec1.z), tempvec1.y) * 2.0 / fovRadians);
						float ps1 = (float) Math.atan2(tempvec1.z, tempvec1.x);
						tempw1 = (float) (0.5 * (1 + tempdis1 * Math.cos(ps1)) * cameradis * 2 + (img1.lenParam.get(0).centerx - cameradis));
						temph1 = (float) (0.5 * (1 + tempdis1 * Math.sin(ps1)) * cameradis * 2 + (img1.lenParam.get(0).centery - cameradis));

						// After the earlier aliasing assignments, tempvec1 and tempvec2 can be the
						// same object as tempvec3, so tempw1 and temph1 are computed before this
						// overwrite.
						tempvec2.x = mysphere.dx;
						tempvec2.y = mysphere.dy;
						tempvec2.z = mysphere.dz;
						if (img1.lenParam.get(1).yaw != 0) {
							mysphere.Rotation(x, (float) Math.toRadians(img1.lenParam.get(1).yaw), tempvec2);
						}
						if (img1.lenParam.get(1).pitch != 0) {
							mysphere.Rotation(y, (float) Math.toRadians(img1.lenParam.get(1).pitch), tempvec2);
						}
						if (img1.lenParam.get(1).roll != 0) {
							mysphere.Rotation(z, (float) Math.toRadians(img1.lenParam.get(1).roll), tempvec2);
						}
						float tempdis2 = (float) (Math.atan2(Math.sqrt(tempvec2.x * tempvec2.x + tempvec2.z * tempvec2.z), tempvec2.y) * 2.0 / fovRadians);
						float ps2 = (float) Math.atan2(tempvec2.z, tempvec2.x);
						tempw2 = (float) (0.5 * (1 + tempdis2 * Math.cos(ps2)) * cameradis * 2 + (img1.lenParam.get(1).centerx - cameradis));
						temph2 = (float) (0.5 * (1 + tempdis2 * Math.sin(ps2)) * cameradis * 2 + (img1.lenParam.get(1).centery - cameradis));

						tempxdis = tempw1 - img1.lenParam.get(0).centerx;
						tempydis = temph1 - img1.lenParam.get(0).centery;

						dis1 = (float) (Math.sqrt(tempxdis * tempxdis + tempydis * tempydis));
						if (dis1 > cameradis) {
							tempw1 = -1;
							temph1 = -1;
						}

						tempxdis = tempw2 - img1.lenParam.get(1).centerx;
						tempydis = temph2 - img1.lenParam.get(1).centery;

						float dis2 = (float) (Math.sqrt(tempxdis * tempxdis + tempydis * tempydis));
						if (dis2 > cameradis) {
							tempw2 = -1;
							temph2 = -1;
						}

						// One-lens cases take that lens's sample. With both lenses inside, percent
						// runs 0 to 1 over the left band and 1 to 0 over the right, so
						// lerp(color1,color2) gives lens 0 at the outer edge of each band.
						if(tempw1==-1 &&temph1==-1 && dis2<=cameradis){
							color=interpolatePixelOf(tempw2,temph2,img1);
						}else if(dis1<cameradis && tempw2==-1 &&temph2==-1){
							color=interpolatePixelOf(tempw1,temph1,img1);
						}else if(dis1<cameradis && dis2<cameradis){
							int tempj = j-(panow*1/4-seamdegree);
							if(j>panow/2){
								tempj=j-(panow*3/4-seamdegree);
							}
							float percent=tempj*1f/(seamdegree*2);
							if(j>panow/2){
								percent=1-percent;
							}
							int color1=interpolatePixelOf(tempw1,temph1,img1);
							int color2=interpolatePixelOf(tempw2,temph2,img1);

							float r = lerp(Color.red(color1),Color.red(color2),percent);
							float b = lerp(Color.blue(color1),Color.blue(color2),percent);
							float g = lerp(Color.green(color1),Color.green(color2),percent);
							color=Color.rgb((int)r,(int)g,(int)b);
						}
					}

				}else{

					// Outer columns use lens 0 alone.
					tempvec1=tempvec3;
					if (img1.lenParam.get(0).yaw != 0) {
						mysphere.Rotation(x, (float) Math.toRadians(img1.lenParam.get(0).yaw), tempvec1);
					}
					if (img1.lenParam.get(0).pitch != 0) {
						mysphere.Rotation(y, (float) Math.toRadians(img1.lenParam.get(0).pitch), tempvec1);
					}
					if (img1.lenParam.get(0).roll != 0) {
						mysphere.Rotation(z, (float) Math.toRadians(img1.lenParam.get(0).roll), tempvec1);
					}
					float tempdis1 = (float) (Math.atan2(Math.sqrt(tempvec1.x * tempvec1.x + tempvec1.z * tempvec1.z), tempvec1.y) * 2.0 / fovRadians);
					float ps1 = (float) Math.atan2(tempvec1.z, tempvec1.x);
					tempw1 = (float) (0.5 * (1 + tempdis1 * Math.cos(ps1)) * cameradis * 2 + (img1.lenParam.get(0).centerx - cameradis));
					temph1 = (float) (0.5 * (1 + tempdis1 * Math.sin(ps1)) * cameradis * 2 + (img1.lenParam.get(0).centery - cameradis));

					tempxdis = tempw1 - img1.lenParam.get(0).centerx;
					tempydis = temph1 - img1.lenParam.get(0).centery;

					if ((float) (Math.sqrt(tempxdis * tempxdis + tempydis * tempydis)) > cameradis) {
						tempw1 = -1;
						temph1 = -1;
					}

					if (tempw1 == -1 && temph1 == -1) {
						color = Color.BLACK;
					}else {
						color = interpolatePixelOf(tempw1,temph1,img1);
					}

				}
				// color stays 0 when a seam pixel matches none of the three cases.
				outpixels[i*panow+j]=color;

			}
  		}

		input=Bitmap.createBitmap(panow, panoh, Bitmap.Config.RGB_565);
		input.setPixels(outpixels, 0, panow, 0, 0, panow, panoh);

		long tempend=System.currentTimeMillis();
		Log.e("convertFisheyeToPanoByRotaion","end-start="+(tempend-tempstart));
		return input;
	}
	/**
	 * 进行缝合图片
	 * @param bitmap
	 * @param img
	 * @return
	 */
	public Bitmap StitchImage(Bitmap bitmap,Image img){

		// Stitches the two lenses of one bitmap into a fixed 1024×512 panorama through the
		// distortion curve. getDistortedPoint gives each lens's source point, and its distance
		// from the lens centre decides coverage. Outer columns use lens 0 and the middle lens 1,
		// while seam bands blend them.
		long tempstart=System.currentTimeMillis();

		float tempw1,temph1,tempw2,temph2;

		float tmpdis11,tmpdis22;

		img.width=bitmap.getWidth();
		img.height=bitmap.getHeight();
		// Filtering runs after width and height are taken from the bitmap and before disStruct and
		// the lens values are read.
		img.deviceFilterWithBitmap(bitmap);
		this.disStruct = new DistortiondataStruct(img);

		LenParam lpd0 = img.lenParam.get(0);
		LenParam lpd1 = img.lenParam.get(1);

		float r1 = lpd0.dr;
		float r3 = lpd1.dr;
		int panow=512*2;
		int panoh=512;

		fisherPixel = new int[img.width*img.height];
		bitmap.getPixels(fisherPixel,0,img.width,0,0,img.width,img.height);
		bitmap.recycle();
		bitmap=null;

		SphereUtil mysphere=new SphereUtil(panow,panoh);

		int outpixels[] = new int[panow*panoh]; //目标图的数据
		PointF tmppoint1,tmppoint2;
		int outsideLens1=0;
		int outsideLens2=0;
		// Seam half-width in columns from the mask degree; maskdegree 190 gives 10/180*1024 =
		// 56.9, truncated to 56.
		int distortdegree=(int)((img.maskdegree-180.0f)/180.0f*panow);
		// Here i walks columns and j rows, the reverse of the other methods' loop names.
		for(int i=0;i<panow;i++)
		{

			for(int j=0;j<panoh;j++)
			{
				outsideLens1=0;
				outsideLens2=0;
				mysphere.cal_sphere_xyz(i,j);
				tmppoint1 = getDistortedPoint(mysphere,img, lpd0,disStruct);
				tmppoint2 = getDistortedPoint(mysphere,img, lpd1,disStruct);
				tmpdis11=(float)Math.sqrt((tmppoint1.x-lpd0.centerx) * (tmppoint1.x-lpd0.centerx)+ (tmppoint1.y-lpd0.centery) * (tmppoint1.y-lpd0.centery));
				if(tmpdis11>r1){
					outsideLens1=1;
				}

				tmpdis22=(float)Math.sqrt((tmppoint2.x-lpd1.centerx) * (tmppoint2.x-lpd1.centerx)+ (tmppoint2.y-lpd1.centery) * (tmppoint2.y-lpd1.centery));
				if(tmpdis22>r3){
					outsideLens2=1;
				}

				// Source points are in origin-size coordinates and are scaled to the bitmap; for
				// example originwidth 3840 with width 1920 halves them.
				tempw1 = img.width*tmppoint1.x / img.originwidth;
				temph1 = img.height*tmppoint1.y / img.originheight;
				tempw2 = img.width*tmppoint2.x / img.originwidth;
				temph2 = img.height*tmppoint2.y / img.originheight;

				if(i<panow*1/4-distortdegree||i>panow*3/4+distortdegree){
					if(outsideLens1==1){
						// 0xff<<24 is opaque black.
						outpixels[j*panow+i]=0xff<<24;
					}else{
						outpixels[j*panow+i]=interpolatePixelOf(tempw1,temph1,img);
					}
				}else if((i>=panow*1/4-distortdegree &&i<=panow*1/4+distortdegree)
						||(i>=panow*3/4-distortdegree &&i<=panow*3/4+distortdegree)){
					if(outsideLens1==1&&tmpdis22<=r1){
							outpixels[j*panow+i]=interpolatePixelOf(tempw2,temph2,img);
					}else if(tmpdis11<r1 &&outsideLens2==1){
						outpixels[j*panow+i] = interpolatePixelOf(tempw1,temph1,img);
					}else if(tmpdis11<r1 &&tmpdis22<r1){
						int color1=interpolatePixelOf(tempw1,temph1,img);
						int color2=interpolatePixelOf(tempw2,temph2,img);
						// Same seam ramp as the dual-lens method: percent 0 at the outer edge of
						// each band selects lens 0, and percent 1 at the inner edge selects lens
						// 1.
						int tempi = i-(panow*1/4-distortdegree);
						if(i>panow/2){
							tempi=i-(panow*3/4-distortdegree);
						}
						float percent=tempi*1f/(distortdegree*2);
						if(i>panow/2){
							percent=1-percent;
						}

						float r = lerp(Color.red(color1),Color.red(color2),percent);
						float b = lerp(Color.blue(color1),Color.blue(color2),percent);
						float g = lerp(Color.green(color1),Color.green(color2),percent);

						outpixels[j*panow+i]=Color.rgb((int)r,(int)g,(int)b);

					}
				}else{
					if(outsideLens2==1){
						outpixels[j*panow+i]=0xff<<24;
					}else{
						outpixels[j*panow+i]=interpolatePixelOf(tempw2,temph2,img);
					}
				}

			}
		}


		Bitmap outbitmap=null;
		outbitmap=Bitmap.createBitmap(panow, panoh, Bitmap.Config.RGB_565);
		outbitmap.setPixels(outpixels,0,panow,0,0,panow,panoh);

		long tempend=System.currentTimeMillis();
		Log.e("stitch","end-start="+(tempend-tempstart));

		return outbitmap;
	}

	/**
	 * 获取畸变后的点坐标
	 * @param sphere 对应经纬度位置
	 * @param image 图片的信息
	 * @param lenParam 镜头的信息
	 * @param disstruct 畸变的测量信息
	 * @return 对应的畸变后坐标点
	 */
	private PointF getDistortedPoint(SphereUtil sphere, Image image,LenParam lenParam,DistortiondataStruct disstruct){
		// Rotates the sphere direction by the lens angles and converts its angle from the +y axis
		// to degrees over half the FOV. disstruct maps that to a distorted radius, which is placed
		// on the lens circle.
		PointF getpoint = new PointF(0.0f,0.0f);
		float distortedRadius =0.0f;
		float tempx=0;
		float tempy=0;
		float temph=0.0f;		//每个点的相对的视角范围，根据实际圆的距离来算
		Vector3 tempvec3 = new Vector3();

		tempvec3.x = sphere.dx;
		tempvec3.y = sphere.dy;
		tempvec3.z = sphere.dz;
		if(lenParam.yaw!=0){
			sphere.Rotation(new Vector3(0, 0, -1),(float)Math.toRadians(lenParam.yaw),tempvec3);
		}
		if(lenParam.pitch!=0){
			sphere.Rotation(new Vector3(-1, 0, 0),(float)Math.toRadians(lenParam.pitch),tempvec3);
		}
		if(lenParam.roll!=0){
			sphere.Rotation(new Vector3(0, -1, 0),(float)Math.toRadians(lenParam.roll),tempvec3);
		}

		temph = (float) (((float)Math.atan2(Math.sqrt(tempvec3.x*tempvec3.x + tempvec3.z*tempvec3.z),tempvec3.y)/Math.PI)*180);
		// Normalised off-axis angle; degree 190 and 47.5° give 0.5.
		temph =temph/(image.degree/2f);
		distortedRadius= disstruct.GetDistortValue(temph,image.device,lenParam);
		float angle=(float) Math.atan2(tempvec3.z,tempvec3.x);
		// Equals centerx + dr*distortedRadius*cos(angle), and likewise for y with sin.
		tempx = (float) (0.5*(1+distortedRadius*Math.cos(angle) )*lenParam.dr*2 + (lenParam.centerx - lenParam.dr));
		tempy = (float) (0.5*(1+distortedRadius*Math.sin(angle) )*lenParam.dr*2 + (lenParam.centery - lenParam.dr));

		// Clamped to [1, originwidth-1] and [1, originheight-1] in origin-size coordinates, before
		// the caller scales to the bitmap.
		tempx = Math.max(Math.min(tempx, image.originwidth-1), 1);
		tempy = Math.max(Math.min(tempy, image.originheight-1), 1);

		getpoint.set(tempx,tempy);

		return getpoint;
	}

	//角度直接传给Rotation,不做弧度转换
	private  Vector3 computeSphereVector(Vector3 reuse, SphereUtil sphere, LenParam lenParam,
										 int i, int j, Vector3 x, Vector3 y, Vector3 z){
		// Returns reuse itself after overwriting it, so each call replaces the previous result;
		// callers must read it before the next call.
		sphere.cal_sphere_xyz(i,j);
		reuse.x = sphere.dx;
		reuse.y = sphere.dy;
		reuse.z = sphere.dz;
		if(lenParam.yaw!=0){
			sphere.Rotation(x,lenParam.yaw,reuse);
		}
		if(lenParam.pitch!=0){
			sphere.Rotation(y,lenParam.pitch,reuse);
		}
		if(lenParam.roll!=0){
			sphere.Rotation(z,lenParam.roll,reuse);
		}
		return reuse;
	}

	/**
	 * Default single lens: centre at the bitmap centre, radius half the height, and the given
	 * rotation.
	 */
	private Image createImageWith(Bitmap bitmap, int degree,
									  float yaw, float pitch,float roll){
		Image image = new Image();
		image.width  = bitmap.getWidth();
		image.height = bitmap.getHeight();
		image.degree = degree;
		LenParam param0 = new LenParam();
		param0.centerx = image.width/2;
		param0.centery = image.height/2;
		param0.dr 	   = image.height/2;
		param0.yaw 	   = yaw;
		param0.pitch   = pitch;
		param0.roll    = roll;

		image.lenParam.add(param0);
		return image;
	}

	/**
	 * Linear blend returning v at r=0 and v0 at r=1; for example 100, 200 and 0.25 give 125.
	 */
	private float lerp(int v,int v0,float r){
		return v*(1.0f-r) + v0*r;
	}


	/**
	 * Stretches the whole bitmap into a new nw×nh RGB_565 bitmap; the source is left as it is.
	 */
	private Bitmap scaleBitmap(Bitmap bitmap,int nw,int nh){
		Bitmap tempbit = Bitmap.createBitmap(nw,nh,Bitmap.Config.RGB_565);
		Canvas can=new Canvas(tempbit);
		Rect src=new Rect(0,0,bitmap.getWidth(),bitmap.getHeight());
		Rect dest=new Rect(0,0,nw,nh);
		can.drawBitmap(bitmap, src, dest, null);
		return tempbit;
	}

}
