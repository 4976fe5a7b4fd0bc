/*
 * Plays a looping frame-by-frame animation of drawable resources in an ImageView, driven by a
 * Handler that reposts one Runnable after each frame's delay. Frames and durations are parallel
 * arrays: the frame at index i stays on screen for durations[i] milliseconds. On KitKat and later,
 * each frame is decoded into one reused bitmap sized from the view's starting drawable. If a
 * decode returns null, it falls back to plain resource loading. start() and stop() switch the loop
 * on and off, and the view is held through a SoftReference.
 */
package com.tallavik.pearlyn.beam.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.widget.ImageView;

import com.tallavik.pearlyn.beam.R;

import java.lang.ref.SoftReference;

public class CustomFrameAnimation {

    private static int[] TAP_RESOURCES = {
            R.drawable.animation_hand_gesture_page,
            R.drawable.animation_hand_gesture_page02,
            R.drawable.animation_hand_gesture_page03,
            R.drawable.animation_hand_gesture_page04,
            R.drawable.animation_hand_gesture_page05tap,
            R.drawable.animation_hand_gesture_page06tap,
            R.drawable.animation_hand_gesture_page07,
            R.drawable.animation_hand_gesture_page08
    };
    /**
     * The first frame holds for 1000 ms and the sixth for 600 ms; one full tap cycle is 2200 ms.
     */
    private static int[] TAP_DURATION = {
            1000,100,100,100,100,600,100,100
    };
    private static int[] SWIPE_RESOURCES = {
            R.drawable.hand_swipe_01,
            R.drawable.hand_swipe_02,
            R.drawable.hand_swipe_03,
            R.drawable.hand_swipe_05,
            R.drawable.hand_swipe_06,
            R.drawable.hand_swipe_07,
            R.drawable.hand_swipe_08,
            R.drawable.hand_swipe_09,
            R.drawable.hand_swipe_10,
            R.drawable.hand_swipe_11
    };
    /**
     * One swipe cycle is 1000 + 9 × 100 = 1900 ms.
     */
    private static int[] SWIPE_DURATION = {
            1000,100,100,100,100,100,100,100,100,100
    };
    /**
     * Repeats the two tap frames to show a second tap.
     */
    private static int[] DOUBLE_TAP_RESOURCES = {
            R.drawable.animation_hand_gesture_page,
            R.drawable.animation_hand_gesture_page02,
            R.drawable.animation_hand_gesture_page03,
            R.drawable.animation_hand_gesture_page04,
            R.drawable.animation_hand_gesture_page05tap,
            R.drawable.animation_hand_gesture_page06tap,
            R.drawable.animation_hand_gesture_page05tap,
            R.drawable.animation_hand_gesture_page06tap,
            R.drawable.animation_hand_gesture_page07,
            R.drawable.animation_hand_gesture_page08
    };
    /**
     * The repeated tap frames run at 75 ms except the last, at 600 ms; one full cycle is 2425 ms.
     */
    private static int[] DOUBLE_TAP_DURATION = {
            1000,100,100,100,75,75,75,600,100,100
    };

    private SoftReference<ImageView> mImageViewSoftReference;
    private int[] mFrames;
    private int[] mDurations;
    private int mCurrentFrame;
    private boolean isRunning;
    /**
     * Created in the constructor, so it posts to the looper of the constructing thread, which must
     * have one.
     */
    private Handler mHandler;
    private Bitmap mBitmap;
    private BitmapFactory.Options mOptions;

    public enum Type {
        SWIPE_ANIMATION, TAP_ANIMATION, DOUBLE_TAP_ANIMATION
    }

    /**
     * durations must be at least as long as frames, since the Runnable indexes both with the same
     * frame number.
     */
    public CustomFrameAnimation(ImageView target, int[] frames, int[] durations) {
        mHandler = new Handler();
        mImageViewSoftReference = new SoftReference<ImageView>(target);
        mFrames = frames;
        mDurations = durations;
        // -1 makes the first getNextFrame() return 0.
        mCurrentFrame = -1;
        isRunning = false;

        // reuse one bitmap buffer for decoding every frame
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On KitKat and later, the target must already show a BitmapDrawable, whose size and
            // config set the reuse buffer that later frames decode into.
            BitmapDrawable drawable = (BitmapDrawable) target.getDrawable();
            Bitmap map = drawable.getBitmap();
            int width = map.getWidth();
            int height = map.getHeight();
            Bitmap.Config config = map.getConfig();
            mBitmap = Bitmap.createBitmap(width, height, config);
            mOptions = new BitmapFactory.Options();
            mOptions.inBitmap = mBitmap;
            mOptions.inMutable = true;
            mOptions.inSampleSize = 1;
        }
    }

    public CustomFrameAnimation(ImageView target, Type animType) {
        // The delegated constructor still creates the handler and the reuse buffer; the built-in
        // frame set then replaces the empty arrays.
        this(target, new int[] { }, new int[] { });
        switch (animType) {
            case SWIPE_ANIMATION:
                mFrames = SWIPE_RESOURCES;
                mDurations = SWIPE_DURATION;
                break;
            case TAP_ANIMATION:
                mFrames = TAP_RESOURCES;
                mDurations = TAP_DURATION;
                break;
            case DOUBLE_TAP_ANIMATION:
                mFrames = DOUBLE_TAP_RESOURCES;
                mDurations = DOUBLE_TAP_DURATION;
                break;
        }
    }

    private Runnable showNextFrame = new Runnable() {
        @Override
        public void run() {
            if (isRunning) {
                final ImageView target = mImageViewSoftReference.get();
                final int currentFrame = getNextFrame();
                // The frame index advances even when the view is gone or hidden, so timing keeps
                // going and drawing resumes at the current point.
                if (target != null && target.isShown()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        final Bitmap bitmap = BitmapFactory.decodeResource(target.getResources(),
                                mFrames[currentFrame], mOptions);
                        if (bitmap != null) {
                            target.setImageBitmap(bitmap);
                        } else {
                            // A null decode switches to plain resource loading and drops the reuse
                            // buffer, so later frames decode into new bitmaps.
                            target.setImageResource(mFrames[currentFrame]);
                            if (mBitmap != null) {
                                mBitmap.recycle();
                            }
                            mBitmap = null;
                            mOptions.inBitmap = null;
                        }
                    } else {
                        target.setImageResource(mFrames[currentFrame]);
                    }
                }

                // Reschedules whether or not anything was drawn, so the loop runs until stop()
                // even after the soft reference is cleared.
                mHandler.postDelayed(showNextFrame, mDurations[currentFrame]);
            }
        }
    };

    private int getNextFrame() {
        mCurrentFrame++;
        if (mCurrentFrame >= mFrames.length) {
            mCurrentFrame = 0;
        }
        return mCurrentFrame;
    }

    public void start() {
        // A second start() while running posts nothing, so only one callback chain runs.
        if (!isRunning) {
            isRunning = true;
            mHandler.post(showNextFrame);
        }
    }

    /**
     * Removes the pending frame callback, so a start() right after begins a single new chain.
     */
    public void stop() { isRunning = false; mHandler.removeCallbacks(showNextFrame); }

}
