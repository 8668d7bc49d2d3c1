/*
 * Reads a two-lens descriptor whose first field, 2, 3, 4 or 6, is the label that decides how the
 * rest of the descriptor is laid out. Fields 1 to 6 and 7 to 12 fill the two LenParams, and fields
 * 13 and 14 the source size. The remaining fields fill degree and maskdegree and, depending on the
 * label, the pano size, the shared hd, ve, sg and st, or per-lens a, b and c. A final switch
 * writes fixed values for label 2 and reads field 17 into c for label 4.
 */
package com.player.data.panoramas.deviceparse;

import android.util.Log;

import com.player.data.panoramas.Image;
import com.player.data.panoramas.LenParam;
import com.player.util.PLMath;

import java.text.ParseException;

public class DetuTwinsDescriptorParse implements IDeviceParse {
	@Override
	public boolean parse(Image imgdata, String desc) throws ParseException {

		if (desc == null) {
			Log.e("DetuTwinsParse", "detutwins infodata is null");
			return false;
		}

		if (!desc.startsWith("2_") && !desc.startsWith("3_") && !desc.startsWith("4_") && !desc.startsWith("6_")) {
			Log.e("DetuTwinsParse", "detutwins infodata is error");
			return false;
		}
		String[] str = null;
		if (desc.contains("_")) {
			str = desc.split("_");
		}

		// 18 fields is the smallest count of any label. The count for each label is checked
		// below.
		if (str.length < 18) {
			Log.i("DetuTwinsParse", "detutwins infodata length smaller than 18");
			return false;
		}

		// The label is read as a float here but as an int below, so "2.0" passes this check
		// yet may give a different imgdata.label.
		int labelnum = (int) PLMath.string2Float(str[0]);
		if (labelnum < 2) {
			return false;
		}
		// Label 6 reads up to index 26, label 4 up to 17, and the others up to 18.
		if (str.length < (labelnum == 6 ? 27 : (labelnum == 4 ? 18 : 19))) {
			return false;
		}

		// Calling removeAll with the list itself empties it. This runs only after every check has
		// passed, so a rejected descriptor keeps the old entries, and a successful one leaves just
		// the two new ones.
		imgdata.lenParam.removeAll(imgdata.lenParam);

		LenParam param1 = new LenParam(); // for fisheye
		LenParam param2 = new LenParam(); // for fisheye

		imgdata.label = PLMath.string2Int(str[0]);
		param1.dr = PLMath.string2Int(str[1]);
		param1.centerx = PLMath.string2Int(str[2]);
		param1.centery = PLMath.string2Int(str[3]);
		param1.yaw = PLMath.string2Float(str[4]);
		param1.pitch = PLMath.string2Float(str[5]);
		param1.roll = PLMath.string2Float(str[6]);

		param2.dr = PLMath.string2Int(str[7]);
		param2.centerx = PLMath.string2Int(str[8]);
		param2.centery = PLMath.string2Int(str[9]);
		param2.yaw = PLMath.string2Float(str[10]);
		param2.pitch = PLMath.string2Float(str[11]);
		param2.roll = PLMath.string2Float(str[12]);

		imgdata.originwidth = PLMath.string2Int(str[13]);
		imgdata.originheight = PLMath.string2Int(str[14]);

		if (imgdata.label == 4) {
			imgdata.degree = PLMath.string2Float(str[15]);
			imgdata.maskdegree = PLMath.string2Float(str[16]);
		} else if (imgdata.label == 6) {
			// The chained assignment gives both lenses the same value.
			param1.hd = param2.hd = PLMath.string2Float(str[15]);
			param1.ve = param2.ve = PLMath.string2Float(str[16]);
			param1.sg = param2.sg = PLMath.string2Float(str[17]);
			param1.st = param2.st = PLMath.string2Float(str[18]);

			param1.a = PLMath.string2Float(str[19]);
			param1.b = PLMath.string2Float(str[20]);
			param1.c = PLMath.string2Float(str[21]);

			param2.a = PLMath.string2Float(str[22]);
			param2.b = PLMath.string2Float(str[23]);
			param2.c = PLMath.string2Float(str[24]);

			imgdata.degree = PLMath.string2Float(str[25]);
			imgdata.maskdegree = PLMath.string2Float(str[26]);
		} else {
			// Labels other than 4 and 6 read the pano size here, so degree and maskdegree sit two
			// fields later than for label 4.
			imgdata.panow = PLMath.string2Int(str[15]);
			imgdata.panoh = PLMath.string2Int(str[16]);

			imgdata.degree = PLMath.string2Float(str[17]);
			imgdata.maskdegree = PLMath.string2Float(str[18]);
		}
		switch (imgdata.label) {
		case 2:
			// Label 2 ignores any a, b or c in the descriptor and sets the same fixed values, plus
			// d and e, on both lenses.
			param1.a = 1.014f;
			param2.a = 1.014f;
			param1.b = -7.455f;
			param2.b = -7.455f;
			param1.c = 8.474f;
			param2.c = 8.474f;
			param1.d = 0.0183f;
			param2.d = 0.0183f;
			param1.e = 0.0007f;
			param2.e = 0.0007f;
			break;
		case 3:
			break;
		case 4:
			// For label 4, both lenses share c from field 17, the field right after maskdegree.
			param1.c = PLMath.string2Float(str[17]);
			param2.c = param1.c;
			break;
		case 6:
			break;
		default:
			break;
		}

		imgdata.lenParam.add(param1);
		imgdata.lenParam.add(param2);

		Log.i("DetuTwinsParse", "detutwins info_data parse success");
		return true;
	}

}
