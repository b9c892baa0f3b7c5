package com.garvidex.garvidex.recurrence;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ToggleButton;

public class WeekButton extends ToggleButton {

	public WeekButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shrinks the longer side to the shorter one so the button stays square,
	 * unless the longer side was measured exactly.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int height = getMeasuredHeight();
		int width = getMeasuredWidth();
		// If either side measured zero, both sizes are kept as measured.
		if (height > 0 && width > 0) {
			if (width < height) {
				if (View.MeasureSpec.getMode(heightMeasureSpec)
						!= View.MeasureSpec.EXACTLY) {
					height = width;
				}
			} else if (height < width) {
				if (View.MeasureSpec.getMode(widthMeasureSpec)
						!= View.MeasureSpec.EXACTLY) {
					width = height;
				}
			}
		}
		setMeasuredDimension(width, height);
	}

	public static void setSuggestedWidth(int width) {

	}
}
