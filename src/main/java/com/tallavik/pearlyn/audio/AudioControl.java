/*
 * Process-wide holder for the audio target's address and port strings and a running flag.
 * getInstance lazily creates the single instance with default target values. PcmProcess polls
 * getState to keep its playback loop alive, so clearing the flag with deinit is what lets that
 * loop end.
 */
package com.tallavik.pearlyn.audio;

import android.app.Application;

public class AudioControl extends Application {

	private static  AudioControl  mInstance = null;
	private boolean bInit ;
	private String sIP;
	private String sPort;

	public  static AudioControl getInstance( ) {

		if (mInstance == null) {
			mInstance = new AudioControl();
			mInstance.bInit = false;
			mInstance.sIP = "203.0.113.192";
			mInstance.sPort = "21454"; 
		}

		return mInstance;
	}

	public void setTarget(String ip, String port) {
		this.sIP = ip;
		this.sPort = port;
	}

	public void setAudioIP(String ip) {
		this.sIP = ip;
	}

	public String getAudioIP() {
		return this.sIP;
	}

	public void setAudioPort(String port) {
		this.sPort = port;
	}

	public String getAudioPort() {
		return this.sPort;
	}
	
	/**
	 * Synchronized together with getState, so the playback thread sees a change made on another
	 * thread.
	 */
	public synchronized void init() {
		bInit =  true;
	}
	
	public synchronized void deinit() {
		bInit =  false;
	}

	synchronized public boolean getState() {
		return bInit;
	}

}
