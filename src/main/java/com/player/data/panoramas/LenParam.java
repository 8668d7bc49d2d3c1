package com.player.data.panoramas;

/**
 * Calibration of one lens: image circle, orientation and distortion terms.
 */
public class LenParam {

	public int dr = 0; // 半径
	public int centerx = 0; // 圆心 x
	public int centery = 0; // 圆心 y

	public float yaw = 0f;
	public float pitch = 0f;
	public float roll = 0f;

	public float a = 0; // 畸变 A
	public float b = 0; // 畸变 B
	public float c = 0; // 畸变 C
	public float d = 0; // 畸变 D
	public float e = 0; // 畸变 E
	public float lendegree = 0; // field of view of this lens
	public float hd = 0f; // horizontal offset
	public float ve = 0f; // vertical offset
	public float sg = 0f;
	public float st = 0f;

	@Override
	public String toString() {
		String str = "dr:" + dr + "\n";
		str += " centerx = " + centerx + "\n";
		str += " centery = " + centery + "\n";
		str += " yaw = " + yaw + "\n";
		str += " pitch = " + pitch + "\n";
		str += " pitch = " + pitch + "\n";
		str += " roll = " + roll + "\n";
		str += " a = " + a + "\n";
		str += " b = " + b + "\n";
		str += " c = " + c + "\n";
		str += " d = " + d + "\n";
		str += " e = " + e + "\n";
		str += " Data = " + "\n" + getData();
		return str;
	}

	public String getData() {
		// Underscore-joined fields; pitch is written twice, so the string has 12 fields, not 11.
		return dr + "_" + centerx + "_" + centery + "_" + yaw + "_" + pitch + "_" + pitch + "_" + roll + "_" + a + "_" + b + "_" + c + "_" + d + "_" + e;
	}

}
