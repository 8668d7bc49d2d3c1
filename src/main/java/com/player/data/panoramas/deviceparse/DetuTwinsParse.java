/*
 * Parses an underscore-separated info string, labelled 2, 3, 4 or 6 by its first field, into two
 * lens parameter sets and several Image fields. The label is checked before anything is written.
 * It sets the required field count, how fields 15 onward are read and where the distortion terms
 * come from. The two new lenses then replace the Image's lens list.
 */
package com.player.data.panoramas.deviceparse;

import android.util.Log;

import com.player.data.panoramas.Image;
import com.player.data.panoramas.LenParam;
import com.player.util.PLMath;

import java.text.ParseException;

public class DetuTwinsParse implements IDeviceParse {

	@Override
	public boolean parse(Image imgdata, String msg) throws ParseException {
		if (msg == null) {
			Log.e("DetuTwinsParse", "detutwins infodata is null");
			return false;
		}
		if (msg.startsWith("2_") == false && msg.startsWith("3_") == false && msg.startsWith("4_") == false && msg.startsWith("6_") == false) {

			Log.e("DetuTwinsParse", "detutwins infodata is error");
			return false;
		}

		String para[] = null;

		para = msg.split("_");
		if (para.length < 18) {
			Log.i("DetuTwinsParse", "detutwins infodata length smaller than 18");
			return false;
		}
		if ((int) PLMath.string2Float(para[0]) < 2)
			return false;
		int deviceLabel = PLMath.string2Int(para[0]);
		// Label 6 needs 27 fields, label 4 needs 18 and the others need 19, one past the highest
		// index each reads. A "6_" string with 20 fields passes the check against 18 but fails
		// here.
		int requiredLength = deviceLabel == 6 ? 27 : (deviceLabel == 4 ? 18 : 19);
		if (para.length < requiredLength) {
			Log.i("DetuTwinsParse", "detutwins infodata length smaller than " + requiredLength);
			return false;
		}
		imgdata.lenParam.removeAll(imgdata.lenParam);

		LenParam lenParam1 = new LenParam();
		LenParam lenParam2 = new LenParam();
		// device type
		imgdata.label = PLMath.string2Int(para[0]);
		// len1 params
		lenParam1.dr = PLMath.string2Int(para[1]);
		lenParam1.centerx = PLMath.string2Int(para[2]);
		lenParam1.centery = PLMath.string2Int(para[3]);
		lenParam1.yaw = PLMath.string2Float(para[4]);
		lenParam1.pitch = PLMath.string2Float(para[5]);
		lenParam1.roll = PLMath.string2Float(para[6]);
		// len2 params
		lenParam2.dr = PLMath.string2Int(para[7]);
		lenParam2.centerx = PLMath.string2Int(para[8]);
		lenParam2.centery = PLMath.string2Int(para[9]);
		lenParam2.yaw = PLMath.string2Float(para[10]);
		lenParam2.pitch = PLMath.string2Float(para[11]);
		lenParam2.roll = PLMath.string2Float(para[12]);

		imgdata.originwidth = PLMath.string2Int(para[13]);
		imgdata.originheight = PLMath.string2Int(para[14]);

		// 一些度数
		if (imgdata.label == 4) {
			imgdata.degree = PLMath.string2Float(para[15]);
			imgdata.maskdegree = PLMath.string2Float(para[16]);
		} else if (imgdata.label == 6) {
			imgdata.hd = PLMath.string2Float(para[15]);
			imgdata.ve = PLMath.string2Float(para[16]);
			imgdata.sg = PLMath.string2Float(para[17]);
			imgdata.st = PLMath.string2Float(para[18]);
			// 畸变参数
			lenParam1.a = PLMath.string2Float(para[19]);
			lenParam1.b = PLMath.string2Float(para[20]);
			lenParam1.c = PLMath.string2Float(para[21]);
			lenParam2.a = PLMath.string2Float(para[22]);
			lenParam2.b = PLMath.string2Float(para[23]);
			lenParam2.c = PLMath.string2Float(para[24]);
			imgdata.degree = PLMath.string2Float(para[25]);
			imgdata.maskdegree = PLMath.string2Float(para[26]);
		} else {
			imgdata.panow = PLMath.string2Int(para[15]);
			imgdata.panoh = PLMath.string2Int(para[16]);
			imgdata.degree = PLMath.string2Float(para[17]);
			imgdata.maskdegree = PLMath.string2Float(para[18]);
		}

		// Label 2 overwrites a, b and c and sets d and e on both lenses with fixed values. Label 4
		// gives both lenses the single c from field 17. Labels 3 and 6 keep what the branch above
		// or a new LenParam left.
		switch (imgdata.label) {
		case 2:
			// twins device distortion param setting

			lenParam1.a = 1.014f;
			lenParam2.a = 1.014f;

			lenParam1.b = -7.455f;
			lenParam2.b = -7.455f;

			lenParam1.c = 8.474f;
			lenParam2.c = 8.474f;
			lenParam1.d = 0.0183f;
			lenParam2.d = 0.0183f;
			lenParam1.e = 0.0007f;
			lenParam2.e = 0.0007f;
			break;
		case 4:

			lenParam1.c = PLMath.string2Float(para[17]);
			lenParam2.c = lenParam1.c;
			break;
		default:
			break;

		}
		// Expresses sg and st as fractions of the original height and width; for example, sg 300
		// with originheight 1500 becomes 0.2.
		imgdata.sg /= imgdata.originheight;
		imgdata.st /= imgdata.originwidth;
		// Order matters to readers of the list: index 0 is the lens from fields 1 to 6, index 1
		// the lens from fields 7 to 12.
		imgdata.lenParam.add(lenParam1);
		imgdata.lenParam.add(lenParam2);

		Log.i("DetuTwinsParse", "detutwins info_data parse success");

		return true;
	}

}
