/*
 * Base contract for the presenter views, separate from android.view.View. It shows a progress
 * dialog built from title and message string resource IDs, optionally cancelable, and hides it
 * again.
 */
package com.tallavik.cux.view;

public interface View {
    void showProgress(int titleID, int messageID, boolean cancelable);
    void hideProgress();
}
