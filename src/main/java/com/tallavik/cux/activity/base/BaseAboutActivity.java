/*
 * Shows an about screen whose send-feedback button and terms-of-service and privacy-policy links
 * all go through one click listener to an AboutPresenter, which gets this activity as both its
 * context and its view. The up arrow in the action bar acts as the back key, and concrete
 * subclasses must still supply onLoggedOut from the base class.
 */
package com.tallavik.cux.activity.base;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tallavik.cux.R;
import com.tallavik.cux.presenter.AboutPresenter;
import com.tallavik.cux.presenter.Presenter;
import com.tallavik.cux.view.AboutView;

public abstract class BaseAboutActivity extends BaseActivity implements AboutView, View.OnClickListener
{
	private static final String TAG = BaseAboutActivity.class.getSimpleName();

	private AboutPresenter mPresenter;

	private Button mSendFeedback;

	private TextView mTermsOfService;

	private TextView mPrivacyPolicy;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		mPresenter = new AboutPresenter(this, this);

		mSendFeedback = (Button) findViewById(R.id.button_send_feedback);
		mTermsOfService = (TextView) findViewById(R.id.text_view_terms_of_service);
		mPrivacyPolicy = (TextView) findViewById(R.id.text_view_privacy_policy);

		mSendFeedback.setOnClickListener(this);
		mTermsOfService.setOnClickListener(this);
		mPrivacyPolicy.setOnClickListener(this);
	}

	/**
	 * The home id is the action bar up arrow; it is consumed here as a back press, and every other
	 * item falls through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed;
		switch (item.getItemId())
		{
			case android.R.id.home:
				onBackPressed();
				consumed = true;
				break;
			default:
				consumed = super.onOptionsItemSelected(item);
				break;
		}
		return consumed;
	}

	@Override
	protected Presenter getPresenter()
	{
		return mPresenter;
	}

	/**
	 * Picks the presenter call by view id and passes the clicked view along; clicks from views
	 * with any other id are ignored.
	 */
	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.button_send_feedback)
		{
			mPresenter.onSendFeedbackClicked(v);
		}
		else if (v.getId() == R.id.text_view_terms_of_service)
		{
			mPresenter.onTermsOfServiceClicked(v);
		}
		else if (v.getId() == R.id.text_view_privacy_policy)
		{
			mPresenter.onPrivacyPolicyClicked(v);
		}
	}
}
