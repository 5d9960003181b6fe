/*
 * With cropTop on, each new frame sets an image matrix that scales the drawable until its
 * intrinsic width fills the view, anchored at the top-left, so excess height is cut at the bottom;
 * with cropTop off, the view uses CENTER_CROP.
 */
package com.torlarel.android.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 *
 *	Extended ImageView that allows to crop image from top instead of center.
 */
public class TopCropImageView extends ImageView {

	private boolean cropTop = true;
	
	public TopCropImageView(Context context) {
		super(context);
		setCropTop(true);
	}

	public TopCropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setCropTop(true);
	}

	public TopCropImageView(Context context, AttributeSet attrs, int defStyle) { 
		super(context, attrs, defStyle);
		setCropTop(true);
	}

	public void setCropTop(boolean cropTop) {
		this.cropTop = cropTop;
		if (cropTop) {
			setScaleType(ScaleType.MATRIX);
		} else {
			setScaleType(ScaleType.CENTER_CROP);
		}
	}
	
	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		if (cropTop) {
			if (getDrawable() != null) {
				Matrix matrix = getImageMatrix();
				// A view 600 px wide and an image 300 px wide give a factor of 2, applied to both
				// axes to keep the aspect ratio.
				float scaleFactor = ((float)(r - l))/getDrawable().getIntrinsicWidth();
				matrix.setScale(scaleFactor, scaleFactor, 0, 0);
				setImageMatrix(matrix);
			}
		}
		return super.setFrame(l, t, r, b);
	}
	
}
