/*
 * Horizontal LinearLayout that shrinks one ellipsizing TextView so the row fits an exact width
 * instead of pushing its siblings out. Before the normal measure pass it measures every visible
 * child at its natural width, sums widths plus horizontal margins, and when the total overflows it
 * lowers that TextView's max width by the overflow. The adjustment is skipped and plain
 * LinearLayout measuring is used when there is no ellipsizing TextView, more than one, a weighted
 * child, a child without layout params, or a zero total.
 */
package com.garvidex.garvidex.customView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CustomEllipsizeLayout extends LinearLayout {

    public CustomEllipsizeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only horizontal layouts with an EXACTLY width have a fixed width to fit into; other
        // modes go straight to the base measure.
        if (getOrientation() == HORIZONTAL &&
                MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            final int count = getChildCount();
            TextView textViewToBeEllipsized = null;
            int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
            int width = 0;
            // Once set, this flag both ends the loop early and cancels the shrink step after it.
            boolean sumMeasuredWidthChildren = false;
            // UNSPECIFIED mode with the same size lets each child report its full natural width,
            // which the overflow calculation needs.
            final int restrictedOnSizeSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec),
                    MeasureSpec.UNSPECIFIED);
            for (int i = 0; i < count && !sumMeasuredWidthChildren; i++) {
                final View child = getChildAt(i);
                if (child != null && child.getVisibility() != View.GONE) {
                    if (child instanceof TextView) {
                        TextView textView = ((TextView) child);
                        if (textView.getEllipsize() != null) {
                            //ha ellipsize!
                            if (textViewToBeEllipsized == null) {
                                //this is the view to be ellipsized
                                textViewToBeEllipsized = textView;
                                // Clearing the limit left by an earlier pass lets the TextView
                                // measure at full width again; without it the row could only
                                // shrink across passes and never grow back.
                                textViewToBeEllipsized.setMaxWidth(Integer.MAX_VALUE);
                                availableWidth = MeasureSpec.getSize(widthMeasureSpec);
                            } else {
                                //can't handle more than 1 ellipsized view
                                sumMeasuredWidthChildren = true;
                            }
                        }
                    }

                    measureChildWithMargins(child, restrictedOnSizeSpec, 0, heightMeasureSpec, 0);

                    final LinearLayout.LayoutParams lp = (LayoutParams) child.getLayoutParams();
                    if (lp == null) {
                        sumMeasuredWidthChildren = true;
                    } else {
                        // A weighted child takes leftover space in the base measure, so the summed
                        // natural widths would not describe the final row.
                        sumMeasuredWidthChildren |= (lp.weight > 0);
                        width += child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
                    }
                }
            }

            sumMeasuredWidthChildren |= (textViewToBeEllipsized == null) || (width == 0);

            // Example: exact width 300, ellipsizing TextView natural width 250, one other child
            // 100 including margins, total 350; overflow is 50, so the TextView's max width
            // becomes 200 and the row fits in 300.
            if (!sumMeasuredWidthChildren && width > availableWidth) {
                int newWidth = textViewToBeEllipsized.getMeasuredWidth() - (width - availableWidth);
                // An overflow larger than the TextView's own width would give a negative limit, so
                // it is clamped to zero.
                if (newWidth < 0) {
                    newWidth = 0;
                }
                textViewToBeEllipsized.setMaxWidth(newWidth);
            }
        }

        // Runs in every case; when the shrink step applied, the base measure sees the new max
        // width and the TextView ellipsizes within it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
