/*
 * Builds one horizontal list row: a text label that takes the spare width, and an update button
 * captioned from InternationalUtil's "update" key. With a null context no children are created, so
 * both getters return null.
 */
package com.sytadex.util.unionprotocol;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ListItem extends LinearLayout{
	private TextView mTextView;
	private Button mButton;
	public ListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		initComponent(context);
	}

	public ListItem(Context context) {
		super(context);
		initComponent(context);
	}

	private void initComponent(Context context) {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		if(context != null){
			//文字
			LayoutParams textLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			// Weight 1 lets the label stretch while the button keeps its wrapped size at the end
			// of the row.
			textLayoutParams.weight = 1;
			textLayoutParams.leftMargin = Util.scalePxToMachine(context, 15);
			mTextView = new TextView(context);
			mTextView.setTextColor(Color.BLACK);
			mTextView.setTextSize(18);
			addView(mTextView, textLayoutParams);
			//按钮
			LayoutParams buttonLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			buttonLayoutParams.topMargin = Util.scalePxToMachine(context, 3);
			buttonLayoutParams.rightMargin = Util.scalePxToMachine(context, 10);
			mButton = new Button(context);
			mButton.setText(InternationalUtil.getInstance().getValue("update"));
			// An unfocusable button does not take focus away from the list row that contains it.
			mButton.setFocusable(false);
			addView(mButton, buttonLayoutParams);
		}
	}

	public TextView getTextView(){
		return mTextView;
	}
	
	public Button getButton(){
		return mButton;
	}
}
