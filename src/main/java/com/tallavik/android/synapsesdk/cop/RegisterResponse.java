/*
 * Extends the reply with the registration key returned by account creation, captured while the
 * reply is parsed.
 */
package com.tallavik.android.synapsesdk.cop;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;

public class RegisterResponse extends CopResponse {

    private String m_registrationKey;

    public RegisterResponse() {

    }

    public String GetRegistrationKey() {
        return m_registrationKey;
    }

    /**
     * Registers a listener on the User/registration-key element; if that element is absent, the
     * key stays null.
     */
    @Override
    protected void Parse(RootElement root) {
        Element el_registrationKey = root.getChild("User").getChild("registration-key");

        el_registrationKey.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                m_registrationKey = body;
            }
        });
    }
}
