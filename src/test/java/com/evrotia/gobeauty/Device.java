/*
 * Sets up what the app sees on the device through Robolectric shadows: packages and the activities
 * that answer their intents, the active network, and the running task list. It also provides the
 * waits the tests rely on. The app's checks run on AsyncTasks and named threads that post results
 * to the main looper, which the tests drive by idling it. Every wait ends by idling that looper,
 * so posted work has run before assertions.
 */
package com.evrotia.gobeauty;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;

/** The device's state that the tests and the start set: installed apps, network, the task on top. */
public class Device {

	public static Context context() {
		// The same application the code under test runs in, so shadows set through it affect what
		// the app sees.
		return RuntimeEnvironment.getApplication();
	}

	/** Installs an app at a version; with an action, one of its activities answers it. */
	public static void install(String pkg, int versionCode, String label, String action) {
		ShadowPackageManager pm = shadowOf(context().getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		// This sets the int versionCode field; checkByHandShowsNothingWhenUpToDate sets the long
		// version code on the shadow instead.
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		// nonLocalizedLabel is what loadLabel returns, since these packages have no label
		// resource.
		info.applicationInfo.nonLocalizedLabel = label;
		pm.installPackage(info);
		if (action != null) {
			ResolveInfo resolve = new ResolveInfo();
			resolve.activityInfo = new ActivityInfo();
			resolve.activityInfo.packageName = pkg;
			resolve.activityInfo.name = pkg + ".Main";
			resolve.activityInfo.applicationInfo = info.applicationInfo;
			// The entry is keyed on the action plus CATEGORY_DEFAULT, so only lookups made with
			// that same action and category find it.
			pm.addResolveInfoForIntent(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT), resolve);
		}
	}

	/** The GO launcher, two widgets and a plugin, all but one widget older than the stand-in server's catalog. */
	public static void installCompanions() {
		// The launcher has no action; the two widgets answer the gowidget action and the locker
		// the goplugin action, so a lookup per action finds each group.
		install("com.sytadex.go.launcherex", 250, "GO Launcher EX", null);
		install("com.sytadex.go.weatherwidget", 20, "GO Weather Widget", "com.sytadex.go.launcherex.gowidget");
		install("com.sytadex.go.clockwidget", 7, "GO Clock Widget", "com.sytadex.go.launcherex.gowidget");
		install("com.sytadex.go.locker", 30, "GO Locker", "com.sytadex.go.launcherex.goplugin");
	}

	/** Installs Google Play with the activities the app opens in it. */
	public static void installPlay() {
		install("com.android.vending", 80060270, "Google Play", null);
		ShadowPackageManager pm = shadowOf(context().getPackageManager());
		// Both components are registered as activities of the store package, so they can be
		// started and resolved.
		pm.addActivityIfNotPresent(new ComponentName("com.android.vending", "com.google.android.finsky.activities.MainActivity"));
		ResolveInfo resolve = new ResolveInfo();
		resolve.activityInfo = pm.addActivityIfNotPresent(new ComponentName("com.android.vending", "Details"));
		// The VIEW intent is limited to the store package, matching an intent that names the store
		// as its package.
		pm.addResolveInfoForIntentNoDefaults(new Intent(Intent.ACTION_VIEW).setPackage("com.android.vending"), resolve);
	}

	public static void setNetwork(boolean up) {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the app sees no connection; the connected form is a Wi-Fi
		// network.
		shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** Puts another app's activity on top, as when the user has left for Play or the browser. */
	public static void leaveApp() {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName("com.android.vending", "Details");
		ActivityManager am = (ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE);
		// The single-item list replaces all tasks, so the store's Details activity is the only
		// task and the top one.
		shadowOf(am).setTasks(Collections.singletonList(task));
	}

	/** Waits for the AsyncTasks queued so far, then runs what they posted to the main looper. */
	public static void finishAsyncTasks() {
		CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one at a time in order, so the latch drops only after every
		// AsyncTask queued before it has finished its background work; waitFor then idles the main
		// looper so their posted results run.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		waitFor(() -> done.getCount() == 0);
	}

	/** Waits for the threads of that name to end, then runs what they posted to the main looper. */
	public static void join(String threadName) throws InterruptedException {
		// getAllStackTraces is a snapshot of live threads, so a thread started after it is not
		// waited for and one already finished is simply absent; join has no timeout.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals(threadName)) {
				thread.join();
			}
		}
		waitFor(() -> true);
	}

	/** Runs the main looper until the condition holds, as replies come in from other threads. */
	public static void waitFor(BooleanSupplier condition) {
		// A 20-second deadline; fail throws an AssertionError that ends the test.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			// Idling runs what other threads have posted so far; the short sleep gives them time
			// to post more before the next check.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// One more idle after the condition holds, so work posted along with the awaited change
		// also runs.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
