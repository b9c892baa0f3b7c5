/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), whose ad server can't be reached
 * here. AdView is a plain view: once an ad is loaded it takes a banner's height (50 dp) and shows
 * a plain "Ad" band in place of an ad; destroy empties it.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.garvidex.garvidex.free.R;

public class AdView extends View {

    private static final int BANNER_HEIGHT_DP = 50;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private AdRequest request;
    private boolean paused;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Keeps the request and shows the band in place of the ad.
     */
    public void loadAd(AdRequest request) {
        this.request = request;
        requestLayout();
        invalidate();
    }

    /**
     * While paused (the activity is in the background) the band is not drawn.
     */
    public void pause() {
        paused = true;
        invalidate();
    }

    public void resume() {
        paused = false;
        invalidate();
    }

    /**
     * Drops the loaded ad; the view takes no height again.
     */
    public void destroy() {
        request = null;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = request == null ? 0 : Math.round(BANNER_HEIGHT_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (request == null || paused) {
            return;
        }
        canvas.drawColor(Color.rgb(0xE0, 0xE0, 0xE0));
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(getHeight() * 0.4f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(getContext().getString(R.string.stub_ads_label), getWidth() / 2f,
                getHeight() / 2f - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
