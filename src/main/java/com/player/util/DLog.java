/*
 * Thin wrapper over android.util.Log that writes nothing when logging is disabled or when the tag
 * or message is empty. It can also format messages, or flatten an exception's stack trace into one
 * error entry that passes through e(tag, msg), where the enable switch applies.
 */
package com.player.util;

import android.text.TextUtils;
import android.util.Log;

import com.player.panoplayer.DePlayInfo;

public class DLog {
	/**
	 * Read once, when the class is initialized.
	 */
	private static boolean LogEnable  = DePlayInfo.LogEnable;
	
	public static void i(String tag,String msg){
		if(LogEnable)
		if(!TextUtils.isEmpty(tag)&&!TextUtils.isEmpty(msg))
			Log.i(tag, msg);
	}
	/**
	 * String.format runs only after both checks pass.
	 */
	public static void i(String tag,String msg,Object...args){
		if(LogEnable)
		if(!TextUtils.isEmpty(tag)&&!TextUtils.isEmpty(msg))
			Log.i(tag, String.format(msg, args));
	}
	public static void e(String tag,String msg)
	{
		if(LogEnable)
		if(!TextUtils.isEmpty(tag)&&!TextUtils.isEmpty(msg))
			Log.e(tag, msg);
	}
	public static void e(String tag,String msg,Object...args)
	{
		if(LogEnable)
		if(!TextUtils.isEmpty(tag)&&!TextUtils.isEmpty(msg))
			Log.e(tag, String.format(msg, args));
	}
	public static void e(String tag,Exception ex)
	{
		if(!TextUtils.isEmpty(tag)&&ex!=null)
		{
			StackTraceElement[] stave = ex.getStackTrace();
			String s =ex.getMessage();
			for (StackTraceElement stackTraceElement : stave) {
				s +="\tat "+stackTraceElement+"\r\n";
			}
			e(tag, s);
		}
	}
	/**
	 * The exception message is left out here; a trace with no frames yields an empty string, which
	 * e(tag, msg) then skips.
	 */
	public static void e(String tag,Throwable ex)
	{
		if(!TextUtils.isEmpty(tag)&&ex!=null&&ex.getStackTrace()!=null)
		{
			StackTraceElement[] stave = ex.getStackTrace();
			String s ="";
			for (StackTraceElement stackTraceElement : stave) {
				s +="\tat "+stackTraceElement+"\r\n";
			}
			e(tag, s);
		}
	}
	public static void w(String tag,String msg)
	{
		if(LogEnable)
		if(!TextUtils.isEmpty(msg)&&!TextUtils.isEmpty(msg))
			Log.w(tag, msg);
	}
	public static void d(String tag,String msg)
	{
		if(LogEnable)
		if(!TextUtils.isEmpty(tag)&&!TextUtils.isEmpty(msg))
			Log.d(tag, msg);
	}

}
