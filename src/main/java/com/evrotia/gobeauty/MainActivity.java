/*
 * Launch screen that, when created, starts the singleton version manager's automatic check and the
 * GO plugin update check, and offers a hand version check from a menu item. When the activity is
 * destroyed it also shuts the manager down, which cancels its receiver and alarm.
 */
package com.evrotia.gobeauty;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.evrotia.go.gomarket.core.version.VerisonManager;
import com.sytadex.util.unionprotocol.UnionProtocol;

/**
 * 启动界面：每日自动检查版本、检查GO桌面插件的更新，菜单中可手动检查版本
 */
public class MainActivity extends Activity {
	private VerisonManager mVerisonManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mVerisonManager = VerisonManager.getInstance(getApplicationContext());
		mVerisonManager.doAutoUpdate();
		new UnionProtocol(this).checkGOPlugin(null, null, null, null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The string resource id doubles as the menu item id, and onOptionsItemSelected matches on
		// that same id.
		menu.add(Menu.NONE, R.string.check_update, Menu.NONE, R.string.check_update);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.string.check_update) {
			VerisonManager.checkVersionUpdate(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		mVerisonManager.onDestroy();
		super.onDestroy();
	}
}
