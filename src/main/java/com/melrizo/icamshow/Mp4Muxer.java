/*
 * Writes encoded samples into an MP4 file in the iCamShow folder under the public DCIM directory,
 * named from the current date and time. open creates the MediaMuxer and, when audio is asked for,
 * an AAC format, its track and its encoder. start starts a HandlerThread, the MediaMuxer and the
 * audio encoder; writeSample writes under the muxer lock. stop quits the looper, stops what start
 * started and releases everything. MediaMuxer accepts tracks only before it starts, so the video
 * track has to be added with addTrack before start.
 */
package com.melrizo.icamshow;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;

import com.melrizo.camera.CameraException;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Mp4Muxer {
	private static final String TAG = null;
	boolean writing;
	MediaMuxer muxer = null;
	MediaCodec audioEncoder;
	BufferPool videoBufferPool;
	BufferPool audioBufferPool;
	private Handler handler;
	private HandlerThread handlerThread;	
	private boolean audioEnabled = true;
	

	private MediaFormat audioFormat;
	private boolean initialized = false;
	int audioTrack;
	
	public Mp4Muxer(int width, int height, boolean audio) throws CameraException {
		writing = false;
		finished = false;

		open(width, height, audio);
	}

	public void open(int width, int height, boolean audio) throws CameraException {
		audioEnabled = audio;
		// Pool size grows with the frame area: 640x480 gives 307200 / 200 = 1536.
		videoBufferPool = new BufferPool(width * height / 200);

		// The name is year, month and day, an underscore, then hours, minutes and seconds, so two
		// recordings opened in the same second get the same path.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String path = "";
		try {
			path = createOutputPath(df.format(new Date()) + ".mp4");
		} catch (NullPointerException e) {
			final String message = "Fail to create file" + e.toString(); 
			Logger.logError(message);		
			throw new CameraException(message);
		} catch (IllegalArgumentException e) {
			final String message = "Fail to create file" + e.toString(); 
			Logger.logError(message);		
			throw new CameraException(message);
		}

		try {
			muxer = new MediaMuxer(path,
					MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		} catch (IOException e) {
			final String message = "Fail to initial MediaMuxer" + e.toString(); 
			Logger.logError(message);		
			throw new CameraException(message);
		} catch (NullPointerException e) {
			final String message = "Fail to initial MediaMuxer" + e.toString(); 
			Logger.logError(message);		
			throw new CameraException(message);
		}


		if (audioEnabled) {
			setupAudio();
			setupAudioEncoder();	
		}
		
		// Created here but started only in start(), so stop can use the handler being null to tell
		// that start never ran.
		handlerThread = new HandlerThread("RecordCamera");
		
	}

	/**
	 * mkdir makes only the last folder. If it fails, opening the file in MediaMuxer fails, and
	 * open turns that into a CameraException.
	 */
	private String createOutputPath(String filename) {
		File appDir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		String savePath = appDir.getAbsolutePath() + "/iCamShow" + "/";
		File savedir = new File(savePath);

		if (!savedir.exists()) {
			savedir.mkdir();
		}
		return savePath + filename;
	}

	boolean finished;

	/* ***************** Muxer Thread starts here ************ */	
	public void start() {

		// With no muxer, start does nothing.
		if (muxer != null) {
			handlerThread.start();
			handler = new Handler(handlerThread.getLooper());		
			
			synchronized (muxer) {
				muxer.start();
			}
			
			// The audio encoder starts only after the MediaMuxer, whose audio track was added in
			// open.
			if (audioEnabled) {
				startAudio();
				writing = true;
			}
		}

	}	
	
	/**
	 * Does nothing once finished is set. State and argument errors from writeSampleData are logged
	 * and swallowed, so one bad sample does not stop the caller's loop; the result is always 0.
	 */
	public int writeSample(int trackIndex, ByteBuffer encodedData, MediaCodec.BufferInfo bufferInfo) {
	
		if (finished == true) {
			return 0;
		}
		synchronized (muxer) {
			try {
				muxer.writeSampleData(trackIndex, encodedData, bufferInfo);
			} catch (IllegalStateException e) {

				final String message = "IllegalStateException when writeSampleData"; 
			
				Logger.logError(message);
			} catch (IllegalArgumentException e) {
			
				final String message = "IllegalArgumentException when writeSampleData"; 
				
				Logger.logError(message);
				
			}
		}
		return 0;
	}

	/**
	 * The returned index is what writeSample needs; this must come before start.
	 */
	public int addTrack(MediaFormat outputFormat) {
		return muxer.addTrack(outputFormat);
	}

	public void stop() {
		Logger.logEnterMethod();
		
		if (audioEnabled) {
			writing = false;			
		}
		
		
		// Stop before start skips the looper and the stops: the MediaMuxer and the audio encoder
		// were never started, and are only released.
		boolean started = handler != null;
		if (started)
		{
			handler.getLooper().quit();
		}
				
		
		// Holding the muxer lock means no writeSample is in progress during stop and release.
		// Everything is released even when a stop throws, for example a MediaMuxer that got no
		// sample; the exception then goes on to the caller.
		synchronized (muxer) {
			try {
				if (started) {
					if (audioEnabled) {
						audioEncoder.stop();
					}
					muxer.stop();
				}
			} finally {
				if (audioEnabled) {
					audioEncoder.release();
				}
				muxer.release();
				videoBufferPool.release();
				if (audioEnabled) {
					audioBufferPool.release();
				}
			}
		}
		
		Logger.logExitMethod();
	}


	/**
	 * Sets up 44.1 kHz mono AAC-LC at 64 * 1024 = 65536 bit/s. The max input size is AudioRecord's
	 * minimum buffer for mono 16-bit PCM, the same size used for the audio pool.
	 */
	private void setupAudio() throws CameraException {
		audioFormat = MediaFormat.createAudioFormat(
				MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);

		int inputBufferSize = AudioRecord.getMinBufferSize(44100,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

		audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 64 * 1024);
		audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE,
				MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, inputBufferSize);

		ByteBuffer asc = ByteBuffer.allocate(2);
		asc.put(0, (byte) 0x12);
		asc.put(1, (byte) 0x08);
		audioFormat.setByteBuffer("csd-0", asc);

		audioBufferPool = new BufferPool(inputBufferSize);
	}

	private void startAudio() {
		audioEncoder.start();
	}

	/**
	 * The audio track is added during open, before the caller adds video, so audio gets the first
	 * track index.
	 */
	private void setupAudioEncoder() {
		audioTrack = muxer.addTrack(audioFormat);

		try {
			audioEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
		} catch (IOException e) {
			e.printStackTrace();
		}
		audioEncoder.configure(audioFormat, null, /*crypto*/null, MediaCodec.CONFIGURE_FLAG_ENCODE);
	}
}
