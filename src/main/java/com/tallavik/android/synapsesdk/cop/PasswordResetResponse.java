/*
 * Registers no element listeners, so the reply contributes no extra fields.
 */
package com.tallavik.android.synapsesdk.cop;

import android.sax.RootElement;

public class PasswordResetResponse extends CopResponse
{

    protected void Parse(RootElement _root)
    {
    }
}
