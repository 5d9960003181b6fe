/*
 * Horizontal ProgressBar that paints an optional text over itself. setText stores the text and
 * asks for a redraw, and onDraw draws it after the bar with a black, anti-aliased, centre-aligned
 * paint. setProgressAndGeneratePercantageText builds that text from the progress.
 */
package com.torlarel.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Horizontal progress bar with a line of text drawn centred over it.
 */
public class TextProgressBar extends ProgressBar {

	private String text;
	private Paint textPaint;

	public TextProgressBar(Context context, AttributeSet attrs) {
		// A style set in the layout still wins over this default.
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.BLACK);
		// 12 scaled pixels, so the text follows the user's font size setting.
		textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setText(String text) {
		this.text = text;
		invalidate();
	}

	/**
	 * Sets the progress and shows it as a percentage of the maximum, e.g. "42%".
	 */
	public void setProgressAndGeneratePercantageText(int progress) {
		setProgress(progress);
		// Reads the progress back from getProgress, which the bar keeps within 0..max, and divides
		// as integers: 37 of a maximum of 80 gives 3700 / 80 = 46, so "46%".
		setText(getProgress() * 100 / getMax() + "%");
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (text != null) {
			// ascent is negative, so this puts the middle of the text on the middle of the bar.
			float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2;
			// Centre alignment makes x the middle of the text, so half the width centres it across
			// the bar.
			canvas.drawText(text, getWidth() / 2f, y, textPaint);
		}
	}
}
