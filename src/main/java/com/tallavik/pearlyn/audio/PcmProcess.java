/*
 * Consumer thread that turns queued network audio packets into AudioTrack playback. Packets arrive
 * through add into a PcmBuffer. run takes them while AudioControl reports a running state and
 * checks each packet's four-byte identifier and version. The first matching packet's header sets
 * sample rate, channels, encoding and buffer sizes through setpcm. Payloads with newer sequence
 * numbers are copied into one output buffer, which is written to the track once uiOutDepth of them
 * are collected. The volume from PlayService is applied whenever it changes.
 */
package com.tallavik.pearlyn.audio;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import java.nio.ByteBuffer;

public class PcmProcess extends Thread {

	private static final String TAG = "PcmProcess";
	private AudioTrack  pTrack = null;

	private PcmBuffer   pList;

	private AudioControl pControl;
	private PlayService		 playService = null;

	/**
	 * Holds uiOutDepth payloads back to back. It is sized in setpcm and written to the track as
	 * one block.
	 */
	private  ByteBuffer	outPlayBuffer;
	private int uiOutLength = 0;
	/**
	 * uiOutDepth is the number of payloads per track write, and uiMaxBuffer is the queue depth
	 * above which the backlog is dropped. Both stay 0 until setpcm succeeds.
	 */
	private int uiOutDepth = 0;
	/**
	 * Offset of the payload inside each packet, taken from the header.
	 */
	private int uiHdrLength = 0;
	private int uiMaxBuffer = 0;
	private int uiId = 0;

	public PcmProcess( ) {
		super ();
		playService = PlayService.getInstance();
		pList = new 	PcmBuffer();
		pControl = AudioControl.getInstance();

		uiId = 0;
		
		// service identifier "Vali"
		uiId = 0x56;
		uiId <<= 8;
		uiId |= 0x61;
		uiId <<= 8;
		uiId |= 0x6c;
		uiId <<= 8;
		uiId |= 0x69;

	}

	public void   init() {


	}

	/**
	 * Only wakes the run loop if it is waiting on an empty buffer, so it rechecks AudioControl's
	 * state sooner. The loop itself ends only when that flag is cleared.
	 */
	public void   deinit( ) {

		if ( pList != null ) pList.signal();
	}
	public void	add ( byte[] buffer ) {

		pList.put(buffer);

	}

	/**
	 * Reads the header from offset 0 in this order: int identifier, int version, int header
	 * length, short rate code, short channel-and-format word, one skipped int, int payload size
	 * and int frame size. Returns true on failure, so run keeps retrying setup with later packets,
	 * and returns false once the track is built.
	 */
	private boolean  setpcm( ByteBuffer scanbuff )
	{
		boolean bError = false;
	
		int tmpval;
		int channelFormat;
		int usrate;
		int uiChannel;
		int uiFormat; 
		int ibuffSize;
		int iframeSize;
		int minbuff;
				
		scanbuff.rewind();
		// check data
		tmpval = scanbuff.getInt();
		if ( uiId == tmpval ) {

			tmpval = scanbuff.getInt();
			if ( 1 == tmpval ) {
				uiHdrLength = scanbuff.getInt();
				tmpval = scanbuff.getShort();
				// Rate codes 2, 8, 64 and 128 map to 8000, 16000, 44100 and 48000 Hz. Any other
				// code fails setup.
				switch ( tmpval ) {
				case 2:
					usrate = 8000;
					break;
				case 8:
					usrate = 16000;
					break;
				case 64: 
					usrate = 44100;
					break;
				case 128:
					usrate = 48000;
					break;
				default:
					usrate = 0;
					bError = true;
					break;
				}
				// high byte: channel count, low byte: sample format
				channelFormat = scanbuff.getShort();
				// Example: the word 0x0203 gives channel count 2, meaning front left and right,
				// and format 3, meaning 16-bit PCM.
				tmpval = ( channelFormat >> 8 );

				// Counts 5 and 7 map to six- and eight-channel output masks. Any other count fails
				// setup.
				switch ( tmpval ) { 
				case 1:
					uiChannel = AudioFormat.CHANNEL_OUT_MONO;
					break;
				case 2:
					uiChannel = ( AudioFormat.CHANNEL_OUT_FRONT_RIGHT | AudioFormat.CHANNEL_OUT_FRONT_LEFT );
					break;
				case 5:
					uiChannel = ( AudioFormat.CHANNEL_OUT_FRONT_RIGHT | AudioFormat.CHANNEL_OUT_FRONT_LEFT | AudioFormat.CHANNEL_OUT_FRONT_CENTER | AudioFormat.CHANNEL_OUT_LOW_FREQUENCY | AudioFormat.CHANNEL_OUT_BACK_RIGHT | AudioFormat.CHANNEL_OUT_BACK_LEFT );
					break;
				case 7:
					uiChannel = ( AudioFormat.CHANNEL_OUT_FRONT_RIGHT | AudioFormat.CHANNEL_OUT_FRONT_LEFT | AudioFormat.CHANNEL_OUT_FRONT_CENTER | AudioFormat.CHANNEL_OUT_LOW_FREQUENCY | AudioFormat.CHANNEL_OUT_BACK_RIGHT | AudioFormat.CHANNEL_OUT_BACK_LEFT | AudioFormat.CHANNEL_OUT_FRONT_LEFT_OF_CENTER | AudioFormat.CHANNEL_OUT_FRONT_RIGHT_OF_CENTER );
					break;
				default:
					uiChannel = AudioFormat.CHANNEL_OUT_DEFAULT;
					bError = true;
					break;	
				}
				tmpval = ( channelFormat & 0x00ff );
				// Codes 1 and 2 select 8-bit PCM, codes 3 to 6 select 16-bit PCM, and anything
				// else fails setup.
				switch ( tmpval ) {
				case 1:
					uiFormat = AudioFormat.ENCODING_PCM_8BIT;
					break;
				case 2:
					uiFormat = AudioFormat.ENCODING_PCM_8BIT;
					break;
				case 3:
				case 4:
				case 5:
				case 6:
					uiFormat = AudioFormat.ENCODING_PCM_16BIT;
					break; 
				default:
					uiFormat = AudioFormat.ENCODING_INVALID;
					bError = true; 
					break;
				}
				tmpval = scanbuff.getInt();
				ibuffSize = scanbuff.getInt();
				iframeSize = scanbuff.getInt();
				// make parameter sample rate / channel / format
				Log.d(TAG, "Frame Size ->"+iframeSize);
				if ( bError == false ) {
				// Rounds the track's minimum buffer up to whole payloads. Example: minbuff 7000
				// with ibuffSize 1024 gives 6 remainder 856, so uiOutDepth is 7, uiOutLength is
				// 7168 and uiMaxBuffer is 21. ibuffSize must be nonzero, or the division throws.
				minbuff = AudioTrack.getMinBufferSize( usrate, uiChannel, uiFormat ); 
				uiOutDepth = ( minbuff / ibuffSize );
				if (( minbuff % ibuffSize ) != 0 ) uiOutDepth++;
				uiMaxBuffer = ( uiOutDepth * 3 );
				uiOutLength = ( uiOutDepth * ibuffSize );

				outPlayBuffer = ByteBuffer.allocate( uiOutLength );

				// The track buffer is minbuff bytes. Each write supplies uiOutLength bytes, which
				// is never less than minbuff.
				pTrack = new AudioTrack ( AudioManager.STREAM_MUSIC, usrate, uiChannel, uiFormat,  minbuff, AudioTrack.MODE_STREAM);

				pTrack.setPlaybackRate(usrate);

				Log.d(TAG, "Set PCM Controll Information");
				Log.d(TAG, "hdr length "+uiHdrLength);
				}
			}
			else 
				Log.d(TAG, "Vali Version mismatch");

		}
		else Log.d(TAG, "Vali Service identifier" );

		return bError;

	}
	/**
	 * These helpers read fixed header offsets: 0 for the identifier, 4 for the version, 28 for the
	 * sequence and 32 for the payload length. A null buffer gives 0.
	 */
	private int  getUiId( ByteBuffer buffer )
	{
		int rvalue = 0;

		if ( buffer != null ) {
			buffer.rewind();
			rvalue = buffer.getInt();
		}
		return rvalue;
	}
	private int  getVersion( ByteBuffer buffer )
	{
		int rvalue = 0;

		if ( buffer != null ) {
			buffer.rewind();
			rvalue = buffer.getInt(4);
		}
		return rvalue;
	}
	private int  getSequence( ByteBuffer buffer )
	{
		int rvalue = 0;

		if ( buffer != null ) {
			buffer.rewind();
			rvalue = buffer.getInt(28);
		}
		return rvalue;
	}
	private int  getLength( ByteBuffer buffer )
	{
		int rvalue = 0;


		if ( buffer != null ) {
			buffer.rewind();
			rvalue = buffer.getInt(32);
		}
		return rvalue;
	}
	@SuppressLint("NewApi")
	@Override
	public void run ( ) {

		long 		sequenceCurrent;
		long 		sequenceLast = 0;
		float 		volumeCurrent;
		float 		volumeLast = 0;
		int 		iDepth = 0;
		boolean 	bSetPCM = true;
		byte[] 		buffer = null;
		ByteBuffer 	scanbuff;
		int 		currentBuffer = 0;
		int 		uiLength = 0;
		
		Thread.currentThread().setPriority(MIN_PRIORITY);


		// pcmDepth and get each wait at most 5 seconds on an empty queue, so a cleared
		// AudioControl flag is rechecked regularly.
		while ( true == pControl.getState() ) {
			iDepth = pList.pcmDepth();

			// Backlog control. Example: with uiMaxBuffer 21, a depth of 30 takes 29 packets, keeps
			// the last one taken for playback and leaves one queued. Before setup uiMaxBuffer is
			// 0, so any backlog is cut this way. If the drain takes nothing, buffer still holds
			// the previous packet, and the sequence check below skips it.
			if ( iDepth > uiMaxBuffer ) {
				Log.d(TAG, "Dump some ->"+iDepth);
				while ( pList.pcmDepth() > 1 ) { 
					buffer = pList.get();
				}
			}
			else buffer = pList.get();
			if  (buffer != null ) {
				scanbuff =  ByteBuffer.wrap( buffer );

				if ( uiId == getUiId( scanbuff )  )  {
					// version check 
					if ( 1 == getVersion( scanbuff ))  { 
						// bSetPCM turns false only when setpcm succeeds, so setup runs once per
						// stream. play starts the track right after it is built.
						if ( true == bSetPCM ) { 
							bSetPCM = setpcm( scanbuff ); 
							if ( pTrack != null ) pTrack.play();
							currentBuffer = 0;

						}

						sequenceCurrent = getSequence ( scanbuff ) ;
						// Only strictly increasing sequence numbers are played. Repeated or older
						// packets, and any sequence of 0 or less, are dropped.
						if  ( sequenceCurrent > sequenceLast ) {
							// set new id 
							sequenceLast = sequenceCurrent;

							uiLength = getLength( scanbuff );
							// the payload must lie within the packet and fit in the output buffer's room
							if ( ( pTrack != null ) && uiLength >= 0 && buffer.length - uiHdrLength >= uiLength && outPlayBuffer.remaining() >= uiLength ) {
								outPlayBuffer.put(buffer, uiHdrLength, uiLength );

								currentBuffer++;
								// Example: with uiOutDepth 7, the seventh accepted payload
								// triggers one write of uiOutLength bytes. Rewinding then lets the
								// next round overwrite the buffer from the start.
								if ( currentBuffer >= uiOutDepth ) {
									// write out 
									outPlayBuffer.rewind();
									pTrack.write( outPlayBuffer.array(), 0, uiOutLength );
									currentBuffer = 0;
								}

								// check volume 
								volumeCurrent = playService.getAudioOutVolume();
								// volumeLast starts at 0, so the first accepted packet applies the
								// current volume unless that volume is 0. From Lollipop on
								// setVolume is used; earlier devices set both stereo channels to
								// the same value.
								if ( volumeCurrent != volumeLast ) {
									if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
										pTrack.setVolume(volumeCurrent);
										volumeLast = volumeCurrent;
									}
									else {
										pTrack.setStereoVolume( volumeCurrent , volumeCurrent );
										volumeLast = volumeCurrent;
									}
								}

							}
						}

					}
				}
			}
		}
		// the stream has ended: stop the track and free its native resources
		if ( pTrack != null ) pTrack.release();
	
	}

}
