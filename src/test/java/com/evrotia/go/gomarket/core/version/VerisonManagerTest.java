/*
 * Checks the version manager against UpdateServer: the query a check sends, the dialog and saved
 * reply that follow, the store and download actions, the daily alarm, the retry after network
 * loss, teardown, and the reply parser. Each test starts with the server running and its request
 * log empty. Each ends by waiting out the background check thread and destroying the manager
 * singleton, so no receiver, alarm or instance carries over to the next test. Replies are read
 * back from the preference file the manager writes.
 */
package com.evrotia.go.gomarket.core.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.evrotia.gobeauty.Device;
import com.evrotia.gobeauty.stubs.UpdateServer;
import com.sytadex.util.unionprotocol.UnionProtocolDownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VerisonManagerTest {
	/**
	 * The action the manager's receiver answers; the tests send it by hand in place of the alarm
	 * firing.
	 */
	private static final String ACTION_CHECK = "com.evrotia.gobeauty.ACTION_CHECK_NEW_VERSION";
	private UpdateServer mServer;
	private Application mApp;

	@Before
	public void setUp() throws Exception {
		mServer = UpdateServer.start();
		// Clearing the log makes firstCheck and checksSent see only this test's requests.
		mServer.requests.clear();
		mApp = (Application) Device.context();
	}

	@After
	public void tearDown() throws Exception {
		// The check thread is joined first, so whatever it posts is handled before the manager is
		// destroyed and the next test gets a fresh instance.
		Device.join("checkUpdateThread");
		VerisonManager.getInstance(mApp).onDestroy();
	}

	private SharedPreferences prefs() {
		return mApp.getSharedPreferences("preference_gogame_apk", Context.MODE_PRIVATE);
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
	}

	private String firstCheck() {
		// Only GET requests to the check path count; get() throws when none arrived, which fails
		// the test.
		return mServer.requests.stream().filter(r -> r.startsWith("GET /versions/check?")).findFirst().get();
	}

	private long checksSent() {
		return mServer.requests.stream().filter(r -> r.startsWith("GET /versions/check?")).count();
	}

	@Test
	public void checkByHandShowsTheUpdateDialogAndSavesTheReply() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		VerisonManager.checkVersionUpdate(activity);
		Device.finishAsyncTasks();

		// A hand check sends type=2 and vc=10, the app's version code here; the automatic check in
		// a later test sends type=1.
		assertEquals("GET /versions/check?P=89&bn=269&v=1.0&lang=en-US&channel=200&type=2&vc=10", firstCheck());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Check update", shadowOf(dialog).getTitle().toString());
		assertEquals("GO Beauty 1.2 is out, you have 1.0.", shadowOf(dialog).getMessage().toString());
		assertEquals("Update now", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("Next time", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// The raw reply is stored unparsed under PRE_UPDATE_CHECK_KEY, in the action|||tip|||url
		// form the parser reads.
		assertEquals("2|||GO Beauty 1.2 is out, you have 1.0.|||https://imupdate.3g.cn:8888/apk/gobeauty.apk",
				prefs().getString(VerisonManager.PRE_UPDATE_CHECK_KEY, null));
	}

	@Test
	public void checkByHandShowsNothingWhenUpToDate() {
		// Raising the installed version code to 12 changes the query, and with it the server's
		// reply, so no dialog appears and nothing is saved.
		shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).setLongVersionCode(12);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		VerisonManager.checkVersionUpdate(activity);
		Device.finishAsyncTasks();

		assertTrue(firstCheck().endsWith("&vc=12"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(prefs().getString(VerisonManager.PRE_UPDATE_CHECK_KEY, null));
	}

	@Test
	public void updateNowOpensPlayOnChannel200OrToastsWithoutIt() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Device.installPlay();
		VerisonManager.showUpdateDialog(activity, "tip", "market://details?id=com.evrotia.gobeauty");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A condition that is already true makes waitFor idle the main looper once, which runs the
		// dismiss and the activity start the click posted.
		Device.waitFor(() -> true);
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals("market://details?id=com.evrotia.gobeauty", play.getDataString());
		assertEquals("com.android.vending", play.getPackage());
		assertFalse(dialog.isShowing());

		// Removing the store package and its VIEW resolution, then turning on checkActivities so
		// startActivity throws when nothing resolves, sends goGoogleMarket down its toast path.
		shadowOf(mApp.getPackageManager()).removePackage("com.android.vending");
		shadowOf(mApp.getPackageManager()).removeResolveInfosForIntent(
				new Intent(Intent.ACTION_VIEW).setPackage("com.android.vending"), "com.android.vending");
		shadowOf(mApp).checkActivities(true);
		VerisonManager.goGoogleMarket(activity, "market://details?id=com.evrotia.gobeauty");
		assertEquals("Google Play is not installed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void gotoFtpDownloadsTheApkAndNextTimeCloses() {
		// An empty URL must start no service.
		VerisonManager.gotoFtp(mApp, "");
		assertNull(shadowOf(mApp).getNextStartedService());
		VerisonManager.gotoFtp(mApp, "https://imupdate.3g.cn:8888/apk/gobeauty.apk");
		Intent download = shadowOf(mApp).getNextStartedService();
		assertEquals(UnionProtocolDownloadService.class.getName(), download.getComponent().getClassName());
		// The saved file name is not taken from the URL's last segment.
		assertEquals("GO Beauty.apk", download.getStringExtra("downloadFileName"));
		assertEquals("https://imupdate.3g.cn:8888/apk/gobeauty.apk", download.getStringExtra("downloadUrl"));

		VerisonManager.showUpdateDialog(Robolectric.buildActivity(Activity.class).setup().get(), "tip", "url");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Device.waitFor(() -> true);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void autoCheckSavesTheReplyAndSetsTheNextAlarmADayAhead() {
		long before = System.currentTimeMillis();
		VerisonManager.getInstance(mApp).doAutoUpdate();
		// The automatic check runs off the main thread, so the test polls until the reply has been
		// saved.
		Device.waitFor(() -> prefs().contains(VerisonManager.PRE_UPDATE_CHECK_KEY));

		assertTrue(firstCheck().contains("&type=1&"));
		long next = alarms().peekNextScheduledAlarm().triggerAtTime;
		// 86400000 ms is 24 hours; the bounds allow for the time the check took. For example,
		// started at t and done at t+300 ms, the alarm must fall between t plus a day and t+300 ms
		// plus a day.
		assertTrue(next >= before + 86400000L && next <= System.currentTimeMillis() + 86400000L);
	}

	@Test
	public void receiverChecksOnTheAlarmAndWhenTheNetworkComesBack() {
		VerisonManager manager = VerisonManager.getInstance(mApp);
		mApp.sendBroadcast(new Intent(ACTION_CHECK));
		// One broadcast gives exactly one check; the poll ends once the server has logged it.
		Device.waitFor(() -> checksSent() == 1);

		// With no active network the broadcast schedules no alarm and instead sets the flag asking
		// for a check when the network returns.
		Device.setNetwork(false);
		mApp.sendBroadcast(new Intent(ACTION_CHECK));
		Device.waitFor(() -> true);
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertTrue(prefs().getBoolean("key_is_need_check_update_when_network", false));

		Device.setNetwork(true);
		// Backdating the last check by a day and then announcing connectivity must lead to a
		// second check, clear the flag and schedule one alarm.
		prefs().edit().putLong("key_last_time_check_update", System.currentTimeMillis() - 86400000L).commit();
		mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
		Device.waitFor(() -> checksSent() == 2);
		assertFalse(prefs().getBoolean("key_is_need_check_update_when_network", true));
		assertEquals(1, alarms().getScheduledAlarms().size());
		manager.onDestroy();
	}

	@Test
	public void onDestroyUnregistersCancelsAndLetsANewManagerBeMade() {
		VerisonManager manager = VerisonManager.getInstance(mApp);
		manager.doAutoUpdate();
		manager.onDestroy();

		// After onDestroy the check receiver is gone, the alarm doAutoUpdate set is cancelled, and
		// getInstance builds a new manager rather than returning the destroyed one.
		assertFalse(shadowOf(mApp).hasReceiverForIntent(new Intent(ACTION_CHECK)));
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertNotSame(manager, VerisonManager.getInstance(mApp));
	}

	@Test
	public void unreachableServerGivesNullAndSavesNothing() throws Exception {
		// With the server down, both checks must come back empty-handed; the server is restarted
		// in finally so later tests find it running.
		UpdateServer.stop();
		try {
			// This overload runs on the test thread and its return value is checked directly; null
			// means no reply.
			assertNull(VerisonManager.checkVersionUpdate(1, VerisonManager.REQUSET_CLICK_TYPE, mApp));
			VerisonManager.getInstance(mApp).doAutoUpdate();
			Device.join("checkUpdateThread");
			assertFalse(prefs().contains(VerisonManager.PRE_UPDATE_CHECK_KEY));
		} finally {
			UpdateServer.start();
		}
	}

	@Test
	public void parserReadsTheReplyAndMarksWhatItCannotRead() {
		// Cases: null input gives null, not an object; the trailing newline is trimmed before
		// splitting; a reply with no separators has one field; and a non-numeric action fails
		// parseInt, so both of those last cases leave -1.
		assertNull(UpdateProtocolParser.parseResult(null));
		UpdateProtocol update = UpdateProtocolParser.parseResult("2|||tip|||http://x/a.apk\n");
		assertEquals(2, update.mUpdateAction);
		assertEquals("tip", update.mUpdateTip);
		assertEquals("http://x/a.apk", update.mUpdateUrl);
		assertEquals("", UpdateProtocolParser.parseResult("3|||latest|||").mUpdateUrl);
		assertEquals(-1, UpdateProtocolParser.parseResult("<html>busy</html>").mUpdateAction);
		assertEquals(-1, UpdateProtocolParser.parseResult("two|||tip|||url").mUpdateAction);
	}
}
