/*
 * Hosts a backdrop view that slides down into place from 1000 pixels above over 500 ms when
 * created, and slides back up by the same amount when hideAnimation is called.
 */
package com.tallavik.pearlyn.beam.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;

import com.tallavik.pearlyn.beam.R;

public class FragmentAudioBackdrop extends Fragment {

    private View mView = null;

    /**
     * The arguments are an empty Bundle; nothing is read from it.
     */
    public static FragmentAudioBackdrop newInstance() {
        FragmentAudioBackdrop fragment = new FragmentAudioBackdrop();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentAudioBackdrop() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.f_audio_backdrop, container, false);

        // animate
        TranslateAnimation animate = new TranslateAnimation(
                0,
                0,
                -1000,
                0);
        animate.setDuration(500);
        mView.startAnimation(animate);

        return mView;
    }

    /**
     * Requires onCreateView to have run, since mView is null until then. fillAfter is not set, so
     * the view returns to its laid-out position when the animation ends; this method neither hides
     * nor removes the view.
     */
    public void hideAnimation() {
        TranslateAnimation animate = new TranslateAnimation(
                0,
                0,
                0,
                -1000);
        animate.setDuration(500);
        mView.startAnimation(animate);
    }

}
