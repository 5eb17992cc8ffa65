/*
 * A RectF with in-place helpers that scale all four edges about the origin and shift the rectangle
 * by an offset. They are used to move rectangles between zoom levels and screen-relative
 * coordinates.
 */
package com.cysavan.deepzoom.Util;

import android.graphics.Rect;
import android.graphics.RectF;

public class HBRectF extends RectF{

	public HBRectF(Rect r) {
		super(r);
	}

	public HBRectF(RectF rectf) {
		super(rectf);
	}

	public void homothetyse(float ratio) {
		left *= ratio;
		top *= ratio;
		right *= ratio;
		bottom *= ratio;
	}

	public void translate(float tx, float ty) {
		left += tx;
		right += tx;
		top += ty;
		bottom += ty;
	}
}
