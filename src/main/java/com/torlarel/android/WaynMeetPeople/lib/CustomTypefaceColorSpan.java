/*
 * A span that forces one Typeface object and one colour onto the text it covers. TypefaceSpan on
 * its own would look the typeface up by family name.
 */
package com.torlarel.android.WaynMeetPeople.lib;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * Draws text in a given typeface and colour. The family is only passed on to TypefaceSpan; the
 * typeface decides.
 */
public class CustomTypefaceColorSpan extends TypefaceSpan {

	private final Typeface typeface;
	private final int color;

	public CustomTypefaceColorSpan(String family, Typeface typeface, int color) {
		super(family);
		this.typeface = typeface;
		this.color = color;
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setTypeface(typeface);
		ds.setColor(color);
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		// Only the typeface affects text size, so measuring sets it and leaves the colour to
		// drawing.
		paint.setTypeface(typeface);
	}
}
