/*
 * Reads a descriptor whose text starts with "2" into two LenParams, using the same 15-field layout
 * as the first fields of the twins descriptor: the label, then dr, center, yaw, pitch and roll for
 * each lens, then the source size. Everything else is fixed: degree, maskdegree, a to e for both
 * lenses, and rz.
 */
package com.player.data.panoramas.deviceparse;

import android.util.Log;

import com.player.data.panoramas.Image;
import com.player.data.panoramas.LenParam;
import com.player.util.PLMath;

import java.text.ParseException;

public class Insta360Parse implements IDeviceParse {

	@Override
	public boolean parse(Image imgdata, String desc) throws ParseException {
		if (desc == null) {
			return false;
		}

		// Only the first character is checked, so a first field such as "20" is also accepted.
		if ( !desc.startsWith("2")) {
			return false;
		}

		String[] str = null;
		if (desc.contains("_")) {
			str = desc.split("_");
		}

		// Index 14 is read, so 15 fields are needed.
		if (str == null || str.length < 15) {
			Log.i("Insta360Parse", "Insta360 infodata length smaller than 15");
			return false;
		}

		LenParam f =  new LenParam();
		LenParam b = new LenParam();
		
		imgdata.label = PLMath.string2Int(str[0]);
		f.dr = PLMath.string2Int(str[1]);
		f.centerx = PLMath.string2Int(str[2]);
		f.centery = PLMath.string2Int(str[3]);
		f.yaw = PLMath.string2Float(str[4]);
		f.pitch = PLMath.string2Float(str[5]);
		f.roll = PLMath.string2Float(str[6]);
		
		b.dr = PLMath.string2Int(str[7]);
		b.centerx = PLMath.string2Int(str[8]);
		b.centery = PLMath.string2Int(str[9]);
		b.yaw = PLMath.string2Float(str[10]);
		b.pitch = PLMath.string2Float(str[11]);
		b.roll = PLMath.string2Float(str[12]);
		
		imgdata.originwidth = PLMath.string2Int(str[13]);
		imgdata.originheight = PLMath.string2Int(str[14]);
		
		imgdata.degree = 236f;
		imgdata.maskdegree = 192f;


		f.a = 1.0140f;
		b.a = 1.0140f;

		// These fixed values match the twins label-2 set except for b.
		f.b = -5.9550f;
		b.b = -5.9550f;

		f.c = 8.4740f;
		b.c = 8.4740f;

		f.d = 0.0183f;
		b.d = 0.0183f;

		f.e = 0.0007f;
		b.e = 0.0007f;
		
		imgdata.lenParam.add(f);
		imgdata.lenParam.add(b);
		
		imgdata.rz = -90f;
		
		
		return true;
	}

}
