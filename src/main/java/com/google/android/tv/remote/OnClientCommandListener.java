/*
 * Callbacks an implementer receives for voice start and stop, configuration success or failure,
 * IME show, hide and completions, pings, and reports of bad, too-low or too-high packet versions
 * or malformed packets.
 */
package com.google.android.tv.remote;

import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;

public interface OnClientCommandListener {
    void startVoice();

    void stopVoice();

    void configureSuccess(int inputMode, String readme);

    void configureFailure(int code);

    void onCompletionInfo(CompletionInfo[] completions);

    void showIme(EditorInfo editorInfo, boolean fullScreen);

    void hideIme();

    void onPing();

    void badPacketVersion(byte packetVersion);

    void packetVersionTooLow(byte packetVersionServer);

    void packetVersionTooHigh(byte packetVersionServer);

    void badPacket(String message);
}
