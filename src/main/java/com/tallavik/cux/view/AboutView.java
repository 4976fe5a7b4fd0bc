/*
 * Callbacks for the about screen: opening feedback and showing a titled web page by URL.
 */
package com.tallavik.cux.view;

public interface AboutView extends View {
    void onFeedbackClicked();
    void onLaunchWebView(String title, String url);
}
