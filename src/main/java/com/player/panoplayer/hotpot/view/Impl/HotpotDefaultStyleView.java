/*
 * Builds a default-style hotspot from an inflated layout: a row of an optional left image (bgl),
 * text label and right image (bgr), with an optional path image centered below and a round
 * progress bar on top. initViews parses stylearg, sizes the row pieces and accumulates the content
 * size in sw and sh. The path image loads asynchronously, so handleLinkEvent runs once the sizes
 * are final, right away when there is no path, otherwise from onLoadingComplete. A path image with
 * crop set is split into two halves that onStateChange and switchpath swap as the play state
 * changes.
 */
package com.player.panoplayer.hotpot.view.Impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

//默认风格热点视图
public class HotpotDefaultStyleView extends AbsHotspotView implements
		QueueImageLoadingListener {
	String path, bgl, bgr, text;
	TextView textlabel;
	ImageView bglimageview, bgrimageview, pathimageview;
	int pathimageview_width;
	int pathimageview_height;
	int height, txtwidth, txtheight;
	/**
	 * Display density truncated to an int, so 1.5 becomes 1 and 2.75 becomes 2; every dp size here
	 * is multiplied by it.
	 */
	int density;
	RoundProgressBar progressBar;
	/**
	 * Parsed from hex and cast to int as an ARGB color; 0 means no background color is applied.
	 */
	long bgcolor;
	Bitmap mpathimgl, mpathimgr;
	/**
	 * Set from stylearg, then reused as a marker of the shown half: "0|0|54|54" means the right
	 * half (mpathimgr), "54|0|54|54" the left.
	 */
	String crop;
	// No initialisers on fields that initViews sets: the base constructor runs initViews before
	// they would apply.
	View view, clickView;
	HorizontalScrollView scrollview;
	RelativeLayout contentview1;

	//重载构造
	public HotpotDefaultStyleView(PanoPlayer panoplayer,
			Hotspot hotspot) {
		super(panoplayer, hotspot);
	}

	public HotpotDefaultStyleView(PanoPlayer panoplayer,
			Hotspot hotspot, String basefolder) {
		super(panoplayer, hotspot, basefolder);
	}

	@Override
	public void initViews() {
		super.initViews();
		// sw and sh accumulate the content width and height in pixels as each piece is laid out,
		// so they start from zero.
		sw = sh = 0;
		density = (int) mcontext.getResources().getDisplayMetrics().density;

		LayoutInflater inflater = (LayoutInflater) mcontext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater != null) {
			int resid = ResourceUtil.getLayoutId(mcontext, "hotspotview");
			// With attachToRoot true the inflater returns this view, so the lookups below find
			// this hotspot's own children.
			view = inflater.inflate(resid, this, true);
			scrollview = (HorizontalScrollView) view.findViewById(ResourceUtil
					.getId(mcontext, "scrolldef"));
			contentview1 = (RelativeLayout) view.findViewById(ResourceUtil
					.getId(mcontext, "contentview1"));
			clickView = view.findViewById(ResourceUtil.getId(mcontext,
					"clickhotview"));
		}

		// 解析热点区域默认样式的参数
		try {
			JSONObject jsonobj = new JSONObject(hotspot.stylearg);
			if (jsonobj.has("path")) {
				String p = jsonobj.getString("path");
				// A value starting with '/' or '\' is taken relative to basePath; anything else is
				// used as it stands.
				if (!p.startsWith("/") && !p.startsWith("\\")) {
					path = p;
				} else {
					path = basePath + p;
				}
			}
			if (jsonobj.has("bgl")) {
				String p = jsonobj.getString("bgl");
				if (!p.startsWith("/") && !p.startsWith("\\")) {
					bgl = p;
				} else {
					bgl = basePath + p;
				}
			}
			if (jsonobj.has("bgr")) {
				String p = jsonobj.getString("bgr");
				if (!p.startsWith("/") && !p.startsWith("\\")) {
					bgr = p;
				} else {
					bgr = basePath + p;
				}
			}
			if (jsonobj.has("text")) {
				text = jsonobj.getString("text");
			}
			if (jsonobj.has("bgcolor")) {
				// Example: "FF000000" parses to 4278190080, which the later int cast turns into
				// opaque black (0xFF000000).
				bgcolor = Long.parseLong(jsonobj.getString("bgcolor"), 16);
			}
			if (jsonobj.has("h")) {
				height = (int) jsonobj.getDouble("h");
				// Row height in pixels, e.g. h 20 at density 2 gives 40; without h it stays 0.
				height = height * density;
			}
			if (jsonobj.has("crop")) {
				crop = jsonobj.getString("crop");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		hotspot.copyhidden = hotspot.hidden;
		
		// 加载外观到ui
		bglimageview = (ImageView) view.findViewById(ResourceUtil.getId(
				mcontext, "bgl"));
		textlabel = (TextView) view.findViewById(ResourceUtil.getId(mcontext,
				"textlable"));

		bgrimageview = (ImageView) view.findViewById(ResourceUtil.getId(
				mcontext, "bgr"));

		pathimageview = (ImageView) view.findViewById(ResourceUtil.getId(
				mcontext, "path"));
		// 热点外观ui初始化

		progressBar = (RoundProgressBar) view.findViewById(ResourceUtil.getId(
				mcontext, "RprogressBar"));
		progressBar.setVisibility(View.GONE);

		if (bgl != null) {
			ImageLoader.getInstance().displayImage(bgl, bglimageview);
			RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
					height, height);
			// Without a path image the row is pushed down by half its height; handleLinkEvent then
			// doubles sh, so the row sits centered in a box twice its height.
			if (path == null)
				rp.topMargin = height / 2;
			bglimageview.setLayoutParams(rp);
			sh = bglimageview.getLayoutParams().height;
			sw = bglimageview.getLayoutParams().width;

			if (bgcolor != 0) {
				bglimageview.setBackgroundColor((int) bgcolor);
			}
		} else {
			bglimageview.setVisibility(View.GONE);
		}

		if (text != null) {
			textlabel.setText(text);

			Rect r = new Rect();
			Paint p = textlabel.getPaint();
			p.getTextBounds(text, 0, text.length(), r);
			txtwidth = r.width();
			txtheight = r.height();

			RelativeLayout.LayoutParams rp1 = new RelativeLayout.LayoutParams(
					txtwidth + 10 * density, height);
			textlabel.setLayoutParams(rp1);
			sh = textlabel.getLayoutParams().height;
			sw = textlabel.getLayoutParams().width + 5;
			if (bgcolor != 0) {
				textlabel.setBackgroundColor((int) bgcolor);
			}
		} else {
			textlabel.setVisibility(View.GONE);
		}

		if (bgr != null) {
			ImageLoader.getInstance().displayImage(bgr, bgrimageview);
			RelativeLayout.LayoutParams rp2 = new RelativeLayout.LayoutParams(
					height, height);
			bgrimageview.setLayoutParams(rp2);
			if (bgcolor != 0) {
				bgrimageview.setBackgroundColor((int) bgcolor);
			}
		} else {
			bgrimageview.setVisibility(View.GONE);
		}

		// With both bgl and text the row is laid out left to right. Example with height 40,
		// density 2 and 60 px of text: label at left 40, 80 wide, sw = 40 + 80 + 5 = 125; bgr then
		// sits at left 120 and sw becomes 165.
		if (bgl != null && text != null) {
			RelativeLayout.LayoutParams rp1 = new RelativeLayout.LayoutParams(
					textlabel.getLayoutParams().width,
					textlabel.getLayoutParams().height);
			rp1.leftMargin = bglimageview.getLayoutParams().width;
			if (path == null)
				rp1.topMargin = height / 2;
			textlabel.setLayoutParams(rp1);
			sh = bglimageview.getLayoutParams().height;
			sw = bglimageview.getLayoutParams().width
					+ textlabel.getLayoutParams().width + 5;

			if (bgr != null) {
				RelativeLayout.LayoutParams rp2 = new RelativeLayout.LayoutParams(
						bgrimageview.getLayoutParams().width,
						bgrimageview.getLayoutParams().height);
				rp2.leftMargin = sw - 5;
				if (path == null)
					rp2.topMargin = height / 2;
				bgrimageview.setLayoutParams(rp2);
				sw = sw + bgrimageview.getLayoutParams().width;
			}
		}

		if (path != null) {
			PLImageLoaderQueue q = new PLImageLoaderQueue(this);
			q.addqueue(path);
			q.start();
		} else {
			pathimageview.setVisibility(View.GONE);
			handleLinkEvent();
		}
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		if (imageUri != null && imageUri.equals(path)) {
			// The hotspot's own scale is applied first, then the longer side is capped at 500 px:
			// 1000×600 gets scale 0.5 and becomes 500×300.
			if (hotspot.scale != 1.0f) {
				Matrix matrix = new Matrix();
				matrix.postScale(hotspot.scale, hotspot.scale);
				Bitmap tmbitmap = Bitmap.createBitmap(loadedImage, 0, 0,
						loadedImage.getWidth(), loadedImage.getHeight(),
						matrix, true);
				loadedImage = null;
				loadedImage = tmbitmap;
				tmbitmap = null;
			}

			if (loadedImage.getWidth() > 500 || loadedImage.getHeight() > 500) {
				Matrix matrix = new Matrix();
				float scale = 0;
				if (loadedImage.getWidth() > loadedImage.getHeight()) {
					scale = 500 / (float) loadedImage.getWidth();
				} else {
					scale = 500 / (float) loadedImage.getHeight();
				}
				matrix.postScale(scale, scale);

				Bitmap tmbitmap = Bitmap.createBitmap(loadedImage, 0, 0,
						loadedImage.getWidth(), loadedImage.getHeight(),
						matrix, true);
				loadedImage = null;
				loadedImage = tmbitmap;
				tmbitmap = null;
			}
			
			//音频切换根据根据次方法实现,类似gif效果
			if (crop != null) {
				Matrix matrix = new Matrix();
				mpathimgl = Bitmap.createBitmap(loadedImage, 0, 0,
						loadedImage.getWidth() / 2, loadedImage.getHeight(),
						matrix, true);

				mpathimgr = Bitmap.createBitmap(loadedImage,
						loadedImage.getWidth() / 2, 0,
						loadedImage.getWidth() / 2, loadedImage.getHeight(),
						matrix, true);

				if (state != UIState.Start && state != UIState.Resume) {
					loadedImage = null;
					loadedImage = mpathimgl;
					crop = "54|0|54|54";
				} else {
					loadedImage = null;
					loadedImage = mpathimgr;
					crop = "0|0|54|54";
				}
			}

			pathimageview_width = loadedImage.getWidth() * density;
			pathimageview_height = loadedImage.getHeight() * density;

			RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
					pathimageview_width, pathimageview_height);
			pathimageview.setLayoutParams(rp);
			pathimageview.setImageBitmap(loadedImage);

			// hotspot.alpha 0..1 maps to 0..255, e.g. 0.5 gives 127; setImageAlpha needs API 16,
			// so the alpha is not applied below it.
			int alpha = (int) (hotspot.alpha * 255);
			if (Build.VERSION.SDK_INT >= 16) {
				pathimageview.setImageAlpha(alpha);
			}

			handleLinkEvent();
		}

	}

	@Override
	public void SetMaskProcess(int progress) {
		// Progress is drawn against a fixed maximum of 3000; zero or negative hides the bar.
		if (progress > 0) {
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setMax(3000);
			progressBar.setProgress(progress);
		} else {
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Toggles between the two halves; does nothing until both halves exist.
	 */
	public void switchpath() {
		if (mpathimgl == null || mpathimgr == null) {
			return;
		}
		if (crop != null && crop.equals("0|0|54|54")) {
			pathimageview.setImageBitmap(mpathimgl);
			crop = "54|0|54|54";

		} else if (crop != null && crop.equals("54|0|54|54")) {
			pathimageview.setImageBitmap(mpathimgr);
			crop = "0|0|54|54";
		}
	}

	/**
	 * The right half of a cropped path image shows while the hotspot's music plays, the left half
	 * otherwise.
	 */
	@Override
	public void onStateChange(UIState newState) {
		state = newState;
		// Switches only when the play state and the shown half disagree: playing while
		// "54|0|54|54" (left) shows switches to the right. Before both halves exist, switchpath
		// returns at once.
		if ((newState == UIState.Start || newState == UIState.Resume) != "0|0|54|54".equals(crop))
			switchpath();
	}

	private void handleLinkEvent() {
		int w = sw;
		int h = sh;

		if (sw != 0 && path != null) {
			// path居中在bgl,textlable,bgr之下方
			int posx = (sw - pathimageview_width) / 2;
			RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
					pathimageview_width, pathimageview_height);
			rp.leftMargin = posx;
			rp.topMargin = h;
			pathimageview.setLayoutParams(rp);
		}

		if (path != null) {
			sw = sw + pathimageview_width;
			sh = sh + pathimageview_height;
		}

		RelativeLayout.LayoutParams rp3 = null;
		if (text != null || bgl != null) {
			if (path != null) {
				// With a path image the progress bar is a square twice the row height; without one
				// it is a square as tall as the doubled box, centered across sw.
				rp3 = new RelativeLayout.LayoutParams(height * 2, height * 2);
				rp3.leftMargin = (sw - pathimageview_width) / 2 - height;
			} else {
				// 没有path的情况
				sh = sh * 2;
				rp3 = new RelativeLayout.LayoutParams(sh, sh);
				rp3.leftMargin = (sw - sh) / 2;
			}
		} else {
			// 没有text和bgl的情况
			rp3 = new RelativeLayout.LayoutParams(29 * density, 29 * density);
			// Neither text nor bgl: a 29-density-unit square centered in the content; where the
			// content is narrower it takes width sw at left 0, where lower height sh at top 0, the
			// later check replacing the earlier.
			rp3.leftMargin = (int) ((sw - 29 * density) * 0.5f);
			rp3.topMargin = (int) ((sh - 29 * density) * 0.5f);

			if (sw - 29 * density < 0) {
				rp3 = new RelativeLayout.LayoutParams(sw, 29 * density);
				rp3.leftMargin = 0;
			}
			if (sh - 29 * density < 0) {
				rp3 = new RelativeLayout.LayoutParams(29 * density, sh);
				rp3.topMargin = 0;
			}
		}

		// 设置mask loding
		progressBar.setCircleColor(Color.DKGRAY);
		progressBar.setTextSize(30);
		progressBar.setRoundWidth(7);
		progressBar.setLayoutParams(rp3);

		RelativeLayout.LayoutParams rp2 = new RelativeLayout.LayoutParams(sw,
				sh);
		scrollview.setLayoutParams(rp2);

		RelativeLayout.LayoutParams rp1 = new RelativeLayout.LayoutParams(sw,
				sh);
		contentview1.setLayoutParams(rp1);

		if (hotspot.yoffset != 0) {
			// Half the content height plus the hotspot's yoffset in density units, e.g. sh 100,
			// yoffset 5, density 2 gives 60; a zero yoffset leaves the value set elsewhere.
			yoffset = sh / 2 + hotspot.yoffset * density;
		}
	}
}
