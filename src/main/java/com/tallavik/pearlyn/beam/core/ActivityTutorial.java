/*
 * Shows a two-page gesture tutorial in which a ViewPager moves between fragments that each show an
 * instruction, a button label and a hand animation. The activity finishes when the user presses
 * the button on the last page or performs the configured gesture there. Touches on the pager and
 * on the activity go through one GestureDetector whose callbacks are this activity, and
 * SettingsHelper.isDoubleTap() picks whether a single tap or a double tap on page 1 ends it. The
 * pager adapter also listens for page changes to keep two radio buttons in step with the settled
 * page. While started, the activity registers itself on BeamApplication's tutorial field.
 */
package com.tallavik.pearlyn.beam.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.tallavik.pearlyn.beam.R;
import com.tallavik.pearlyn.beam.analytics.AnalyticsHelper;
import com.tallavik.pearlyn.beam.utils.CustomFrameAnimation;
import com.tallavik.pearlyn.beam.utils.SettingsHelper;

public class ActivityTutorial extends ActionBarActivity implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener{

	/**
	 * Indexed by page number, except that index 2 replaces index 1 when double tap is the
	 * configured gesture, so page 0 shows swipe and page 1 shows tap or double tap.
	 */
	public static final Integer[] directions = {
			R.string.gesture_swipe,
			R.string.gesture_tap,
			R.string.gesture_double_tap
	};

	/**
	 * Indexed by page number: page 0 gets the next label and page 1, the last page, gets the done
	 * label.
	 */
	public static final Integer[] buttonText = {
			R.string.gesture_next,
			R.string.gesture_done
	};

	private ViewPager mViewPager;
	private SwipeGuideAdapter mSwipeGuideAdapter;
	private GestureDetector mGestureDetector;

	private boolean cleanup = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_tutorial);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar_nospinner);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mViewPager = (ViewPager)findViewById(R.id.gestureDemoView);
		mSwipeGuideAdapter = new SwipeGuideAdapter(this);
		mSwipeGuideAdapter.setActivity(this);
		mViewPager.setAdapter(mSwipeGuideAdapter);
		mViewPager.setOnPageChangeListener(mSwipeGuideAdapter);
		// The listener reads mGestureDetector only when a touch arrives, by which time onCreate
		// has assigned it a few lines below.
		mViewPager.setOnTouchListener(new View.OnTouchListener()
        {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}

        });
		mGestureDetector = new GestureDetector(this, this);
		mGestureDetector.setOnDoubleTapListener(this);
	}

	/**
	 * A simple adapter class for demonstrating gestures on the ViewPager
	 *
	 */
	private static class SwipeGuideAdapter extends FragmentStatePagerAdapter
	implements ViewPager.OnPageChangeListener
	{
		/**
		 * Leftmost visible page as last reported by onPageScrolled; once scrolling is idle this is
		 * the settled page.
		 */
		int mPage = 0;
		ActionBarActivity mActivity;


		public SwipeGuideAdapter(ActionBarActivity activity)
		{
			super(activity.getSupportFragmentManager());
			mActivity = activity;
		}

		public void setActivity(ActionBarActivity activity)
		{
			this.mActivity = activity;
		}

		@Override
		public int getCount() {
			// Two pages, 0 for swipe and 1 for tap or double tap; GestureGuideFragment indexes its
			// string arrays by this position.
			return 2;
		}

		@Override
		public Fragment getItem(int position) {
			Log.v("SwipeGuideAdapter", "getItem=" + position);
			return GestureGuideFragment.newInstance(position);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			Log.v("SwipeGuideAdapter", "onPageScrolled position=" + position);
			// During a swipe from page 0 to page 1 the position stays 0 until the pager reaches
			// page 1, so mPage becomes 1 only when the move completes.
			mPage = position;
		}

		@Override
		public void onPageSelected(int position) {
			Log.v("SwipeGuideAdapter", "onPageSelected");
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			Log.v("SwipeGuideAdapter", "onPageScrollStateChanged state=" + state);

			// Radio buttons change only once the pager is at rest, not during a drag; for example,
			// after settling on page 1, radio_page_1 is unchecked and radio_page_2 checked.
			if(state == ViewPager.SCROLL_STATE_IDLE)
			{
				((RadioButton)mActivity.findViewById(R.id.radio_page_1)).setChecked(mPage == 0);
				((RadioButton)mActivity.findViewById(R.id.radio_page_2)).setChecked(mPage == 1);
			}
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The view is read before the superclass removes the fragment so its drawables can
			// still be detached afterwards.
			View view = ((Fragment) object).getView();
			super.destroyItem(container, position, object);
			if (view != null) {
				unbindDrawables(view);
			}
		}

		/**
		 * Walks the view tree depth first, clearing each background drawable's callback so it no
		 * longer points back at its view, then empties each ViewGroup after its children are
		 * visited.
		 */
		protected void unbindDrawables(View view) {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				((ViewGroup) view).removeAllViews();
			}
		}
	}

	/**
	 * A fragment representing a single gesture demo screen.
	 */
	public static class GestureGuideFragment extends Fragment {
		CustomFrameAnimation gestureAnimation;
		private int mNum;

		@Override
		public void onStop() {
			super.onStop();
			if (gestureAnimation != null) {
			    gestureAnimation.stop();
			}
		}

		/**
		 * Create a new instance of GestureGuideFragment, providing the page
		 * number as an argument.
		 */
		public static GestureGuideFragment newInstance(int num) {
			GestureGuideFragment f = new GestureGuideFragment();

			// Supply num input as an argument.
			Bundle args = new Bundle();
			args.putInt("page", num);
			f.setArguments(args);

			return f;
		}

		/**
		 * When creating, retrieve this instance's number from its arguments.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Falls back to page 1 when there are no arguments, though newInstance always supplies
			// them.
			mNum = getArguments() != null ? getArguments().getInt("page") : 1;
		}

		/**
		 * Shows the button text, the gesture instructions and the gesture
		 * animation for this page.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			final View mView = inflater.inflate(R.layout.f_tutorial_page, container, false);
			TextView textNextBtn = (TextView)mView.findViewById(R.id.gestureNextText);
			// mNum is 0 or 1 here, matching the adapter's two pages.
			textNextBtn.setText(buttonText[mNum]);

			TextView instructionsText = (TextView)mView.findViewById(R.id.gestureInstructions);
			if (SettingsHelper.isDoubleTap() && mNum == 1){
				instructionsText.setText(directions[mNum + 1]);
			}else{
				instructionsText.setText(directions[mNum]);
			}

			Log.v("GestureGuideFragment", "onCreateView for #" + mNum);

			// Animation
			ImageView gestureView = (ImageView)mView.findViewById(R.id.gesture_animation);

			if(mNum == 0)
            {
                // Page 0 keeps the padding's space but hides it, while page 1 removes it from the
                // layout.
                mView.findViewById(R.id.gesture_padding).setVisibility(View.INVISIBLE);
			    ((ImageView)mView.findViewById(R.id.gesture_animation)).setImageResource(R.drawable.hand_swipe_01);
				gestureAnimation = new CustomFrameAnimation(gestureView, CustomFrameAnimation.Type.SWIPE_ANIMATION);
			}
			else if(mNum == 1)
            {
                mView.findViewById(R.id.gesture_padding).setVisibility(View.GONE);
			    ((ImageView)mView.findViewById(R.id.gesture_animation)).setImageResource(R.drawable.animation_hand_gesture_page);
				if(SettingsHelper.isDoubleTap()){
					gestureAnimation = new CustomFrameAnimation(gestureView, CustomFrameAnimation.Type.DOUBLE_TAP_ANIMATION);
				} else {
					gestureAnimation = new CustomFrameAnimation(gestureView, CustomFrameAnimation.Type.TAP_ANIMATION);
				}
			}

			// The animation starts as soon as the view is built; onStop stops it and onStart
			// starts it again when the fragment returns.
			gestureAnimation.start();

			return mView;
		}

		@Override
		public void onStart() {
			super.onStart();
			Log.v("GestureGuideFragment", "onStart for #" + mNum);
			// A view kept while the screen was away gets its animation started again here.
			if (gestureAnimation != null) {
				gestureAnimation.start();
			}
		}
	}



	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		// The toolbar's up arrow, enabled in onCreate, ends the tutorial rather than navigating to
		// a parent screen.
		if (item.getItemId() == android.R.id.home) {
			cleanup = false;
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Set here and cleared in onStop, so the application holds this reference only while the
		// activity is started.
		BeamApplication.getInstance().tutorial = this;
		// The first-launch flag is cleared once the tutorial has been shown, and later starts
		// leave it false.
		if(SettingsHelper.isFirstGestureLaunch()){
			SettingsHelper.setIsFirstGestureLaunch(false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsHelper.getInstance().sendTutorialScreen();
	}

	@Override
	public void onStop(){
		super.onStop();
		BeamApplication.getInstance().tutorial = null;
	}

	@Override
	public void onBackPressed () {
		super.onBackPressed();
		cleanup = false;
	}

	public void nextPage(View view) {
		// Page 0 advances to page 1, and on page 1 the button acts as done and finishes the
		// activity.
		if(mViewPager.getCurrentItem() == 0){

			mViewPager.setCurrentItem(1);

		}else if(mViewPager.getCurrentItem() == 1){
			cleanup = false;
			finish();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that reach the activity itself go through the same detector as those on the
		// pager.
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent event) {
		// Returning true makes the detector report the down event as consumed, and onTouchEvent
		// and the pager's touch listener pass that on as their result.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent event) {

	}

	@Override
	public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent event) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		// onSingleTapUp also fires on the first tap of a double tap, so the isDoubleTap check
		// stops double-tap mode from finishing on a single tap.
		if(SettingsHelper.isDoubleTap() == false && mViewPager.getCurrentItem() == 1){
			Log.v("GestureGuideFragment", "onSingleTapUp");
			cleanup = false;
			finish();
		}
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent event) {
		// Mirrors onSingleTapUp: only in double-tap mode and only on page 1 does this gesture
		// close the tutorial, and on page 0 it is consumed with no effect.
		if(SettingsHelper.isDoubleTap() && mViewPager.getCurrentItem() == 1){
			Log.v("GestureGuideFragment", "onDoubleTap");
			cleanup = false;
			finish();
		}
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent event) {
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {
		return true;
	}

}
