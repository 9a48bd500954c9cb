/*
 * Reads the channel id packed as a raw resource and returns it as trimmed UTF-8 text, or null when
 * reading fails.
 */
package com.evrotia.go.gomarket.core.appgame.base.utils;

import android.content.Context;

import com.evrotia.gobeauty.R;

import java.io.IOException;
import java.io.InputStream;

public class GoMarketPublicUtil {

	/**
	 * 读取res/raw/uid中的渠道号
	 */
	public static String getUid(Context context) {
		try {
			InputStream in = context.getResources().openRawResource(R.raw.uid);
			byte[] data = new byte[in.available()];
			int read = in.read(data);
			in.close();
			// Math.max turns a -1 end-of-stream result into a zero length, because the String
			// constructor rejects a negative count.
			return new String(data, 0, Math.max(read, 0), "UTF-8").trim();
		} catch (IOException e) {
			return null;
		}
	}
}
