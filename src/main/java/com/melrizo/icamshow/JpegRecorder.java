/*
 * Turns recorded JPEG frames into an H.264 MP4 recording. The constructor allocates the shared YUV
 * buffer, the JPEG decoder, a pool of copy arrays and an H264Encoder, then starts a RecordThread
 * that idles until recording is set. While recording, that thread pulls each frame from
 * FrameCache, adds its duration to a running presentation time, logs it and hands it to
 * submitJpeg. submitJpeg posts the decode and feed to a HandlerThread. startRecording must run
 * before frames flow; stopRecording queues end of stream and joins the thread; release then quits
 * the looper, closes the decoder and stops the encoder.
 */
package com.melrizo.icamshow;

import android.os.Handler;
import android.os.HandlerThread;

import com.melrizo.camera.CameraException;
import com.melrizo.camera.FrameBuffer;
import com.melrizo.camera.StreamConfig;
import com.melrizo.jpegdecoder.JpegDecoder;
import com.crashlytics.android.Crashlytics;

import lombok.SneakyThrows;

public class JpegRecorder {
	private RecordThread frameThread;
	/**
	 * Number of arrays in byteArrayPool, each yuvSize bytes; when none is free, submitJpeg throws
	 * OutOfMemoryError and the frame is dropped.
	 */
	private int queueSize = 10;
	FrameBufferPool byteArrayPool;

	private int width, height, bitrate, fps;
	private int yuvSize;
	private H264Encoder encoder;
	private JpegDecoder jpegDecoder;
	/**
	 * One buffer shared by every posted task; the tasks run one at a time on the single handler
	 * looper, so a decode never overlaps a feed from another task.
	 */
	private byte[] yuvFrame;
	private int colorFormat;
	private FrameCache frameSource;
	private FrameLogger writer;
	private ErrorCallback listener;
	
	public void setErrorListener(ErrorCallback listener)
	{
		this.listener = listener;
		
		if (encoder != null)
		{
			encoder.setListener(listener);
		}
	}
	
	public JpegRecorder(StreamConfig sc, int bitrate) throws CameraException {
		super();
		Logger.logEnterMethod();
		width = sc.width;
		height = sc.height;
		this.bitrate = bitrate;
		fps = sc.fps;

		// YUV 4:2:0 takes 1.5 bytes per pixel: 640x480 gives 307200 * 3 >> 1 = 460800 bytes.
		yuvSize = width * height * 3 >> 1;

		try {
			yuvFrame = new byte[yuvSize];
		} catch (OutOfMemoryError e) {
			Logger.logError("Fail to allocate yuvFrame");
			throw new CameraException("Fail to allocate yuvFrame");
		}

		jpegDecoder = new JpegDecoder();
		int error = jpegDecoder.initCodec((byte) 1, width, height);

		// Any nonzero code from initCodec is treated as failure and ends construction.
		if (error != 0) {
			Logger.logError("init JPEG decoder  for YUV fail:" + error);
			throw new CameraException("init JPEG decoder for YUV fail:" + error);
		}

		try {
			byteArrayPool = new FrameBufferPool(this.queueSize, yuvSize);
		} catch (OutOfMemoryError e) {
			Logger.logError("Fail to allocate ByteArrayPool");
			throw new CameraException("Fail to allocate ByteArrayPool");
		}
		
		encoder = new H264Encoder();
		frameSource = FrameCache.getInstance();
		
		startWorker(sc);
		
		Logger.logExitMethod();
	}
	
	/**
	 * The handler must exist before the RecordThread starts, because the thread's submitJpeg posts
	 * to it.
	 */
	private void startWorker(StreamConfig sc) throws CameraException {
		Logger.logEnterMethod();
		handlerThread = new HandlerThread("RecordMJ");
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());

		frameThread = new RecordThread();
		try {
			frameThread.initFrame(sc);
		} catch (OutOfMemoryError ex) {
			String errMsg = "Unable to initial AlFrame: " + ex.toString();
			throw new CameraException(errMsg);
		}
		frameThread.setRunning(true);
		frameThread.start();
		
		Logger.logExitMethod();
	}
	
	public int startRecording(StreamConfig config) throws CameraException {
		Logger.logEnterMethod();

		// chooseColorFormat and the encoder's own codec setup pick the same format: the first
		// YUV420 planar or semi-planar format of the first AVC encoder. So the decoder's YUV
		// layout matches what the codec reads.
		colorFormat = encoder.chooseColorFormat();

		
		try {
			encoder.start(colorFormat, width, height, bitrate);
		}
		catch (CameraException ex) {
			Logger.logExitMethod();
			throw ex;
		}
		writer = new FrameLogger();
		writer.start("Record");
		// Set only after the encoder and the writer have started, so no frame reaches an unstarted
		// codec or a missing writer.
		recording = true;
		Logger.logExitMethod();
		return 0;
	}
	
	private volatile boolean recording = false;
	int frameCount = 0;
	
	
	/**
	 * Stops the writer and clears recording so no new frames are submitted or fed. It then queues
	 * end of stream, retrying while the encoder reports a full input (163) for at most 5 seconds;
	 * each try already waits up to 30 ms for a buffer.
	 */
	public int stopRecording() {
		Logger.logEnterMethod();		
		writer.stop();
		recording = false;
		
		boolean needRetry = true;
		TimeoutTimer timerTimeout = new TimeoutTimer();
		timerTimeout.start(5000L);
		while (needRetry) {
			try {
				// feedFrame throws CameraException without declaring it
				if (false) {
					throw (CameraException) null;
				}
				int result;
				// feed an empty frame to signal the end
				Logger.logVerbose("stopRecordMJ retry feeding empty frame");

				if (timerTimeout.isExpired()) {
					final String msg = "stopRecord is stuck";
					Logger.logWarn(msg);
					Crashlytics.logException(new CameraException(msg));
					break;
				}

				// Shares the encoder lock with the posted feed tasks, so the end-of-stream marker
				// is never queued in the middle of a frame.
				synchronized (encoder) {
					// -99 queues end of stream; 163 means the encoder input is full
					result = encoder.feedFrame(-99, null, 0, 0);
					needRetry = (result == 163);
				}
				Logger.logVerbose("stopRecordMJ retry feeding empty frame sync end");
				// Goes back to the loop test, which exits once needRetry is false; the break below
				// is reached only after a CameraException.
				continue;
			} catch (CameraException e) {
				Logger.logError("QueueEncode an empty frame fail:" + e.toString());
				if (listener != null) {
					listener.onError("ALCAMERAERROR", e,
							16,
							"Unable to write the final H.264 frame, " + e.toString(), 0);
				}
			}
			break;			
		}

		// Stop sending frames to EncodeThread
		stopFrameThread();
		Logger.logExitMethod();
		return 0;
	}
	
	/**
	 * Interrupts are swallowed and the join retried, so this returns only after the thread has
	 * ended. Clearing frameThread makes a second call do nothing.
	 */
	private int stopFrameThread() {
		Logger.logEnterMethod();
		if (frameThread != null) {
			frameThread.setRunning(false);

			// need join thread
			boolean retry = true;
			while (retry) {
				try {
					frameThread.join();
					retry = false;
				} catch (InterruptedException ex) {
					// Not expected to happen
				}
			}
			frameThread = null;
		}
		Logger.logExitMethod();
		return 0;
	}
	
	@SneakyThrows
	public void release() {
		Logger.logEnterMethod();
		
		// Quitting the looper drops tasks still queued, so none of them decodes after the decoder
		// closes. A task already running is held off by the decoder lock.
		handler.getLooper().quit();
		
		synchronized (jpegDecoder) {
			jpegDecoder.closeCodec((byte) 1);
		}

		try {		
			// encoder.stop() throws CameraException without declaring it
			if (false) {
				throw (CameraException) null;
			}
			// Joins EncodeThread, which stops the muxer on exit, and then releases the codec. The
			// pool is drained in finally even when this throws.
			encoder.stop();
		}
	    catch (CameraException e)
	    {
	    	throw e;
	    }		
		finally{
			byteArrayPool.drain();
			
			Logger.logExitMethod();
		}
		
	}


	class RecordThread extends Thread {
		private FrameBuffer frame;
		private volatile boolean running = false;
		private final Object lock = new Object();
		private void sleepMs(int ms) {
			try {
				sleep(ms, 0);
			} catch (InterruptedException ex) {
				// ignore
			}
		}	
		public void setRunning(boolean b) {
			synchronized (lock) {
				running = b;
			}
		}
		
		public void initFrame(StreamConfig sc) {
			frame = new FrameBuffer(sc);
		}

		private int oomCount;

		/**
		 * Pulls the next recorded frame from FrameCache into frame; returns
		 * true if it holds data.
		 */
		public boolean fetchFrame() throws CameraException {		
	
			frame.position = 0;
			frameSource.pullFrame("CameraRecordMJ", frame);

			return (frame.position > 0);
		}		
		
		long lastFrameIndex = 0;
		int lastTimestamp = 0;
		
		
		/**
		 * Converts the index gap into microseconds at whole milliseconds per frame. At fps 30,
		 * 1000 / 30 = 33 ms, so a gap of 2 gives 66000 µs. A stored index of 0 counts as no
		 * previous frame and gives 0.
		 */
		private long computeDurationByIndex(int currentFrameIndex) {
			long duration = 0;
			
			if (lastFrameIndex != 0) {
				duration = (currentFrameIndex - lastFrameIndex) * (1000 / fps) * 1000;				
			}
			
			lastFrameIndex = currentFrameIndex;
			return duration;
		}
		
		private long computeDuration(FrameBuffer frame) {
			long duration = 0;
			if (frame.clockRate == 0) // no device time stamps
			{
				return computeDurationByIndex(frame.frameIndex);
			}			
		
			if (lastTimestamp != 0) {
				// clockRate below 1000000 makes the divisor 0 and throws. With clockRate 48000000
				// the divisor is 48, and a timestamp delta of 1600000 gives 33333.
				duration = (frame.timestamp - lastTimestamp)
						/ (frame.clockRate / (1000 * 1000));

			}
			lastTimestamp = frame.timestamp;
			return duration;
		}	
		
		@Override
		public void run() {
			

			// Timing state is reset on each run, so the first frame fed has presentation time 0.
			oomCount = 0;
			long presentationTimeUs = 0;
			lastFrameIndex = 0;
			lastTimestamp = 0;

			while (running) {
				if (recording == false) {

					sleepMs(10);
					continue;
				}
								
				try {
					if (fetchFrame() == false)
					{
						sleepMs(10);
						continue;
					}
					

					// The time advances before the frame is submitted, so a frame dropped below
					// still leaves its gap in the timeline.
					presentationTimeUs += computeDuration(frame);

					try {
								writer.logFrame(frame.timestamp, frame.frameIndex, presentationTimeUs);
								submitJpeg(frame.getFrameBytes(),
										frame.position, 
										presentationTimeUs);
								oomCount = 0;
							}
					    catch (OutOfMemoryError ex) {
					    	oomCount++;
					    	if (oomCount == 500) {
					    		Logger.logWarn("It keeps get OutOfMemoryError when  processJPFrame");									
								Crashlytics.logException(new CameraException("It keeps get OutOfMemoryError when  processJPFrame"));							
					    	}
					    }

				} catch (CameraException e) {
					if (listener != null)
					{
						listener.onError("ALCAMERAERROR",
								e, 16,
								"Process Record frames Error", 0);
					}
					break;
				}
			}
			
			frame.reset();
			frame = null;
			Logger.logDebug("RecordThread Run End!!");
		}		
	}	

	
	private Handler handler;
	private HandlerThread handlerThread;

	/**
	 * Returns 197 without work when not recording. The task gets a pooled copy, so the record
	 * thread can pull the next frame into its buffer while the handler thread decodes.
	 */
	public int submitJpeg(final byte[] jpeg, final int length,
			final long timestamp) {
		
		if (recording == false) {
			// throw away.
			return 197;
		}
		byte[] copy;
		
		
		copy = byteArrayPool.acquire();
		
		if (copy != null) {	
			if (copy.length < length) {
				copy = new byte[length];
			}			
				
			System.arraycopy(jpeg, 0, copy, 0, length);			
		} else
			// copy is null
		{
			Logger.logVerboseLine();
			throw new OutOfMemoryError();
		}

		final byte[] temp = copy;
		handler.post(new Runnable() {
			public void run() {
				// Checked again because stopRecording may have cleared the flag after this task
				// was posted.
				if (recording) {

					synchronized (jpegDecoder) {
						jpegDecoder.decodeToYuv(temp, length, yuvFrame, yuvSize,
								colorFormat, 0);
					}
					// The copy goes back to the pool right after decoding, since the encoder reads
					// from yuvFrame, not from the copy.
					byteArrayPool.release(temp);
					synchronized (encoder) {
						// Rechecked under the encoder lock so that no frame is queued after
						// stopRecording's end-of-stream marker.
						if (recording) {
							try {
								// feedFrame throws CameraException without declaring it
								if (false) {
									throw (CameraException) null;
								}
								// frameCount starts at 0 and only grows, so it is never the -99
								// that feedFrame reads as end of stream.
								encoder.feedFrame(frameCount,
										yuvFrame,
										yuvSize,
										timestamp);
							} catch (CameraException e) {
								
								e.printStackTrace();
								if (listener != null) {
									listener.onError("ALCAMERAERROR", e, 16,
											"Unable to encode a frame, " + e.toString(), 0);
								}
							}

							frameCount++;
						}
						
					}

				}
				
			}
		});

		return 0;
	}	
}
