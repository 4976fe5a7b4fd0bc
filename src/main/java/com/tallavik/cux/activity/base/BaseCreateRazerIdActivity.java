/*
 * Runs the screen for choosing an ID. The entered text goes to a CreateRazerIdPresenter when the
 * save button or the keyboard Done action is used, and a skip link calls the presenter's skip
 * handler. Results come back as saved, which shows a success toast, or saveFailed, which shows an
 * error toast. Subclasses must implement onLoginFinished and onLoggedOut.
 */
package com.tallavik.cux.activity.base;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.kogitune.activity_transition.ActivityTransition;
import com.tallavik.cux.R;
import com.tallavik.cux.base.IntentFactory;
import com.tallavik.cux.model.SynapseAuthenticationModel;
import com.tallavik.cux.presenter.CreateRazerIdPresenter;
import com.tallavik.cux.presenter.Presenter;
import com.tallavik.cux.view.CreateRazerIdView;

public abstract class BaseCreateRazerIdActivity extends BaseActivity implements CreateRazerIdView
{
    private static final String TAG = BaseCreateRazerIdActivity.class.getSimpleName();

    CreateRazerIdPresenter mPresenter;

    EditText mRazerIdEditText;
    TextView mSkipTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_razer_id);

        mPresenter = new CreateRazerIdPresenter(this, this);

        mRazerIdEditText = (EditText) findViewById(R.id.et_razer_id_activity_link_razer_id);
        mSkipTextView = (TextView)findViewById(R.id.skip_TV);

        // The shared-element transition onto the save button starts only when the intent's
        // animated flag is true.
        if (getIntent().getExtras()!=null&&getIntent().getExtras().getBoolean(IntentFactory.EXTRA_TRANSITION_ANIMATED_KEY))
        {
            ActivityTransition.with(getIntent()).to(findViewById(R.id.btn_save_activity_link_razer_id)).start(savedInstanceState);
        }

        Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        mRazerIdEditText.startAnimation(anim);

        mRazerIdEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
            {
                // Only the Done action saves and is consumed; other editor actions return false so
                // the default handling still runs.
                boolean consumed = false;

                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    mPresenter.onSaveId();

                    consumed = true;
                }
                return consumed;
            }
        });

        mSkipTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mPresenter.onSkipClick();
            }
        });

        findViewById(R.id.btn_save_activity_link_razer_id).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mPresenter.onSaveId();
            }
        });



    }

    @Override
    protected Presenter getPresenter()
    {
        return mPresenter;
    }

    /**
     * Returns the raw text without trimming, so any whitespace reaches the presenter as entered.
     */
    @Override
    public String getRazerId()
    {
        return mRazerIdEditText.getText().toString();
    }

    /**
     * Only NO_NETWORK maps to a localized string. Every other code shows the status message, or
     * the generic save error when that message is empty.
     */
    @Override
    public void saveFailed(SynapseAuthenticationModel.Status reason)
    {
        String result = reason.message;

        switch (reason.code)
        {
            case NO_NETWORK:
                result = getResources().getString(R.string.toast_text_error_network_disconnected);
                break;
        }

        if (result.isEmpty())
        {
            result = getResources().getString(R.string.toast_text_error_activity_create_razer_id);
        }

        Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
    }

    /**
     * Declared abstract again so each concrete subclass must decide what happens once login
     * completes.
     */
    @Override
    public abstract void onLoginFinished();

    /**
     * Only shows a toast; it does not finish the activity or navigate anywhere.
     */
    @Override
    public void saved()
    {
        Toast.makeText(this, R.string.toast_text_created_activity_create_razer_id, Toast.LENGTH_SHORT).show();
    }
}
