/*
 * Contract for the feedback screen: toggling the submit button and showing or hiding a progress
 * bar.
 */
package com.tallavik.cux.view;

public interface FeedbackView extends View {
   void disableSubmitButton();
   void enableSubmitButton();
   void showProgressBar();
   void hideProgressBar();
}
