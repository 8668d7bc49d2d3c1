/*
 * Finds a circular edge in an image by refining a starting circle against OpenCV contours. Each
 * finder shrinks the image to 640 pixels wide and runs grayscale, blur, closing and Canny to find
 * edges. It then extracts every contour, keeps those whose enclosing-circle center lies near the
 * starting center, and fits a least-squares circle to each. The contour whose fitted radius is
 * closest to the starting radius is refitted through its convex hull and scaled back to source
 * pixels; a small result is reconciled with the starting circle. The contours and height fields
 * are scratch state that every finder call rewrites.
 */
package com.player.util;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.util.Log;

import com.player.data.panoramas.Image;
import com.player.util.structs.CircleStruct;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Finders on one instance share the contours and height fields, so calls on the same instance must
 * not overlap.
 */
public class GLGetCircle {
	 
	 /**
	  * Height in pixels of the last working image. It is set before contour filtering and read by
	  * the size test that decides between the detected and the starting circle.
	  */
	 private int height;
	 /**
	  * Holds the current call's contours. It is replaced when a finder starts and emptied when it
	  * ends, so indices such as min_p are valid only within one call.
	  */
	 private List<MatOfPoint> contours;
	 List<Point> points = new ArrayList<Point>();
	
	 /**
	  * Fits a circle through every point of the contour; used to score each nearby contour before
	  * the hull refit.
	  */
	 private  CircleStruct fitCircleFromContour(int index,MatOfPoint c){
		
		Point[] ps=contourToPoints(c);
		return fitCircle(index,ps);
	}
	 
	
	 
	 // least-squares circle fit through the given points
	 private CircleStruct fitCircle(int index,Point[] ps){
		int j;	 
		// A circle with all three values zero is what the caller gets back when fewer than three
		// points are given, because three points are the fewest that fix a circle.
		CircleStruct cs = new CircleStruct();
		cs.cx = Float.valueOf(0);
		cs.cy = Float.valueOf(0);
		cs.dr = Float.valueOf(0);
		
		double sumX = 0.0;
		double sumX2 = 0.0;
		double sumX3 = 0.0;
		double sumXY = 0.0;
		double sumXY2 = 0.0;
		double sumY = 0.0;
		double sumY2 = 0.0;
		double sumY3 = 0.0;
		double sumX2Y=0.0;

		double vX, vY, C, D, E, G, H, a, b, c, p;

		if ( ps.length < 3 )
		{
		    Log.d("", "Error: fit data number is less than 3!\n");
		    return cs;
		}

		

		// One pass gathers the power sums needed by the normal equations of x²+y²+ax+by+c=0.
		for (j = 0; j < ps.length; j++)
		{
			
			        sumX += ps[j].x;
					sumY += ps[j].y;
				    sumX2 += ps[j].x*ps[j].x;
				    sumY2 += ps[j].y*ps[j].y;
				    sumX3 += ps[j].x*ps[j].x*ps[j].x;
				    sumY3 += ps[j].y*ps[j].y*ps[j].y;
				    sumXY += ps[j].x*ps[j].y;
				    sumXY2 += ps[j].x*ps[j].y*ps[j].y;
				    sumX2Y += ps[j].x*ps[j].x*ps[j].y;
		}

			 // C, D and G are n-scaled variances and covariance of x and y, while E and H mix in
			 // the third-order sums; together they form a 2x2 system in a and b, solved by
			 // Cramer's rule below.
			 C = ps.length * sumX2 - sumX * sumX;
					
			 D = ps.length * sumXY - sumX * sumY;
					
			 E = ps.length * sumX3 + ps.length * sumXY2 - (sumX2 + sumY2) * sumX;
					
			 G = ps.length * sumY2 - sumY * sumY;
					
			 H = ps.length * sumX2Y + ps.length * sumY3 - (sumX2 + sumY2) * sumY;
					
		 // When C*G equals D*D, as when all points lie on one line, these divisions are by zero in
		 // double arithmetic, so a and b become infinite or NaN instead of throwing.
		 a = (H * D - E * G) / (C * G - D * D);
		 b = (H * C - E * D) / (D * D - G * C);
		 c = -(a * sumX + b * sumY + sumX2 + sumY2) / ps.length;
		
		  // Center is (-a/2, -b/2) and radius sqrt(a²+b²-4c)/2. Example: points
		  // (1,0),(0,1),(-1,0),(0,-1) give sumX2=sumY2=2 and every other sum 0, so C=G=8, D=E=H=0,
		  // a=b=0, c=-(2+2)/4=-1; the center is (0,0), p=4 and the radius is 1.
		  vX = a/(-2);
		  vY = b/(-2);

		
		 // A negative p makes Math.sqrt return NaN, so the radius is NaN rather than an error.
		 p = a * a + b * b - 4 * c;
		  
		
		 cs.cx = ((float)(vX));
		 cs.cy = ((float)(vY));
		 cs.dr = ((float)(Math.sqrt(p) / 2));
		
		  return cs;
		  }

      /**
       * Converts the bitmap to a local Mat and picks the 360 or regular finder by imgdata.device;
       * the chosen finder reads the starting circle from imgdata and releases the Mat.
       */
      public CircleStruct findBestCircleFromImage(Bitmap bm,Image imgdata,int Threshold,int public_errand){
    	  
    	  CircleStruct min_cs;
    	  Mat mat = new Mat();
    	   Utils.bitmapToMat(bm, mat);
    	   if(imgdata.device == Image.DEVICE_SPHERE360){
    		   min_cs = findBestCircleFrom360Image( mat,imgdata,Threshold,public_errand);
    	    }
    		else{
    	    	min_cs = findBestCircleFromImage( mat,imgdata,Threshold,public_errand);
    	   }
    	    	 
    	  return min_cs;
      } 
      
      
      
      /**
       * Same dispatch, keyed by an explicit device code, with the caller's starting circle and the
       * bitmap size passed through. The result can be init_cs itself rather than a new object.
       */
      public CircleStruct findBestCircleFromImage(int device,Bitmap bm,CircleStruct init_cs,int Threshold,int public_errand){
    	  
    	  CircleStruct min_cs;
    	  Mat mat = new Mat();
    	   Utils.bitmapToMat(bm, mat);
    	   if(device==Image.DEVICE_SPHERE360){
    		   min_cs = findBestCircleFrom360Image( init_cs,mat,bm.getWidth(),bm.getHeight(),Threshold,public_errand);
    	    }
    		else{
    	    	min_cs = findBestCircleFromImage( init_cs,mat,bm.getWidth(),bm.getHeight(),Threshold,public_errand);
    	   }
    	    	 
    	  return min_cs;
      } 
      
      
      /**
       * Refines init_cs, given in source pixels, against the edges of mat, and releases mat, so
       * the caller must not use it afterwards. Unlike the regular finder it keeps one candidate
       * with no size cap and accepts any result wider than half the working height.
       */
      public  CircleStruct findBestCircleFrom360Image(CircleStruct init_cs,Mat mat,int bm_width,int bm_height,int Threshold,int public_errand) {

  		long start = System.currentTimeMillis();

  		 contours = new ArrayList<MatOfPoint>();
  		 
  		 CircleStruct min_cs = init_cs;
  		 
       	 int width = 640;
       	 float scale;
  		
  		// Maps source pixels to a 640-wide working image; e.g. a 1920x960 source gives scale ≈
  		// 0.333 and a 640x320 working image.
  		scale = (float)width / mat.width(); 

        Size sz = new Size(mat.width() * scale, mat.height() * scale);    
        Mat resized = new Mat(sz, mat.type());  
        Imgproc.resize(mat, resized, sz); 
        
        mat.release();
  		
  		float errand;

  		float rr;
  		
  		CircleStruct tmp_scr = new CircleStruct();

  		// Starting radius, center and tolerance are scaled into working pixels so they compare
  		// directly with contour geometry.
  		rr = min_cs.dr * scale;

  		errand = public_errand  * scale;

  		tmp_scr.cx = min_cs.cx * scale;
  		tmp_scr.cy  = min_cs.cy * scale;
  		tmp_scr.dr  = min_cs.dr * scale;
  		
  		

  		
  		height = resized.height();
  	
  		Mat gray = new Mat();

  		Mat hierarchy = new Mat();
  		
  		float tmp_errand2;
  		
  		int  min_p = -1;
  		
  		Imgproc.cvtColor(resized, gray, Imgproc.COLOR_RGB2GRAY);
  		resized.release();
  		
  		// Blur removes noise, dilate then erode with the default 3x3 kernel closes small gaps, and
  		// Canny with low thresholds 5 and 50 keeps faint edges. The second blur widens the thin
  		// edges, and findContours counts every nonzero pixel as foreground. RETR_LIST with
  		// CHAIN_APPROX_NONE returns every contour with every point, which the fit uses.
  		Imgproc.GaussianBlur(gray, gray, new Size(5, 5), 5);	

  		Imgproc.dilate(gray, gray, (new Mat()));
  		Imgproc.erode(gray, gray, (new Mat()));

  		Imgproc.Canny(gray, gray, 5, 50);

  		Imgproc.GaussianBlur(gray, gray, new Size(5, 5), 5);
  		
  		Imgproc.findContours(gray, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_NONE);
       
  		
  		gray.release();
  		    
  		// Sentinel far above any radius difference in a 640-wide image, so the first kept contour
  		// with a finite fit replaces it.
  		tmp_errand2 = 100000000;

        min_cs = new CircleStruct();
        
  		
  		float tmp_rr = 0;

        // A contour is kept only if its enclosing-circle center lies within sqrt(2) times the
        // tolerance of the starting center, the circle around the ±tolerance square. E.g.
        // public_errand 60 at scale 0.333 gives errand 20 and max_r ≈ 28.3 working pixels.
        float R = (float) Math.sqrt(2);
        float max_r = R*errand;
  		
       for (int i = 0; i < contours.size(); i++)
       {

    	   Point pt = new Point();
    	   float[] pr = {0}; 
    	   MatOfPoint2f mat2f = new MatOfPoint2f();
    	   // minEnclosingCircle needs float points, hence the CV_32FC2 copy; only the center pt
    	   // feeds the distance gate.
    	   contours.get(i).convertTo(mat2f, CvType.CV_32FC2);
    	
    	   Imgproc.minEnclosingCircle(mat2f, pt, pr);
    	   mat2f.release();

           float tmp_p = (float) Math.sqrt((pt.x - tmp_scr.cx)*(pt.x - tmp_scr.cx)+(pt.y - tmp_scr.cy)*(pt.y - tmp_scr.cy));

           if(tmp_p >= max_r)  continue;
         
           CircleStruct tmp_cs = fitCircleFromContour(i,contours.get(i));
           
           // Score is how far the fitted radius is from the scaled starting radius; the strict
           // less-than below keeps the earlier contour on ties.
           tmp_rr = Math.abs(tmp_cs.dr-rr);

          if(tmp_rr<tmp_errand2)
          {
        	  min_cs = tmp_cs;
        	  tmp_errand2 = tmp_rr;
        	  min_p = i;	  
        	  Log.d("tmp_min_cs","tmp_min_cs.cx ="+min_cs.cx/scale+"tmp_min_cs.cy ="+min_cs.cy/scale
	    			 +",tmp_min_cs.dr="+min_cs.dr/scale);
        	  
          }
  		}  
        

  		
  		// With no contours at all, the caller's init_cs comes back unchanged. If there are
  		// contours but none is near the start, min_p stays -1 and the fresh CircleStruct goes on
  		// to the size test.
  		if(contours.size()==0)  return init_cs;

  		MatOfInt hull_int = new MatOfInt();
  		
  		List<Point> hpc_f_arr = null;
  		List<Point> hpcArray = null;
  		
  		// refit the circle using only the convex hull points of the chosen contour
  		if(min_p!=-1){
  			
  			// convexHull fills indices into the contour's point array, so they are mapped back
  			// through contourToPoints; fitting only hull points drops points on inward dents.
  			Imgproc.convexHull(contours.get(min_p), hull_int);
  		
  			  int[]   idx = hull_int.toArray();
  		
 		      Point[] point = contourToPoints(contours.get(min_p));
 		
 		      Point[] hpc = new Point[idx.length];
		
		      for (int p = 0; p < idx.length; p++) {
			  hpc[p] = point[idx[p]];
		       }
		
		     point = null;

  		
  	        min_cs =  fitCircle(0,hpc);
  	    }
  		// Integer division: for a 640x320 working image this is dr > 160. A larger result is taken
  		// as detected and only scaled back to source pixels.
  		if(min_cs.dr > height/2){
  			min_cs.cx /= scale;
  			min_cs.cy /= scale;
  			min_cs.dr /= scale;
  		}
  		else{
  			// best_cs starts as init_cs. The detection replaces it only when both center
  			// coordinates are within public_errand source pixels of the start, and the starting
  			// radius is then restored if the two radii differ by more than public_errand. Example:
  			// init (960,480,400), detected (970,475,300), public_errand 60 gives (970,475,400). If
  			// the center is rejected, init_cs itself is returned unchanged.
  			CircleStruct best_cs = init_cs;
  			
   		    min_cs.dr /= scale;
   		    min_cs.cx /= scale;
  		    min_cs.cy /= scale;
  		    
  		    float rds = best_cs.dr;
  		    
  		    if(Math.abs(min_cs.cx-best_cs.cx)<public_errand&&Math.abs(min_cs.cy-best_cs.cy)<public_errand)
  		    {
  		    	best_cs = min_cs  ;
  		     }
  		    
  		    if(Math.abs(rds-best_cs.dr)>public_errand)
  		    	best_cs.dr = rds  ;
  		    
  		    min_cs = best_cs;
  		}
  		
  	
  		hierarchy.release();
  		
  		// Removing the list from itself empties it, leaving the field without this call's
  		// contours.
  		contours.removeAll(contours);

  		long end = System.currentTimeMillis();
  		Log.d("", "times=" + (end - start));
  		
   		return min_cs;
  }
    
 
	 /**
	  * Same pipeline as the 360 variant with three differences. It tracks two candidates, accepts
	  * a detection larger than a third of the working height, and clamps the radius to the
	  * bitmap's vertical extent; mat is released here.
	  */
	 public  CircleStruct findBestCircleFromImage(CircleStruct init_cs,Mat mat,int bm_width,int bm_height,int Threshold,int public_errand) {

		long start = System.currentTimeMillis();
		
		 contours = new ArrayList<MatOfPoint>();
		    
		 CircleStruct  min_cs = init_cs;

    	 int width = 640;
    	 float scale;
		
		 // E.g. a 1280-wide source gives scale 0.5, so public_errand 40 becomes an errand of 20
		 // working pixels.
		 scale = (float)width / mat.width(); 
    	
	    Size sz = new Size(mat.width() * scale, mat.height() * scale);    
	    Mat resized = new Mat(sz, mat.type());  
	    Imgproc.resize(mat, resized, sz); 
	    
	    mat.release();
		
 		float errand,rr;
 		
 		CircleStruct tmp_scr = new CircleStruct();

 		rr = min_cs.dr * scale;

 		errand = public_errand  * scale;

 		tmp_scr.cx = min_cs.cx * scale;
 		tmp_scr.cy  = min_cs.cy * scale;
 		tmp_scr.dr  = min_cs.dr * scale;

 		height = resized.height();
 		
 		Mat gray = new Mat();
 
 		Mat hierarchy = new Mat();
 		
		float tmp_errand1 = 0,tmp_errand2;
		
		int  min_p = -1,min_p1 = -1;

 		Imgproc.cvtColor(resized, gray, Imgproc.COLOR_RGB2GRAY);
 		resized.release();	
 		
 		Imgproc.GaussianBlur(gray, gray, new Size(5, 5), 5);	
 		Imgproc.dilate(gray, gray, (new Mat()));
 		Imgproc.erode(gray, gray, (new Mat()));
 		Imgproc.Canny(gray, gray, 5, 50);
 		Imgproc.GaussianBlur(gray, gray, new Size(5, 5), 5);
 		Imgproc.findContours(gray, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_NONE);	
		
 		gray.release();
 		
 		tmp_errand1 = 100000000;

 		tmp_errand2 = 100000000;
 		
 		CircleStruct min_cs1 = new CircleStruct();
 		
 		min_cs = new CircleStruct();

       float tmp_rr = 0;

       float R = (float) Math.sqrt(2);
       float max_r = R*errand;

     for (int i = 0; i < contours.size(); i++)
     {

  	   Point pt = new Point();
       float[] pr = {0}; 
       MatOfPoint2f mat2f = new MatOfPoint2f();
       contours.get(i).convertTo(mat2f, CvType.CV_32FC2);
       Imgproc.minEnclosingCircle(mat2f, pt, pr); 
       mat2f.release();
       
       float tmp_p = (float) Math.sqrt((pt.x - tmp_scr.cx)*(pt.x - tmp_scr.cx)+(pt.y - tmp_scr.cy)*(pt.y - tmp_scr.cy));
       if(tmp_p >= max_r) continue;
    	   
       CircleStruct tmp_cs = fitCircleFromContour(i,contours.get(i));
       tmp_rr = Math.abs(tmp_cs.dr-rr);
        // min_cs1 is the closest radius match with no size limit, the fallback when the
        // size-limited pick below is too small.
        if(tmp_rr<tmp_errand2)
        {	
      	  min_cs1 = tmp_cs;
      	  tmp_errand2 = tmp_rr;
      	  min_p1= i;
      	  Log.d("tmp_min_cs","tmp_min_cs.cx ="+min_cs1.cx/scale+"tmp_min_cs.cy ="+min_cs1.cy/scale
      			 +",tmp_min_cs.dr="+min_cs1.dr/scale);
        }
       
       
       // min_cs takes only fits whose diameter is below the working height, e.g. dr < 160 for a
       // height of 320.
       if(tmp_rr<tmp_errand1&&tmp_cs.dr*2<height)
        {	
      	  min_cs = tmp_cs;
      	  tmp_errand1 = tmp_rr;
      	  min_p = i;     	
      	  Log.d("min_cs","min_cs.cx ="+min_cs.cx/scale+"min_cs.cy ="+min_cs.cy/scale
    			 +",min_cs.dr="+min_cs.dr/scale);
        }	  
		}  
      
      if(contours.size()==0)  return init_cs;
	  
      // fall back to the closest radius match when no circle fits inside the image
      if(min_cs.dr < 5) {
    	  min_cs = min_cs1;
    	  min_p = min_p1;
      }
      
     MatOfInt hull_int = new MatOfInt();
		
		List<Point> hpc_f_arr = null;
		List<Point> hpcArray = null;
		
		if(min_p!=-1){
			
			// Same hull refit as the 360 variant: indices from convexHull select points of the
			// chosen contour.
			Imgproc.convexHull(contours.get(min_p), hull_int);
		
			  int[]   idx = hull_int.toArray();
		
		      Point[] point = contourToPoints(contours.get(min_p));
		
		      Point[] hpc = new Point[idx.length];
		
		      for (int p = 0; p < idx.length; p++) {
		       hpc[p] = point[idx[p]];
		         }
		
		     	point = null;
		     	
		    min_cs =  fitCircle(0,hpc);
		    }
		  
		// Integer division: height 320 gives 106, so a refitted radius above 106 working pixels is
		// taken as detected.
		if(min_cs.dr > height/3){
  			min_cs.cx /= scale;
  			min_cs.cy /= scale;
  			min_cs.dr /= scale;
  		}
		else{
  			// best_cs aliases init_cs, so when the detected center is rejected the returned object
  			// is the caller's init_cs, and the clamp below may then change it.
  			CircleStruct best_cs = init_cs;
  			
   		    min_cs.dr /= scale;
   		    min_cs.cx /= scale;
  		    min_cs.cy /= scale;
  		    
  		    float rds = best_cs.dr;
  		    
  		    if(Math.abs(min_cs.cx-best_cs.cx)<public_errand&&Math.abs(min_cs.cy-best_cs.cy)<public_errand)
  		    {
  		    	best_cs = min_cs  ;
  		     }
  		    
  		    if(Math.abs(rds-best_cs.dr)>public_errand)
  		    best_cs.dr = rds  ;
  		    min_cs = best_cs;
  		}
		
  		// Keeps the vertical extent within 0..bm_height. E.g. cy 500 and dr 540 in a 1080-high
  		// bitmap: 500-540 ≤ 0, so dr becomes 500, and 500+500 < 1080 leaves it. The tests run in
  		// order, so both can apply.
  		if(min_cs.cy-min_cs.dr<=0)  min_cs.dr = min_cs.cy;
  		if(min_cs.cy + min_cs.dr >=bm_height)  min_cs.dr = bm_height-min_cs.cy  ;


		hierarchy.release();
			
		contours.removeAll(contours);

		long end = System.currentTimeMillis();
		Log.d("", "times=" + (end - start));
		
  		return min_cs;
}
	 
	 
	 /**
	  * Regular variant whose starting circle comes from imgdata; imgdata.lenParam must have a
	  * first entry, and the clamp uses imgdata.height rather than the Mat's height.
	  */
	 public CircleStruct findBestCircleFromImage(Mat mat,Image imgdata,int Threshold,int public_errand) {

			long start = System.currentTimeMillis();

			 contours = new ArrayList<MatOfPoint>();
			    
			 CircleStruct init_cs = new CircleStruct();
			 
	    	 int width = 640;
	    	
	    	 float scale;
			
			 scale = (float)width / mat.width();
			 
			 // The three values are copied into a new CircleStruct, so adjusting it never touches
			 // imgdata's lens parameters.
			 init_cs.cx =	 imgdata.lenParam.get(0).centerx  ;
			 init_cs.cy = imgdata.lenParam.get(0).centery  ;
			 init_cs.dr = imgdata.lenParam.get(0).dr  ;
		
		        Size sz = new Size(mat.width() * scale, mat.height() * scale);    
		        Mat resized = new Mat(sz, mat.type());  
		        Imgproc.resize(mat, resized, sz); 
		        
		        mat.release();
			
			float errand,rr;

			rr = init_cs.dr * scale;

			errand = public_errand  * scale;
			
			CircleStruct tmp_scr = new CircleStruct();

			tmp_scr.cx = init_cs.cx * scale;
			tmp_scr.cy  = init_cs.cy * scale;
			tmp_scr.dr  = init_cs.dr * scale;
			
			height = resized.height();
			
			Mat gray = new Mat();

			Mat hierarchy = new Mat();
			
			float tmp_errand1 = 0,tmp_errand2;
			
			int  min_p = -1,min_p1 = -1;

		
			Imgproc.cvtColor(resized, gray, Imgproc.COLOR_RGB2GRAY);
			
			resized.release();
			
			Imgproc.GaussianBlur(gray, gray, new Size(5, 5), 5);	
		
			Imgproc.dilate(gray, gray, (new Mat()));
			Imgproc.erode(gray, gray, (new Mat()));

			Imgproc.Canny(gray, gray, 5, 50);

			Imgproc.GaussianBlur(gray, gray, new Size(5, 5), 5);
		  
			Imgproc.findContours(gray, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_NONE);
       
			
			gray.release();
			  
			tmp_errand1 = 100000000;

			tmp_errand2 = 100000000;
			
			CircleStruct min_cs1 = new CircleStruct();
			
			CircleStruct min_cs = new CircleStruct();
			

	       float tmp_rr = 0;
	       

	       float R = (float) Math.sqrt(2);
	       // Gate radius in working pixels, as in the other finders: sqrt(2) times the scaled
	       // tolerance.
	       float max_r = R*errand;

       for (int i = 0; i < contours.size(); i++)
       {

    	   Point pt = new Point();
    	   float[] pr = {0}; 
    	   MatOfPoint2f mat2f = new MatOfPoint2f();
    	   contours.get(i).convertTo(mat2f, CvType.CV_32FC2);
    	   Imgproc.minEnclosingCircle(mat2f, pt, pr); 
    	   mat2f.release();
           
           float tmp_p = (float) Math.sqrt((pt.x - tmp_scr.cx)*(pt.x - tmp_scr.cx)+(pt.y - tmp_scr.cy)*(pt.y - tmp_scr.cy));
           if(tmp_p >= max_r) continue;

  		

           CircleStruct tmp_cs = fitCircleFromContour(i,contours.get(i));
           
           tmp_rr = Math.abs(tmp_cs.dr-rr);
          if(tmp_rr<tmp_errand2)
          {
        	  min_cs1 = tmp_cs;
        	  tmp_errand2 = tmp_rr;
        	  min_p1 = i;
        	  Log.d("tmp_min_cs","tmp_min_cs.cx ="+min_cs1.cx/scale+"tmp_min_cs.cy ="+min_cs1.cy/scale
	    			 +",tmp_min_cs.dr="+min_cs1.dr/scale);
          }
         
          // Diameter below the working height is the size limit; min_cs1 above has none.
          if(tmp_rr<tmp_errand1&&tmp_cs.dr*2<height)
           {
        	   min_cs = tmp_cs;
        	   tmp_errand1 = tmp_rr;
        	   min_p = i;
        	   Log.d("min_cs","min_cs.cx ="+min_cs.cx/scale+"min_cs.cy ="+min_cs.cy/scale
  	    			 +",min_cs.dr="+min_cs.dr/scale);

           }
		}  
       
       if(contours.size()==0)  return init_cs;
	  
       // A size-limited pick under 5 working pixels is replaced by the closest unlimited match and
       // its contour index, so the hull refit uses that contour.
       if(min_cs.dr < 5) {
     	  min_cs = min_cs1;
     	  min_p = min_p1;
       }

		
		MatOfInt hull_int = new MatOfInt();
		
		List<Point> hpc_f_arr = null;
		List<Point> hpcArray = null;
		
		if(min_p!=-1){
			
			Imgproc.convexHull(contours.get(min_p), hull_int);
		
			  int[]   idx = hull_int.toArray();
		
		      Point[] point = contourToPoints(contours.get(min_p));
		
		      Point[] hpc = new Point[idx.length];
		
		      for (int p = 0; p < idx.length; p++) {
		       hpc[p] = point[idx[p]];
		         }
		
		     	point = null;
		     	
		    min_cs =  fitCircle(0,hpc);
		    }
		
		// A refitted radius over a third of the working height is kept as detected; a smaller one
		// is reconciled with the lens parameters.
		if(min_cs.dr > height/3){
  			min_cs.cx /= scale;
  			min_cs.cy /= scale;
  			min_cs.dr /= scale;
  		}
		
  		else{
  			Log.d("best_cs init","best_cs.cx ="+init_cs.cx+"best_cs.cy ="+init_cs.cy
    	    			 +",best_cs.dr="+init_cs.dr+",width="+imgdata.width+",height="+imgdata.height);
  			
  			 CircleStruct best_cs = init_cs;
  			
   		    min_cs.dr /= scale;
   		    min_cs.cx /= scale;
  		    min_cs.cy /= scale;
  		    
  		    float rds = best_cs.dr;
  		    
  		    if(Math.abs(min_cs.cx-best_cs.cx)<public_errand&&Math.abs(min_cs.cy-best_cs.cy)<public_errand)
  		    {
  		    	best_cs = min_cs  ;
  		     }
  		    
  		    if(Math.abs(rds-best_cs.dr)>public_errand)
  		    	best_cs.dr = rds  ;
  		    
  		    min_cs = best_cs;
  		}
		
		// Same vertical clamp as the init_cs variant, against imgdata.height.
		if(min_cs.cy-min_cs.dr<=0)  min_cs.dr = min_cs.cy;
  		if(min_cs.cy + min_cs.dr >=imgdata.height)  min_cs.dr = imgdata.height-min_cs.cy  ;

		hierarchy.release();
			
		contours.removeAll(contours);
	
		long end = System.currentTimeMillis();		
		// Logs the final circle in source pixels together with the image size and tolerance.
		Log.d("best_cs","best_cs.cx ="+min_cs.cx+"best_cs.cy ="+min_cs.cy
	    			 +",best_cs.dr="+min_cs.dr+",width="+imgdata.width+",height="+imgdata.height+"public_errand"+public_errand);
		Log.d("", "times=" + (end - start));
	    	
       return min_cs;
	}

	 /**
	  * 360 variant with the starting circle read from imgdata.lenParam's first entry; one
	  * candidate, acceptance above half the working height, no edge clamp.
	  */
	 public CircleStruct findBestCircleFrom360Image(Mat mat,Image imgdata,int Threshold,int public_errand) {
			
			 long start = System.currentTimeMillis();
		
			    contours = new ArrayList<MatOfPoint>();
			    
			    CircleStruct init_cs = new CircleStruct();
			 
		    	 int width = 640;
		    	
		    	 float scale;
				
				 scale = (float)width / mat.width(); 
				 
				 init_cs.cx =	 imgdata.lenParam.get(0).centerx  ;
				 init_cs.cy = imgdata.lenParam.get(0).centery  ;
				 init_cs.dr = imgdata.lenParam.get(0).dr  ;
			 
		        Size sz = new Size(mat.width() * scale, mat.height() * scale);    
		        Mat resized = new Mat(sz, mat.type());  
		        Imgproc.resize(mat, resized, sz); 
		        
		        mat.release();
			
			float errand,rr;
			
			rr = init_cs.dr  * scale;

			errand = public_errand  * scale;
			
			CircleStruct tmp_scr = new CircleStruct();

			tmp_scr.cx = init_cs.cx * scale;
			tmp_scr.cy  = init_cs.cy * scale;
			tmp_scr.dr  = init_cs.dr * scale;

			
			height = resized.height();

			Mat gray = new Mat();

			Mat hierarchy = new Mat();
			
			float tmp_errand1 = 0;
			
			 int  min_p = -1;
			
			Imgproc.cvtColor(resized, gray, Imgproc.COLOR_RGB2GRAY);
			resized.release();
			
			Imgproc.GaussianBlur(gray, gray, new Size(5, 5), 5);	
		
			Imgproc.dilate(gray, gray, (new Mat()));
			Imgproc.erode(gray, gray, (new Mat()));

			Imgproc.Canny(gray, gray, 5, 50);

			Imgproc.GaussianBlur(gray, gray, new Size(5, 5), 5);
		  
			Imgproc.findContours(gray, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_NONE);
	       
			
			gray.release();
			  
			tmp_errand1 = 100000000;

			CircleStruct min_cs = new CircleStruct();

	       float tmp_rr = 0;
	       
	       float R = (float) Math.sqrt(2);
	       // E.g. public_errand 90 at scale 0.5 gives errand 45 and max_r ≈ 63.6 working pixels.
	       float max_r = R*errand;
	              

       for (int i = 0; i < contours.size(); i++)
       {

    	   Point pt = new Point();
    	   float[] pr = {0}; 
    	   MatOfPoint2f mat2f = new MatOfPoint2f();
    	   contours.get(i).convertTo(mat2f, CvType.CV_32FC2);
    	   Imgproc.minEnclosingCircle(mat2f, pt, pr); 
    	   mat2f.release();
           
           float tmp_p = (float) Math.sqrt((pt.x - tmp_scr.cx)*(pt.x - tmp_scr.cx)+(pt.y - tmp_scr.cy)*(pt.y - tmp_scr.cy));
           if(tmp_p >= max_r) continue;
           CircleStruct tmp_cs = fitCircleFromContour(i,contours.get(i));

           tmp_rr = Math.abs(tmp_cs.dr-rr);
          // The only candidate here has no size limit, so a fit far larger than the image can win.
          if(tmp_rr<tmp_errand1)
           {
        	   min_cs = tmp_cs;
        	   tmp_errand1= tmp_rr;
        	   min_p= i;
        	   Log.d("tmp_min_cs","tmp_min_cs.cx ="+min_cs.cx/scale+"tmp_min_cs.cy ="+min_cs.cy/scale
    	    			 +",tmp_min_cs.dr="+min_cs.dr/scale);
           }
		}  

		if(contours.size()==0)  return init_cs;

		MatOfInt hull_int = new MatOfInt();
		
		List<Point> hpc_f_arr = null;
		List<Point> hpcArray = null;
		
		
		if(min_p!=-1){
			
			Imgproc.convexHull(contours.get(min_p), hull_int);
		
			  int[]   idx = hull_int.toArray();
		
		      Point[] point = contourToPoints(contours.get(min_p));
		
		      Point[] hpc = new Point[idx.length];
		
		      for (int p = 0; p < idx.length; p++) {
		       hpc[p] = point[idx[p]];
		         }
		
		     	point = null;
		     	
		    min_cs =  fitCircle(0,hpc);
  	    }
		
		// For a 640x320 working image the test is dr > 160.
		if(min_cs.dr > height/2){
  			min_cs.cx /= scale;
  			min_cs.cy /= scale;
  			min_cs.dr /= scale;
  		}
		else
  		{
  			Log.d("best_cs init","best_cs.cx ="+init_cs.cx+"best_cs.cy ="+init_cs.cy
    	    			+",best_cs.dr="+init_cs.dr+",width="+imgdata.width+",height="+imgdata.height);
  			CircleStruct best_cs = init_cs;
  	
   		    min_cs.dr /= scale;
   		    min_cs.cx /= scale;
  		    min_cs.cy /= scale;
  		    
  		    float rds = best_cs.dr;
  		    
  		    // Both center coordinates must be within public_errand source pixels of the lens
  		    // parameters for the detection to replace them.
  		    if(Math.abs(min_cs.cx-best_cs.cx)<public_errand&&Math.abs(min_cs.cy-best_cs.cy)<public_errand)
  		    {
  		    	best_cs = min_cs  ;
  		     }
  		    
  		    if(Math.abs(rds-best_cs.dr)>public_errand)
  		    	best_cs.dr = rds  ;
  		    
  		    min_cs = best_cs;
  		}

  	
  		hierarchy.release();
  		contours.removeAll(contours);

  		long end = System.currentTimeMillis();
  		Log.d("best_cs","best_cs.cx ="+min_cs.cx+"best_cs.cy ="+min_cs.cy
	    			 +",best_cs.dr="+min_cs.dr+",width="+imgdata.width+",height="+imgdata.height+"public_errand"+public_errand);
  		Log.d("", "times=" + (end - start));
   		return min_cs;
	 }
   
 
/**
 * Returns the contour's points in stored order, the order that convexHull indices refer to.
 */
private Point[] contourToPoints(MatOfPoint c) {

	    return c.toArray();
	}
	
  /**
   * Draws an anti-aliased outline of radius r with stroke width size. Canvas needs a mutable
   * bitmap, so an immutable one is copied to ARGB_8888 and the circle is drawn on that copy.
   */
  public static void drawCircle(Bitmap bitmap,float x,float y,float r,int size,int color){
  
	  Bitmap bmp;
	  if(bitmap.isMutable())
		  bmp = bitmap;
	  else{
		  bmp= bitmap.copy(Config.ARGB_8888, true);
	  }
	  Canvas canvas = new Canvas(bmp);
	  
	    Paint paint = new Paint();
	    paint.setStyle(Paint.Style.STROKE);
	    paint.setAntiAlias(true);

	    paint.setColor(color);
	    paint.setStrokeWidth(size);
	    
	    canvas.drawCircle(x, y, r, paint);
  }
  
 /**
  * Marks every point with an 8-pixel red stroke; an immutable bitmap is copied first, as in
  * drawCircle.
  */
 public void drawPoint(Bitmap bmp,List<Point> ps){
	  Bitmap bitmap;
	  if(bmp.isMutable())
		  bitmap = bmp;
	  else{
		  bitmap= bmp.copy(Config.ARGB_8888, true);
	  }
	  Canvas canvas = new Canvas(bitmap);
	  
	    Paint paint = new Paint();
	    paint.setStyle(Paint.Style.STROKE);
	    paint.setAntiAlias(true);
	    paint.setColor(Color.RED);
	    paint.setStrokeWidth(8);
	    
	    for(int i=0;i<ps.size();i++)
	    canvas.drawPoint((float)ps.get(i).x, (float)ps.get(i).y, paint);

 }
  
/**
 * Marks only every fifth point, indices 0, 5, 10 and so on, with a 3-pixel red stroke, which thins
 * out dense contours.
 */
public void drawPoint(Bitmap bmp,Point[] ps){
	  Bitmap bitmap;
	  if(bmp.isMutable())
		  bitmap = bmp;
	  else{
		  bitmap= bmp.copy(Config.ARGB_8888, true);
	  }
	  Canvas canvas = new Canvas(bitmap);
	  
	    Paint paint = new Paint();
	    paint.setStyle(Paint.Style.STROKE);
	    paint.setAntiAlias(true);
	    paint.setColor(Color.RED);
	    paint.setStrokeWidth(3);
	    
	    for(int i=0;i<ps.length;i=i+5)
	    canvas.drawPoint((float)ps[i].x, (float)ps[i].y, paint);

}

/**
 * Writes the bitmap as a JPEG of quality 90 into the zz folder under external storage, named name
 * plus a yyyy-MM-dd_HH-mm-ss timestamp. Any exception is printed and swallowed, so callers get no
 * failure signal.
 */
public static void saveBitmap(Bitmap bm,String name) {  
  
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);  
    String date = format.format(new Date());  
    String  filename = name+date+".jpg";
    try {  
        File path = new File(Environment.getExternalStorageDirectory(),"zz");  
        if (!path.exists()) {  
            path.mkdirs();  
        }  
        File f = new File(path,filename);  
        // createNewFile returns false for an existing file, and FileOutputStream then truncates
        // it, so two saves with one name in the same second keep only the last.
        f.createNewFile();  
        FileOutputStream fOut = null;  
        fOut = new FileOutputStream(f);  
        bm.compress(Bitmap.CompressFormat.JPEG, 90, fOut);  
        fOut.flush();  
        fOut.close();  
    } catch (Exception e) {  
        e.printStackTrace();  
    }  
}  
/* 

*从大Mat中计算出指定区域 

*Mat原始矩阵 

*int x,int y 指定区域的坐标 

*int w,int h 宽和高 

* 

*OutPut Mat指定位置的Mat 

* 

*/  
public static Mat GetRoi(Mat ma,int x,int y,int w,int h){  
    // Rect takes the top-left corner and size; the region must lie inside ma.
    Rect _roi = new Rect(x, y, w, h);  

    // This Mat constructor makes a header onto ma's pixels, not a copy, so writes through the
    // result change ma.
    return new Mat(ma, _roi);  
}

}
