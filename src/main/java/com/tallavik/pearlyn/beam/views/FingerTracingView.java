/*
 * Draws fading white dots that follow a finger. Touches become FingerTrace circles, and extra
 * circles are filled in 10 px apart along each move. Every down or move event recomputes each
 * circle's alpha from its age and drops circles older than half a second. onDraw clears an
 * off-screen bitmap, paints the remaining circles onto it and copies it to the screen; that bitmap
 * is created in onSizeChanged, which must run before the first draw.
 */
package com.tallavik.pearlyn.beam.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;

public class FingerTracingView extends View
{
    public static final String TAG = "FingerTracingView";

    private Paint mDrawPaint;

    private Canvas mDrawCanvas;
    private Paint mCanvasPaint;
    private Bitmap mCanvasBitmap;

    private ArrayList<FingerTrace> mTracePointsList = new ArrayList<>();
    private float mRadius = 40f;
    /**
     * Start point for interpolation on the next move. ACTION_DOWN sets it, so moves rely on a
     * preceding down.
     */
    private FingerTrace mLastTrace = null;

    public FingerTracingView(Context context)
    {
        this(context, null);
    }

    public FingerTracingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupDrawing();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float touchX = event.getX();
        float touchY = event.getY();

        FingerTrace currentTrace = new FingerTrace(touchX, touchY, mRadius, new Date());
        Date d = currentTrace.getDate();
        Log.d(TAG, "Touch date = " + String.valueOf(d.getTime()));

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                AddCircle(currentTrace);
                processTracing();
                break;
            case MotionEvent.ACTION_MOVE:
                AddIntermediateCircles(currentTrace);
                processTracing();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Ends the trace at once rather than letting the circles fade; fading only
                // advances while down or move events arrive.
                mTracePointsList.clear();
                break;
            default:
                return false;
        }

        invalidate();
        super.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.v(TAG, "onSizeChanged");
        mCanvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mDrawCanvas = new Canvas(mCanvasBitmap);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Clear canvas
        mDrawCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

        for(FingerTrace trace : mTracePointsList) {
            mDrawPaint.setAlpha(trace.getAlpha());
            mDrawCanvas.drawCircle(trace.getX(), trace.getY(), trace.getRadius(), mDrawPaint);
        }

        canvas.drawBitmap(mCanvasBitmap, 0, 0, mCanvasPaint);
    }

    private void setupDrawing()
    {
        mDrawPaint = new Paint();
        // Opaque white, but onDraw sets each circle's alpha to between 1 and 8 out of 255. A
        // single dot is faint, and brightness builds up where 40 px circles spaced 10 px apart
        // overlap.
        mDrawPaint.setColor(0xFFFFFFFF);
        mDrawPaint.setAntiAlias(true);
        mDrawPaint.setStrokeWidth(50);
        mDrawPaint.setStyle(Paint.Style.FILL);
        mDrawPaint.setStrokeJoin(Paint.Join.ROUND);
        mDrawPaint.setStrokeCap(Paint.Cap.ROUND);

        mCanvasPaint = new Paint(Paint.DITHER_FLAG);
        mCanvasPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    private int calcCircleTransparency(FingerTrace fingerTrace, int minA, int maxA) {
        // Calculate time diff
        float time = Math.abs(new Date().getTime() - fingerTrace.getDate().getTime());
        // Fades linearly from maxA to 0 over 500 ms. With maxA 8, a circle aged 250 ms gets 8 * (1
        // - 0.5) = 4. A circle aged 500 ms or more gives 0 or less and is clamped to minA.
        float transparency = maxA * (1.0f - (time / 500l));
        int retVal;

        if(transparency < minA) {
            retVal = minA;
        } else if(transparency > maxA) {
            retVal = maxA;
        } else {
            retVal = Math.round(transparency);
        }

        return retVal;
    }

    private void processTracing() {
        FingerTrace currTrace;

        for(int i = 0; i < mTracePointsList.size(); i++) {
            currTrace = mTracePointsList.get(i);
            int transp = calcCircleTransparency(currTrace, 0, 8);

            if(transp == 0) {
                // Stepping i back stops the element that shifts into slot i from being skipped.
                mTracePointsList.remove(i);
                i--;
            } else {
                currTrace.setAlpha(transp);
            }
        }
    }

    private void AddCircle(FingerTrace fingerTrace) {
        mTracePointsList.add(fingerTrace);
        mLastTrace = fingerTrace;
    }

    private void AddIntermediateCircles(FingerTrace fingerTrace) {
        double x = mLastTrace.getX();
        double y = mLastTrace.getY();
        double lengthX = fingerTrace.getX() - x;
        double lengthY = fingerTrace.getY() - y;
        double vectorLength = Math.sqrt(Math.pow(lengthX, 2) + Math.pow(lengthY, 2));
        if(vectorLength != 0)
        {
            // Steps every 10 px from the last circle toward the touch; i stays below the length,
            // so the touch point itself is not added. From (0,0) to (25,0) this adds (10,0) and
            // (20,0), and the next move starts from (20,0).
            for (int i = 0; i < vectorLength; i += 10)
            {
                double newX = (i * lengthX / vectorLength) + x;
                double newY = (i * lengthY / vectorLength) + y;
                // Skips i = 0, which lands exactly on the previous circle.
                if (newX != mLastTrace.getX() || newY != mLastTrace.getY()) {
                    FingerTrace newGeneratedTouch = new FingerTrace((float) newX, (float) newY, mRadius, new Date());
                    AddCircle(newGeneratedTouch);
                }
            }
        }
    }
}
