package com.tallavik.cux.view;

public interface AboutView extends View {
    void onFeedbackClicked();
    void onLaunchWebView(String url, String titleID);
}
