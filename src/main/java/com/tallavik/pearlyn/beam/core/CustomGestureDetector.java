/*
 * Turns raw touch events on one view into higher-level gestures and passes each one to every
 * registered CustomGestureListener. onTouch sends every event to a platform GestureDetectorCompat
 * (taps, double taps, long press) and to a ScaleGestureDetector (pinch). It then runs its own
 * swipe recognizer over the same event. The swipe recognizer keeps per-gesture state in fields:
 * start point, last point, bounding box and summed path length. All of it is reset on ACTION_DOWN
 * and classified on ACTION_UP. The long-press flag, set by the platform callback during the hold,
 * decides whether a swipe is reported as a plain or a long-press variant.
 */
package com.tallavik.pearlyn.beam.core;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class CustomGestureDetector implements GestureDetector.OnGestureListener, View.OnTouchListener, GestureDetector.OnDoubleTapListener,
        ScaleGestureDetector.OnScaleGestureListener {

    private static final String DEBUG_TAG = "Gestures";

    /**
     * Callbacks for the recognized gestures; each is invoked once per registered listener, in
     * registration order, on the thread that calls onTouch.
     */
    public interface CustomGestureListener {
        void onDoubleTap(MotionEvent event);

        void onPinchInwards();

        void onLongPress(float x, float y);

        void onSwipeDown();

        void onSwipeRight();

        void onSwipeLeft();

        void onSwipeUp();

        void onLongPressSwipeDown();

        void onLongPressSwipeRight();

        void onLongPressSwipeLeft();

        void onLongPressSwipeUp();

        void onSingleTapUp(MotionEvent event);
    }

    /**
     * Listeners in registration order; duplicates are kept, so a listener added twice is notified
     * twice. Callbacks must not add or remove listeners, because the for-each dispatch loops walk
     * this ArrayList directly and would throw ConcurrentModificationException.
     */
    private List<CustomGestureListener> mListOfListeners = new ArrayList<>();
    private View mView;
    private GestureDetectorCompat mDetector;
    private ScaleGestureDetector mScaleDetector;
    private float mStartX = 0, mStartY = 0; // The starting point of our fling
    private float minX = 0, minY = 0, maxX = 0, maxY = 0; // The pointers maximum travel path
    private float fingerThreshold = 150; // Finger deviation (other than the aggregate axis of motion) threshold. Too much makes it hard to reject off axis swipes.
    private float minLength = 200; // Minimum length for a line from start to end.
    private boolean monLongPress = false; // Whether it is a long press action

    /**
     * Summed length of every segment the finger has drawn since ACTION_DOWN, in the event's pixel
     * coordinates; it is compared with the bounding-box extent to reject wandering swipes.
     */
    private float fingerTravelDistance = 0;
    private float currentx = 0, currenty = 0; // The current point of the onscreen finger.
    private double fingerTravelDistanceRatio = 1.2; // Ratio of actual user's finger(or stylus) physical travel distance to the length of visual axis to see if user swiped "perpendicular" to axis or not.

    /**
     * The constructor only wires both detectors to call back into this instance; nothing is
     * detected until onTouch is fed events, for example by registering this object as a view's
     * OnTouchListener.
     */
    public CustomGestureDetector(Context ctx, View view) {
        mView = view;
        mDetector = new GestureDetectorCompat(ctx, this);
        // Set the gesture detector as the double tap
        // listener.
        mDetector.setOnDoubleTapListener(this);
        // Long press must stay enabled: onLongPress is the only place monLongPress becomes true,
        // and that flag selects the long-press swipe callbacks.
        mDetector.setIsLongpressEnabled(true);
        mScaleDetector = new ScaleGestureDetector(ctx, this);
    }

    /**
     * Rejects null with IllegalArgumentException; there is no duplicate check.
     */
    public void addCustomGestureListener(CustomGestureListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException();
        }
        mListOfListeners.add(listener);
    }

    /**
     * Removes only the first matching entry; removing a listener that was never added changes
     * nothing.
     */
    public void removeCustomGestureListener(CustomGestureListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException();
        }
        mListOfListeners.remove(listener);
    }

    @Override
    public boolean onDown(MotionEvent event) {
        Log.d(DEBUG_TAG, "onDown: " + event.toString());
        return false;
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2,
                           float velocityX, float velocityY) {
        Log.d(DEBUG_TAG, "onFling: " + event1.toString() + event2.toString());
        return false;
    }

    @Override
    public void onLongPress(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        Log.d(DEBUG_TAG, "onLongPress: " + event.toString());
        Log.d(DEBUG_TAG, "onLongPress");
        // Set before dispatch and kept until the next ACTION_DOWN, so if the finger then drags and
        // lifts, the swipe is reported through the long-press variants.
        monLongPress = true;
        for (CustomGestureListener listener : mListOfListeners) {
            listener.onLongPress(x, y);
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        Log.d(DEBUG_TAG, "onScroll: " + e1.toString() + e2.toString());
        return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {
        Log.d(DEBUG_TAG, "onShowPress: " + event.toString());
    }

    /**
     * Listeners receive the raw up event; returning true marks the tap as handled for the platform
     * detector.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent event) {

        Log.d(DEBUG_TAG, "onSingleTapUp: " + event.toString());
        for (CustomGestureListener listener : mListOfListeners) {
            listener.onSingleTapUp(event);
        }
        return true;
    }

    /**
     * Both detectors see every event first, whatever the swipe logic below returns, so tap,
     * long-press and pinch recognition never depend on the swipe branches.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        this.mDetector.onTouchEvent(event);
        this.mScaleDetector.onTouchEvent(event);

        Log.d(DEBUG_TAG, "onTouchEvent: " + event.toString());

        // Compares the unmasked action, so only single-pointer DOWN, MOVE and UP match a case;
        // other actions, such as a second finger's pointer actions or a cancel, match nothing and
        // return false.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //reset finger distance counter
                fingerTravelDistance = 0;
                monLongPress = false;

                //when finger comes down, set start and min and max coords to current coord
                //and log start pos
                mStartX = event.getX();
                mStartY = event.getY();
                minX = mStartX;
                maxX = mStartX;
                minY = mStartY;
                maxY = mStartY;
                currentx = mStartX;
                currenty = mStartY;
                // Consuming ACTION_DOWN is what makes Android keep delivering the gesture's later
                // MOVE and UP events to this listener.
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // MOVE and UP share this update, so the lift point is included in the path and box
                // before classification. Each segment runs from the previous point to this one,
                // e.g. (100,500) to (110,800) adds sqrt(10² + 300²) ≈ 300.2.
                fingerTravelDistance = (float) (fingerTravelDistance + GetDistance(currentx, currenty, event.getX(), event.getY()));
                currentx = event.getX();
                currenty = event.getY();
                minX = Math.min(currentx, minX);
                minY = Math.min(currenty, minY);
                maxX = Math.max(currentx, maxX);
                maxY = Math.max(currenty, maxY);

                //swipe vertical
                if (Math.abs(maxX - minX) <= fingerThreshold && (Math.abs(maxY - minY) >= minLength)) {
                    // Reaching here means the box is at most fingerThreshold wide and at least
                    // minLength tall, so the stroke is vertical. On MOVE it only breaks and
                    // returns false; the decision waits for ACTION_UP.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        //compute ratio of visual line length to actual travel distance.
                        //if actual travel distance is too long, this means user wandered. in that case dont register a swipe as they werent swiping mostly vertically.
                        //we don't care if the user wanders diagonally along the other axis for now tho.
                        double straightLineDistance = Math.abs(maxY - minY);
                        if (straightLineDistance == 0) {
                            return true;
                        }
                        // Path length over straight extent: a straight 300 px drag gives about 1.0
                        // and passes. A path totaling 400 px over a 300 px extent gives 1.33,
                        // above 1.2, and the event is consumed with no swipe reported.
                        double ratio = fingerTravelDistance / straightLineDistance;
                        if (ratio > fingerTravelDistanceRatio) {
                            return true;
                        }

                        //down swipe
                        if (IsNear(mStartY, minY) && IsNear(currenty, maxY)) {
                            // A down swipe needs the start within 20 px of the top of the box and
                            // the lift within 20 px of its bottom. In the example, start 500 =
                            // minY and lift 800 = maxY, so onSwipeDown fires, or
                            // onLongPressSwipeDown after a long press.
                            if (monLongPress == true) {
                                Log.d(DEBUG_TAG, "onLongPressSwipeDown");
                                for (CustomGestureListener listener : mListOfListeners) {
                                    listener.onLongPressSwipeDown();
                                }
                            } else {
                                Log.d(DEBUG_TAG, "onSwipeDown");
                                for (CustomGestureListener listener : mListOfListeners) {
                                    listener.onSwipeDown();
                                }
                            }
                            return true;
                        }

                        //up swipe
                        if (IsNear(mStartY, maxY) && IsNear(currenty, minY)) {
                            // Mirror of the down case: the start is near the box's bottom and the
                            // lift near its top.
                            if (monLongPress == true) {
                                Log.d(DEBUG_TAG, "onLongPressSwipeUp");
                                for (CustomGestureListener listener : mListOfListeners) {
                                    listener.onLongPressSwipeUp();
                                }
                            } else {
                                Log.d(DEBUG_TAG, "onSwipeUp");
                                for (CustomGestureListener listener : mListOfListeners) {
                                    listener.onSwipeUp();
                                }
                            }
                            return true;
                        }

                    }
                    // Reached on MOVE, or on UP when the stroke overshot and came back more than
                    // 20 px so neither end pattern matched; nothing is reported and false is
                    // returned.
                    break;
                }

                //swipe horizontal?
                else if (Math.abs(maxY - minY) <= fingerThreshold && (Math.abs(maxX - minX) >= minLength)) {
                    // Same pipeline as the vertical branch with the axes swapped: at most
                    // fingerThreshold tall, at least minLength wide, and decided only on
                    // ACTION_UP.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        //compute ratio of visual line length to actual travel distance.
                        //if actual travel distance is too long, this means user wandered. in that case dont register a swipe as they werent swiping mostly horizontally.
                        //we don't care if the user wanders diagonally along the other axis for now tho.
                        double straightLineDistance = Math.abs(maxX - minX);
                        if (straightLineDistance == 0) {
                            return true;
                        }
                        double ratio = fingerTravelDistance / straightLineDistance;
                        if (ratio > fingerTravelDistanceRatio) {
                            return true;
                        }

                        //right swipe
                        if (IsNear(mStartX, minX) && IsNear(currentx, maxX)) {
                            // A right swipe starts near the box's left edge (minX) and lifts near
                            // its right edge (maxX); the left-swipe test below is the mirror.
                            if (monLongPress == true) {
                                Log.d(DEBUG_TAG, "onLongPressSwipeRight");
                                for (CustomGestureListener listener : mListOfListeners) {
                                    listener.onLongPressSwipeRight();
                                }
                            } else {
                                Log.d(DEBUG_TAG, "onSwipeRight");
                                for (CustomGestureListener listener : mListOfListeners) {
                                    listener.onSwipeRight();
                                }
                            }
                            return true;
                        }

                        //left swipe
                        if (IsNear(mStartX, maxX) && IsNear(currentx, minX)) {
                            if (monLongPress == true) {
                                Log.d(DEBUG_TAG, "onLongPressSwipeLeft");
                                for (CustomGestureListener listener : mListOfListeners) {
                                    listener.onLongPressSwipeLeft();
                                }
                            } else {
                                Log.d(DEBUG_TAG, "onSwipeLeft");
                                for (CustomGestureListener listener : mListOfListeners) {
                                    listener.onSwipeLeft();
                                }
                            }
                            return true;
                        }

                    }
                    break;
                }

                // Strokes that are not narrow enough and long enough on one axis, such as
                // diagonals or short drags, report nothing.
                break;
        }

        return false;
    }

    /**
     * Tolerance used for the box-edge tests: true when the values differ by at most 20, so 500 and
     * 519 are near, but 500 and 521 are not.
     */
    private boolean IsNear(float num1, float num2) {
        float epsilon = 20;
        if (Math.abs(num1 - num2) <= epsilon) {
            return true;
        }
        return false;

    }

    /**
     * Euclidean distance between two points, used for each path segment in onTouch.
     */
    private double GetDistance(double x1, double y1, double x2, double y2) {
        double asquare = Math.pow(Math.abs(x1 - x2), 2);
        double bsquare = Math.pow(Math.abs(y1 - y2), 2);
        return Math.sqrt(asquare + bsquare);
    }

    /**
     * Runs when the platform detector reports a double tap; returning true marks it handled.
     */
    @Override
    public boolean onDoubleTap(MotionEvent event) {
        Log.d(DEBUG_TAG, "onDoubleTap: " + event.toString());
        Log.d(DEBUG_TAG, "onDoubleTap");
        for (CustomGestureListener listener : mListOfListeners) {
            listener.onDoubleTap(event);
        }
        return true;
    }

    /**
     * Only logs; returning false leaves the events inside a double tap unhandled here.
     */
    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        Log.d(DEBUG_TAG, "onDoubleTapEvent: " + event.toString());
        return false;
    }

    /**
     * Only logs; listeners get taps through onSingleTapUp instead.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        Log.d(DEBUG_TAG, "onSingleTapConfirmed: " + event.toString());
        return false;
    }

    /**
     * Called repeatedly during a pinch, so each shrinking step notifies listeners again and one
     * pinch can produce many onPinchInwards calls. Returning true makes the detector reset its
     * reference, so each factor is relative to the previous call.
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        Log.d(DEBUG_TAG, "onScale: " + detector.toString());
        if (detector.getScaleFactor() < 1) {
            Log.d(DEBUG_TAG, "onPinchInwards");
            for (CustomGestureListener listener : mListOfListeners) {
                listener.onPinchInwards();
            }
        }
        return true;
    }

    /**
     * Must return true; otherwise the ScaleGestureDetector ignores the rest of the pinch and
     * onScale never runs.
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        Log.d(DEBUG_TAG, "onScaleBegin: " + detector.toString());
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        Log.d(DEBUG_TAG, "onScaleEnd: " + detector.toString());
    }
}
