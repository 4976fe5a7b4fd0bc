/*
 * Bound service that owns the audio pipeline. init creates a UdpProcess and a PcmProcess, hands
 * the processor to the receiver with setProcess, and runs each on its own thread. deinit wakes the
 * processor and joins both threads. The service also keeps the output volume and a saved previous
 * volume, which the playback loop reads through getInstance. Their accessors are synchronized, so
 * both threads see consistent values.
 */
package com.tallavik.pearlyn.audio;

import android.app.Service;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Binder;
import android.os.IBinder;

public class PlayService extends Service {
	
    /**
     * Private and assigned only in getInstance, which constructs it directly on the first call.
     */
    private static  PlayService  mInstance = null;
    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();
    // receiver thread 
    private UdpProcess pUDP = null;
    //decode process 
    private PcmProcess pProcess = null;
    
    private Thread pUDPThread = null;
    private Thread pProcessThread = null;
    private boolean init = false;
    
    private AudioTrack mPrivTrack;
    
    private boolean isMuteOn = false;

    /**
     * Volume that PcmProcess applies to its AudioTrack. It starts at 0.75, the same as the saved
     * previous value.
     */
    private float audioOutVolume = 0.75f;
    private float previousAudioOutVolume = 0.75f;

    /**
     * Class used for the client Binder.
     */
    public class LocalBinder extends Binder {
    	/**
    	 * Package-private, so only classes in this package can obtain the service from the binder.
    	 */
    	PlayService getService() {
            // Return this instance of PlayService so clients can call public methods
            return PlayService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
    	
    	close();
    	return super.onUnbind(intent);
    }


    public PlayService()  {
    }
    
    public void close() {
    }

    public  static PlayService getInstance() {

		if (mInstance == null) {
			mInstance = new PlayService();
		}

		return mInstance;
    }

    public boolean getState() {
       return init;
    }

    public void init() {
    	
    	System.out.println("-----------------------------");
    	
    	pUDP = new UdpProcess();
    	pProcess = new PcmProcess();
    	
    	pUDP.setProcess(pProcess);

		pUDPThread = new Thread(pUDP);
		pUDPThread.start();
		
    	// PcmProcess is itself a Thread, but here it is the Runnable of a new Thread, so its run
    	// executes on pProcessThread.
    	pProcessThread = new Thread(pProcess);
    	pProcessThread.start();
    	
    	init = true;
    }
    
    public void deinit() {
    	
    	// The joins block until both run loops return. The processor's loop returns only after
    	// AudioControl's flag is cleared, because its deinit only wakes a waiting read. An
    	// interrupt while joining leaves init true.
    	try {
    		if ( init ) {
    			pProcess.deinit();
    			pUDPThread.join();    			
    			pProcessThread.join();
    			
    			init = false;
    		}
    	}
    	catch(InterruptedException ex) {
    		ex.printStackTrace();
    	}
    }

    /**
     * Copies the current volume into the saved slot.
     */
    synchronized public void setPreviousAudioOutVolume() {
        this.previousAudioOutVolume = this.audioOutVolume;
    }

    synchronized public float getPreviousAudioOutVolume() {
        return this.previousAudioOutVolume;
    }

    synchronized public void setAudioOutVolume(float fVolume) {
        this.audioOutVolume = fVolume;
    }

    synchronized public float getAudioOutVolume() {
        return this.audioOutVolume;
    }

}
