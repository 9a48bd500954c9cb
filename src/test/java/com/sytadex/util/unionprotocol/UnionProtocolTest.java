/*
 * Runs UnionProtocol's companion-app update check against UpdateServer and checks both what is
 * sent and what the user then sees and can do. The check posts the package names and version codes
 * of the installed apps. The reply becomes a dialog listing the apps that have newer versions. Its
 * row buttons and Update all button start downloads or open the Play Store, while its Later button
 * silences further checks. When a listener or handler is given, the events go there instead and no
 * dialog appears; backup hosts are used when the main URL fails.
 */
package com.sytadex.util.unionprotocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.widget.ListAdapter;

import com.evrotia.gobeauty.Device;
import com.evrotia.gobeauty.stubs.UpdateServer;
import com.sytadex.util.unionprotocol.protocol.ResultBean;
import com.sytadex.utils.net.HttpAdapter;
import com.sytadex.utils.net.IConnectListener;
import com.sytadex.utils.net.request.THttpRequest;
import com.sytadex.utils.net.response.IResponse;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnionProtocolTest {
	private static final String UNREACHABLE = "http://versions.example:8889/versions/check3";
	private UpdateServer mServer;
	private Activity mActivity;

	@Before
	public void setUp() throws Exception {
		mServer = UpdateServer.start();
		// UpdateServer.start hands back the server already running, so its request log is emptied
		// to let each test count from zero.
		mServer.requests.clear();
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		Device.installCompanions();
	}

	private AlertDialog checkAndWaitForDialog() {
		// With no URL, listener or handler given, the result is shown as a dialog that appears
		// later, hence the wait.
		new UnionProtocol(mActivity).checkGOPlugin(null, null, null, null);
		Device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static List<String> rows(AlertDialog dialog) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = dialog.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A new view is built per position with no view to reuse, so the list reflects the
			// adapter's current rows, including removals.
			rows.add(((ListItem) adapter.getView(i, null, dialog.getListView())).getTextView().getText().toString());
		}
		return rows;
	}

	private static void clickRow(AlertDialog dialog, int position) {
		ListAdapter adapter = dialog.getListView().getAdapter();
		((ListItem) adapter.getView(position, null, dialog.getListView())).getButton().performClick();
		// Clicks the row's own button, not the row itself. The assertions that follow rely on this
		// Device.waitFor, whose condition already holds, having let the click's queued work run.
		Device.waitFor(() -> true);
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void checksSendInstalledCompanionsAndListTheOutOfDateOnes() throws Exception {
		AlertDialog dialog = checkAndWaitForDialog();
		String request = mServer.requests.get(0);
		// The request carries a fixed channel of 200 and the screen size of the xhdpi
		// configuration set above.
		assertTrue(request.contains("<channel>200</channel>"));
		DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
		// %23 is an encoded '#'. Width and height sit between two of them, followed by the fixed
		// 01.01.00.
		assertTrue(request.contains("%23" + dm.widthPixels + "_" + dm.heightPixels + "%2301.01.00"));
		// (?s) lets . cross line breaks, so the version code may follow its package name on the
		// next line; the pattern ties each version to its own package.
		assertTrue(request.matches("(?s).*<packagename>com.sytadex.go.launcherex</packagename>\\s*<versioncode>250<.*"));
		assertTrue(request.matches("(?s).*<packagename>com.sytadex.go.clockwidget</packagename>\\s*<versioncode>7<.*"));
		assertTrue(request.contains("com.sytadex.go.locker"));

		assertEquals("Updates for your GO apps", shadowOf(dialog).getTitle().toString());
		// All three installed companions are behind here, so all three are listed.
		assertEquals(List.of("GO Launcher EX", "GO Weather Widget", "GO Locker"), rows(dialog));
		ListItem row = (ListItem) dialog.getListView().getAdapter().getView(0, null, dialog.getListView());
		assertEquals("Update", row.getButton().getText().toString());
		assertEquals("Update all", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

		// The widget check's request is the second in the log. It names the weather widget package
		// but not the locker one, which only the plugin check sent.
		new UnionProtocol(mActivity).checkGOWidget(null, null, null, null);
		Device.join("HttpAdapter");
		assertTrue(mServer.requests.get(1).contains("com.sytadex.go.weatherwidget"));
		assertFalse(mServer.requests.get(1).contains("com.sytadex.go.locker"));
	}

	@Test
	public void noDialogWhenEverythingIsUpToDate() throws Exception {
		// Versions 300, 25 and 40 are expected to be at or above the latest ones, so every entry
		// comes back up to date.
		Device.install("com.sytadex.go.launcherex", 300, "GO Launcher EX", null);
		Device.install("com.sytadex.go.weatherwidget", 25, "GO Weather Widget", null);
		Device.install("com.sytadex.go.locker", 40, "GO Locker", null);
		new UnionProtocol(mActivity).checkGOPlugin(null, null, null, null);
		// First waits for the request to arrive, then for the HTTP thread, so the absence of a
		// dialog is checked only after the reply was handled.
		Device.waitFor(() -> mServer.requests.size() == 1);
		Device.join("HttpAdapter");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aRowUpdatesItsAppAndLeavesTheList() {
		AlertDialog dialog = checkAndWaitForDialog();
		// With no network a row click only shows a toast, and the row stays, so all three remain.
		Device.setNetwork(false);
		clickRow(dialog, 1);
		assertEquals("The network is unavailable, please try again later", ShadowToast.getTextOfLatestToast());
		assertEquals(3, rows(dialog).size());

		Device.setNetwork(true);
		clickRow(dialog, 1);
		// A download row starts the download service with the app's name and the apk URL from the
		// reply, and leaves the list at once.
		Intent download = shadowOf(mActivity).getNextStartedService();
		assertEquals("GO Weather Widget", download.getStringExtra("downloadFileName"));
		assertEquals("https://versions.example:8888/apk/weatherwidget.apk", download.getStringExtra("downloadUrl"));
		assertEquals(List.of("GO Launcher EX", "GO Locker"), rows(dialog));

		// With the Play Store present the row opens the store page instead. That row is gone only
		// once pending async tasks have finished, unlike the download row.
		Device.installPlay();
		Device.leaveApp();
		clickRow(dialog, 0);
		Intent market = shadowOf(mActivity).getNextStartedActivity();
		assertEquals("market://details?id=com.sytadex.go.launcherex", market.getDataString());
		assertEquals("com.android.vending", market.getPackage());
		Device.finishAsyncTasks();
		assertEquals(List.of("GO Locker"), rows(dialog));

		// Updating the last remaining row closes the dialog.
		clickRow(dialog, 0);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void allUpdatesThroughPlayOrDownloadsEachApp() {
		AlertDialog dialog = checkAndWaitForDialog();
		// Without the Play Store, Update all starts one download service per listed app, in row
		// order.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.waitFor(() -> true);
		for (String file : new String[] {"GO Launcher EX", "GO Weather Widget", "GO Locker"}) {
			assertEquals(file, shadowOf(mActivity).getNextStartedService().getStringExtra("downloadFileName"));
		}

		// With the Play Store, Update all opens the store's downloads screen once and starts no
		// service.
		Device.installPlay();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.waitFor(() -> true);
		assertEquals("com.google.android.finsky.VIEW_MY_DOWNLOADS", shadowOf(mActivity).getNextStartedActivity().getAction());
		assertNull(shadowOf(mActivity).getNextStartedService());
	}

	@Test
	public void laterSilencesChecksForTheExpiredTime() throws Exception {
		AlertDialog dialog = checkAndWaitForDialog();
		// After Later, neither the plugin check nor the widget check sends a request, even from a
		// new UnionProtocol, so the silence is kept outside the instance.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Device.waitFor(() -> true);
		UnionProtocol protocol = new UnionProtocol(mActivity);
		protocol.checkGOPlugin(null, null, null, null);
		protocol.checkGOWidget(null, null, null, null);
		Device.join("HttpAdapter");
		assertEquals(1, mServer.requests.size());

		// setExpiredTime(1) shortens the silence and the 5 ms sleep lets it run out, so the next
		// widget check goes out as request 2.
		protocol.setExpiredTime(1);
		Thread.sleep(5);
		protocol.checkGOWidget(null, null, null, null);
		Device.join("HttpAdapter");
		assertEquals(2, mServer.requests.size());
	}

	@Test
	public void aCallersListenerOrHandlerGetsTheEvents() throws Exception {
		List<String> events = new ArrayList<String>();
		IConnectListener listener = new IConnectListener() {
			public void onStart(THttpRequest request) {
				events.add("start");
			}

			public void onFinish(THttpRequest request, IResponse response) {
				// The response is the parsed product list; its size is logged, 1 for the widget
				// check.
				events.add("finish " + ((ArrayList<?>) response.getResponse()).size());
			}

			public void onException(THttpRequest request, int reason) {
				events.add("exception " + reason);
			}
		};
		new UnionProtocol(mActivity).checkGOWidget(null, null, null, listener);
		Device.waitFor(() -> events.size() == 2);
		// A URL with no server, and one whose path serves no check reply, both end in onException
		// with REASON_UNREACHABLE, each after onStart.
		new UnionProtocol(mActivity).checkGOWidget(null, UNREACHABLE, null, listener);
		Device.waitFor(() -> events.size() == 4);
		new UnionProtocol(mActivity).checkGOWidget(null, "https://versions.example:8888/apk/launcherex.apk", null, listener);
		Device.waitFor(() -> events.size() == 6);
		assertEquals(List.of("start", "finish 1", "start", "exception " + HttpAdapter.REASON_UNREACHABLE,
				"start", "exception " + HttpAdapter.REASON_UNREACHABLE), events);

		List<Message> messages = new ArrayList<Message>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				// The looper recycles a message once handleMessage returns, so a copy is kept.
				messages.add(Message.obtain(msg));
			}
		};
		new UnionProtocol(mActivity, handler).checkGOPlugin(null, null, null, null);
		Device.waitFor(() -> messages.size() == 2);
		new UnionProtocol(mActivity, handler).checkGOPlugin(null, UNREACHABLE, null, null);
		Device.waitFor(() -> messages.size() == 4);
		// Handler codes seen here are -1 when a check starts, 0 with the result list in obj, and 1
		// when it fails.
		assertEquals(-1, messages.get(0).what);
		assertEquals(0, messages.get(1).what);
		assertEquals("GO Launcher EX", ((ArrayList<ResultBean>) messages.get(1).obj).get(0).getProductAction().mProductName);
		assertEquals(1, messages.get(3).what);
		// No dialog appeared for any listener or handler check in this test.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void backupHostsAreTriedInOrderWhenTheMainUrlFails() {
		UnionProtocol protocol = new UnionProtocol(mActivity);
		// The first backup has no server and the second is UpdateServer. A dialog with all three
		// rows shows the check moved past the failing main URL and the first backup to the working
		// one.
		protocol.addBackupHostList("http://update.example:8889/versions/check3");
		protocol.addBackupHostList("https://versions.example:8888/versions/check3");
		protocol.checkGOPlugin(null, UNREACHABLE, null, null);
		Device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(3, rows(ShadowAlertDialog.getLatestAlertDialog()).size());
	}
}
