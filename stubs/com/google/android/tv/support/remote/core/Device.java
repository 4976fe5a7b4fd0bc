/*
 * Replacement for the TV remote library's Device, which no registry serves: a remote-control
 * session with one TV over TCP (tcp://host:port URIs, see DeviceInfo). Packets are those of
 * com.google.android.tv.remote (PacketEncoder builds them, PacketParser reads the TV's). Listener
 * calls run on the Handler given to from().
 *
 * The handshake is this replacement's own, as MT_STRING messages:
 *   phone: "client:<id>"        first message; the id is kept in the app's preferences
 *   TV:    "paired"             the TV knows the phone: connected (onConnected)
 *   TV:    "pairing-required"   the TV shows a PIN (onPairingRequired)
 *   phone: "secret:<pin>"       setPairingSecret; the TV answers "paired", or "pairing-failed"
 *                               and closes (onConnectFailed)
 *   phone: "pairing-cancelled"  cancelPairing; the phone closes (onConnectFailed)
 *   TV:    "controller:<n>"     sent before MT_CONFIGURE_SUCCESS: the controller number
 * Voice: MT_START_VOICE, MT_VOICE_CONFIG (16 kHz mono 16-bit PCM), MT_VOICE_PACKETs of the
 * microphone's bytes, MT_STOP_VOICE. The TV's MT_START_VOICE/MT_STOP_VOICE start and stop it too.
 */
package com.google.android.tv.support.remote.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;

import com.google.android.tv.remote.OnClientCommandListener;
import com.google.android.tv.remote.PacketEncoder;
import com.google.android.tv.remote.PacketParser;
import com.google.android.tv.support.remote.discovery.DeviceInfo;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Device implements OnClientCommandListener {
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private static final long SOUND_LEVEL_INTERVAL_MS = 100;

    private final DeviceInfo deviceInfo;
    private final Listener listener;
    private final Handler handler;
    private final String clientId;
    private final PacketEncoder encoder = new PacketEncoder();
    private final Socket socket = new Socket();
    /** Writes the packets in order, off the caller's thread. */
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private volatile boolean connected;
    private volatile boolean pairing;
    private volatile boolean ended;
    /** Set by disconnect(): no listener call runs after it. */
    private volatile boolean dropped;
    private volatile int controllerNumber;
    private volatile Thread voiceThread;

    private Device(Context context, DeviceInfo deviceInfo, Listener listener, Handler handler) {
        this.deviceInfo = deviceInfo;
        this.listener = listener;
        this.handler = handler;
        SharedPreferences preferences = context.getSharedPreferences("tv_remote", Context.MODE_PRIVATE);
        String id = preferences.getString("client_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("client_id", id).apply();
        }
        clientId = id;
    }

    /** Connects in the background: onConnecting, then onConnected, onPairingRequired or onConnectFailed. */
    public static Device from(Context context, DeviceInfo deviceInfo, Listener listener, Handler handler) {
        Device device = new Device(context, deviceInfo, listener, handler);
        device.post(() -> listener.onConnecting(device));
        new Thread(device::run, "Device " + deviceInfo.getName()).start();
        return device;
    }

    private void run() {
        try {
            Uri uri = deviceInfo.getUri();
            socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), CONNECT_TIMEOUT_MS);
            send(encoder.encodeString("client:" + clientId));
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            PacketParser parser = new PacketParser(this) {
                @Override
                protected void onString(String text) {
                    handshake(text);
                }
            };
            while (true) {
                parser.read(in);
            }
        } catch (EOFException e) {
            // The TV closed the connection.
        } catch (IOException | IllegalArgumentException e) {
            if (!ended) {
                post(() -> listener.onException(this, e));
            }
        }
        end();
    }

    private void handshake(String text) {
        if (text.equals("paired")) {
            pairing = false;
            connected = true;
            post(() -> listener.onConnected(this));
        } else if (text.equals("pairing-required")) {
            pairing = true;
            post(() -> listener.onPairingRequired(this));
        } else if (text.startsWith("controller:")) {
            controllerNumber = Integer.parseInt(text.substring("controller:".length()));
        }
    }

    /** Ends the session once: closes after the queued packets and reports the end. */
    private synchronized void end() {
        if (ended) {
            return;
        }
        ended = true;
        boolean wasConnected = connected;
        connected = false;
        pairing = false;
        voiceThread = null;
        writer.execute(() -> {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        });
        writer.shutdown();
        post(() -> {
            if (wasConnected) {
                listener.onDisconnected(this);
            } else {
                listener.onConnectFailed(this);
            }
        });
    }

    private void post(Runnable call) {
        handler.post(() -> {
            if (!dropped) {
                call.run();
            }
        });
    }

    private synchronized void send(byte[] packet) {
        if (!ended) {
            writer.execute(() -> write(packet));
        }
    }

    private void write(byte[] packet) {
        try {
            synchronized (socket) {
                socket.getOutputStream().write(packet);
            }
        } catch (IOException e) {
            end();
        }
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public boolean isConnected() {
        return connected;
    }

    /** Closes the session; no listener call follows. */
    public void disconnect() {
        dropped = true;
        end();
    }

    public void setPairingSecret(String secret) {
        if (pairing) {
            send(encoder.encodeString("secret:" + secret));
        }
    }

    public synchronized void cancelPairing() {
        if (pairing) {
            send(encoder.encodeString("pairing-cancelled"));
            end();
        }
    }

    public void configure(int width, int height, float density) {
        send(encoder.encodeConfigure(width, height, density));
    }

    /** The number the TV gave with its last configure answer. */
    public int getControllerNumber() {
        return controllerNumber;
    }

    public void sendKeyEvent(int keyCode, int action) {
        send(encoder.encodeKeyEvent(SystemClock.uptimeMillis(), action, keyCode));
    }

    public void setComposingText(CharSequence text, int newCursorPosition) {
        send(encoder.encodeSetComposingText(text, newCursorPosition));
    }

    public void commitText(CharSequence text, int newCursorPosition) {
        send(encoder.encodeCommitText(text, newCursorPosition));
    }

    public void deleteSurroundingText(int beforeLength, int afterLength) {
        send(encoder.encodeDeleteSurroundingText(beforeLength, afterLength));
    }

    public void performEditorAction(int editorAction) {
        send(encoder.encodePerformEditorAction(editorAction));
    }

    /** Records the microphone and streams it to the TV until stopVoice. */
    @Override
    public synchronized void startVoice() {
        if (connected && voiceThread == null) {
            voiceThread = new Thread(this::record, "Voice " + deviceInfo.getName());
            voiceThread.start();
            post(() -> listener.onStartVoice(this));
        }
    }

    @Override
    public synchronized void stopVoice() {
        if (voiceThread != null) {
            voiceThread = null;
            post(() -> listener.onStopVoice(this));
        }
    }

    public boolean isVoiceRecording() {
        return voiceThread != null;
    }

    /**
     * Runs on the voice thread, which writes its packets itself, in order, and so is held back
     * while the TV does not read.
     */
    private void record() {
        int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT), 2048);
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
                SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT, size);
        byte[] buffer = new byte[size];
        long lastLevel = 0;
        write(encoder.encodeStartVoice());
        write(encoder.encodeVoiceConfig(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT));
        try {
            recorder.startRecording();
            while (voiceThread == Thread.currentThread()) {
                int length = recorder.read(buffer, 0, buffer.length);
                if (length > 0) {
                    write(encoder.encodeVoicePacket(buffer, length));
                    long now = SystemClock.uptimeMillis();
                    if (now - lastLevel >= SOUND_LEVEL_INTERVAL_MS) {
                        lastLevel = now;
                        int level = soundLevel(buffer, length);
                        post(() -> listener.onVoiceSoundLevel(this, level));
                    }
                }
            }
            recorder.stop();
        } catch (IllegalStateException e) {
            // No microphone, or no permission to record.
            post(() -> listener.onException(this, e));
            stopVoice();
        } finally {
            recorder.release();
            write(encoder.encodeStopVoice());
        }
    }

    /** The loudest sample of 16-bit little-endian PCM, from 0 to 100. */
    private static int soundLevel(byte[] pcm, int length) {
        int peak = 0;
        for (int i = 0; i + 1 < length; i += 2) {
            peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
        }
        return peak * 100 / 32768;
    }

    @Override
    public void configureSuccess(int inputMode, String readme) {
        post(() -> listener.onConfigureSuccess(this));
    }

    @Override
    public void configureFailure(int code) {
        post(() -> listener.onConfigureFailure(this, code));
    }

    @Override
    public void onCompletionInfo(CompletionInfo[] completions) {
        post(() -> listener.onCompletionInfo(this, completions));
    }

    @Override
    public void showIme(EditorInfo editorInfo, boolean fullScreen) {
        post(() -> listener.onShowIme(this, editorInfo, fullScreen));
    }

    @Override
    public void hideIme() {
        post(() -> listener.onHideIme(this));
    }

    @Override
    public void onPing() {
        send(encoder.encodePong());
    }

    @Override
    public void badPacketVersion(byte packetVersion) {
        exception("packet version " + packetVersion + " from the TV");
    }

    @Override
    public void packetVersionTooLow(byte packetVersionServer) {
        exception("packet version too low for the TV's " + packetVersionServer);
    }

    @Override
    public void packetVersionTooHigh(byte packetVersionServer) {
        exception("packet version too high for the TV's " + packetVersionServer);
    }

    @Override
    public void badPacket(String message) {
        exception(message);
    }

    private void exception(String message) {
        IOException e = new IOException(message);
        post(() -> listener.onException(this, e));
    }

    public abstract static class Listener {
        public abstract void onConnecting(Device device);

        public abstract void onConnected(Device device);

        public abstract void onConnectFailed(Device device);

        public abstract void onDisconnected(Device device);

        public abstract void onPairingRequired(Device device);

        public abstract void onShowIme(Device device, EditorInfo editorInfo, boolean restarting);

        public abstract void onHideIme(Device device);

        public abstract void onCompletionInfo(Device device, CompletionInfo[] completions);

        public abstract void onStartVoice(Device device);

        public abstract void onVoiceSoundLevel(Device device, int level);

        public abstract void onStopVoice(Device device);

        public abstract void onConfigureSuccess(Device device);

        public abstract void onConfigureFailure(Device device, int code);

        public abstract void onException(Device device, Exception ex);
    }
}
