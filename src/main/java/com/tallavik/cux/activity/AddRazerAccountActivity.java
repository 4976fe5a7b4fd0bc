package com.tallavik.cux.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.tallavik.cux.R;
import com.tallavik.cux.custom.RazerToast;

/**
 * Account creation is disabled: shows a notice and closes immediately.
 */
public class AddRazerAccountActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		new RazerToast(this, getString(R.string.add_account_disabled), Toast.LENGTH_SHORT).show();
		// No layout is set; finishing inside onCreate closes the screen before it shows, so the
		// notice is the only visible result.
		finish();
	}
}
