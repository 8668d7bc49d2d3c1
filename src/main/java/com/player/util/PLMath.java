package com.player.util;

import java.text.ParseException;

/**
 * Number parsing for the strings of scene data, calibration and options: a null or non-numeric
 * string throws ParseException.
 */
public class PLMath {

	/**
	 * trim() lets padded fields parse. Catching RuntimeException turns both a null string and a
	 * NumberFormatException into ParseException.
	 */
	public static int string2Int(String str) throws ParseException {
		try {
			return Integer.parseInt(str.trim());
		} catch (RuntimeException e) {
			throw new ParseException("not an int: " + str, 0);
		}
	}

	public static long string2Long(String str) throws ParseException {
		try {
			return Long.parseLong(str.trim());
		} catch (RuntimeException e) {
			throw new ParseException("not a long: " + str, 0);
		}
	}

	/**
	 * Float.parseFloat also accepts "NaN", "Infinity" and a trailing f or d suffix.
	 */
	public static float string2Float(String str) throws ParseException {
		try {
			return Float.parseFloat(str.trim());
		} catch (RuntimeException e) {
			throw new ParseException("not a float: " + str, 0);
		}
	}

}
