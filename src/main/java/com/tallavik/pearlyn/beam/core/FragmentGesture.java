/*
 * Turns touches on a full-screen gesture area into remote-control actions sent through the
 * ActionManager singleton. Each touch is copied to the activity's FingerTracingView and then fed
 * to a CustomGestureDetector, which calls back this fragment's swipe and tap methods. Swipes map
 * to up, down, left and right, reversed when the invert-axis setting is on. A single or double
 * tap, chosen by another setting, triggers select and draws a short ripple where the finger
 * landed. The host activity must implement OnFragmentInteractionListener, and the detector exists
 * only once onCreateView has run.
 */
package com.tallavik.pearlyn.beam.core;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.tallavik.pearlyn.beam.R;
import com.tallavik.pearlyn.beam.analytics.AnalyticsHelper;
import com.tallavik.pearlyn.beam.utils.Action;
import com.tallavik.pearlyn.beam.utils.SettingsHelper;
import com.tallavik.pearlyn.beam.views.FingerTracingView;

import java.util.Timer;

public class FragmentGesture extends Fragment implements CustomGestureDetector.CustomGestureListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String DEBUG_TAG = "FragmentGesture";
    private CustomGestureDetector mgestureDetector;
    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;
    private long timeAfterLongPress = 3000;
    private Timer processingTimer;
    private View gestureView;

    /**
     * Both strings go into the arguments bundle, so onCreate reads them back even when the system
     * recreates the fragment.
     */
    public static FragmentGesture newInstance(String param1, String param2) {
        FragmentGesture fragment = new FragmentGesture();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentGesture() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        gestureView = inflater.inflate(R.layout.f_gesture, container, false);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button's tag must be the exact name of an Action constant; valueOf throws
                // IllegalArgumentException for any other text.
                Action action = Action.valueOf(v.getTag().toString());
                ActionManager.getInstance().trigger(action);
                Log.d(DEBUG_TAG, "action " + action.toString() + " is triggered.");
            }
        };
        // Only the microphone button is wired to a click; swipes and taps cover the other actions.
        int[] keys = {R.id.ib_microphone};
        subscribeToClick(keys, onClickListener, gestureView);
        mgestureDetector = new CustomGestureDetector(gestureView.getContext(), gestureView);
        mgestureDetector.addCustomGestureListener(this);
        gestureView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The tracing view is looked up in the host activity on every event, so the
                // activity layout must contain R.id.Ftv. It gets each event before the detector
                // does.
                FingerTracingView fingerTracing = (FingerTracingView) getActivity().findViewById(R.id.Ftv);
                fingerTracing.dispatchTouchEvent(event);
                mgestureDetector.onTouch(v, event);
                // Returning true consumes every event, so the detector sees each gesture from down
                // to up.
                return true;
            }
        });

        AnalyticsHelper.getInstance().sendGestureModeScreen();
        return gestureView;
    }

    /**
     * Stops at the first id missing from the layout and leaves any later ids unwired. A null id
     * array or listener throws IllegalArgumentException.
     */
    private void subscribeToClick(int[] ids, View.OnClickListener listener, View fragment) {
        if (ids == null || listener == null)
            throw new IllegalArgumentException();
        for (int id : ids) {
            ImageButton button = (ImageButton) fragment.findViewById(id);
            if (button == null)
                break;
            button.setOnClickListener(listener);
        }
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Casting here makes a host without the interface fail at attach, with the activity
            // named in the message.
            mListener = (OnFragmentInteractionListener) activity;
            processingTimer = new Timer();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Unregisters from the detector created in onCreateView so its callbacks no longer reach
        // this fragment.
        mgestureDetector.removeCustomGestureListener(this);
        if (processingTimer != null) {
            processingTimer.cancel();
            processingTimer.purge();
            processingTimer = null;
        }
        Log.v(DEBUG_TAG, "onDetach");
    }

    @Override
    public void onSwipeUp() {
        // With invert-axis on, each swipe triggers the opposite direction; a swipe up, for
        // example, sends down.
        if (SettingsHelper.isInvertAxis())
            ActionManager.getInstance().trigger(Action.down);
        else
            ActionManager.getInstance().trigger(Action.up);
    }

    @Override
    public void onSwipeDown() {
        if (SettingsHelper.isInvertAxis())
            ActionManager.getInstance().trigger(Action.up);
        else
            ActionManager.getInstance().trigger(Action.down);
    }

    @Override
    public void onSwipeLeft() {
        if (SettingsHelper.isInvertAxis()) {
            ActionManager.getInstance().trigger(Action.right);
        } else
            ActionManager.getInstance().trigger(Action.left);
    }

    @Override
    public void onSwipeRight() {
        if (SettingsHelper.isInvertAxis()) {
            ActionManager.getInstance().trigger(Action.left);
        } else
            ActionManager.getInstance().trigger(Action.right);
    }

    @Override
    public void onLongPressSwipeUp() {
    }

    @Override
    public void onLongPressSwipeDown() {
    }

    @Override
    public void onLongPressSwipeLeft() {
    }

    @Override
    public void onLongPressSwipeRight() {
    }

    @Override
    public void onPinchInwards() {
    }

    @Override
    public void onSingleTapUp(MotionEvent e) {
        Log.v(DEBUG_TAG, "onSingleTapUp");
        // The double-tap setting decides which gesture triggers select. Single tap acts only when
        // it is off and double tap only when it is on, so one gesture never selects twice.
        if (!SettingsHelper.isDoubleTap()) {
            ActionManager.getInstance().trigger(Action.select);
            makeRipple(e);
        }
    }

    @Override
    public void onDoubleTap(MotionEvent e) {
        Log.v(DEBUG_TAG, "onDoubleTap");
        if (SettingsHelper.isDoubleTap()) {
            ActionManager.getInstance().trigger(Action.select);
            makeRipple(e);
        }
    }

    @Override
    public void onLongPress(float distanceX, float distanceY) {

    }


    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Plays an alpha fade over duration milliseconds. The end callback leaves the view VISIBLE
     * after a fade-in and GONE after a fade-out, and sets it only when it differs.
     */
    private void fadeInOutView(final View view, long duration, final boolean isFadein) {

        Animation anim;
        if (isFadein) {
            anim = new AlphaAnimation(0f, 1f);
        } else {
            anim = new AlphaAnimation(1f, 0f);
        }
        anim.setDuration(duration);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (isFadein) {
                    if (view.getVisibility() != View.GONE) {
                        view.setVisibility(View.GONE);
                    }
                } else {
                    if (view.getVisibility() != View.VISIBLE) {
                        view.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (isFadein) {
                    if (view.getVisibility() != View.VISIBLE) {
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view.getVisibility() != View.GONE) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        });
        view.startAnimation(anim);
    }


    private void makeRipple(MotionEvent e) {

        // Builds a 150 px square ripple image centered on the touch point; a tap at (400, 300)
        // puts its top-left corner at (325, 225).
        final ImageView imageView = new ImageView(gestureView.getContext());
        final int len = 75*2;

        imageView.setImageResource(R.drawable.anim_tap_ripple);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(len, len));
        ((RelativeLayout)gestureView).addView(imageView);
        imageView.setVisibility(View.VISIBLE);
        imageView.setX(e.getX() - len/2 );
        imageView.setY(e.getY() - len/2 );

        final AnimationDrawable animRipple = (AnimationDrawable) imageView.getDrawable();
        animRipple.start();

        // The Handler posts to the looper of the thread handling touch events. After 240 ms the
        // frame animation stops and the image is removed, so ripples do not build up across taps.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                animRipple.stop();
                ((RelativeLayout)gestureView).removeView(imageView);
            }
        }, 240);
    }
}
