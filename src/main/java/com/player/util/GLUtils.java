/*
 * Locates a circular lens boundary in a photo with OpenCV, and offers Android helpers that draw on
 * and save bitmaps. The Bitmap overload of findBestCircleFromImage converts to a Mat and picks a
 * 360 or standard search by the image's device. Both searches shrink the image to 640 pixels wide
 * and extract edge contours, keeping those whose enclosing circle lies near the expected lens
 * circle. They least-squares fit a circle to the kept contour whose radius best matches, refit it
 * on its convex hull, then accept it, merge it with the expected circle or fall back to that
 * circle. Calls on one instance share the contours and height fields, so searches on the same
 * object should not overlap.
 */
package com.player.util;

import android.graphics.Bitmap;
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

public class GLUtils {

	List<Point> points = new ArrayList<Point>();
	/**
	 * Edge contours of the current search; replaced at the start of each search and emptied before
	 * it returns.
	 */
	private List<MatOfPoint> contours;
	/**
	 * Height in pixels of the downscaled image from the latest search, used to judge how large a
	 * fitted radius must be to be trusted.
	 */
	private int height;

	private CircleStruct fitCircleFromContour(int public_idx, MatOfPoint contour) {
		// Fits on every contour point in scaled coordinates, so the result is in the same scaled
		// space as the contour.
		return fitCircle(public_idx, contour.toArray());
	}

	// Least-squares circle fit over the given points.
	private CircleStruct fitCircle(int public_idx, Point[] pCordArray) {
		// Starts from an all-zero circle, which is what callers get back when fewer than three
		// points are given.
		CircleStruct single_circle = new CircleStruct();
		single_circle.cx = 0;
		single_circle.cy = 0;
		single_circle.dr = 0;

		if (pCordArray.length < 3) {
			Log.d("", "Error: fit data number is less than 3!\n");
			return single_circle;
		}

		// Despite the _avr names these accumulate plain sums over all N points, not averages; e.g.
		// the points (1,0), (0,1), (-1,0), (0,-1) give Σx=Σy=0 and Σx²=Σy²=2, with every odd sum
		// zero.
		double x_avr = 0, y_avr = 0, x2_avr = 0, x3_avr = 0, y2_avr = 0, y3_avr = 0, xy_avr = 0;
		double x1y2_avr = 0, x2y1_avr = 0;
		double a, b, c, g, d, e, p;

		for (int i = 0; i < pCordArray.length; i++) {

			x_avr += pCordArray[i].x;
			y_avr += pCordArray[i].y;
			x2_avr += pCordArray[i].x * pCordArray[i].x;
			y2_avr += pCordArray[i].y * pCordArray[i].y;
			x3_avr += pCordArray[i].x * pCordArray[i].x * pCordArray[i].x;
			y3_avr += pCordArray[i].y * pCordArray[i].y * pCordArray[i].y;
			xy_avr += pCordArray[i].x * pCordArray[i].y;
			x1y2_avr += pCordArray[i].x * pCordArray[i].y * pCordArray[i].y;
			x2y1_avr += pCordArray[i].x * pCordArray[i].x * pCordArray[i].y;

		}

		// Models the circle as x²+y²+ax+by+g=0; these are the coefficients of the normal equations
		// c·a + d·b = -e and d·a + g·b = -p, each scaled by N. For the four-point example N=4
		// gives c=g=8 and d=e=p=0.
		c = pCordArray.length * x2_avr - x_avr * x_avr;
		d = pCordArray.length * xy_avr - x_avr * y_avr;
		e = pCordArray.length * x3_avr + pCordArray.length * x1y2_avr - (x2_avr + y2_avr) * x_avr;
		g = pCordArray.length * y2_avr - y_avr * y_avr;
		p = pCordArray.length * x2y1_avr + pCordArray.length * y3_avr - (x2_avr + y2_avr) * y_avr;

		// Cramer's rule solves the 2x2 system; the shared denominator cg-d² is zero when all
		// points are collinear, giving infinite or NaN results. The example gives a=b=0.
		a = (p * d - e * g) / (c * g - d * d);
		b = (p * c - e * d) / (d * d - g * c);
		// g is reused for the constant term once the system is solved; in the example
		// g=-(0+0+2+2)/4=-1.
		g = -(a * x_avr + b * y_avr + x2_avr + y2_avr) / pCordArray.length;

		// Center is (-a/2, -b/2) and radius sqrt(a²+b²-4g)/2, so the example yields center (0,0)
		// and radius sqrt(4)/2=1.
		single_circle.cx = (float) (a / (-2));
		single_circle.cy = (float) (b / (-2));
		single_circle.dr = (float) (Math.sqrt(a * a + b * b - 4 * g) / 2);

		return single_circle;

	}

	public CircleStruct findBestCircleFromImage(Bitmap bmp, Image imgdata,
			int Threshold, int public_errand) {
		Mat mat = new Mat();
		// This overload picks the search by device; the Mat built here is handed over and released
		// inside the search.
		Utils.bitmapToMat(bmp, mat);
		if (imgdata.device == Image.DEVICE_SPHERE360) {
			return findBestCircleFrom360Image(mat, imgdata, Threshold,
					public_errand);
		} else {
			return findBestCircleFromImage(mat, imgdata, Threshold,
					public_errand);
		}
	}

	public CircleStruct findBestCircleFromImage(Mat mat, Image imgdata,
			int Threshold, int public_errand) {

		long a = System.currentTimeMillis();

		contours = new ArrayList<MatOfPoint>();
		CircleStruct best_cs = new CircleStruct();

		// Scale that makes the working copy 640 pixels wide; e.g. a 1920-wide image gives 1/3,
		// turning an expected radius of 900 into 300 and a public_errand of 30 into 10.
		float ratio = (float) 640 / (float) mat.width();

		// The expected circle comes from the first lens parameter, so lenParam must hold at least
		// one entry; it is also the answer returned when no contours are found.
		best_cs.cx = imgdata.lenParam.get(0).centerx;
		best_cs.cy = imgdata.lenParam.get(0).centery;
		best_cs.dr = imgdata.lenParam.get(0).dr;

		Size dsize = new Size((float) mat.width() * ratio, (float) mat.height()
				* ratio);
		Mat dst = new Mat(dsize, mat.type());
		Imgproc.resize(mat, dst, dsize);

		// The caller's Mat is released here, so it must not be used after this call.
		mat.release();

		float dr = best_cs.dr * ratio;
		float limitdis = public_errand * ratio;

		CircleStruct cs_tmp = new CircleStruct();
		cs_tmp.cx = best_cs.cx * ratio;
		cs_tmp.cy = best_cs.cy * ratio;
		cs_tmp.dr = best_cs.dr * ratio;

		height = dst.height();

		Mat gray = new Mat();
		Mat hierarchy = new Mat();

		Imgproc.cvtColor(dst, gray, Imgproc.COLOR_RGB2GRAY);

		dst.release();

		// Blur, a dilate-then-erode pass and a low-threshold Canny turn the rim into edges; the
		// second blur widens the one-pixel edges before contour tracing.
		Imgproc.GaussianBlur(gray, gray, new Size(5, 5), 5);

		Imgproc.dilate(gray, gray, new Mat());
		Imgproc.erode(gray, gray, new Mat());

		Imgproc.Canny(gray, gray, 5, 50);
		Imgproc.GaussianBlur(gray, gray, new Size(5, 5), 5);
		// RETR_LIST keeps every contour without nesting, and CHAIN_APPROX_NONE keeps every
		// boundary pixel so the fit sees the whole rim.
		Imgproc.findContours(gray, contours, hierarchy, Imgproc.RETR_LIST,
				Imgproc.CHAIN_APPROX_NONE);

		gray.release();

		// Two picks are tracked: tmp_min_* for the radius nearest the expected one, and min_* for
		// the same but only among circles whose diameter is below the scaled height.
		float tmp_min_dr = 100000000, tmp_min_dis = 100000000;
		int min_dr_i = -1, min_dis_i = -1;
		CircleStruct min_cs = new CircleStruct();
		CircleStruct tmp_min_cs = new CircleStruct();
		// A center offset of limitdis on both axes lies limitdis·√2 away, so this cutoff admits
		// that square's corners; with limitdis 10 it is about 14.14 scaled pixels.
		float distance_errand = ((float) Math.sqrt(2)) * limitdis;
		for (int i = 0; i < contours.size(); i++) {
			Point center = new Point();
			float[] radius = { 0 };

			MatOfPoint2f tmpMat2f = new MatOfPoint2f();
			contours.get(i).convertTo(tmpMat2f, CvType.CV_32FC2);
			// The enclosing-circle center only gates which contours are considered; its radius is
			// not used.
			Imgproc.minEnclosingCircle(tmpMat2f, center, radius);

			float distance = (float) Math.sqrt((center.x - cs_tmp.cx)
					* (center.x - cs_tmp.cx) + (center.y - cs_tmp.cy)
					* (center.y - cs_tmp.cy));
			if (distance < distance_errand) {

				CircleStruct cs = fitCircleFromContour(i, contours.get(i));

				if (Math.abs(cs.dr - dr) < tmp_min_dr) {
					tmp_min_dr = Math.abs(cs.dr - dr);
					tmp_min_cs = cs;
					min_dr_i = i;
					Log.d("tmp_min_cs",
							"tmp_min_cs.cx =" + tmp_min_cs.cx / ratio
									+ "tmp_min_cs.cy =" + tmp_min_cs.cy / ratio
									+ ",tmp_min_cs.dr=" + tmp_min_cs.dr / ratio);

				}

				if (Math.abs(cs.dr - dr) < tmp_min_dis && cs.dr * 2 < height) {
					tmp_min_dis = Math.abs(cs.dr - dr);
					min_cs = cs;
					min_dis_i = i;
					Log.d("min_cs",
							"min_cs.cx =" + min_cs.cx / ratio + "min_cs.cy ="
									+ min_cs.cy / ratio + ",min_cs.dr="
									+ min_cs.dr / ratio);
				}

			}

		}
		// With no contours at all, the expected circle is returned in original coordinates.
		if (contours.size() == 0) {
			return best_cs;
		}

		// Fall back to the closest-radius contour when no candidate fits inside the image height
		if (min_cs.dr < 5) {
			// The index is switched along with the circle so the hull refit below uses the
			// matching contour.
			min_cs = tmp_min_cs;
			min_dis_i = min_dr_i;
		}
		MatOfInt mi = new MatOfInt();
		MatOfInt hull = null;
		MatOfPoint mp = null;
		MatOfPoint2f mMOP2f1 = null;
		if (min_dis_i !=-1 ) {
			 // convexHull returns indices into the contour; mapping them back gives the hull
			 // points, and refitting on these ignores points bent inward from the rim.
			 Imgproc.convexHull(contours.get(min_dis_i), mi);
			int[] tmp = mi.toArray();

			Point[] pCordArray = toPointArray(contours.get(min_dis_i));
			Point[] hullPoints = new Point[tmp.length];
			 for (int i = 0; i < tmp.length; i++) {
			    hullPoints[i] = pCordArray[tmp[i]];
			 }
			mMOP2f1 = null;
			min_cs = fitCircle(0, hullPoints );
		}

		// A fitted radius above a third of the scaled height is trusted outright; e.g. with a
		// scaled height of 480 it must exceed 160 (integer division).
		if (min_cs.dr > height / 3) {
			min_cs.cx = min_cs.cx / ratio;
			min_cs.cy = min_cs.cy / ratio;
			min_cs.dr = min_cs.dr / ratio;
			best_cs = min_cs;
		} else {
			Log.d("best_cs init",
					"best_cs.cx =" + best_cs.cx + "best_cs.cy =" + best_cs.cy
							+ ",best_cs.dr=" + best_cs.dr + ",width="
							+ imgdata.width + ",height=" + imgdata.height);

			// Back to original coordinates before comparing with the expected circle.
			min_cs.dr = min_cs.dr / ratio;
			min_cs.cx = min_cs.cx / ratio;
			min_cs.cy = min_cs.cy / ratio;

			float errandtmp = best_cs.dr;

			// The fit replaces the expected circle only if its center is within public_errand on
			// both axes; then a radius drifting more than public_errand from the expected one is
			// reset, e.g. expected 900, fitted 960, errand 30 gives 900 with the fitted center
			// kept.
			if (Math.abs(min_cs.cx - best_cs.cx) < public_errand
					&& Math.abs(min_cs.cy - best_cs.cy) < public_errand) {
				best_cs = min_cs;
			}

			if (Math.abs(errandtmp - best_cs.dr) > public_errand) {
				best_cs.dr = errandtmp;
			}
		}

		// Clamps the radius so the circle stays inside the image vertically: cy 500 with radius
		// 520 becomes 500, and cy 1000 with radius 600 in a 1440-high image becomes 440.
		if (best_cs.cy - best_cs.dr <=0 ) {
			best_cs.dr = best_cs.cy;
		}
		
		if (best_cs.cy + best_cs.dr >= imgdata.height) {
			best_cs.dr = imgdata.height - best_cs.cy;
		}

		hierarchy.release();
		// Empties the shared list so the contours are not held between calls.
		contours.removeAll(contours);
		long c = System.currentTimeMillis();
		Log.d("best_cs", "best_cs.cx =" + best_cs.cx + "best_cs.cy ="
				+ best_cs.cy + ",best_cs.dr=" + best_cs.dr + ",width="
				+ imgdata.width + ",height=" + imgdata.height + "public_errand"
				+ public_errand);
		Log.d("", "times=" + (c - a));

		return best_cs;

	}

	/**
	 * Same pipeline as the standard search, but keeps only the contour whose fitted radius is
	 * nearest the expected one, trusts a radius above half the scaled height, and does not clamp
	 * the result to the image.
	 */
	public CircleStruct findBestCircleFrom360Image(Mat mat, Image imgdata,
			int Threshold, int public_errand) {
		long a = System.currentTimeMillis();

		contours = new ArrayList<MatOfPoint>();
		CircleStruct best_cs = new CircleStruct();

		float ratio = (float) 640 / (float) mat.width();

		best_cs.cx = imgdata.lenParam.get(0).centerx;
		best_cs.cy = imgdata.lenParam.get(0).centery;
		best_cs.dr = imgdata.lenParam.get(0).dr;

		Size dsize = new Size((float) mat.width() * ratio, (float) mat.height()
				* ratio);
		Mat dst = new Mat(dsize, mat.type());
		Imgproc.resize(mat, dst, dsize);

		mat.release();

		float dr = best_cs.dr * ratio;
		float limitdis = public_errand * ratio;

		CircleStruct cs_tmp = new CircleStruct();
		cs_tmp.cx = best_cs.cx * ratio;
		cs_tmp.cy = best_cs.cy * ratio;
		cs_tmp.dr = best_cs.dr * ratio;

		height = dst.height();

		Mat gray = new Mat();
		Mat hierarchy = new Mat();

		Imgproc.cvtColor(dst, gray, Imgproc.COLOR_RGB2GRAY);

		dst.release();

		Imgproc.GaussianBlur(gray, gray, new Size(5, 5), 5);

		Imgproc.dilate(gray, gray, new Mat());
		Imgproc.erode(gray, gray, new Mat());

		Imgproc.Canny(gray, gray, 5, 50);
		Imgproc.GaussianBlur(gray, gray, new Size(5, 5), 5);

		Imgproc.findContours(gray, contours, hierarchy, Imgproc.RETR_LIST,
				Imgproc.CHAIN_APPROX_NONE);

		gray.release();

		float tmp_min_dr = 100000000;
		int min_dis_i = -1;
		CircleStruct tmp_min_cs = new CircleStruct();
		float distance_errand = ((float) Math.sqrt(2)) * limitdis;
		for (int i = 0; i < contours.size(); i++) {
			Point center = new Point();
			float[] radius = { 0 };

			MatOfPoint2f tmpMat2f = new MatOfPoint2f();
			contours.get(i).convertTo(tmpMat2f, CvType.CV_32FC2);
			Imgproc.minEnclosingCircle(tmpMat2f, center, radius);

			float distance = (float) Math.sqrt((center.x - cs_tmp.cx)
					* (center.x - cs_tmp.cx) + (center.y - cs_tmp.cy)
					* (center.y - cs_tmp.cy));
			if (distance < distance_errand) {

				CircleStruct cs = fitCircleFromContour(i, contours.get(i));

				if (Math.abs(cs.dr - dr) < tmp_min_dr) {
					tmp_min_dr = Math.abs(cs.dr - dr);
					tmp_min_cs = cs;
					min_dis_i = i;
					Log.d("tmp_min_cs",
							"tmp_min_cs.cx =" + tmp_min_cs.cx / ratio
									+ "tmp_min_cs.cy =" + tmp_min_cs.cy / ratio
									+ ",tmp_min_cs.dr=" + tmp_min_cs.dr / ratio);

				}

			}

		}
		if (contours.size() == 0) {
			return best_cs;
		}
		MatOfInt mi = new MatOfInt();
		MatOfInt hull = null;
		MatOfPoint mp = null;
		MatOfPoint2f mMOP2f1 = null;
		if (min_dis_i != -1) {
			 Imgproc.convexHull(contours.get(min_dis_i), mi);
			 int[] tmp = mi.toArray();

			 Point[] pCordArray = toPointArray(contours.get(min_dis_i));
			 Point[] hullPoints = new Point[tmp.length];
			 for (int i = 0; i < tmp.length; i++) {
			    hullPoints[i] = pCordArray[tmp[i]];
			 }
			 mMOP2f1 = null;
			 tmp_min_cs = fitCircle(0,hullPoints);
		}

		// Half rather than a third: with a scaled height of 360 the radius must exceed 180 to skip
		// the center check.
		if (tmp_min_cs.dr > height / 2) {
			tmp_min_cs.cx = tmp_min_cs.cx / ratio;
			tmp_min_cs.cy = tmp_min_cs.cy / ratio;
			tmp_min_cs.dr = tmp_min_cs.dr / ratio;
			best_cs = tmp_min_cs;
		} else {
			Log.d("best_cs init",
					"best_cs.cx =" + best_cs.cx + "best_cs.cy =" + best_cs.cy
							+ ",best_cs.dr=" + best_cs.dr + ",width="
							+ imgdata.width + ",height=" + imgdata.height);

			tmp_min_cs.dr = tmp_min_cs.dr / ratio;
			tmp_min_cs.cx = tmp_min_cs.cx / ratio;
			tmp_min_cs.cy = tmp_min_cs.cy / ratio;

			float errandtmp = best_cs.dr;

			if (Math.abs(tmp_min_cs.cx - best_cs.cx) < public_errand
					&& Math.abs(tmp_min_cs.cy - best_cs.cy) < public_errand) {
				best_cs = tmp_min_cs;
			}
			if (Math.abs(errandtmp - best_cs.dr) > public_errand) {
				best_cs.dr = errandtmp;
			}
		}

		hierarchy.release();
		contours.removeAll(contours);
		long c = System.currentTimeMillis();
		Log.d("best_cs", "best_cs.cx =" + best_cs.cx + "best_cs.cy ="
				+ best_cs.cy + ",best_cs.dr=" + best_cs.dr + ",width="
				+ imgdata.width + ",height=" + imgdata.height + "public_errand"
				+ public_errand);
		Log.d("", "times=" + (c - a));

		return best_cs;

	}

	private Point[] toPointArray(MatOfPoint mp) {
		return mp.toArray();
	}

	/**
	 * Draws an anti-aliased circle outline of the given stroke width and color; an immutable
	 * bitmap is drawn onto an ARGB_8888 copy instead.
	 */
	public static void drawCircle(Bitmap bitmap, float cx, float cy, float r,
			int stroke, int color) {
		Canvas canvasTemp = new Canvas(bitmap.isMutable() ? bitmap : bitmap
				.copy(Bitmap.Config.ARGB_8888, true));
		Paint p = new Paint();
		p.setStyle(Paint.Style.STROKE);
		p.setAntiAlias(true);
		p.setColor(color);
		p.setStrokeWidth(stroke);
		canvasTemp.drawCircle(cx, cy, r, p);
	}

	/**
	 * Marks every point with an 8-pixel red stroke, drawing on a copy when bmp is immutable.
	 */
	public void drawPoint(Bitmap bmp, List<Point> ps) {
		Canvas canvasTemp = new Canvas(bmp.isMutable() ? bmp : bmp.copy(
				Bitmap.Config.ARGB_8888, true));
		Paint p = new Paint();
		p.setStyle(Paint.Style.STROKE);
		p.setAntiAlias(true);
		p.setColor(Color.RED);
		p.setStrokeWidth(8);

		for (int i = 0; i < ps.size(); i++) {
			canvasTemp.drawPoint((float) ps.get(i).x, (float) ps.get(i).y, p);
		}
	}

	/**
	 * Marks every fifth point with a 3-pixel red stroke; 23 points draw indices 0, 5, 10, 15 and
	 * 20.
	 */
	public void drawPoint(Bitmap bmp, Point[] ps) {
		Canvas canvasTemp = new Canvas(bmp.isMutable() ? bmp : bmp.copy(
				Bitmap.Config.ARGB_8888, true));
		Paint p = new Paint();
		p.setStyle(Paint.Style.STROKE);
		p.setAntiAlias(true);
		p.setColor(Color.RED);
		p.setStrokeWidth(3);

		for (int i = 0; i < ps.length; i += 5) {
			canvasTemp.drawPoint((float) ps[i].x, (float) ps[i].y, p);
		}
	}

	/**
	 * Writes the bitmap as a quality-90 JPEG into a zz folder on external storage, named by the
	 * given prefix plus a yyyy-MM-dd_HH-mm-ss timestamp; Locale.US keeps the digits ASCII, and
	 * failures are printed rather than thrown.
	 */
	public static void saveBitmap(Bitmap b, String strFileName) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss",
				Locale.US);
		final String DATE = sdf.format(new Date());
		String path = strFileName + DATE + ".jpg";
		try{
			File dir = new File(Environment.getExternalStorageDirectory(), "zz");
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File file = new File(dir, path);
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			b.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.flush();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The region's top-left corner is (x, y). The returned Mat shares data with mat.
	 */
	public static Mat GetRoi(Mat mat, int x, int y, int width,
			int height) {
		// The rectangle must lie within mat, or OpenCV rejects it.
		Rect trueRect = new Rect(x, y, width, height);
		return new Mat(mat, trueRect);

	}

}
