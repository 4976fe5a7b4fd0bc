/*
 * Shows and drives the output volume held by the PlayService singleton, mapping its 0–1 float to a
 * 0–100 seek bar and to two buttons for mute and full volume. The host must call setRootView and
 * setCarrotCenterCoordinate before the view is created, because onCreateView reads the root view's
 * width and the carrot margin to place and animate the panel. The seek bar listener and the shared
 * touch listener keep the mute and max flags in step with the button images and the label text.
 * Saving the volume in PlayService before a drag or a mute is what lets unmute return to it.
 */
package com.tallavik.pearlyn.beam.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tallavik.pearlyn.audio.PlayService;
import com.tallavik.pearlyn.beam.R;

public class FragmentAudioControl extends Fragment {

    private static final String TAG = FragmentAudioControl.class.getSimpleName();
    private ImageButton mMuteButton = null;
    private ImageButton mMaxVolumeButton = null;
    private SeekBar mVolumeSeekBar = null;
    private TextView mMuteAudioTextView = null;
    private PlayService mPlayService = null;
    /**
     * Supplied by setRootView; its width sets the pivot for the open and close animations.
     */
    private View mRootView = null;
    private View mCarrot = null;
    private FrameLayout mFragmentView = null;
    /**
     * Left margin for the carrot in pixels, computed by setCarrotCenterCoordinate; it stays 0 if
     * that is never called.
     */
    private int mCarrotCenterPoint = 0;
    private boolean mIsMuteOn = false, mIsMaxOn = false;

    public static FragmentAudioControl newInstance() {
        FragmentAudioControl fragmentAudioControl = new FragmentAudioControl();
        Bundle args = new Bundle();
        fragmentAudioControl.setArguments(args);
        return fragmentAudioControl;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPlayService = PlayService.getInstance();
        // Inflate the layout for this fragment
        mFragmentView = (FrameLayout) inflater.inflate(R.layout.f_audio_control, container, false);
        mCarrot = mFragmentView.findViewById(R.id.carrot);
        mMuteAudioTextView = (TextView) mFragmentView.findViewById(R.id.mute_audio_text);
        mVolumeSeekBar = (SeekBar) mFragmentView.findViewById(R.id.audio_seek_bar);
        mMuteButton = (ImageButton) mFragmentView.findViewById(R.id.audio_out_mute);
        mMaxVolumeButton = (ImageButton) mFragmentView.findViewById(R.id.audio_out_full);
        // Scaling the 0–1 volume by 100 and truncating gives the bar position, e.g. 0.575 gives
        // 57.
        int progress = (int) (mPlayService.getAudioOutVolume() * 100);
        if (mIsMuteOn) {
            mMuteButton.setImageResource(R.drawable.ic_mute_audio_feed);
        } else {
            mMuteButton.setImageResource(R.drawable.ic_audio_feed);
        }
        mVolumeSeekBar.setProgress(progress);
        // Listeners are attached only after setProgress. Programmatic progress changes also arrive
        // with fromUser false, so this initial sync never writes the volume back.
        registerListeners();

        ScaleAnimation scaleAnimation;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mCarrot.getLayoutParams();
        // Moves the carrot right to the computed center point and down by the carrot_offset
        // dimension; the margins apply at the next layout pass.
        lp.setMargins(mCarrotCenterPoint,
                (int) BeamApplication.getContext().getResources().getDimension(R.dimen.carrot_offset),
                0, 0);

        scaleAnimation = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f, 300.0f, 300.0f);
        scaleAnimation.setDuration(650);
        mCarrot.startAnimation(scaleAnimation);

        // Needs setRootView first, or this throws on a null root view. Integer division halves the
        // width before the float conversion, e.g. 1081 px gives a pivot of 540.
        float centerPoint = mRootView.getWidth() / 2;
        // Unfolds the panel horizontally from zero width around the root view's center over 500
        // ms, while the carrot grows vertically over 650 ms.
        scaleAnimation = new ScaleAnimation(0.0f, 1f, 1f, 1f, centerPoint, 0f);
        scaleAnimation.setDuration(500);
        mFragmentView.startAnimation(scaleAnimation);

        return mFragmentView;
    }

    /**
     * Plays the opening animations in reverse: the carrot collapses vertically and the panel folds
     * toward the root view's center, both over 500 ms. It changes no visibility or fragment state.
     */
    public void hideAnimation() {
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.0f, 1f, 0f, 300.0f, 300.0f);
        scaleAnimation.setDuration(500);
        mCarrot.startAnimation(scaleAnimation);

        float centerPoint = mRootView.getWidth() / 2;

        scaleAnimation = new ScaleAnimation(1.0f, 0f, 1f, 1f, centerPoint, 0f);
        scaleAnimation.setDuration(500);
        mFragmentView.startAnimation(scaleAnimation);
    }

    private void registerListeners() {
        mVolumeSeekBar.setOnSeekBarChangeListener(mVolumeAdjustListener);
        mMuteButton.setOnTouchListener(mOnTouchListener);
        mMaxVolumeButton.setOnTouchListener(mOnTouchListener);

    }

    private final SeekBar.OnSeekBarChangeListener mVolumeAdjustListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seek) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seek) {
            // The volume before the drag is the one unmuting restores.
            mPlayService.setPreviousAudioOutVolume();
        }

        @Override
        public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
            // Only real drags count. setProgress calls from the button handlers arrive with
            // fromUser false and are skipped here, so the state those handlers set stays as they
            // left it.
            if (fromUser) {
                // Clears both flags and icons on each drag step and then sets them again from the
                // new value. For example, 42 sets volume 0.42 with neither flag on, 0 turns mute
                // on and 100 turns max on.
                mIsMuteOn = mIsMaxOn = false;
                mMuteButton.setImageResource(R.drawable.ic_audio_feed);
                mMaxVolumeButton.setImageResource(R.drawable.ic_audio_feed_end);
                mMuteAudioTextView.setText(BeamApplication.getContext().getString(R.string.mute_audio));
                mPlayService.setAudioOutVolume(progress / (float) 100);
                if (progress == 0) {
                    mIsMuteOn = true;
                    mMuteButton.setImageResource(R.drawable.ic_mute_audio_feed);
                    mMuteAudioTextView.setText(BeamApplication.getContext().getString(R.string.unmute_audio));
                }

                if (progress == 100) {
                    mIsMaxOn = true;
                    mMaxVolumeButton.setImageResource(R.drawable.ic_audio_feed_end_on);
                }
            }
        }
    };

    private final View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            ImageButton button = (ImageButton) view;

            switch (button.getId()) {
                case R.id.audio_out_mute:

                    switch (motionEvent.getAction()) {
                        // A press shows the pressed image of the state that a release will switch
                        // to.
                        case MotionEvent.ACTION_DOWN:

                            if (mIsMuteOn) {
                                button.setImageResource(R.drawable.ic_audio_feed_press);
                            } else {
                                button.setImageResource(R.drawable.ic_mute_audio_feed_press);
                            }

                            break;

                        case MotionEvent.ACTION_UP:

                            // Unmute restores the volume saved at the last mute or drag start and
                            // moves the bar to match. A restored volume of exactly 1 lights the
                            // max icon again.
                            if (mIsMuteOn == true) {

                                mMuteButton.setImageResource(R.drawable.ic_audio_feed);
                                mIsMuteOn = false;
                                mPlayService.setAudioOutVolume(mPlayService.getPreviousAudioOutVolume());
                                mVolumeSeekBar.setProgress((int) (100 * mPlayService.getAudioOutVolume()));
                                mMuteAudioTextView.setText(BeamApplication.getContext().getString(R.string.mute_audio));

                                if (mPlayService.getAudioOutVolume() == 1) {
                                    mMaxVolumeButton.setImageResource(R.drawable.ic_audio_feed_end_on);
                                }

                            } else {

                                // Mute saves the current volume first so the next unmute can
                                // return to it, then sets 0. The setProgress(0) call reaches the
                                // seek bar listener with fromUser false, so it changes nothing
                                // there.
                                mMuteButton.setImageResource(R.drawable.ic_mute_audio_feed);
                                mMaxVolumeButton.setImageResource(R.drawable.ic_audio_feed_end);
                                mIsMuteOn = true;
                                mIsMaxOn = false;
                                mPlayService.setPreviousAudioOutVolume();
                                mPlayService.setAudioOutVolume(0);
                                mVolumeSeekBar.setProgress(0);
                                mMuteAudioTextView.setText(BeamApplication.getContext().getString(R.string.unmute_audio));

                            }

                            break;
                        default:
                            break;
                    }
                    break;

                case R.id.audio_out_full:

                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            button.setImageResource(R.drawable.ic_audio_feed_end_press);
                            break;

                        case MotionEvent.ACTION_UP:
                            // A release sets volume 1 and bar 100 without saving a previous
                            // volume, so a later unmute restores whatever was saved before this.
                            mMuteButton.setImageResource(R.drawable.ic_audio_feed);
                            mMaxVolumeButton.setImageResource(R.drawable.ic_audio_feed_end_on);
                            mIsMuteOn = false;
                            mIsMaxOn = true;
                            mPlayService.setAudioOutVolume(1);
                            mVolumeSeekBar.setProgress(100);
                            mMuteAudioTextView.setText(BeamApplication.getContext().getString(R.string.mute_audio));
                            break;


                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }

            return false;
        }
    };


    public void setRootView(View v) {
        mRootView = v;
    }

    /**
     * Combines x and y into one left margin by subtracting y divided by the carrot_margin integer,
     * truncated, from x. For example, x 500, y 130 and margin 4 give 500 - 32 = 468. A margin of 0
     * throws ArithmeticException. It must run before onCreateView to affect the layout.
     */
    public void setCarrotCenterCoordinate(int x, int y) {
        int carrotMargin = BeamApplication.getContext().getResources().getInteger(R.integer.carrot_margin);
        mCarrotCenterPoint = x - y / carrotMargin;
    }
}
