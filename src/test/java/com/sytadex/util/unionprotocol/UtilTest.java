/*
 * Checks three helpers. operateItem chooses between the store page, a download and the browser for
 * one item; getNetWorkType maps the SIM operator to a type; and texts follow the default locale.
 */
package com.sytadex.util.unionprotocol;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.evrotia.gobeauty.Device;

import java.util.HashMap;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	private static int operate(String downloadUrl) {
		// Key 2 holds the store URL and key 1 the download URL, the two routes operateItem is
		// offered.
		HashMap<Integer, String> urls = new HashMap<Integer, String>();
		urls.put(2, "market://details?id=com.sytadex.go.locker");
		urls.put(1, downloadUrl);
		return Util.operateItem(Device.context(), urls, "GO Locker");
	}

	@Test
	public void operateItemTriesMarketThenDownloadThenBrowser() {
		Application app = (Application) Device.context();
		// With no store, an apk URL gives 2 and starts the download service, and any other URL
		// gives 1. Once Robolectric's checkActivities makes an unresolved activity start throw,
		// that case gives 3.
		assertEquals(2, operate("http://x/locker.apk"));
		assertEquals("GO Locker", shadowOf(app).getNextStartedService().getStringExtra("downloadFileName"));
		assertEquals(1, operate("http://x/locker"));
		shadowOf(app).checkActivities(true);
		assertEquals(3, operate("http://x/locker"));

		// Installing the store's package alone changes nothing; the results stay 2 and 3.
		Device.install("com.android.vending", 80060270, "Google Play", null);
		assertEquals(2, operate("http://x/locker.apk"));
		assertEquals(3, operate("http://x/locker"));
		// Only after Device.installPlay does the store URL win, giving 0 and an activity started
		// in the store's package.
		Device.installPlay();
		shadowOf(app).checkActivities(false);
		assertEquals(0, operate("http://x/locker.apk"));
		assertEquals("com.android.vending", shadowOf(app).getNextStartedActivity().getPackage());
	}

	@Test
	public void netWorkTypeFollowsTheSimOperator() {
		TelephonyManager tm = (TelephonyManager) Device.context().getSystemService(Context.TELEPHONY_SERVICE);
		String[] operators = {"46000", "46002", "46001", "46003", "310260"};
		// 46000 and 46002 give 0, 46001 gives 1, 46003 gives 2 and any other operator -1; the
		// operator is used as the failure message.
		int[] types = {0, 0, 1, 2, -1};
		for (int i = 0; i < operators.length; i++) {
			shadowOf(tm).setSimOperator(operators[i]);
			assertEquals(operators[i], types[i], Util.getNetWorkType(Device.context()));
		}
	}

	@Test
	public void textsFollowTheLocaleWithEnglishAsFallback() {
		Locale locale = Locale.getDefault();
		try {
			// Each locale change is followed by reloadLanguageResource before reading. German has
			// its own text, while French has none and falls back to English.
			Locale.setDefault(Locale.GERMANY);
			InternationalUtil.getInstance().reloadLanguageResource();
			assertEquals("Später", InternationalUtil.getInstance().getValue("later"));
			Locale.setDefault(Locale.FRANCE);
			InternationalUtil.getInstance().reloadLanguageResource();
			assertEquals("Later", InternationalUtil.getInstance().getValue("later"));
		} finally {
			// Restores the JVM-wide default, which outlives this test.
			Locale.setDefault(locale);
		}
	}
}
