/*
 * Reads a "5_" descriptor into a single LenParam and stores each value as read, with no rescaling.
 * Fields 1 to 3 fill dr and the center, fields 4 and 5 the source size, and field 6 the degree.
 * Fields 7 to 9 fill a, b and c in that order.
 */
package com.player.data.panoramas.deviceparse;

import android.util.Log;

import com.player.data.panoramas.Image;
import com.player.data.panoramas.LenParam;
import com.player.util.PLMath;

import java.text.ParseException;

public class DetuSpheresParse implements IDeviceParse {

	@Override
	public boolean parse(Image imgdata, String desc) throws ParseException {

		LenParam param = new LenParam();

		// All checks run before imgdata is touched, so a rejected descriptor changes nothing.
		if (desc == null) {
			Log.e("DetuSpheresParse", "Sphere800s infodata is null");
			return false;
		}

		if (!desc.startsWith("5_")) {
			Log.e("DetuSpheresParse", "Sphere800s infodata is error");
			return false;
		}

		String[] str = null;
		if (desc.contains("_")) {
			str = desc.split("_");
		}

		if (str.length < 10) {
			Log.i("DetuSpheresParse", "Sphere800s infodata length smaller than 10");
			return false;
		}

		// init data
		int cirdiameter = PLMath.string2Int(str[1]);
		int cir_x = PLMath.string2Int(str[2]);
		int cir_y = PLMath.string2Int(str[3]);
		int originwidth = PLMath.string2Int(str[4]);
		int originheight = PLMath.string2Int(str[5]);
		float setdegree = PLMath.string2Float(str[6]);
		float p2 = PLMath.string2Float(str[7]);
		float p1 = PLMath.string2Float(str[8]);
		float p0 = PLMath.string2Float(str[9]);

		param.dr = cirdiameter;
		param.centerx = cir_x;
		param.centery = cir_y;

		imgdata.originwidth = originwidth;
		imgdata.originheight = originheight;
		imgdata.degree = setdegree;

		param.a = p2;
		param.b = p1;
		param.c = p0;

		// The entry is appended, so any entries already in lenParam are kept ahead of it.
		imgdata.lenParam.add(param);

		Log.i("DetuSpheresParse", "Sphere800 info_data parse success,LenParam: " + param.toString());

		return true;
	}

}
