/*
 * Launches the app as the launcher would, with the companion apps installed. It checks that one
 * start sends both the automatic version check and the companion update POST, shows the companion
 * updates dialog and leaves exactly one alarm scheduled.
 */
package com.evrotia.gobeauty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.evrotia.gobeauty.stubs.UpdateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startSetsBothChecksGoing() throws Exception {
		UpdateServer server = UpdateServer.start();
		// Clearing the log makes the size check count only the requests from this start.
		server.requests.clear();
		Device.installCompanions();
		Intent launch = Device.context().getPackageManager().getLaunchIntentForPackage(Device.context().getPackageName());
		// The launch intent must resolve to MainActivity, so the manifest's launcher entry is
		// tested as well.
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		// Waits for both a dialog and at least two requests, since the two checks reply from other
		// threads.
		Device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && server.requests.size() >= 2);
		assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("GET /versions/check?") && r.contains("&type=1&")));
		assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("POST /versions/check3")));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Updates for your GO apps", shadowOf(dialog).getTitle().toString());
		AlarmManager am = (AlarmManager) Device.context().getSystemService(Context.ALARM_SERVICE);
		assertEquals(1, shadowOf(am).getScheduledAlarms().size());
		// Destroying runs MainActivity.onDestroy, which calls the manager's onDestroy, so its
		// receiver and alarm do not leak into other tests.
		controller.destroy();
	}
}
