/*
 * Resamples Android bitmaps of fisheye and panoramic photos into new bitmaps. It can correct lens
 * distortion, unwrap a fisheye circle by polar sampling, crop the circle, rotate an
 * equirectangular image, and map one or two fisheye circles onto an equirectangular panorama with
 * a blended seam. Most conversions work backwards: for each output pixel they compute the source
 * point it comes from and read that point through a bilinear sampler. The samplers read the fields
 * imagedata and fisherPixel, which each conversion overwrites at its start, so one instance must
 * not run two conversions at once. Outputs are RGB_565, so alpha is dropped and pixels left at 0
 * show black.
 */
package com.player.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;

import com.player.data.panoramas.Image;
import com.player.media.GeometryUtil;
import com.player.ijkplane.Matrix4;
import com.player.ijkplane.Vector3;

public class GLConvertImage {
	/**
	 * Describes the image of the conversion under way. The samplers take width and height from it,
	 * so it must match the row layout that fisherPixel was filled with.
	 */
	Image imagedata;
	/**
	 * Holds the source pixels as packed ARGB ints in rows of imagedata.width, copied from the
	 * input bitmap by getPixels at the start of a conversion.
	 */
	int[] fisherPixel;
	/**
	 * Holds the distortion model built from the current image. convertDistortBitmap asks it for
	 * source points, and StitchImage passes it to projectFisheyePoint.
	 */
	DistortiondataStruct disStruct;
	/**
	 * Stores the Context given to the second constructor; the no-argument constructor leaves it
	 * null.
	 */
	Context mContext;
	
	public GLConvertImage(){};

	public GLConvertImage(Context context) {
		mContext = context;
	}

	// bilinear interpolation of the four pixels of fisherPixel around (sampleX, sampleY)
	private int sampleFisherPixel(float sampleX, float sampleY) {
		float x = 0, y = 0;
		// The int cast is a floor only for non-negative values, so callers must keep sampleX in
		// [0, width) and sampleY in [0, height). Outside that range the index below leaves the
		// array or picks a wrong pixel.
		int nX = (int) sampleX;
		int nY = (int) sampleY;
		// All four neighbours start as copies of the top-left pixel, so on the last column or row
		// the missing neighbours repeat the edge pixel instead of reading past the row or array
		// end.
		int TL = fisherPixel[nY * imagedata.width + nX], TR = TL, BL = TL, BR = TL;
		if (nX + 1 < imagedata.width) {
			TR = fisherPixel[nY * imagedata.width + nX + 1];
		}
		if (nY + 1 < imagedata.height) {
			BL = fisherPixel[(nY + 1) * imagedata.width + nX];
		}
		if (nX + 1 < imagedata.width && nY + 1 < imagedata.height) {
			BR = fisherPixel[(nY + 1) * imagedata.width + nX + 1];
		}
		x = sampleX - nX;// subpixel
		y = sampleY - nY;// subpixel
		// Weights are fixed point with 256 standing for one. For x = 0.25 and y = 0.5 they are 96,
		// 32, 96 and 32, which sum to 256; truncation can leave the sum slightly below 256.
		int nTL = (int) ((1.0f - x) * (1.0f - y) * 256.0f);
		int nTR = (int) (x * (1.0f - y) * 256.0f);
		int nBL = (int) ((1.0f - x) * y * 256.0f);
		int nBR = (int) (x * y * 256.0f);
		// Each channel is masked out, weighted, divided by 256 with >> 8 and shifted back into
		// place. The mask after >> 24 removes alpha's sign extension, and the largest sum, 255 *
		// 256, fits easily in an int.
		int A = ((((TL >> 24) & 0xff) * nTL + ((TR >> 24) & 0xff)
				* nTR + ((BL >> 24) & 0xff) * nBL + ((BR >> 24) & 0xff)
				* nBR) >> 8) << 24;
		int R = ((((TL & 0xff0000) >> 16) * nTL + ((TR & 0xff0000) >> 16) * nTR
				+ ((BL & 0xff0000) >> 16) * nBL + ((BR & 0xff0000) >> 16) * nBR) >> 8) << 16;
		int G = ((((TL & 0x00ff00) >> 8) * nTL + ((TR & 0x00ff00) >> 8) * nTR
				+ ((BL & 0x00ff00) >> 8) * nBL + ((BR & 0x00ff00) >> 8) * nBR) >> 8) << 8;
		int B = ((((TL & 0x0000ff)) * nTL + ((TR & 0x0000ff)) * nTR
				+ ((BL & 0x0000ff)) * nBL + ((BR & 0x0000ff)) * nBR) >> 8);
		return (A | R | G | B);
	}

	// bilinear interpolation of the four pixels of source around (sampleX, sampleY)
	private int sampleBilinear(float sampleX, float sampleY, int[] source, Image image) {
		float x = 0, y = 0;
		int nX = (int) sampleX;
		int nY = (int) sampleY;
		// Same weighting as sampleFisherPixel, but it reads the array and size passed in, so the
		// two-bitmap stitch can sample two sources of different sizes.
		int TL = source[nY * image.width + nX], TR = TL, BL = TL, BR = TL;
		if (nX + 1 < image.width) {
			TR = source[nY * image.width + nX + 1];
		}
		if (nY + 1 < image.height) {
			BL = source[(nY + 1) * image.width + nX];
		}
		if (nX + 1 < image.width && nY + 1 < image.height) {
			BR = source[(nY + 1) * image.width + nX + 1];
		}
		x = sampleX - nX;// subpixel
		y = sampleY - nY;// subpixel
		int nTL = (int) ((1.0f - x) * (1.0f - y) * 256.0f);
		int nTR = (int) (x * (1.0f - y) * 256.0f);
		int nBL = (int) ((1.0f - x) * y * 256.0f);
		int nBR = (int) (x * y * 256.0f);
		int A = ((((TL >> 24) & 0xff) * nTL + ((TR >> 24) & 0xff)
				* nTR + ((BL >> 24) & 0xff) * nBL + ((BR >> 24) & 0xff)
				* nBR) >> 8) << 24;
		int R = ((((TL & 0xff0000) >> 16) * nTL + ((TR & 0xff0000) >> 16) * nTR
				+ ((BL & 0xff0000) >> 16) * nBL + ((BR & 0xff0000) >> 16) * nBR) >> 8) << 16;
		int G = ((((TL & 0x00ff00) >> 8) * nTL + ((TR & 0x00ff00) >> 8) * nTR
				+ ((BL & 0x00ff00) >> 8) * nBL + ((BR & 0x00ff00) >> 8) * nBR) >> 8) << 8;
		int B = ((((TL & 0x0000ff)) * nTL + ((TR & 0x0000ff)) * nTR
				+ ((BL & 0x0000ff)) * nBL + ((BR & 0x0000ff)) * nBR) >> 8);
		return (A | R | G | B);
	}

	/**
	 * Samples fisherPixel using the given image's width. In the single-bitmap stitches this is the
	 * same Image whose width was used to fill fisherPixel.
	 */
	private int sampleFisherPixelAt(float sampleX, float sampleY, Image image) {
		return sampleBilinear(sampleX, sampleY, fisherPixel, image);
	}
	
	/**
	 * Builds an image description for the bitmap and corrects its distortion.
	 * 
	 * @param bitmap
	 * @param type
	 *            "wangle" selects the wide angle mapping, anything else the sphere mapping
	 * @param a
	 * @param b
	 * @param c
	 * @param d
	 * @return the corrected bitmap
	 */
	public Bitmap convertDistortBitmap(Bitmap bitmap, String type,
			float a, float b, float c, float d) {
		// The centre is the bitmap middle by integer division, so 1001 x 750 gives (500, 375). The
		// remaining parameters are copied unchanged for DistortiondataStruct to read.
		final Image image = new Image();
		image.width = bitmap.getWidth();
		image.height = bitmap.getHeight();
		image.centerx = image.width / 2;
		image.centery = image.height / 2;
		image.type = type;
		image.a = a;
		image.b = b;
		image.c = c;
		image.d = d;
		return convertDistortBitmap(bitmap, image);
	}

	/**
	 * Corrects the distortion of the bitmap described by image. The input bitmap is recycled.
	 * 
	 * @param bitmap
	 * @param image
	 * @return the corrected bitmap
	 */
	public Bitmap convertDistortBitmap(Bitmap bitmap, Image image) {
		// Initialize input pixels
		imagedata = image;
		int width = imagedata.width;
		int height = imagedata.height;
		Bitmap outputBitmap = null;
		// Pixels are copied out before the bitmap is recycled, so the caller must not use the
		// bitmap after this call.
		fisherPixel = new int[imagedata.width * imagedata.height];
		bitmap.getPixels(fisherPixel, 0, imagedata.width, 0, 0, imagedata.width,
				imagedata.height);
		bitmap.recycle();
		bitmap = null;

		// Built after imagedata is set; the loop below asks it for the source point of every
		// output pixel.
		disStruct = new DistortiondataStruct(imagedata);
		// initial outputbitmap
		int pixels[] = new int[width * height];
		long start = System.currentTimeMillis();
		PointF pt ;
		// Each output pixel pulls its colour from the source point the model returns. Because
		// every target pixel is visited, the output has no holes of the kind forward scattering
		// would leave.
		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {
				// type is compared on every pixel and must be non-null. Only the exact string
				// "wangle" selects WidegetXY.
				if(imagedata.type.equals("wangle")){
					pt = disStruct.WidegetXY(i, j);
				}else{
					pt = disStruct.getRealXY(i, j);
				}
				// Points outside the source leave 0 in pixels, which shows black. The test also
				// keeps sampleFisherPixel inside its index range.
				if (pt.x < 0 || pt.x >= imagedata.width || pt.y < 0|| pt.y >= imagedata.height) {
					// outside the source image: the pixel stays empty
				} else {
					if (j == pt.x && i > 0) {
						pixels[j * width + i] = pixels[j * imagedata.width + i - 1];
					} else if (i == pt.y && j > 0) {
						pixels[j * width + i] = pixels[(j - 1)
								* imagedata.width + i];
					} else {
						pixels[j * width + i] = sampleFisherPixel(pt.x, pt.y);
					}
				}
			}
		}
		// Releases the source copy; sampleFisherPixel cannot be used again until the next
		// conversion fills fisherPixel.
		fisherPixel = null;
		long end = System.currentTimeMillis();
		Log.e("convertDistortBitmap", "end-start=" + (end - start));

		// RGB_565 discards the alpha that the sampler interpolated.
		outputBitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.RGB_565);
		outputBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return outputBitmap;
	}

	public Bitmap convertPanoFromFisherimage(Bitmap bitmap, int device) {
		return convertPanoFromFisherimage(bitmap, device, false);
	}

	public Bitmap convertPanoFromFisherimage(Bitmap bitmap, int device,
			boolean isFixSize) {
		// Only size and device are set here; the other fields come from deviceFilterWithBitmap in
		// the overload below.
		Image image = new Image();
		image.width = bitmap.getWidth();
		image.height = bitmap.getHeight();
		image.device = device;
		return convertPanoFromFisherimage(bitmap, image, isFixSize);
	}

	/**
	 * Unwraps the fisheye circle into a panorama by sampling along its radii.
	 * 
	 * @param bitmap
	 * @param image
	 * @param isFixSize
	 *            limits the output height to the circle radius
	 * @return the panorama bitmap
	 */
	public Bitmap convertPanoFromFisherimage(Bitmap bitmap, Image image,
			boolean isFixSize) {
		// Initialize input pixels
		imagedata = image;
		long start = System.currentTimeMillis();

		// DistortiondataStruct is built from image as it stands before deviceFilterWithBitmap
		// runs; the polar unwrap below does not read it.
		disStruct = new DistortiondataStruct(imagedata);
		imagedata.isfixed = false;
		// Width, height, degree, dr and the centre read below are taken from image after this
		// call, so between them the caller and this call must have set every one.
		imagedata.deviceFilterWithBitmap(bitmap);
		fisherPixel = new int[imagedata.width * imagedata.height];
		bitmap.getPixels(fisherPixel, 0, imagedata.width, 0, 0, imagedata.width,
				imagedata.height);
		// The input bitmap is not recycled here; only the local reference is dropped, so the
		// caller still owns the bitmap.
		bitmap = null;

		int[] outputPixel = null;
		Bitmap outputBitmap = null;
		int width = imagedata.width;
		int height = imagedata.height;

		float theta1 = (float) (imagedata.degree * Math.PI / 180);
		int dr = imagedata.dr;
		// Output height is the circle diameter scaled to half a turn of view, then doubled. For dr
		// = 500 and degree 180, theta1 = PI and 1000 / PI * PI / 2 = 500, giving oheight 1000 and
		// owidth 2000.
		int oheight = (int) (dr * 2 / theta1 * (Math.PI / 2)) * 2;
		int owidth = oheight * 2;

		int centerx = imagedata.centerx;
		int centery = imagedata.centery;

		// Each column steps by PI / oheight, so the owidth = 2 * oheight columns cover exactly one
		// full turn.
		float dr_angle = (float) (Math.PI / oheight);

		int otherwidth = owidth;
		int otherheight = oheight;

		if (isFixSize) {
			// With isFixSize only rows 0 to dr - 1 exist. Otherwise rows past dr stay 0 (black),
			// such as rows 501 to 999 in the example above.
			otherheight = dr;
		}

		outputPixel = new int[otherwidth * otherheight];
		for (int ia = 0; ia < otherwidth; ia++) {
			float angle = ia * dr_angle;
			float x1 = (float) Math.cos(angle);
			float y1 = (float) Math.sin(angle);
			for (int ir = 0; ir < otherheight; ir++) {
				// Row ir is a radius in source pixels from the centre, so the output is a polar
				// unwrap: one column per angle and one row per radius.
				if (ir <= dr) {
					float x = ir * x1 + centerx;
					float y = ir * y1 + centery;
					
					if (x < 0 || y < 0 || x >= width || y >= height) {
						// outside the source image: the pixel stays empty
					} else {
						// Columns are written mirrored, with angle 0 going to the last column, so
						// increasing angle runs right to left.
						outputPixel[ir * otherwidth + owidth - 1 - ia] = sampleFisherPixel(x, y);
					}
				}
			}
		}
		fisherPixel = null;
		outputBitmap = Bitmap.createBitmap(otherwidth, otherheight,
				Bitmap.Config.RGB_565);
		outputBitmap.setPixels(outputPixel, 0, otherwidth, 0, 0, otherwidth,
				otherheight);
		long end = System.currentTimeMillis();
		Log.e("convertPanoFromFisherimage", "end-start=" + (end - start));
		return outputBitmap;
	}

	/**
	 * convertFisheyeToRect:
	 * Crops the fisheye circle into its own bitmap and blacks out everything outside the circle.
	 *
	 * @param mBitmap
	 * @param device
	 * @return the cropped bitmap
	 */
	public Bitmap convertFisheyeToRect(Bitmap mBitmap, int device) {
		long start = System.currentTimeMillis();
		imagedata = new Image();
		
		imagedata.width = mBitmap.getWidth();
		imagedata.height = mBitmap.getHeight();
		imagedata.device = device;
		imagedata.type = "sphere";
		imagedata.isfixed = false;
		imagedata.deviceFilterWithBitmap(mBitmap);

		// The output is a square of side 2 * dr clamped to the bitmap size. With dr = 600 on a
		// 1000 x 1200 bitmap, the width is clamped to 1000 and the height stays 1200.
		int outputHeight = imagedata.dr * 2;
		int outputWidth = imagedata.dr * 2;
		if (outputHeight > imagedata.height) {
			outputHeight = imagedata.height;
		}
		if (outputWidth > imagedata.width) {
			outputWidth = imagedata.width;
		}

		Bitmap outputBitmap = Bitmap.createBitmap(outputWidth, outputHeight,
				Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(outputBitmap);
		int left = imagedata.centerx - imagedata.dr;
		int top = imagedata.centery - imagedata.dr;
		// Negative corners are clamped to 0 so that the source rectangle starts inside the bitmap.
		if (left < 0) {
			left = 0;
		}
		if (top < 0) {
			top = 0;
		}
		Rect inRect = new Rect(left, top, left + outputWidth, top + outputHeight);
		Rect outRect = new Rect(0, 0, outputWidth, outputHeight);
		// drawBitmap scales inRect onto outRect. Both have the same size here, so this is a plain
		// copy of the crop, and the input bitmap is not recycled.
		canvas.drawBitmap(mBitmap, inRect, outRect, null);
		// Sets to black every pixel farther than dr from the output centre. With dr = 300 and a
		// 600 x 600 crop, corner (0, 0) is about 424 away and turns black.
		for (int i = 0; i < outputBitmap.getHeight(); i++) {
			for (int j = 0; j < outputBitmap.getWidth(); j++) {
				if ((float) Math.abs(Math.sqrt((i - outputBitmap.getHeight() / 2)
						* (i - outputBitmap.getHeight() / 2)
						+ (j - outputBitmap.getWidth() / 2)
						* (j - outputBitmap.getWidth() / 2)))
						> imagedata.dr) {
					outputBitmap.setPixel(j, i, Color.BLACK);
				}
			}
		}
		long end = System.currentTimeMillis();
		Log.e("convertFisheyeToRect", "end-start=" + (end - start));
		return outputBitmap;
	}

	/**
	 * Rotates an equirectangular image by a fixed rotation. The input bitmap is recycled.
	 */
	public Bitmap convertImgeToRolate(Bitmap mBitmap) {
		long start = System.currentTimeMillis();
		// A fresh Image holding only width and height is enough for sampleFisherPixel's bounds
		// checks.
		imagedata = new Image();
		
		int imgeWidth = mBitmap.getWidth();
		int imgeHeight = mBitmap.getHeight();
		imagedata.width = imgeWidth;
		imagedata.height = imgeHeight;
		fisherPixel = new int[imgeWidth * imgeHeight];
		mBitmap.getPixels(fisherPixel, 0, imgeWidth, 0, 0, imgeWidth, imgeHeight);
		mBitmap.recycle();
		mBitmap = null;
		
		// The rotation matrix is built once and applied to every pixel's direction below.
		Matrix4 q2 = GeometryUtil.AxisAngleToMatrix(new Vector3(1, 1, 1), (float) (239.5));
		
		int[] pixels = new int[imgeWidth*imgeHeight];
		
		double h=Math.PI;
		for (int x = 0; x < imgeWidth; x++) {
			for (int y = 0; y < imgeHeight; y++) {
				// longitude and latitude of the output pixel
				float u = (float) (1.0f * x / imgeWidth * h * 2.0);
				// v runs from -PI/2 at the top row to just below PI/2 at the bottom, and u runs
				// from 0 at the left column to just below 2 * PI.
				float v = (float) ((2.0f * y / imgeHeight - 1) * h / 2.0);
				float[] polar = { u, v };
				// The output direction becomes a 3D vector, is rotated by q2 and is turned back
				// into angles, so each output pixel reads the source at its rotated position.
				float[] eulerCoord = GeometryUtil.anglesToVector(polar);

				Vector3 v2 = GeometryUtil.TransformPoint(
						q2,
						new Vector3(eulerCoord[0], eulerCoord[1],
								eulerCoord[2]));
				float[] Coord = new float[] { v2.x, v2.y,
						v2.z };

				float[] polarCoord = GeometryUtil.toAngles(Coord);
				
				// This inverts the u and v formulas: latitude -PI/2 maps to row 0, latitude 0 to
				// row imgeHeight / 2, and longitude 2 * PI to column imgeWidth.
				float sampleX = (float) (polarCoord[0] / (2 * Math.PI))
						* imgeWidth;
				float sampleY = (float) (1.0 + polarCoord[1] * 2.0f / h) * imgeHeight / 2.0f;

				// Clamping keeps the sample inside the array. At imgeWidth - 1 the right neighbour
				// does not exist, so sampleFisherPixel repeats the edge pixel.
				if (sampleX < 0) {
					sampleX = 0;
				}
				if (sampleY < 0) {
					sampleY = 0;
				}
				if (sampleX >= imgeWidth) {
					sampleX = imgeWidth - 1;
				}
				if (sampleY >= imgeHeight) {
					sampleY = imgeHeight - 1;
				}
				pixels[y*imgeWidth+x] = sampleFisherPixel(sampleX, sampleY);
			}
		}

		fisherPixel = null;
		
		Bitmap bitmap = Bitmap.createBitmap(imgeWidth, imgeHeight, Bitmap.Config.RGB_565);
		bitmap.setPixels(pixels, 0, imgeWidth, 0, 0, imgeWidth, imgeHeight);
		
		long end = System.currentTimeMillis();
		Log.e("convertImgeToRolate", "end-start=" + (end - start));
		return bitmap;
	}
	
	/**
	 * convertFisheyeToPano:
	 * Maps one fisheye image onto a panorama at most 1024 pixels wide. The input bitmap is recycled.
	 *
	 * @param mBitmap
	 * @param image
	 * @return the panorama bitmap
	 */
	public Bitmap convertFisheyeToPanoByRotaion(Bitmap mBitmap,
			Image image) {
		long start = System.currentTimeMillis();
		// initial parameters
		image.isfixed = false;
		// The fields read below come from image after deviceFilterWithBitmap runs. image then
		// becomes imagedata, so sampleFisherPixel uses its width and height.
		image.deviceFilterWithBitmap(mBitmap);
		imagedata = image;
		int imgeWidth = imagedata.width;
		int imgeHeight = imagedata.height;
		
		float theta1 =(float)(imagedata.degree * Math.PI / 180.0);
		float dr1 = imagedata.dr;
		// Uses the same size rule as the polar unwrap, then caps the result: dr = 500 at degree
		// 180 would give 2000 x 1000, which becomes 1024 x 512.
		int outputHeight =(int)(2 * dr1 / theta1 * (Math.PI / 2)) * 2;
		int outputWidth = outputHeight*2;
		if(outputWidth>1024){
			outputWidth=1024;
			outputHeight=outputWidth/2;
		}
		// initial center pixel
		int centerx = imagedata.centerx;
		int centery = imagedata.centery;

		// initial input pixels
		fisherPixel = new int[imgeWidth * imgeHeight];
		// getPixels uses image.width and image.height. These must not exceed the bitmap's size, or
		// Android throws IllegalArgumentException.
		mBitmap.getPixels(fisherPixel, 0, imgeWidth, 0, 0, imgeWidth, imgeHeight);
		mBitmap.recycle();
		
		// rotation axes for yaw, pitch and roll
		Vector3 yaxis = new Vector3(0, 0, -1);
		Vector3 Paxis = new Vector3(-1, 0, 0);
		Vector3 Raxis = new Vector3(0, -1, 0);
		Vector3 sphereVecInitial = new Vector3();
		// SphereUtil turns an output pixel into a direction through cal_sphere_xyz. Its Rotation
		// is given the vector to turn, and the result is read from that same vector.
		SphereUtil sphereUtil = new SphereUtil(outputWidth, outputHeight);

		// initial output pixels
		int[] pixels = new int[outputWidth*outputHeight];
		float dx=0,dy=0;
		float x1=0,y1=0;

		for (int x = 0; x < outputWidth; x++) {
			for (int y = 0; y < outputHeight; y++) {
				// rotateSpherePoint reuses sphereVecInitial, so sphereVec is that same object and
				// its values last only until the next call.
				Vector3 sphereVec = rotateSpherePoint(sphereVecInitial, sphereUtil,
						image, x, y, yaxis, Paxis, Raxis);
				// Theta2 is the angle between the ray and the +y axis. RadiusFactor = 2 * Theta2 /
				// theta1 puts Theta2 = theta1 / 2 on the rim, an equidistant mapping: at degree
				// 180, Theta2 = PI / 4 gives 0.5, half the radius.
				double Theta2 = Math.atan2(
						Math.sqrt(sphereVec.x * sphereVec.x
								+ sphereVec.z * sphereVec.z),
						sphereVec.y);
				float RadiusFactor = (float) (2 * Theta2 / theta1);
				float angle = (float) Math.atan2(sphereVec.z, sphereVec.x);
				// The expression reduces to centerx + RadiusFactor * dr1 * cos(angle), and
				// likewise for y. Rays beyond half the field of view land outside dr1 and are
				// blacked out below.
				x1 = (float) (0.5 * (1 + RadiusFactor * Math.cos(angle)) * dr1 * 2 + (centerx - dr1));
				y1 = (float) (0.5 * (1 + RadiusFactor * Math.sin(angle)) * dr1 * 2 + (centery - dr1));
				
				dx = x1 - centerx;
				dy = y1 - centery;
				float d = (float) Math.sqrt((dx * dx + dy * dy));
				if (d > dr1) 
				{
					pixels[y*outputWidth+x] = Color.BLACK;
				}
				else {
					// Only coordinates in [1, width - 2] and [1, height - 2] are sampled; all
					// others turn black.
					if (x1 > imgeWidth - 2|| y1 > imgeHeight - 2) {
						pixels[y*outputWidth+x] = Color.BLACK;
					} else {
						if (x1 < 1 || y1 < 1) {
							pixels[y*outputWidth+x] = Color.BLACK;
						} else {
							pixels[y*outputWidth+x] = sampleFisherPixel(x1, y1);
						}

					}
				}
			}
		}
		
		fisherPixel = null;
		Bitmap bitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.RGB_565);
		bitmap.setPixels(pixels, 0, outputWidth, 0, 0, outputWidth, outputHeight);
		long end = System.currentTimeMillis();
		Log.e("convertPanoUIImageByRotaion", "end-start=" + (end - start));
		return bitmap;
	}

	
	/**
	 * convertFisheyeToPano:
	 * Stitches two 190 degree fisheye images into one panorama, blending them where they overlap.
	 *
	 * @param mBitmap1 first fisheye image
	 * @param mBitmap2 second fisheye image, turned by half a circle
	 * @return the panorama bitmap
	 */
	public Bitmap convertFisheyeToPanoByRotaion(Bitmap mBitmap1,Bitmap mBitmap2) {
		long start = System.currentTimeMillis();
		int degree=190;
		// initial parameter
		Image image1 =createImageFromBitmap(mBitmap1,degree,0,0,0);
		// The second image is turned by PI about the yaw axis. rotateSpherePoint passes this value
		// to Rotation unconverted, so the angles here are in radians, whereas the single-bitmap
		// methods convert degrees with Math.toRadians.
		Image image2 =createImageFromBitmap(mBitmap2,degree,(float)Math.PI,0,0);
		// deviceFilterWithBitmap runs after createImageFromBitmap's defaults, so any field it sets
		// replaces them.
		image1.deviceFilterWithBitmap(mBitmap1);
		image2.deviceFilterWithBitmap(mBitmap2);
		
		// scale the larger image down so both circles have the same radius
		if(image1.dr>image2.dr){
			// Radii of 960 and 720 give a factor of 0.75, so image1's width 1920 becomes 1440 and
			// its radius 720, and scaleBitmap redraws the bitmap at that size.
			float factor = image2.dr*1.0f/image1.dr;
			image1.width = (int)(image1.width*factor);
			image1.height =(int)(image1.height*factor);
			image1.centerx =(int)(image1.centerx*factor);
			image1.centery =(int)(image1.centery*factor);
			image1.dr =(int)(image1.dr*factor);
			
			mBitmap1 = scaleBitmap(mBitmap1,image1.width,image1.height);
		}else if(image1.dr<image2.dr){
			float factor = image1.dr*1.0f/image2.dr;
			image2.width = (int)(image2.width*factor);
			image2.height =(int)(image2.height*factor);
			image2.centerx =(int)(image2.centerx*factor);
			image2.centery =(int)(image2.centery*factor);
			image2.dr =(int)(image2.dr*factor);
			
			mBitmap2 = scaleBitmap(mBitmap2,image2.width,image2.height);
		}
		
		int imgeWidth = image1.width;
		int imgeHeight = image1.height;
		int imgeWidth2 = image2.width;
		int imgeHeight2 = image2.height;
		
		// Both images share degree 190, and after scaling image1's radius dr stands for both
		// circles.
		float theta =(float)(image1.degree* Math.PI / 180.0);
		float dr = (float) (image1.dr);
		int outputHeight =(int)(2 * dr/ theta * (Math.PI / 2)) * 2;
		int outputWidth = outputHeight*2;
		if(outputWidth>1024){
			outputWidth=1024;
			outputHeight=outputWidth/2;
		}
		
		// initial center pixel
		int centerx1 = image1.centerx;
		int centery1 = image1.centery;
		int centerx2 = image2.centerx;
		int centery2 = image2.centery;

		// initial input pixels
		int[] source = new int[imgeWidth * imgeHeight];
		mBitmap1.getPixels(source, 0, imgeWidth, 0, 0, imgeWidth, imgeHeight);
		mBitmap1.recycle();
		mBitmap1 = null;
		int[] source2 = new int[imgeWidth2 * imgeHeight2];
		mBitmap2.getPixels(source2, 0, imgeWidth2, 0, 0, imgeWidth2, imgeHeight2);
		mBitmap2.recycle();
		mBitmap2 = null;

		Vector3 yaxis = new Vector3(0, 0, -1);
		Vector3 Paxis = new Vector3(-1, 0, 0);
		Vector3 Raxis = new Vector3(0, -1, 0);
		Vector3 sphereVecInitial = new Vector3();
		SphereUtil sphereUtil = new SphereUtil(outputWidth, outputHeight);

		// initial output pixels
		int[] pixels = new int[outputWidth*outputHeight];
		// The overlap is half of the 10 degrees beyond 180, expressed in output columns: with
		// outputHeight 512, 5 * 512 / 180 gives 14.
		int OverLap=(int) ((degree -180) / 2.0f * outputHeight / 180.0f);
		for (int x = 0; x < outputWidth; x++) {
			for (int y = 0; y < outputHeight; y++) {
				// Columns fall into three bands; with width 1024 and OverLap 14, columns 271 to
				// 753 use image1 only, columns 242 to 270 and 754 to 782 blend both images, and
				// the rest use image2 only. outputWidth * 1/4 evaluates as (outputWidth * 1) / 4.
				if (x > outputWidth * 1/4 + OverLap  && x < outputWidth * 3/4 - OverLap) {
					// middle part: first image only
					Vector3 sphereVec1 = rotateSpherePoint(sphereVecInitial, sphereUtil,
							image1, x, y, yaxis, Paxis, Raxis);
					double Theta2 = Math.atan2(
							Math.sqrt(sphereVec1.x * sphereVec1.x
									+ sphereVec1.z * sphereVec1.z),
									sphereVec1.y);
					float RadiusFactor = (float) (2 * Theta2 / theta);
					float angle = (float) Math.atan2(sphereVec1.z, sphereVec1.x);
					float xF1 = (float) (0.5 * (1 + RadiusFactor * Math.cos(angle)) * dr * 2 + (centerx1 - dr));
					float yF1 = (float) (0.5 * (1 + RadiusFactor * Math.sin(angle)) * dr * 2 + (centery1 - dr));
					// distance from the circle center
					float d1 = (float) Math.sqrt(((xF1 - centerx1) * (xF1 - centerx1) + (yF1 - centery1) * (yF1 - centery1)));
					if(d1>dr)
					{
						pixels[y*outputWidth+x] = Color.BLACK;
					}
					else{
						if (xF1 > imgeWidth - 2 || yF1 > imgeHeight - 2) {
							pixels[y * outputWidth + x] = Color.BLACK;
						} else {
							if (xF1 < 1 || yF1 < 1) {
								pixels[y * outputWidth + x] = Color.BLACK;
							} else {
								pixels[y * outputWidth + x] = sampleBilinear(
										xF1, yF1, source, image1);
							}
						}
					}
				}
				else if(x >= outputWidth * 1/4 - OverLap && x <= outputWidth * 3/4 + OverLap)
				{
					// overlap: use both images
					Vector3 sphereVec1 = rotateSpherePoint(sphereVecInitial, sphereUtil,
							image1, x, y, yaxis, Paxis, Raxis);
					double Theta2 = Math.atan2(
							Math.sqrt(sphereVec1.x * sphereVec1.x
									+ sphereVec1.z * sphereVec1.z),
									sphereVec1.y);
					float RadiusFactor = (float) (2 * Theta2 / theta);
					float angle = (float) Math.atan2(sphereVec1.z, sphereVec1.x);
					float xF1 = (float) (0.5 * (1 + RadiusFactor * Math.cos(angle)) * dr * 2 + (centerx1 - dr));
					float yF1 = (float) (0.5 * (1 + RadiusFactor * Math.sin(angle)) * dr * 2 + (centery1 - dr));
					float d = (float) Math.sqrt(((xF1 - centerx1) * (xF1 - centerx1) + (yF1 - centery1) * (yF1 - centery1)));

					// sphereVec2 is the same object as sphereVec1, so xF1, yF1 and d must be
					// computed, as they are above, before this call overwrites it.
					Vector3 sphereVec2 = rotateSpherePoint(sphereVecInitial, sphereUtil,
							image2, x, y, yaxis, Paxis, Raxis);
					double Theta22 = Math.atan2(
							Math.sqrt(sphereVec2.x * sphereVec2.x
									+ sphereVec2.z * sphereVec2.z),
									sphereVec2.y);
					float RadiusFactor2 = (float) (2 * Theta22 / theta);
					float angle2 = (float) Math.atan2(sphereVec2.z, sphereVec2.x);
					float xF2 = (float) (0.5 * (1 + RadiusFactor2 * Math.cos(angle2)) * dr * 2 + (centerx2 - dr));
					float yF2 = (float) (0.5 * (1 + RadiusFactor2 * Math.sin(angle2)) * dr * 2 + (centery2 - dr));
					float d2 = (float) Math.sqrt(((xF2 - centerx2) * (xF2 - centerx2) + (yF2 - centery2) * (yF2 - centery2)));

					// A pixel inside neither circle, or exactly on a rim, matches none of these
					// cases and keeps 0, which shows black.
					if(d>dr&&d2<dr){
						pixels[y*outputWidth+x]= sampleBilinear(xF2, yF2, source2, image2);
					}
					else if (d<dr&&d2>dr)
					{
						pixels[y*outputWidth+x]= sampleBilinear(xF1, yF1, source, image1);
					}
					else if (d<dr&&d2<dr)
					{
						int rgb1 = sampleBilinear(xF1, yF1, source, image1);
						int rgb2 = sampleBilinear(xF2, yF2, source2, image2);
						// index2 counts columns from the start of its band. distanceFactor runs
						// from 0 to 1 across the left band, moving from image2 at the outer edge
						// to image1 at the middle edge, and the flip on the right band keeps
						// image1 on the middle side. Column 256 gives index2 14 and factor 0.5, an
						// even mix.
						int index2 = x - (outputWidth * 1 / 4 - OverLap);
						if (x > outputWidth / 2) {
							index2 = x - (outputWidth * 3 / 4 - OverLap);
						}
						// blend factor across the overlap
						float distanceFactor = index2 * 1.0f / (OverLap * 2);
						if (x > outputWidth / 2) {
							distanceFactor = 1 - distanceFactor;
						}
						// Each channel is truncated to int after the mix, and Color.rgb sets alpha
						// to full.
						int r = (int) lerp(Color.red(rgb2), Color.red(rgb1), distanceFactor);
						int b = (int) lerp(Color.blue(rgb2), Color.blue(rgb1), distanceFactor);
						pixels[y*outputWidth+x] = Color.rgb(r,
								(int) lerp(Color.green(rgb2), Color.green(rgb1), distanceFactor), b);
					}
				} else
				{
					// outer part: second image only
					Vector3 sphereVec2 = rotateSpherePoint(sphereVecInitial, sphereUtil,
							image2, x, y, yaxis, Paxis, Raxis);
					double Theta22 = Math.atan2(
							Math.sqrt(sphereVec2.x * sphereVec2.x
									+ sphereVec2.z * sphereVec2.z),
									sphereVec2.y);
					float RadiusFactor2 = (float) (2 * Theta22 / theta);
					float angle2 = (float) Math.atan2(sphereVec2.z, sphereVec2.x);
					float xF2 = (float) (0.5 * (1 + RadiusFactor2 * Math.cos(angle2)) * dr * 2 + (centerx2 - dr));
					float yF2 = (float) (0.5 * (1 + RadiusFactor2 * Math.sin(angle2)) * dr * 2 + (centery2 - dr));
					
					float d2 = (float) Math.sqrt(((xF2 - centerx2) * (xF2 - centerx2) + (yF2 - centery2) * (yF2 - centery2)));
					if(d2>dr)
					{
						pixels[y*outputWidth+x] = Color.BLACK;
					}
					else{
						// The margin on the high side keeps the bilinear neighbours inside the
						// source.
						if (xF2 > imgeWidth2 - 2 || yF2 > imgeHeight2 - 2) {
							pixels[y * outputWidth + x] = Color.BLACK;
						} else {
							if (xF2 < 1 || yF2 < 1) {
								pixels[y * outputWidth + x] = Color.BLACK;
							} else {
								pixels[y * outputWidth + x] = sampleBilinear(
										xF2, yF2, source2, image2);
							}

						}
					}

				}
			}
		}
		// Drops both source arrays before the output bitmap is allocated.
		source=null;
		source2=null;
		
		Bitmap bitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.RGB_565);
		bitmap.setPixels(pixels, 0, outputWidth, 0, 0, outputWidth, outputHeight);
		long end = System.currentTimeMillis();
		Log.e("convertFisheyeToPanoByRotaion", "end-start=" + (end - start));
		return bitmap;
	}

	/**
	 * convertFisheyeToPano:
	 * Stitches the two fisheye circles of one bitmap, using the parameters found for the device.
	 *
	 * @param mBitmap
	 * @param devicename
	 * @return the panorama bitmap
	 */
	public Bitmap convertFisheyeToPanoByRotaion(Bitmap mBitmap,
			String devicename) {
		long start = System.currentTimeMillis();
		// initial parameters
		Image image = new Image();
		image.devicename = devicename;
		// Only devicename is set beforehand, so width, height, degree, dr, both centres and the
		// angles read below all come from this call.
		image.deviceFilterWithBitmap(mBitmap);

		float theta =(float)(image.degree * Math.PI / 180.0);
		float dr = image.dr;
		// The inner cast truncates before multiplying by PI / 2. For dr = 480 and degree 200, 960
		// / 3.4907 gives 275, and 275 * 1.5708 = 431.97 gives 431, so the output is 1724 x 862
		// with no 1024 cap.
		int outputHeight =(int)((int)(2 * dr/ theta )* (Math.PI / 2)) * 2;
		int outputWidth = outputHeight*2;
		
		// initial input pixels
		fisherPixel = new int[image.width * image.height];
		mBitmap.getPixels(fisherPixel, 0, image.width, 0, 0, image.width,
				image.height);
		mBitmap.recycle();
		mBitmap = null;
		
		Vector3 yaxis = new Vector3(0, 0, -1);
		Vector3 Paxis = new Vector3(-1, 0, 0);
		Vector3 Raxis = new Vector3(0, -1, 0);
		Vector3 sphereVecInitial1 = new Vector3();
		Vector3 sphereVecInitial2 = new Vector3();
		SphereUtil sphereUtil = new SphereUtil(outputWidth, outputHeight);

		// initial output pixels
		int[] pixels = new int[outputWidth*outputHeight];

		float x1=0,y1=0;
		float d=0;
		float d2=0;
		// In the example above, OverLap = 10 * 862 / 180 = 47.9, giving 47 columns on each side of
		// the quarter points.
		int OverLap=(int) ((image.degree - 180.0f) / 2.0f * outputHeight / 180.0f);
		for (int x2d = 0; x2d < outputWidth; x2d++) {
			for (int y2d = 0; y2d < outputHeight; y2d++) {
				// The sphere point is computed once per pixel. Each branch copies it into its own
				// vector before rotating, so both circles start from the same unrotated direction.
				sphereUtil.cal_sphere_xyz(x2d, y2d);
				int temp2 = 0;
				if(x2d >= outputWidth * 1/4 - OverLap && x2d <= outputWidth * 3/4 + OverLap)
				{
					if (x2d > outputWidth * 1/4 + OverLap  && x2d < outputWidth * 3/4 - OverLap) {
						// middle part: second circle only
						sphereVecInitial2.x =sphereUtil.dx;
						sphereVecInitial2.y =sphereUtil.dy;
						sphereVecInitial2.z =sphereUtil.dz;
						
						// The second circle's angles are degrees, converted with Math.toRadians; a
						// zero angle skips its rotation.
						if (image.yaw2 != 0) 
						{
							sphereUtil.Rotation(yaxis,(float) Math.toRadians(image.yaw2), sphereVecInitial2);
						}
						if (image.pitch2 != 0) 
						{
							sphereUtil.Rotation(Paxis, (float) Math.toRadians(image.pitch2),sphereVecInitial2);
						}
						if (image.roll2 != 0) 
						{
							sphereUtil.Rotation(Raxis, (float) Math.toRadians(image.roll2),sphereVecInitial2);
						}
						double Theta2 = Math.atan2(
								Math.sqrt(sphereVecInitial2.x * sphereVecInitial2.x
										+ sphereVecInitial2.z * sphereVecInitial2.z),
										sphereVecInitial2.y);
						float RadiusFactor = (float) (2 * Theta2 / theta);
						float angle = (float) Math.atan2(sphereVecInitial2.z, sphereVecInitial2.x);
						float x = (float) (0.5 * (1 + RadiusFactor * Math.cos(angle)) * dr * 2 + (image.centerx2 - dr));
						float y = (float) (0.5 * (1 + RadiusFactor * Math.sin(angle)) * dr * 2 + (image.centery2 - dr));
						float dx = x - image.centerx2;
						float dy = y - image.centery2;
						float distance = (float) Math.sqrt((dx * dx + dy * dy));
						// -1 marks a point outside the circle, and the test below turns a marked
						// pixel black.
						if (distance > dr) {
							x = -1;
							y = -1;
						}
						if (x == -1 && y == -1) {
							temp2 = Color.BLACK;
						}else{
							temp2 = sampleFisherPixelAt(x, y, image);
						}
					}
					else if (x2d >= outputWidth * 1/4 - OverLap && x2d <= outputWidth * 1/4 + OverLap
							|| x2d >= outputWidth * 3/4 - OverLap && x2d <= outputWidth * 3/4 + OverLap)
					{
						// overlap: first circle
						sphereVecInitial1.x =sphereUtil.dx;
						sphereVecInitial1.y =sphereUtil.dy;
						sphereVecInitial1.z =sphereUtil.dz;
						if (image.yaw != 0) 
						{
							sphereUtil.Rotation(yaxis,(float) Math.toRadians(image.yaw), sphereVecInitial1);
						}
						if (image.pitch != 0) 
						{
							sphereUtil.Rotation(Paxis, (float) Math.toRadians(image.pitch),sphereVecInitial1);
						}
						if (image.roll != 0) 
						{
							sphereUtil.Rotation(Raxis, (float) Math.toRadians(image.roll),sphereVecInitial1);
						}
						double Theta2 = Math.atan2(
								Math.sqrt(sphereVecInitial1.x * sphereVecInitial1.x
										+ sphereVecInitial1.z * sphereVecInitial1.z),
										sphereVecInitial1.y);
						float RadiusFactor = (float) (2 * Theta2 / theta);
						float angle = (float) Math.atan2(sphereVecInitial1.z, sphereVecInitial1.x);
						float x = (float) (0.5 * (1 + RadiusFactor * Math.cos(angle)) * dr * 2 + (image.centerx - dr));
						float y = (float) (0.5 * (1 + RadiusFactor * Math.sin(angle)) * dr * 2 + (image.centery - dr));
						
						// overlap: second circle
						sphereVecInitial2.x =sphereUtil.dx;
						sphereVecInitial2.y =sphereUtil.dy;
						sphereVecInitial2.z =sphereUtil.dz;
						if (image.yaw2 != 0) 
						{
							sphereUtil.Rotation(yaxis,(float) Math.toRadians(image.yaw2), sphereVecInitial2);
						}
						if (image.pitch2 != 0) 
						{
							sphereUtil.Rotation(Paxis, (float) Math.toRadians(image.pitch2),sphereVecInitial2);
						}
						if (image.roll2 != 0) 
						{
							sphereUtil.Rotation(Raxis, (float) Math.toRadians(image.roll2),sphereVecInitial2);
						}
						double Theta22 = Math.atan2(
								Math.sqrt(sphereVecInitial2.x * sphereVecInitial2.x
										+ sphereVecInitial2.z * sphereVecInitial2.z),
										sphereVecInitial2.y);
						float RadiusFactor2 = (float) (2 * Theta22 / theta);
						float angle2 = (float) Math.atan2(sphereVecInitial2.z, sphereVecInitial2.x);
						float x2 = (float) (0.5 * (1 + RadiusFactor2 * Math.cos(angle2)) * dr * 2 + (image.centerx2 - dr));
						float y2 = (float) (0.5 * (1 + RadiusFactor2 * Math.sin(angle2)) * dr * 2 + (image.centery2 - dr));
						// points outside a circle are marked with -1
						float dx = x - image.centerx;
						float dy = y - image.centery;
						float distance = (float) Math.sqrt(dx * dx + dy * dy);
						if (distance > dr) {
							x = -1;
							y = -1;
						}
						
						float dx2 = x2 - image.centerx2;
						float dy2 = y2 - image.centery2;
						float distance2 = (float) Math.sqrt(dx2 * dx2 + dy2 * dy2);
						if (distance2 > dr) {
							x2 = -1;
							y2 = -1;
						}
						// A pixel inside only one circle takes that circle, a pixel inside both
						// blends them, and any other pixel keeps 0 (black).
						if (x == -1 && y == -1 && distance2 <= dr) {
							temp2 = sampleFisherPixelAt(x2, y2, image);
						} else if (distance < dr && x2 == -1 && y2 == -1) {
							temp2 = sampleFisherPixelAt(x, y, image);
						} else if (distance < dr && distance2 < dr) {
							// The blend runs from the first circle at t = 0 to the second at t =
							// 1. On the left band that is outer edge to middle edge, and the flip
							// on the right band keeps the second circle on the middle side.
							int index2 = x2d - (outputWidth * 1 / 4 - OverLap);
							if (x2d > outputWidth / 2) {
								index2 = x2d - (outputWidth * 3 / 4 - OverLap);
							}
							// blend factor across the overlap
							float distanceFactor = index2 * 1.0f / (OverLap * 2);
							if (x2d > outputWidth / 2) {
								distanceFactor = 1 - distanceFactor;
							}
							int temp1 = sampleFisherPixelAt(x, y, image);
							int val = sampleFisherPixelAt(x2, y2, image);
							int r = (int) lerp(Color.red(temp1), Color.red(val), distanceFactor);
							int b = (int) lerp(Color.blue(temp1), Color.blue(val), distanceFactor);
							temp2 = Color.rgb(r, (int) lerp(Color.green(temp1), Color.green(val), distanceFactor), b);
						}
					}
				} else {
					// outer part: first circle only
					sphereVecInitial1.x =sphereUtil.dx;
					sphereVecInitial1.y =sphereUtil.dy;
					sphereVecInitial1.z =sphereUtil.dz;
					if (image.yaw != 0) 
					{
						sphereUtil.Rotation(yaxis,(float) Math.toRadians(image.yaw), sphereVecInitial1);
					}
					if (image.pitch != 0) 
					{
						sphereUtil.Rotation(Paxis, (float) Math.toRadians(image.pitch),sphereVecInitial1);
					}
					if (image.roll != 0) 
					{
						sphereUtil.Rotation(Raxis, (float) Math.toRadians(image.roll),sphereVecInitial1);
					}
					double Theta2 = Math.atan2(
							Math.sqrt(sphereVecInitial1.x * sphereVecInitial1.x
									+ sphereVecInitial1.z * sphereVecInitial1.z),
									sphereVecInitial1.y);
					float RadiusFactor = (float) (2 * Theta2 / theta);
					float angle = (float) Math.atan2(sphereVecInitial1.z, sphereVecInitial1.x);
					float x = (float) (0.5 * (1 + RadiusFactor * Math.cos(angle)) * dr * 2 + (image.centerx - dr));
					float y = (float) (0.5 * (1 + RadiusFactor * Math.sin(angle)) * dr * 2 + (image.centery - dr));
					float dx = x - image.centerx;
					float dy = y - image.centery;
					float distance = (float) Math.sqrt((dx * dx + dy * dy));
					if (distance > dr) {
						x = -1;
						y = -1;
					}
					if (x == -1 && y == -1) {
						temp2 = Color.BLACK;
					}else{
						temp2 = sampleFisherPixelAt(x, y, image);
					}
				}
				// Every output pixel is written, including 0 where no case matched.
				pixels[y2d*outputWidth+x2d]=temp2;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.RGB_565);
		bitmap.setPixels(pixels, 0, outputWidth, 0, 0, outputWidth,outputHeight);
		long end = System.currentTimeMillis();
		Log.e("convertFisheyeToPanoByRotaion", "end-start=" + (end - start));
		return bitmap;
	}

	/**
	 * 
	 * StitchImage:
	 * Stitches the two fisheye circles of one bitmap into a 1024x512 panorama,
	 * correcting the lens distortion of the device.
	 * @param mBitmap
	 * @param devicename
	 * @param image
	 * @return the panorama bitmap
	 */
	public Bitmap StitchImage(Bitmap mBitmap,String devicename,Image image) {
		long start = System.currentTimeMillis();
		// initial parameters
		image.devicename = devicename;
		image.width = mBitmap.getWidth();
		image.height = mBitmap.getHeight();
		// width and height are set from the bitmap before deviceFilterWithBitmap runs, and
		// disStruct is built from image after it.
		image.deviceFilterWithBitmap(mBitmap);
		
		disStruct = new DistortiondataStruct(image);
		
		final float dr = image.dr;
		final float dr2 = image.dr2;
		// The output is a fixed 1024 x 512 regardless of source size.
		int outputHeight = 512;
		int outputWidth = outputHeight*2;
		
		// initial input pixels
		fisherPixel = new int[image.width * image.height];
		mBitmap.getPixels(fisherPixel, 0, image.width, 0, 0, image.width,
				image.height);
		mBitmap.recycle();
		mBitmap = null;
		
		SphereUtil sphereUtil = new SphereUtil(outputWidth, outputHeight);

		// initial output pixels
		int[] pixels = new int[outputWidth*outputHeight];

		float distanceFactor=0;
		// The overlap comes from degree minus maskdegree: degree 200 and maskdegree 180 give 10 *
		// 512 / 180 = 28 columns.
		int OverLap=(int) ((image.degree-image.maskdegree) / 2.0f * outputHeight / 180.0f);
		for (int x2d = 0; x2d < outputWidth; x2d++) {
			for (int y2d = 0; y2d < outputHeight; y2d++) {
				sphereUtil.cal_sphere_xyz(x2d, y2d);
				int temp2 = 0;
				
				// Both circles are projected for every pixel, even where only one is used. Each
				// call rotates its own copy of sphereUtil's point.
				PointF point1 = projectFisheyePoint(sphereUtil,image,dr,
						image.yaw,image.pitch,image.roll,image.centerx,image.centery,disStruct);
				PointF point2 = projectFisheyePoint(sphereUtil,image,dr2,
						image.yaw2,image.pitch2,image.roll2,image.centerx2,image.centery2,disStruct);
				
				// points outside a circle are marked with -1
				float x1 = point1.x - image.centerx;
				float y1 = point1.y - image.centery;
				float d1 = (float) Math.sqrt((x1 * x1 + y1 * y1));
				if (d1 > dr) {
					point1.x = -1;
					point1.y = -1;
				}
				float x2 = point2.x - image.centerx2;
				float y2 = point2.y - image.centery2;
				float d2 = (float) Math.sqrt((x2 * x2 + y2 * y2));
				if (d2 > dr2) {
					point2.x = -1;
					point2.y = -1;
				}
				
				// scale from the original image size to the bitmap size; a -1 mark stays
				if (d1 <= dr) {
					// With originwidth 3840 and width 1920, x = 2000 becomes 1000.
					point1.x = image.width*point1.x/image.originwidth;
					point1.y = image.height*point1.y/image.originheight;
				}
				
				if (d2 <= dr2) {
					point2.x = image.width*point2.x/image.originwidth;
					point2.y = image.height*point2.y/image.originheight;
				}
				
				if (x2d >= outputWidth * 1/4 - OverLap && x2d <= outputWidth * 3/4 + OverLap)
				{
					// Here middle columns take the second circle and outer columns the first, the
					// opposite of the assignment in the two-bitmap method.
					if (x2d > outputWidth * 1/4 + OverLap  && x2d < outputWidth * 3/4 - OverLap) {
						// middle part: second circle only
						if (point2.x == -1 && point2.y == -1) {
							temp2 = Color.BLACK;
						}else{
							temp2 = sampleFisherPixelAt(point2.x, point2.y, image);
						}
					}
					else if (x2d >= outputWidth * 1/4 - OverLap && x2d <= outputWidth * 1/4 + OverLap
							|| x2d >= outputWidth * 3/4 - OverLap && x2d <= outputWidth * 3/4 + OverLap) {
						// overlap: blend both circles
						if (point1.x == -1 && point1.y == -1&&d2<=dr2) {
							temp2 = sampleFisherPixelAt(point2.x, point2.y, image);
						} else if (d1 < dr && point2.x == -1 && point2.y == -1) {
							temp2 = sampleFisherPixelAt(point1.x, point1.y, image);
						} else if (d1 < dr && d2<dr2) {
							int index2 = x2d - (outputWidth * 1 / 4 - OverLap);
							// With OverLap 28, column 256 - 28 + 14 gives index2 14 and factor
							// 0.25.
							distanceFactor = index2 * 1.0f / (OverLap * 2);

							if (x2d > outputWidth / 2) {
								index2 = x2d - (outputWidth * 3 / 4 - OverLap);
								distanceFactor = (index2 * 1.0f / (OverLap * 2));
								distanceFactor = 1 - distanceFactor;
							}

							int temp1 = sampleFisherPixelAt(point1.x, point1.y, image);
							int val = sampleFisherPixelAt(point2.x, point2.y, image);

							int r = (int) lerp(Color.red(temp1), Color.red(val), distanceFactor);
							int b = (int) lerp(Color.blue(temp1), Color.blue(val), distanceFactor);
							temp2 = Color.rgb(r, (int) lerp(Color.green(temp1), Color.green(val), distanceFactor), b);
						}
					}
				}else{
					// outer part: first circle only
					if (point1.x == -1 && point1.y == -1) {
						temp2 = Color.BLACK;
					}else{
						temp2 = sampleFisherPixelAt(point1.x, point1.y, image);
					}
				}
				pixels[y2d*outputWidth+x2d]=temp2;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.RGB_565);
		bitmap.setPixels(pixels, 0, outputWidth, 0, 0, outputWidth,outputHeight);
		long end = System.currentTimeMillis();
		Log.e("stitch", "end-start=" + (end - start));
		return bitmap;
	}
	
	// projects the current sphere point of sphereUtil into a fisheye circle, using the device distortion
	private PointF projectFisheyePoint(SphereUtil sphereUtil, Image image,float dr,
			float yaw, float pitch, float roll,
			int centerX,int centerY,DistortiondataStruct disStruct) {
		float x=0,y=0;
		
		// The axes and the vector are created on each call, so the rotated vector is local and
		// sphereUtil's dx, dy and dz are only read.
		Vector3 yaxis = new Vector3(0, 0, -1);
		Vector3 Paxis = new Vector3(-1, 0, 0);
		Vector3 Raxis = new Vector3(0, -1, 0);
		Vector3 sphereVecInitial = new Vector3();
		
		sphereVecInitial.x =sphereUtil.dx;
		sphereVecInitial.y =sphereUtil.dy;
		sphereVecInitial.z =sphereUtil.dz;
		// Angles are in degrees and converted here, then applied in yaw, pitch, roll order; a zero
		// angle skips its step.
		if (yaw != 0) 
		{
			sphereUtil.Rotation(yaxis,(float) Math.toRadians(yaw), sphereVecInitial);
		}
		if (pitch != 0) 
		{
			sphereUtil.Rotation(Paxis, (float) Math.toRadians(pitch),sphereVecInitial);
		}
		if (roll != 0) 
		{
			sphereUtil.Rotation(Raxis, (float) Math.toRadians(roll),sphereVecInitial);
		}
		float Theta2 = (float) Math.atan2(
				Math.sqrt(sphereVecInitial.x * sphereVecInitial.x
						+ sphereVecInitial.z * sphereVecInitial.z),
						sphereVecInitial.y);
		// The radius follows the device's distortion curve rather than a linear angle. It is the
		// curve's value at the ray's angle in degrees divided by its value at half the field of
		// view, so a ray at exactly degree / 2 lands on the rim with factor 1.
		double fraction1 = disStruct.GetDistortValue(
				(float) (Theta2 / Math.PI * 180.0), image.device);
		double fraction2 = disStruct.GetDistortValue(
				image.degree / 2.0f, image.device);
		double disFraction = (fraction1) / (fraction2);
		float RadiusFactor = (float) (disFraction );
		
		float angle = (float) Math.atan2(sphereVecInitial.z, sphereVecInitial.x);
		// These reduce to centerX + RadiusFactor * dr * cos(angle) and centerY + RadiusFactor * dr
		// * sin(angle).
		x = (float) (0.5 * (1 + RadiusFactor * Math.cos(angle)) * dr * 2 + (centerX - dr));
		y = (float) (0.5 * (1 + RadiusFactor * Math.sin(angle)) * dr * 2 + (centerY - dr));
		// A new PointF is returned on each call, so the caller can mark it with -1 without
		// affecting other pixels.
		return new PointF(x, y);
	}
	
	// computes the sphere point of output pixel (x, y) and rotates it by the image angles as given
	private Vector3 rotateSpherePoint(Vector3 sphereVecInitial,SphereUtil sphereUtil, 
			Image image,int x,int y,
			Vector3 yaxis, Vector3 Paxis, Vector3 Raxis) {
		// Overwrites sphereVecInitial with the point for (x, y) and returns that same object, so
		// callers must read the result before the next call with the same vector.
		sphereUtil.cal_sphere_xyz(x, y);
		sphereVecInitial.x =sphereUtil.dx;
		sphereVecInitial.y =sphereUtil.dy;
		sphereVecInitial.z =sphereUtil.dz;

		if (image.yaw != 0) 
		{
			// Yaw, pitch and roll go to Rotation as stored, without conversion, in that order; a
			// zero angle skips its step.
			sphereUtil.Rotation(yaxis,image.yaw, sphereVecInitial);
		}
		if (image.pitch != 0) 
		{
			sphereUtil.Rotation(Paxis,image.pitch,sphereVecInitial);
		}
		if (image.roll != 0) 
		{
			sphereUtil.Rotation(Raxis,image.roll,sphereVecInitial);
		}
		return sphereVecInitial;
	}
	
	/**
	 * Sets defaults for a bitmap holding one centred circle that fills its height. For example,
	 * 1920 x 1080 gives centre (960, 540) and dr 540.
	 */
	private Image createImageFromBitmap(Bitmap bitmap, int degree,
			float yaw, float pitch, float roll) {
		Image image =new Image();
		image.width =bitmap.getWidth();
		image.height =bitmap.getHeight();
		image.degree =degree;
		image.centerx =image.width/2;
		image.centery =image.height/2;
		image.dr =image.height/2;
		image.yaw =yaw;
		image.pitch =pitch;
		image.roll =roll;
		return image;
	}

	/**
	 * t = 0 gives a and t = 1 gives b; for a = 200, b = 100 and t = 0.25 the result is 175. Values
	 * of t outside 0 to 1 extrapolate.
	 */
	private float lerp(int a, int b, float t) {
		return (1.0f - t) * a + t * b;
	}
	
	/**
	 * Draws the whole source stretched into a new RGB_565 bitmap of the given size. The source
	 * bitmap is left untouched for the caller to recycle.
	 */
	private Bitmap scaleBitmap(Bitmap bitmap,int dstWidth,int dstHeight){
		Bitmap desBitmap = Bitmap.createBitmap(dstWidth,dstHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(desBitmap);
		Rect inRect = new Rect(0,0,bitmap.getWidth(),bitmap.getHeight());
		Rect outRect = new Rect(0,0,dstWidth,dstHeight);
		canvas.drawBitmap(bitmap, inRect, outRect, null);
		return desBitmap;
	}
	
}
