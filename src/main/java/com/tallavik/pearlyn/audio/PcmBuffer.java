/*
 * Thread-safe FIFO of packet byte arrays between a producer that calls put and a consumer that
 * calls get or pcmDepth. One ReentrantLock guards both the queue and the iDepth counter. A single
 * condition wakes waiters on put and on signal. Readers wait at most 5 seconds when the queue is
 * empty, so a consumer loop regains control regularly even without data.
 */
package com.tallavik.pearlyn.audio;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PcmBuffer {

	private Queue<byte[]> pList = null;
	/**
	 * Number of queued arrays, kept equal to the queue size under the lock.
	 */
	private int iDepth = 0;
	private Lock pLock = new ReentrantLock();
    private Condition pCondition = pLock.newCondition();

	public PcmBuffer( ) {

		pList = new 	LinkedList<byte[]>();

	}

	public int pcmDepth( ) {
		int rvalue ; 
		pLock.lock();
		rvalue = iDepth; 
		// Returns the count read on entry. The wait only delays the caller, and an interrupt is
		// printed and treated like a timeout.
		if ( rvalue == 0 ) {
			try {
				pCondition.await( 5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		pLock.unlock();
		
		return rvalue;
		
	}
	
	public byte[]	get( ) {
		byte[] rvalue = null;
		
		pLock.lock();
		
		if  ( iDepth == 0 ) {
			try {
				pCondition.await( 5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
			
		// After a timeout or interrupt the queue may still be empty, and in that case null is
		// returned.
		if ( iDepth != 0 ) {
			iDepth--;
			rvalue = pList.remove();
		}

		pLock.unlock();
		
		return rvalue;

	}

	public void	put( byte[] buffer ) {

		pLock.lock();

		pList.add(buffer);
		iDepth++;
		try {
			pCondition.signalAll();
		} finally {
			pLock.unlock();
		}

	}
	
	/**
	 * Wakes any waiting reader without adding data, so it can recheck its stop condition.
	 */
	public void	signal(	) {

		pLock.lock();

		try {
			pCondition.signalAll();
		} finally {
			pLock.unlock();
		}

	}
	
}
