/*
 * Forwards each touch on six transport buttons to the ActionManager singleton as an action plus
 * the raw touch action, so receivers can tell a press from a release. Play and pause share a slot:
 * releasing one hides it and shows the other. The panel slides in from 1000 px above when its view
 * is created and slides back up on hideAnimation, which works on a view field shared by all
 * instances.
 */
package com.tallavik.pearlyn.beam.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;

import com.tallavik.pearlyn.beam.R;
import com.tallavik.pearlyn.beam.utils.Action;

public class FragmentMediaKeys extends Fragment {

    /**
     * Static, so it holds the layout from whichever instance last ran onCreateView, and
     * hideAnimation on any instance animates that layout.
     */
    private static View view;
    public static FragmentMediaKeys newInstance() {
        FragmentMediaKeys fragment = new FragmentMediaKeys();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentMediaKeys() {
        // Required empty public constructor
    }

    /**
     * Attaches touch listeners, not click listeners, and stops at the first id missing from the
     * layout. A null id array or listener throws IllegalArgumentException.
     */
    private void subscribeToClick(int[] ids, View.OnTouchListener listener, View fragment) {
        if (ids == null || listener == null)
            throw new IllegalArgumentException();
        for (int id : ids) {
            ImageButton button = (ImageButton) fragment.findViewById(id);
            if (button == null)
                break;
            button.setOnTouchListener(listener);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.f_mediakeys, container, false);
        final ImageButton playButton = (ImageButton) view.findViewById(R.id.media_button_play);
        final ImageButton pauseButton = (ImageButton) view.findViewById(R.id.media_button_pause);

        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Each button tag must name an Action constant exactly, or valueOf throws.
                Action action = Action.valueOf(v.getTag().toString());
                if (v.getId() == R.id.media_button_pause)
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        pauseButton.setVisibility(View.GONE);
                        playButton.setVisibility(View.VISIBLE);
                    }
                if (v.getId() == R.id.media_button_play)
                    if (event.getAction()==MotionEvent.ACTION_UP) {
                        playButton.setVisibility(View.GONE);
                        pauseButton.setVisibility(View.VISIBLE);
                    }
                // Sent for every touch event, not only the release, with the raw MotionEvent
                // action code as the second argument.
                ActionManager.getInstance().trigger(action,event.getAction());
                // Returning false lets the button's own pressed-state handling run as well.
                return false;
            }
        };
        int[] keys = {R.id.media_button_previous, R.id.media_button_rew, R.id.media_button_play,
                R.id.media_button_pause, R.id.media_button_ff, R.id.media_button_next};

        subscribeToClick(keys, onTouchListener, view);

        // The panel starts 1000 px above its place and decelerates into position over 500 ms;
        // hideAnimation mirrors this with an accelerating move up.
        TranslateAnimation anim = new TranslateAnimation(0f, 0f, -1000f, 0f);
        anim.setDuration(500);
        anim.setInterpolator(new DecelerateInterpolator(1));
        view.startAnimation(anim);

        return view;
    }

    public void hideAnimation()
    {
        // Does nothing until some instance has created its view.
        if(view != null) {
            TranslateAnimation anim = new TranslateAnimation(0f, 0f, 0f, -1000f);
            anim.setDuration(500);
            anim.setInterpolator(new AccelerateInterpolator(1));
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }
            });
            view.startAnimation(anim);
        }
    }
}
