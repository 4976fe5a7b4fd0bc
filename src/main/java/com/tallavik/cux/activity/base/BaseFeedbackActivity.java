/*
 * Collects user feedback: a radio group picks a category and title, a text field holds the
 * comment, and a submit button sends both through a FeedbackPresenter. The presenter is asked to
 * validate the current comment and the checked radio id on creation, on every category change and
 * after every text edit. The view exposes enable and disable of the submit button and show and
 * hide of a progress bar for the presenter to call.
 */
package com.tallavik.cux.activity.base;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tallavik.android.synapsesdk.Feedback;
import com.tallavik.cux.R;
import com.tallavik.cux.presenter.FeedbackPresenter;
import com.tallavik.cux.presenter.Presenter;
import com.tallavik.cux.view.FeedbackView;

public abstract class BaseFeedbackActivity extends BaseActivity implements FeedbackView, View.OnClickListener, RadioGroup.OnCheckedChangeListener,
    TextWatcher
{
  private final static String TAG = BaseFeedbackActivity.class.getSimpleName();

  private FeedbackPresenter mPresenter;

  private TextView mCommentTextView;

  private Button mSubmitButton;

  private RadioGroup mFeedbackTypeRadioGroup;

  private ProgressBar mProgressBar;

  /**
   * Category and title stay null until a radio button is checked, and they are passed to
   * submitFeedback as they are.
   */
  private Feedback.Category mCategory;

  private String mComment;

  private String mTitle;

  @Override protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_feedback);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeButtonEnabled(true);

    mSubmitButton = (Button) findViewById(R.id.btnSubmit);

    mPresenter = new FeedbackPresenter(this, this);

    mProgressBar = (ProgressBar) findViewById(R.id.pgBar);

    mFeedbackTypeRadioGroup = (RadioGroup) findViewById(R.id.radioGroup1);

    mCommentTextView = (TextView) findViewById(R.id.etComment);

    mSubmitButton.setOnClickListener(this);

    mFeedbackTypeRadioGroup.setOnCheckedChangeListener(this);

    mCommentTextView.addTextChangedListener(this);
    // Validates once at start, before any edit or selection, using whatever the views hold.
    mPresenter.validateFeedback(mCommentTextView.getText().toString(), mFeedbackTypeRadioGroup.getCheckedRadioButtonId());
  }

  @Override public boolean onOptionsItemSelected(MenuItem item)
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

  @Override protected Presenter getPresenter()
  {
    return mPresenter;
  }

  @Override protected abstract void onLoggedOut();

  @Override public void enableSubmitButton()
  {
    mSubmitButton.setEnabled(true);
  }

  @Override public void disableSubmitButton()
  {
    mSubmitButton.setEnabled(false);
  }

  @Override public void showProgressBar()
  {
    mProgressBar.setVisibility(View.VISIBLE);
  }

  @Override public void hideProgressBar()
  {
    mProgressBar.setVisibility(View.GONE);
  }

  @Override public void onClick(View view)
  {
    if (view.getId() == R.id.btnSubmit)
    {
      // Only the submitted comment is trimmed, while validation always sees the raw text, so a
      // comment of "  hi  " is validated as is and sent as "hi".
      mComment = mCommentTextView.getText().toString().trim();
      mPresenter.submitFeedback(mCategory, mTitle, mComment);
    }
  }

  /**
   * radio0 maps to a feature request and radio2 to general; any other id, including radio1 or -1
   * when the group is cleared, maps to a bug report. Validation runs again afterwards with the new
   * checked id.
   */
  @Override public void onCheckedChanged(RadioGroup group, int checkedId)
  {
    if (checkedId == R.id.radio0)
    {
      mCategory = Feedback.Category.FEATURE_REQUEST;
      mTitle = getString(R.string.i_have_suggestion);
    }
    else if (checkedId == R.id.radio2)
    {
      mCategory = Feedback.Category.GENERAL;
      mTitle = getString(R.string.other);
    }
    else
    {
      mCategory = Feedback.Category.BUG_REPORT;
      mTitle = getString(R.string.i_have_problem);
    }
    mPresenter.validateFeedback(mCommentTextView.getText().toString(), mFeedbackTypeRadioGroup.getCheckedRadioButtonId());
  }

  @Override public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
  {
  }

  @Override public void onTextChanged(CharSequence charSequence, int start, int before, int count)
  {
  }

  /**
   * Validates after each edit with the full current text and the checked id; the two earlier text
   * callbacks are left empty.
   */
  @Override public void afterTextChanged(Editable editable)
  {
    mPresenter.validateFeedback(mCommentTextView.getText().toString(), mFeedbackTypeRadioGroup.getCheckedRadioButtonId());
  }
}
