/*
 * Checked exception that carries only its type, with no message or cause.
 */
package com.tallavik.android.synapsesdk;

public class InvalidRefreshTokenException extends Exception
{
    private static final long serialVersionUID = -950171774250886835L;
}
