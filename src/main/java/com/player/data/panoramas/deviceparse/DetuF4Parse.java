/*
 * Turns an "F4_"-prefixed, underscore-separated info string into four lens parameter sets and an
 * image degree stored on the given Image. Field 0 is the prefix, fields 1 to 24 hold six values
 * per lens, field 25 is the degree, and fields 26 to 28 are the a, b and c terms that every lens
 * receives. Null input, a wrong prefix or fewer than 29 fields are logged and return false before
 * anything is written, so the Image keeps its earlier lens data.
 */
package com.player.data.panoramas.deviceparse;

import android.util.Log;

import com.player.data.panoramas.Image;
import com.player.data.panoramas.LenParam;
import com.player.util.PLMath;

import java.text.ParseException;

public class DetuF4Parse implements IDeviceParse{

	@Override
	public boolean parse(Image imgdata, String msg) throws ParseException {

		
		if (msg == null) {
			Log.e("DetuF4Parse", "detuF4 infodata is null");
			return false;
		}
		else if (msg.startsWith("F4_")==false) {
			
			Log.e("DetuF4Parse", "detuF4 infodata is error");
			return false;
		}
		
		String para[] = null;
		
		// String.split drops trailing empty strings, so a message ending in underscores yields
		// fewer fields and can fail the check below; empty fields between two underscores still
		// count.
		para = msg.split("_"); 
		// fields up to index 28 are read below
		if (para.length < 29) 
		{
			Log.e("DetuF4Parse", "detuF4 infodata length smaller than 28");
			return false;
		}
		
		LenParam lenParam1 = new LenParam();
		// Each lens reads a block of six fields starting at 6 × (lens − 1) + 1, that is at 1, 7,
		// 13 and 19: dr, centerx and centery as integers, then yaw, pitch and roll as floats.
		lenParam1.dr = PLMath.string2Int(para[1]);
		lenParam1.centerx = PLMath.string2Int(para[2]);
		lenParam1.centery = PLMath.string2Int(para[3]);
		lenParam1.yaw     = PLMath.string2Float(para[4]);
		lenParam1.pitch   = PLMath.string2Float(para[5]);
		lenParam1.roll    = PLMath.string2Float(para[6]);
		
		LenParam lenParam2 = new LenParam();
		lenParam2.dr = PLMath.string2Int(para[7]);
		lenParam2.centerx = PLMath.string2Int(para[8]);
		lenParam2.centery = PLMath.string2Int(para[9]);
		lenParam2.yaw     = PLMath.string2Float(para[10]);
		lenParam2.pitch   = PLMath.string2Float(para[11]);
		lenParam2.roll    = PLMath.string2Float(para[12]);
		
		LenParam lenParam3 = new LenParam();
		lenParam3.dr = PLMath.string2Int(para[13]);
		lenParam3.centerx = PLMath.string2Int(para[14]);
		lenParam3.centery = PLMath.string2Int(para[15]);
		lenParam3.yaw     = PLMath.string2Float(para[16]);
		lenParam3.pitch   = PLMath.string2Float(para[17]);
		lenParam3.roll    = PLMath.string2Float(para[18]);
		
		LenParam lenParam4 = new LenParam();
		lenParam4.dr = PLMath.string2Int(para[19]);
		lenParam4.centerx = PLMath.string2Int(para[20]);
		lenParam4.centery = PLMath.string2Int(para[21]);
		lenParam4.yaw     = PLMath.string2Float(para[22]);
		lenParam4.pitch   = PLMath.string2Float(para[23]);
		lenParam4.roll    = PLMath.string2Float(para[24]);
		
		// Apart from the lens list, this is the only Image field this parser writes.
		imgdata.degree = PLMath.string2Float(para[25]);
		
		//all lenses share the same distortion parameters
    	float temp = PLMath.string2Float(para[26]);
    	lenParam1.a = temp;
    	lenParam2.a = temp;
    	lenParam3.a = temp;
    	lenParam4.a = temp;
    	
    	temp = PLMath.string2Float(para[27]);
    	lenParam1.b = temp;
    	lenParam2.b = temp;
    	lenParam3.b = temp;
    	lenParam4.b = temp;
    	
    	temp = PLMath.string2Float(para[28]);
    	lenParam1.c = temp;
    	lenParam2.c = temp;
    	lenParam3.c = temp;
    	lenParam4.c = temp;
		
		// The four lenses replace any that an earlier parse of the same Image left.
		imgdata.lenParam.clear();
		imgdata.lenParam.add(lenParam1);
		imgdata.lenParam.add(lenParam2);
		imgdata.lenParam.add(lenParam3);
		imgdata.lenParam.add(lenParam4);
		
		
		Log.i("DetuF4Parse", "detuF4 info_data parse success");
		
		return true;
	}

}
