/*
 * Draws a waveform as joined line segments from the last byte array handed to updateVisualizer,
 * which stores the array and asks for a redraw. Fewer than two samples draw nothing.
 */
package com.calvedex.hearing.applicationlivepro.change;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the latest waveform that the Visualizer captured: 8-bit unsigned samples, 128 is silence.
 */
public class MicVisualizer extends View {
    private byte[] mBytes;
    private float[] mPoints;
    private final Paint mPaint = new Paint();

    public MicVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStrokeWidth(3f);
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.rgb(0, 200, 255));
    }

    public void updateVisualizer(byte[] bytes) {
        mBytes = bytes;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBytes == null || mBytes.length < 2) {
            return;
        }
        // Four floats per segment; the array only ever grows, so redraws of the same size reuse
        // it.
        if (mPoints == null || mPoints.length < mBytes.length * 4) {
            mPoints = new float[mBytes.length * 4];
        }
        float width = getWidth(), middle = getHeight() / 2f;
        for (int i = 0; i < mBytes.length - 1; i++) {
            mPoints[i * 4] = width * i / (mBytes.length - 1);
            // Adding 128 and casting turns the unsigned sample into a signed offset from the
            // middle: a stored 192 is -64, plus 128 gives 64, so y = middle × 1.5, three quarters
            // down; 128 lands on the middle and 0 on the top edge.
            mPoints[i * 4 + 1] = middle + ((byte) (mBytes[i] + 128)) * middle / 128;
            mPoints[i * 4 + 2] = width * (i + 1) / (mBytes.length - 1);
            mPoints[i * 4 + 3] = middle + ((byte) (mBytes[i + 1] + 128)) * middle / 128;
        }
        // n samples make n - 1 segments, so only that many points are drawn even when the array is
        // larger.
        canvas.drawLines(mPoints, 0, (mBytes.length - 1) * 4, mPaint);
    }
}
