/*
 * Compound button that inflates its own layout into this LinearLayout and exposes the icon and
 * text views publicly. The XML attributes button_text and button_icon fill those views, and
 * missing text hides the label. A custom button_enabled drawable state, set through
 * setButtonEnabled and separate from View's own enabled flag, lets state-list drawables on this
 * view react to it.
 */
package com.torlarel.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torlarel.android.WaynMeetPeople.R;
import com.torlarel.android.WaynMeetPeople.lib.WCommon;

/**
 * Custom button for the Wall activity
 *
 */
public class WallMainButton extends LinearLayout {

	public ImageView icon;
	public TextView text;
	
	/**
	 * Feeds only the custom drawable state; View's isEnabled and click handling are not touched.
	 */
	private boolean isButtonEnabled;
	
	public WallMainButton(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.wall_main_button, this);
		setupViews();
	}

	public WallMainButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.wall_main_button, this);
		setupViews();
		
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WallMainButton);
        String txt = a.getString(R.styleable.WallMainButton_button_text);
        // Missing or empty text hides the label, so the icon stands alone.
        if (txt != null && txt.length() > 0) text.setText(txt);
        else text.setVisibility(View.GONE);
        final Drawable iconDrawable = a.getDrawable(R.styleable.WallMainButton_button_icon);
        if (iconDrawable != null) icon.setImageDrawable(iconDrawable);
	}
	
	private void setupViews() {
		icon = (ImageView) findViewById(R.id.wall_main_button_icon);
		text = (TextView) findViewById(R.id.wall_main_button_text);
		WCommon.setLightFont(text);
	}
	
	public void setButtonEnabled(boolean enabled) {
		isButtonEnabled = enabled;
		// Rebuilds the drawable state, which calls onCreateDrawableState and picks up the new
		// flag.
		refreshDrawableState();
	}

	public boolean isButtonEnabled() {
		return isButtonEnabled;
	}
	
    private static final int[] STATE_ENABLED = {R.attr.button_enabled};
    
    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Add the enabled state spec when view is enabled
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isButtonEnabled) {
            mergeDrawableStates(drawableState, STATE_ENABLED);
        }
        return drawableState;
    }
	
}
