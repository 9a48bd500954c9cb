/*
 * An AlertDialog with a title, a message and up to two buttons, put together through a nested
 * builder.
 */
package com.evrotia.go.gomarket.core.version;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 标题、提示与两个按钮的对话框
 */
public class GoWeatherEXDialog extends AlertDialog {

	protected GoWeatherEXDialog(Context context) {
		super(context);
	}

	public static class Builder {
		/**
		 * The builder creates the dialog in its constructor and each setter changes that dialog at
		 * once, so create returns the same instance every time it is called.
		 */
		private GoWeatherEXDialog mDialog;

		public Builder(Context context) {
			mDialog = new GoWeatherEXDialog(context);
		}

		public Builder setTitle(int titleId) {
			mDialog.setTitle(titleId);
			return this;
		}

		public Builder setTips(String tips) {
			mDialog.setMessage(tips);
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			// Setting a slot that already has a button replaces its earlier text and listener.
			mDialog.setButton(BUTTON_POSITIVE, text, listener);
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			mDialog.setButton(BUTTON_NEGATIVE, text, listener);
			return this;
		}

		public GoWeatherEXDialog create() {
			return mDialog;
		}
	}
}
