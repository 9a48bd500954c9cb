/*
 * The launcher activity is looked up from the package manager and built by reflection, so the run
 * follows whatever the manifest names. Before each print it waits for both the first dialog and
 * the check thread. The server is stopped whatever happens.
 */
package com.evrotia.gobeauty;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListAdapter;

import com.evrotia.gobeauty.stubs.UpdateServer;
import com.sytadex.util.unionprotocol.ListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app here as Android would, against the stand-in update server, and prints its screens.
 * Run by name (see README); the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		UpdateServer.start();
		Device.installCompanions();
		try {
			Intent launch = Device.context().getPackageManager().getLaunchIntentForPackage(Device.context().getPackageName());
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(
					Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
			// Waits for the first dialog, then for the check thread, so both start checks have
			// replied before the first print.
			Device.waitFor(() -> !ShadowDialog.getShownDialogs().isEmpty());
			Device.join("checkUpdateThread");
			printScreen("The app started");

			// The menu item id is the string resource id, as MainActivity adds it; the hand check
			// then runs on the AsyncTask queue that finishAsyncTasks drains.
			shadowOf(controller.get()).clickMenuItem(R.string.check_update);
			Device.finishAsyncTasks();
			printScreen("After \"" + controller.get().getString(R.string.check_update) + "\" from the menu");
			// Pause and stop come before destroy, the normal lifecycle order.
			controller.pause().stop().destroy();
		} finally {
			UpdateServer.stop();
		}
	}

	private static void printScreen(String heading) {
		StringBuilder screen = new StringBuilder("\n== " + heading + " ==\n");
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Dismissed dialogs stay in the shown list, so they are skipped.
			if (!dialog.isShowing()) {
				continue;
			}
			// The cast throws ClassCastException for a shown dialog that is not an AlertDialog.
			AlertDialog alert = (AlertDialog) dialog;
			screen.append("Dialog: ").append(shadowOf(alert).getTitle()).append('\n');
			if (shadowOf(alert).getMessage() != null && shadowOf(alert).getMessage().length() > 0) {
				screen.append("  ").append(shadowOf(alert).getMessage()).append('\n');
			}
			// Rows exist only in list dialogs such as the companion updates; each row view is a
			// ListItem with a label and a button.
			ListAdapter rows = alert.getListView() == null ? null : alert.getListView().getAdapter();
			for (int i = 0; rows != null && i < rows.getCount(); i++) {
				ListItem row = (ListItem) rows.getView(i, null, alert.getListView());
				screen.append("  ").append(row.getTextView().getText()).append("   [").append(row.getButton().getText())
						.append("]\n");
			}
			// Only the positive and negative buttons are printed, and a button with no text is
			// left out.
			for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
				Button button = alert.getButton(which);
				if (button != null && button.getText().length() > 0) {
					screen.append("  [").append(button.getText()).append("]");
				}
			}
			screen.append('\n');
		}
		System.out.println(screen);
	}
}
