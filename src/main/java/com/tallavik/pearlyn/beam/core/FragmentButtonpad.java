package com.tallavik.pearlyn.beam.core;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.tallavik.pearlyn.beam.R;
import com.tallavik.pearlyn.beam.analytics.AnalyticsHelper;
import com.tallavik.pearlyn.beam.utils.Action;

/**
 * Button pad (navigation mode 0): d-pad and select. Each button's touch events are sent on as its
 * tagged Action along with the MotionEvent action code, so the TV gets key down on press and key
 * up on release.
 */
public class FragmentButtonpad extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    public static FragmentButtonpad newInstance(String param1, String param2) {
        FragmentButtonpad fragment = new FragmentButtonpad();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentButtonpad() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_buttonpad, container, false);

        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The tag must name an Action constant.
                Action action = Action.valueOf(v.getTag().toString());
                ActionManager.getInstance().trigger(action, event.getAction());
                // Returns false so the button's own pressed-state handling still runs.
                return false;
            }
        };
        int[] keys = {R.id.button_up, R.id.button_down, R.id.button_left, R.id.button_right,
                R.id.button_select};
        for (int id : keys) {
            view.findViewById(id).setOnTouchListener(onTouchListener);
        }

        AnalyticsHelper.getInstance().sendButtonModeScreen();
        return view;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
