package com.norvavik.freesound;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

/**
 * The waveform image with the preview's played position drawn over it as a vertical line.
 */
public class MediaImageView extends ImageView {
    private final Paint mPaint = new Paint();
    /**
     * The played fraction of the sound, from 0 to 1; -1 draws no line.
     */
    private float mPosition = -1;

    public MediaImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(ContextCompat.getColor(context, R.color.position));
        mPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setPosition(float position) {
        mPosition = position;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mPosition < 0) return;

        float x = mPosition * getWidth();
        canvas.drawLine(x, 0, x, getHeight(), mPaint);
    }
}
