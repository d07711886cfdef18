package com.tencent.egame.UnityLog;

/**
 * Log lines of the Java side that the game reads back, all under one tag.
 */
public class UnityLog
{
	public static final String TAG = "Unity";

	public static void Log(String msg)
	{
		android.util.Log.i(TAG, msg);
	}
}
