/*
 * Inflates a layout with two text fields and exposes their current contents through
 * EmailPasswordView. The field references are set in onCreateView, so getEmail and getPassword
 * work only after the view has been created.
 */
package com.tallavik.cux.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.tallavik.cux.R;
import com.tallavik.cux.view.EmailPasswordView;

/**
 * The e-mail and password fields of the login and create-account screens.
 */
public class EmailPasswordFragment extends Fragment implements EmailPasswordView {
    private EditText mEmailEditText;
    private EditText mPasswordEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_email_password, container, false);
        // The casts require these ids to name EditText widgets in fragment_email_password.
        mEmailEditText = (EditText) view.findViewById(R.id.et_email_fragment_email_password);
        mPasswordEditText = (EditText) view.findViewById(R.id.et_password_fragment_email_password);
        return view;
    }

    /** The e-mail as typed, without surrounding spaces. */
    @Override
    public String getEmail() {
        return mEmailEditText.getText().toString().trim();
    }

    @Override
    public String getPassword() {
        // Returned untrimmed, so leading or trailing spaces count toward the length that
        // CredentialsModel checks.
        return mPasswordEditText.getText().toString();
    }
}
