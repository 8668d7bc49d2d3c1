/*
 * Reads an "f4_" descriptor into four LenParam entries, rescaling pixel values from the source
 * size in fields 1 and 2 to the image's actual size. One ratio, the actual width over the source
 * width, scales both axes. Half of the leftover scaled height is then subtracted from each y.
 * Blocks starting at fields 3, 20, 37 and 54 are each read, scaled and turned into a center in the
 * same way, then appended to imgdata.lenParam.
 */
package com.player.data.panoramas.deviceparse;

import android.util.Log;

import com.player.data.panoramas.Image;
import com.player.data.panoramas.LenParam;
import com.player.util.PLMath;

import java.text.ParseException;

public class DetuF4DescriptorParse implements IDeviceParse {

	@Override
	public boolean parse(Image imgdata, String desc) throws ParseException {
		// Every rejection returns before imgdata is written, so a failed parse leaves it
		// unchanged.
		if (desc == null) {
			Log.e("DetuF4Parse", "detuF4 infodata is null");
			return false;
		}

		if (!desc.startsWith("f4_")) {
			Log.e("DetuF4Parse", "detuF4 infodata is error");
			return false;
		}

		String[] str = null;
		if (desc.contains("_")) {
			str = desc.split("_");
		}

		if (str.length < 71) {
			Log.e("DetuF4Parse", "detuF4 infodata length smaller than 59");
			return false;
		}
		// A zero width would make the ratio, and so every scaled value, zero.
		if (imgdata.width == 0 || imgdata.height == 0) {
			return false;
		}
		LenParam f6param = new LenParam();
		LenParam f2param = new LenParam();
		LenParam f3param = new LenParam();
		LenParam f5param = new LenParam();

		int originwidth =  PLMath.string2Int(str[1]);
		int originheight = PLMath.string2Int(str[2]);

		// For a 4000x3000 source and a 2000x1400 image, ratio is 0.5, setheight is 1500 and
		// redundanceheight is 50.
		float ratio = imgdata.width * 1.0f / originwidth;
		float setheight = originheight * ratio;

		// half of the scaled height that exceeds the actual image height
		float redundanceheight = (setheight - imgdata.height) / 2.0f;
		// Each block reads x, y, r and a fourth int, then eleven floats; the two fields after each
		// block are not read.
		int f6x = PLMath.string2Int(str[3]);
		int f6y = PLMath.string2Int(str[4]);
		int f6r = PLMath.string2Int(str[5]);
		int f6centercir = PLMath.string2Int(str[6]);
		f6param.yaw = PLMath.string2Float(str[7]);
		f6param.pitch = PLMath.string2Float(str[8]);
		f6param.roll = PLMath.string2Float(str[9]);
		f6param.lendegree = PLMath.string2Float(str[10]);
		f6param.a = PLMath.string2Float(str[11]);
		f6param.b = PLMath.string2Float(str[12]);
		f6param.c = PLMath.string2Float(str[13]);

		f6param.hd = PLMath.string2Float(str[14]);
		f6param.ve = PLMath.string2Float(str[15]);
		f6param.sg = PLMath.string2Float(str[16]);
		f6param.st = PLMath.string2Float(str[17]);

		// Adding 0.5 before the cast rounds non-negative values to the nearest int: at ratio 0.5,
		// x 1001 gives 501 and r 1801 gives 901.
		f6x = (int) (f6x * ratio + 0.5f);
		f6y = (int) (f6y * ratio + 0.5f);
		f6r = (int) (f6r * ratio + 0.5f);
		f6centercir = (int) (f6centercir * ratio + 0.5f);

		// Of the floats, only hd and ve are scaled.
		f6param.hd *= ratio;
		f6param.ve *= ratio;

		// The cast truncates toward zero: y 800 scales to 400, and less 50 that gives 350. A
		// negative surplus, from an image taller than the scaled source, makes y larger instead.
		f6y = (int) (f6y - redundanceheight);

		// The lens values are now in the image's own pixel scale, so the source size is set to the
		// actual size.
		imgdata.originwidth = imgdata.width;
		imgdata.originheight = imgdata.height;
		// This is integer division: r 901 gives dr 450, and with x 501 and y 350 the center is
		// 951, 800.
		f6param.dr = f6r / 2;
		f6param.centerx = f6param.dr + f6x;
		f6param.centery = f6param.dr + f6y;

		int f2x = PLMath.string2Int(str[20]);
		int f2y = PLMath.string2Int(str[21]);
		int f2r = PLMath.string2Int(str[22]);
		int f2centercir = PLMath.string2Int(str[23]);
		f2param.yaw = PLMath.string2Float(str[24]);
		f2param.pitch = PLMath.string2Float(str[25]);
		f2param.roll = PLMath.string2Float(str[26]);
		f2param.lendegree = PLMath.string2Float(str[27]);
		f2param.a = PLMath.string2Float(str[28]);
		f2param.b = PLMath.string2Float(str[29]);
		f2param.c = PLMath.string2Float(str[30]);
		f2param.hd = PLMath.string2Float(str[31]);
		f2param.ve = PLMath.string2Float(str[32]);
		f2param.sg = PLMath.string2Float(str[33]);
		f2param.st = PLMath.string2Float(str[34]);

		f2x = (int) (f2x * ratio + 0.5f);
		f2y = (int) (f2y * ratio + 0.5f);
		f2r = (int) (f2r * ratio + 0.5f);
		f2centercir = (int) (f2centercir * ratio + 0.5f);

		f2param.hd *= ratio;
		f2param.ve *= ratio;

		f2y = (int) (f2y - redundanceheight);

		f2param.dr = f2r / 2;
		f2param.centerx = f2param.dr + f2x;
		f2param.centery = f2param.dr + f2y;

		int f3x = PLMath.string2Int(str[37]);
		int f3y = PLMath.string2Int(str[38]);
		int f3r = PLMath.string2Int(str[39]);
		int f3centercir = PLMath.string2Int(str[40]);
		f3param.yaw = PLMath.string2Float(str[41]);
		f3param.pitch = PLMath.string2Float(str[42]);
		f3param.roll = PLMath.string2Float(str[43]);
		f3param.lendegree = PLMath.string2Float(str[44]);
		f3param.a = PLMath.string2Float(str[45]);
		f3param.b = PLMath.string2Float(str[46]);
		f3param.c = PLMath.string2Float(str[47]);

		f3param.hd = PLMath.string2Float(str[48]);
		f3param.ve = PLMath.string2Float(str[49]);
		f3param.sg = PLMath.string2Float(str[50]);
		f3param.st = PLMath.string2Float(str[51]);

		f3x = (int) (f3x * ratio + 0.5f);
		f3y = (int) (f3y * ratio + 0.5f);
		f3r = (int) (f3r * ratio + 0.5f);
		f3centercir = (int) (f3centercir * ratio + 0.5f);

		f3param.hd *= ratio;
		f3param.ve *= ratio;

		f3y = (int) (f3y - redundanceheight);

		f3param.dr = f3r / 2;
		f3param.centerx = f3param.dr + f3x;
		f3param.centery = f3param.dr + f3y;

		int f5x = PLMath.string2Int(str[54]);
		int f5y = PLMath.string2Int(str[55]);
		int f5r = PLMath.string2Int(str[56]);
		int f5centercir = PLMath.string2Int(str[57]);
		f5param.yaw = PLMath.string2Float(str[58]);
		f5param.pitch = PLMath.string2Float(str[59]);
		f5param.roll = PLMath.string2Float(str[60]);
		f5param.lendegree = PLMath.string2Float(str[61]);
		f5param.a = PLMath.string2Float(str[62]);
		f5param.b = PLMath.string2Float(str[63]);
		f5param.c = PLMath.string2Float(str[64]);

		f5param.hd = PLMath.string2Float(str[65]);
		f5param.ve = PLMath.string2Float(str[66]);
		f5param.sg = PLMath.string2Float(str[67]);
		f5param.st = PLMath.string2Float(str[68]);

		f5x = (int) (f5x * ratio + 0.5f);
		f5y = (int) (f5y * ratio + 0.5f);
		f5r = (int) (f5r * ratio + 0.5f);
		f5centercir = (int) (f5centercir * ratio + 0.5f);

		f5param.hd *= ratio;
		f5param.ve *= ratio;

		f5y = (int) (f5y - redundanceheight);

		f5param.dr = f5r / 2;
		f5param.centerx = f5param.dr + f5x;
		f5param.centery = f5param.dr + f5y;

		// Entries are appended in descriptor order without clearing the list, so any entries
		// already in it stay ahead of these four.
		imgdata.lenParam.add(f6param);
		imgdata.lenParam.add(f2param);
		imgdata.lenParam.add(f3param);
		imgdata.lenParam.add(f5param);

		Log.i("DetuF4Parse", "detuF4 info_data parse success");
		return true;
	}

}
