/*
 * Holds one TCP connection to a given address on a fixed port. A background thread reads
 * newline-separated media states, stores the latest and broadcasts it locally, while sendIntent
 * writes intents as URI lines over the same socket. The socket, the connection flag and the media
 * state are static and shared between caller threads and the reader thread. start() closes a live
 * connection before launching a new reader, and stop() resets the state to hidden and shuts the
 * socket, which ends the reader.
 */
package com.tallavik.pearlyn.beam.utils;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import com.tallavik.pearlyn.beam.core.BeamApplication;

public class MediaInfoHelper {

    private static final String TAG = "Beam.MediaInfoHelper";

    public static final String ACTION_SHOW_MEDIA = "com.tallavik.pearlyn.beam.core.action_show_media";
    public static final String EXTRA_MEDIA_STATE = "extra_media_state";
    public static final String EXTRA_KEY_CODE = "extra_key_code";
    public static final String ACTION_KEY_EVENT = "com.tallavik.pearlyn.beam.iosservice.ACTION_KEY_EVENT";
    public static final String MEDIA_IS_PLAYING = "play";
    public static final String MEDIA_NOT_PLAYING = "pause";
    public static final String MEDIA_SHOWING = "show";
    public static final String MEDIA_NOT_SHOWING = "hide";

    private static final int PORT_NUMBER = 21455;
    private static Socket mSocket = null;
    private static boolean isConnected = false;

    private static String mediaState = MEDIA_NOT_SHOWING;
    /**
     * Read by the reader thread when it starts; start() sets it before launching that thread.
     */
    private static String currentForgeAddress = "";

    public static void start(String forgeAddress) {
        // A null address does nothing and leaves any current connection as it is.
        if(forgeAddress != null) {
            // A live connection is closed first, so the new reader can pass its isConnected check.
            if(isConnected) {
                stop();
            }
            currentForgeAddress = forgeAddress;
            Thread thread = new Thread(new HelperThread());
            thread.start();
        }
    }

    /**
     * Resets media state to hidden; shutting down input makes the reader thread's readLine return,
     * ending its loop. The socket is closed even when a shutdown throws.
     */
    public static synchronized void stop() {
        isConnected = false;
        mediaState = MEDIA_NOT_SHOWING;
        if (mSocket != null) {
            try (Socket closing = mSocket) {
                mSocket.shutdownInput();
                mSocket.shutdownOutput();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mSocket = null;
        }

    }

    public static void sendIntent(Intent intent) {
        // With no socket, the intent is dropped without error.
        if(mSocket != null) {
            try {
                Log.d(TAG, "Sending intent: " + intent.toUri(0));
                // Autoflush makes println send each intent at once as one line; the writer wraps
                // the socket's stream anew on each call.
                PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(mSocket.getOutputStream())), true);
                out.println(intent.toUri(0));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean isShowMedia() {
        // Any state other than hide, in any letter case, counts as showing: play, pause and show
        // give true, and HIDE gives false.
        return !MEDIA_NOT_SHOWING.equalsIgnoreCase(mediaState);
    }

    public static void setMediaState(String newState) {
        // Stores the string as given, with no check against the four known states.
        mediaState = newState;
    }

    public static String getMediaState() {
        return mediaState;
    }

    public static class HelperThread implements Runnable {

        @Override
        public void run() {
            Socket socket = null;
            try {
                // The name is resolved here on the background thread; an unresolvable name ends
                // the thread through the UnknownHostException branch.
                InetAddress serverAddr = InetAddress.getByName(currentForgeAddress);
                if(serverAddr != null && !isConnected) {
                    // The local copy lets the cleanup below tell whether mSocket still belongs to
                    // this thread.
                    mSocket = socket = new Socket(serverAddr, PORT_NUMBER);
                    isConnected = true;
                    while(isConnected) {
                        try {
                            BufferedReader in = new BufferedReader(new InputStreamReader(mSocket.getInputStream()));
                            String line;
                            // Each line is the TV's media state (show, hide, play or pause), kept
                            // and told to the remote screen.
                            while ((line = in.readLine()) != null) {
                                if (!line.isEmpty()) {
                                    setMediaState(line);
                                    LocalBroadcastManager.getInstance(BeamApplication.getContext())
                                            .sendBroadcast(new Intent(ACTION_SHOW_MEDIA).putExtra(EXTRA_MEDIA_STATE, line));
                                }
                            }
                            // End of stream means the peer closed or stop() shut down input;
                            // either way, the thread leaves the loop.
                            break;
                        } catch (IOException ioe) {
                            Log.v(TAG,"Connection closed");
                            Log.v(TAG,ioe.getMessage());
                            isConnected = false;
                            break;
                        }
                    }
                }
            } catch (UnknownHostException uhe) {
                Log.v(TAG,"Invalid Forge address");
                Log.v(TAG,uhe.getMessage());
            } catch (IOException ioe) {
                Log.v(TAG,"Error connecting to socket");
                Log.v(TAG,ioe.getMessage());
            }

            // cleanup socket, unless a later start has already put its own socket in place
            if (mSocket == socket) {
                stop();
            }
        }
    }
}
