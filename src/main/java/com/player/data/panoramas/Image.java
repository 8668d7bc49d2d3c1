/*
 * Holds one panorama image's calibration and turns it into lens parameters and a renderer choice.
 * Each deviceFilter method first runs Parser on the biaoding string, which passes this image to a
 * device-specific parser, then applies per-device setup: a default or rescaled circle for devices
 * 1 and 11, a detected circle for 360, fixed Theta S tables for 2003, angle offsets for 2004 and a
 * centred circle for others. getGLSphereModel then reads device, lenParam, degree and rectdata to
 * pick the renderer. The methods shown only append to lenParam, so lens 0 is whichever entry was
 * added first.
 */
package com.player.data.panoramas;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.player.render.DistortionRenderer;
import com.player.render.FourLensDistortionRenderer;
import com.player.render.FisheyeModel;
import com.player.render.GLSphereDistortion;
import com.player.render.GLSphereStandard;
import com.player.render.GLSphereTexture;
import com.player.render.PanoRenderer;
import com.player.data.panoramas.deviceparse.DetuF4DescriptorParse;
import com.player.data.panoramas.deviceparse.DetuF4Parse;
import com.player.data.panoramas.deviceparse.DetuSpheresParse;
import com.player.data.panoramas.deviceparse.DetuTwinsParse;
import com.player.data.panoramas.deviceparse.Insta360Parse;
import com.player.util.DLog;
import com.player.util.GLDeviceImageInfo;
import com.player.util.structs.CircleStruct;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class Image {
    private static final String TAG = Image.class.getSimpleName();

    /**
     * Device code handled by sphere360device, apart from 1 and 11, and counted as single fisheye
     * in getGLSphereModel.
     */
    public static final int DEVICE_SPHERE360 = 360;

    public String url;
    public String type;
    /**
     * Calibration text that both deviceFilter methods pass to Parser; how it is read depends on
     * device.
     */
    public String biaoding;
    /**
     * Any value above 0 makes getGLSphereModel choose the single fisheye renderer unless an
     * earlier check matched; sphere360device replaces 0 with 180.
     */
    public float degree;
    public float maskdegree = 0f;
    public float gamma = 1.776f;
    public PointF texturerange = new PointF(1f, 1f);
    public boolean ismanual_cut_3d = false;
    public int manual_cutline_3d = 0;
    public boolean harddecompress = true;

    /**
     * Per-lens circles and angles, read by index 0 and 1, so code calling get(0) or get(1) needs
     * those entries present.
     */
    public List<LenParam> lenParam = new ArrayList<LenParam>();
    /**
     * Selects the parser, the lens setup and the renderer; 0 makes deviceFilterWithBitmap return
     * at once.
     */
    public int device;
    public String devicename;

    public String rectdata;
    public int width = 0;
    public int height = 0;
    /**
     * Size at which the circle in lenParam was measured; when either is non-zero, devices 1 and 11
     * rescale lens 0 from it to width.
     */
    public int originwidth = 0;
    public int originheight = 0;

    public int label = 0;
    public float rx = 0;
    public float ry = 0;
    public float rz = 0;
    public int panow = 0;
    public int panoh = 0;
    public float hd = 0f;
    public float ve = 0f;
    public float sg = 0f;
    public float st = 0f;
    /**
     * Scaled with image width by the sphere defaults at 160 per 4032 pixels, so a 2016-pixel-wide
     * image gets 80.
     */
    public int public_errand = 100;
    /** Set when an F4 recording is replayed. */
    public boolean isreplay_f4 = false;
    /** The lens data flattened per lens (lens 1 to 4), as GLConvertImage and some renderers read it. */
    public int centerx, centery, dr, centerx2, centery2, dr2, centerx3, centery3, dr3, centerx4, centery4, dr4;
    public float yaw, pitch, roll, yaw2, pitch2, roll2, yaw3, pitch3, roll3, yaw4, pitch4, roll4;
    public float a, b, c, d;
    public boolean isfixed = false;
    /** 1 decodes video in hardware. */
    public int mediacodec = 1;

    /**
     * Finds the lens circle in a bitmap for devices 1, 11 and 360.
     */
    GLDeviceImageInfo glImageInfo = new GLDeviceImageInfo();

    /**
     * Default lens parameters for the sphere800 device, derived from the image size.
     */
    public void sphere800device() {
        degree = 236f;
        LenParam mLenp = new LenParam();
        // Records the current size as the calibration size, so a later deviceFilter call on these
        // values takes the rescale branch.
        originheight = height;
        originwidth = width;
        // Half the height less 50 pixels per 4032 of width: for 4032x3024 that is 1512 - 50 =
        // 1462, centred at (2016, 1512); height / 2 is integer division before the float
        // subtraction.
        mLenp.dr = (int) (height / 2 - width * 1.0f / 4032 * 50f);
        mLenp.centerx = width / 2;
        mLenp.centery = height / 2;
        this.lenParam.add(mLenp);
        public_errand = (int) (width / 4032f * 160);
    }

    public void sphere360device() {
        // A degree already set, for example by parsing, is kept; only 0 becomes 180.
        if (degree == 0) {
            degree = 180;
        }

        LenParam mLenp = new LenParam();
        // Unlike sphere800device the radius comes from the width and the origin size is not set;
        // width 4032 gives 2016 - 50 = 1966. Callers then overwrite lens 0 with the detected or
        // given circle.
        mLenp.dr = (int) (width / 2 - width * 1.0f / 4032 * 50);
        mLenp.centerx = width / 2;
        mLenp.centery = height / 2;
        this.lenParam.add(mLenp);
        public_errand = (int) (width / 4032f * 160);
    }

    public void setDevicename(String devicename) {
        this.devicename = devicename;
    }

    /**
     * @param bitmap image used to locate the lens circle where the device needs it
     */
    public void deviceFilterWithBitmap(Bitmap bitmap) {
        // Returns before parsing, leaving lenParam untouched and logging nothing.
        if (device == 0) {
            return;
        }

        // Parsing runs first, so lenParam may already hold parsed lenses when the switch below
        // appends or edits; the result only gates device 2004.
        boolean parsed = Parser(biaoding);
        switch (device) {
            case 1:
            case 11:
                // Both sizes zero means no calibration size is known, so the default lens is added
                // and lens 0 is overwritten with the detected circle; otherwise lens 0 must
                // already exist, normally from parsing.
                if (originheight == 0 && originwidth == 0) {
                    sphere800device();
                    CircleStruct c = glImageInfo.getDeviceImageInfo(bitmap, this);
                    lenParam.get(0).centerx = (int) c.cx;
                    lenParam.get(0).centery = (int) c.cy;
                    lenParam.get(0).dr = (int) c.dr;
                } else {
                    // Scales x, y and radius by the width ratio only; a circle at (2016, 1512)
                    // radius 1462 measured at 4032 becomes (1008, 756) radius 731 for width 2016.
                    float errand = 1f * width / originwidth;
                    lenParam.get(0).centerx = (int) (lenParam.get(0).centerx * errand);
                    lenParam.get(0).centery = (int) (lenParam.get(0).centery * errand);
                    lenParam.get(0).dr = (int) (lenParam.get(0).dr * errand);
                    // The circle is now in this image's pixels, so the model must not rescale it.
                    originwidth = width;
                    originheight = height;
                }
                break;
            case DEVICE_SPHERE360:
                // The default lens is appended, then lens 0 is overwritten with the detected
                // circle.
                sphere360device();
                CircleStruct c = glImageInfo.getDeviceImageInfo(bitmap, this);
                lenParam.get(0).centerx = (int) c.cx;
                lenParam.get(0).centery = (int) c.cy;
                lenParam.get(0).dr = (int) c.dr;
                break;
            case 2002:
                sphereDetutwinsdevice();
                break;
            case 2003:
                sphereThetasdevice(bitmap);
                break;
            case 2004:
                // The offsets are only applied when parsing succeeded, since they edit lenses 0
                // and 1 in place.
                if (parsed) sphereInsta360device();
                break;
            default:
                // Every other device, including 4001 and 2005, appends one circle centred in the
                // image with radius half the height; 1920x960 gives centre (960, 480) and radius
                // 480.
                LenParam lenParam = new LenParam();

                lenParam.dr = height / 2;
                lenParam.centerx = width / 2;
                lenParam.centery = height / 2;
                this.lenParam.add(lenParam);
                break;
        }
        // Success here only means lenParam is non-empty, whether from parsing or from defaults.
        if (this.lenParam.size() > 0) {
            DLog.i(TAG, "获取标定数据成功  !!!");
            DLog.i(TAG, "标定数结果:" + this.lenParam.get(0).toString());
        } else {
            DLog.i(TAG, "自动找圆失败  !!!");
        }
    }

    /**
     * @param cs lens circle used where the device needs it
     */
    public void deviceFilterWithCircleStruct(CircleStruct cs) {
        // Same device handling as deviceFilterWithBitmap with the circle supplied by the caller,
        // but device 0 is not skipped and falls to the default centred lens, Theta S keeps the
        // stored width and height, and nothing is logged afterwards.
        boolean parsed = Parser(biaoding);
        switch (device) {
            case 1:
            case 11:
                if (originheight == 0 && originwidth == 0) {
                    sphere800device();
                    lenParam.get(0).centerx = (int) cs.cx;
                    lenParam.get(0).centery = (int) cs.cy;
                    lenParam.get(0).dr = (int) cs.dr;
                } else {
                    float errand = 1f * width / originwidth;
                    lenParam.get(0).centerx = (int) (lenParam.get(0).centerx * errand);
                    lenParam.get(0).centery = (int) (lenParam.get(0).centery * errand);
                    lenParam.get(0).dr = (int) (lenParam.get(0).dr * errand);
                    // The circle is now in this image's pixels, so the model must not rescale it.
                    originwidth = width;
                    originheight = height;
                }
                break;
            case DEVICE_SPHERE360:
                sphere360device();
                lenParam.get(0).centerx = (int) cs.cx;
                lenParam.get(0).centery = (int) cs.cy;
                lenParam.get(0).dr = (int) cs.dr;
                break;
            case 2002:
                sphereDetutwinsdevice();
                break;
            case 2003:
                sphereThetasdevice();
                break;
            case 2004:
                if (parsed) sphereInsta360device();
                break;
            default:
                LenParam lenParam = new LenParam();

                lenParam.dr = height / 2;
                lenParam.centerx = width / 2;
                lenParam.centery = height / 2;
                this.lenParam.add(lenParam);
                break;
        }
    }

    /**
     * Fixed lens parameters for the Theta S device.
     */
    public void sphereThetasdevice() {
        this.devicename = "thetas";
        LenParam mLenl = new LenParam(), mLenr = new LenParam();
        rz = -90;
        // Calibration size equals the current size, so devices using it see no rescaling.
        originwidth = width;
        originheight = height;
        degree = 188.6f;
        maskdegree = 186.6f;

        mLenl.yaw = -180f;
        mLenl.pitch = 89.300f;
        mLenl.roll = 90.898f;

        mLenr.yaw = 0.200f;
        mLenr.pitch = -85.200f;
        mLenr.roll = -90.688f;
        // Only widths 1920, 1280 and 32 have tables; any other width leaves both lenses at centre
        // 0 and radius 0 and panow, panoh unchanged.
        if (width == 1920) {
            mLenl.centerx = 471;
            mLenl.centery = 480;
            mLenl.dr = 445;

            mLenr.centerx = 1449;
            mLenr.centery = 477;
            mLenr.dr = 445;

            panoh = 960;
            panow = 1920;
        } else if (width == 1280) {
            mLenl.centerx = 314;
            mLenl.centery = 320;
            mLenl.dr = 297;

            mLenr.centerx = 967;
            mLenr.centery = 318;
            mLenr.dr = 297;

            panoh = 640;
            panow = 1280;
        } else if (width == 32) {
            mLenl.centerx = 16;
            mLenl.centery = 16;
            mLenl.dr = 15;

            mLenr.centerx = 48;
            mLenr.centery = 16;
            mLenr.dr = 15;

            panoh = 32;
            panow = 64;
        }

        lenParam.add(mLenl);
        lenParam.add(mLenr);
    }

    /**
     * Same tables as sphereThetasdevice(), but width and height are first read from the bitmap, so
     * the bitmap must be non-null and its width picks the table.
     */
    public void sphereThetasdevice(Bitmap mbitmap) {
        this.devicename = "thetas";
        LenParam mLenl = new LenParam(), mLenr = new LenParam();
        rz = -90;
        width = mbitmap.getWidth();
        height = mbitmap.getHeight();
        originwidth = width;
        originheight = height;
        degree = 188.6f;
        maskdegree = 186.6f;

        mLenl.yaw = -180f;
        mLenl.pitch = 89.300f;
        mLenl.roll = 90.898f;

        mLenr.yaw = 0.200f;
        mLenr.pitch = -85.200f;
        mLenr.roll = -90.688f;

        // 注意 panoh 和 panow 高低比例
        if (width == 1920) {
            mLenl.centerx = 471;
            mLenl.centery = 480;
            mLenl.dr = 445;

            mLenr.centerx = 1449;
            mLenr.centery = 477;
            mLenr.dr = 445;

            panoh = 960;
            panow = 1920;
        } else if (width == 1280) {
            mLenl.centerx = 314;
            mLenl.centery = 320;
            mLenl.dr = 297;

            mLenr.centerx = 967;
            mLenr.centery = 318;
            mLenr.dr = 297;

            panoh = 640;
            panow = 1280;
        } else if (width == 32) {
            mLenl.centerx = 16;
            mLenl.centery = 16;
            mLenl.dr = 15;

            mLenr.centerx = 48;
            mLenr.centery = 16;
            mLenr.dr = 15;

            panoh = 32;
            panow = 64;
        }

        lenParam.add(mLenl);
        lenParam.add(mLenr);
    }

    /**
     * Adds fixed offsets to the two parsed lenses: lens 0 yaw +180, both rolls -90, lens 0 pitch
     * +90 and lens 1 pitch -90. Values change in place, so each call adds the offsets again, and
     * at least two lenses must exist.
     */
    public void sphereInsta360device() {
        this.devicename = "insta360";
        {
            lenParam.get(0).yaw = lenParam.get(0).yaw + 180;
            lenParam.get(0).roll = lenParam.get(0).roll - 90;
            lenParam.get(1).roll = lenParam.get(1).roll - 90;
            lenParam.get(0).pitch += 90;
            lenParam.get(1).pitch -= 90;
        }
    }

    /**
     * Only names the device; its lenses come from parsing.
     */
    public void sphereDetutwinsdevice() {
        this.devicename = "detutwins";
    }

    /**
     * Chooses the GL model for this image's device and lens data.
     */
    public PanoRenderer getGLSphereModel() {
        PanoRenderer mSphere;

        // Order matters: 4001 and 2005 are above 2000, so they are tested before the dual-lens
        // check; device 2003, or any image whose second lens has centerx above 0, gets
        // DistortionRenderer.
        if (device == 4001) {
            mSphere = new FourLensDistortionRenderer();
        } else if (device == 2005) {// 鱼眼相机
            mSphere = new FisheyeModel();
        } else if (device > 2000 || (lenParam.size() > 1 && lenParam.get(1).centerx > 0)) { // 双鱼眼
            mSphere = new DistortionRenderer();
        } else if (degree > 0 || this.device == 1 || this.device == DEVICE_SPHERE360 || this.device == 11) { // 单鱼眼
            mSphere = new GLSphereDistortion();
        } else if (rectdata != null && !rectdata.equals("")) { // 图片映射
            mSphere = new GLSphereTexture();
        } else { // 标准球
            mSphere = new GLSphereStandard();
        }
        return mSphere;
    }

    /**
     * Returns true only when the device's parser accepts data; devices with no parser here, such
     * as 360 and 2003, get false, and a ParseException also gives false.
     */
    public boolean Parser(String data) {
        boolean isSuc = false;

        try {
            switch (device) {
                case 1:
                case 11:
                    isSuc = new DetuSpheresParse().parse(this, data);// 读取获得标定数据
                    break;
                case 2002:
                    isSuc = new DetuTwinsParse().parse(this, data);
                    break;
                case 2004:
                    isSuc = new Insta360Parse().parse(this, data);
                    break;
                case 4001:
                    isSuc = new DetuF4Parse().parse(this, data);
                    // The older F4 cameras write the "f4_" form, which this other parser reads.
                    if (!isSuc) isSuc = new DetuF4DescriptorParse().parse(this, data);
                    break;
                default:
                    break;
            }
        } catch (ParseException e) {
            DLog.e(Image.class.getSimpleName(), "标注数据为空 或 不是 纯 数字");
            DLog.e(Image.class.getSimpleName(), e);
            isSuc = false;
        }

        if (isSuc && lenParam.size() > 0) {
            DLog.i(TAG, "获取标定数据成功  !!!");
            DLog.i(TAG, "标定数结果:" + this.lenParam.get(0).toString());
        } else {
            DLog.i(TAG, "获取标定数据失败  !!!");
        }

        return isSuc;
    }

    @Override
    public String toString() {
        // Debug dump of the main fields; lens entries follow the label, which reads "null" when
        // the list is empty.
        String str = "\n  image:\n";
        str += "  url = " + this.url + "\n";
        str += "  type = " + this.type + "\n";
        str += "  biaoding = " + this.biaoding + "\n";
        str += "  degree = " + this.degree + "\n";
        str += "  maskdegree = " + this.maskdegree + "\n";
        str += "  device = " + this.device + "\n";
        str += "  rectdata = " + this.rectdata + "\n";
        str += "  width = " + this.width + "\n";
        str += "  height = " + this.height + "\n";
        str += "  originwidth = " + this.originwidth + "\n";
        str += "  originheight = " + this.originheight + "\n";

        str += "  label = " + this.label + "\n";
        str += "  rx = " + this.rx + "\n";
        str += "  ry = " + this.ry + "\n";
        str += "  rz = " + this.rz + "\n";
        str += "  panow = " + this.panow + "\n";
        str += "  panoh = " + this.panoh + "\n";
        str += "  hd = " + this.hd + "\n";
        str += "  ve = " + this.ve + "\n";
        str += "  sg = " + this.sg + "\n";
        str += "  st = " + this.st + "\n";
        str += " lenParam = " + (this.lenParam.isEmpty() ? "null" : "");
        for (LenParam len : this.lenParam) {
            str += len.toString();
        }
        return str;
    }

}
