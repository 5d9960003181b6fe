/*
 * Horizontal layout of an icon and a count text, both created in the constructor. It keeps two
 * drawables and an enabled flag. Each setter stores its value and then calls refreshIcon, so the
 * icon shown matches the latest flag and drawables in whatever order they are set.
 */
package com.torlarel.android.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torlarel.android.WaynMeetPeople.lib.WCommon;

/**
 * Action button of a wall item: an icon and a count. "Enabled" means lit (liked, followed,
 * been there...), which shows the enabled icon instead of the normal one.
 */
public class WallWidgetActionButton extends LinearLayout {

	private ImageView icon;
	private TextView text;
	private Drawable iconDrawable;
	private Drawable iconEnabledDrawable;
	private boolean isButtonEnabled;

	public WallWidgetActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// The children are built here, so layouts declare the button empty.
		icon = new ImageView(context);
		addView(icon);
		text = new TextView(context);
		// 4 dp gap between the icon and the text, rounded to pixels: 6 px at density 1.5.
		text.setPadding((int) (4 * getResources().getDisplayMetrics().density + 0.5f), 0, 0, 0);
		WCommon.setLightFont(text);
		addView(text);
	}

	public void setText(String txt) {
		text.setText(txt);
	}

	public void setButtonEnabled(boolean enabled) {
		isButtonEnabled = enabled;
		refreshIcon();
	}

	public void setIconDrawable(Drawable drawable) {
		iconDrawable = drawable;
		refreshIcon();
	}

	public void setIconEnabledDrawable(Drawable drawable) {
		iconEnabledDrawable = drawable;
		refreshIcon();
	}

	private void refreshIcon() {
		// If the drawable for the current state is null, the icon is cleared.
		icon.setImageDrawable(isButtonEnabled ? iconEnabledDrawable : iconDrawable);
	}
}
