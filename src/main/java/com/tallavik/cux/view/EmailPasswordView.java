/*
 * Reads the typed email and password. It does not extend View, so screens mix it in alongside
 * View.
 */
package com.tallavik.cux.view;

public interface EmailPasswordView {
    String getEmail();
    String getPassword();
}
