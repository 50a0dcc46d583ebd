package com.melrizo.icamshow;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import com.melrizo.camera.CameraException;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import junit.framework.Assert;
import lombok.SneakyThrows;

/**
 * Wraps the first AVC encoder on the device. feedFrame queues raw YUV frames, and EncodeThread
 * drains the encoded output into an Mp4Muxer created without audio.
 */
public class H264Encoder {
	private int width;
	private int height;
	private int bitrate;
	private MediaCodec codec;
	private EncodeThread encodeThread;
	private ErrorCallback listener;
	private final Object lock = new Object();
	private boolean started = false;
	private Mp4Muxer muxer;
	ByteBuffer[] inputBuffers;
	final int timeoutUs = 30000;	
	
	public void setListener(ErrorCallback listener)
	{
		this.listener = listener;	
	}

	/**
	 * Creates the encoder and starts the thread that writes its output to the muxer.
	 * The color format argument is not used; the codec picks its own.
	 */
	public int start(int colorFormat, int width, int height,
			int bitrate) throws CameraException {
		Logger.logEnterMethod();
		// createCodec has already started the codec, which getInputBuffers needs.
		this.codec = createCodec(width, height, bitrate);

		try {
			inputBuffers = codec.getInputBuffers();
		} catch (Exception e) {
			String errMsg = "encoder getInputBuffers fail" + e.toString();
			Logger.logError(errMsg);
			throw new CameraException(errMsg);
		}		

		// setCodec also sets the running flag, so it must come before the thread starts. The muxer
		// must exist before start() because run() writes to it and stops it on exit.
		encodeThread = new EncodeThread();
		encodeThread.setCodec(codec);
		muxer = new Mp4Muxer(width, height, false);
		encodeThread.start();
		return 0;
	}

	public void stop() {
		Logger.logEnterMethod();

		if (encodeThread != null) {
			boolean retry = true;
			Logger.logDebug("to stop mEncodeThread stop ");
			// The thread checks this flag once per loop, so join can wait out one 30 ms dequeue
			// plus the handling.
			encodeThread.setRunning(false);

			// The join is retried until it finishes, so the codec is never released while
			// EncodeThread can still dequeue from it.
			while (retry) {
				try {
					Logger.logDebug("mEncodeThread join ");
					encodeThread.join();
					retry = false;
				} catch (InterruptedException ex) {
					// Not expected to happen
				}
			}
		}

		releaseCodec();
		Logger.logExitMethod();
	}

	/**
	 * Returns the color format the AVC encoder will use.
	 */
	public int chooseColorFormat() throws CameraException {
		// This repeats createCodec's lookup: same first encoder, same first YUV420 format. The
		// value returned here matches what the codec is configured with.
		MediaCodecInfo codecInfo = findEncoder("video/avc");
		if (codecInfo == null) {
			String errMsg = "Unable to find an appropriate codec for "
					+ "video/avc\n " + listSupportedTypes();
			Logger.logError(errMsg);
			throw new CameraException(errMsg);
		}
		Logger.logDebug("found codec: " + codecInfo.getName());

		int colorFormat = selectColorFormat(codecInfo, "video/avc");
		// selectColorFormat returns -1 when nothing matches. Zero is rejected as well.
		if (colorFormat <= 0)
		{
			String errMsg = "Unable to find an appropriate colorFormat for "
					+ "video/avc\n "+ listColorFormats(codecInfo , "video/avc");
			Logger.logError(errMsg);
			throw new CameraException(errMsg);
		}
		return colorFormat;
	}

	
	public MediaCodec createCodec(int width, int height, int bitrate) throws CameraException{
		Logger.logDebug("width=" + width + " height=" + height);

		// This is only a warning. Sizes that are not a multiple of 16 are still passed to the
		// codec.
		if (width % 16 != 0 || height % 16 != 0) {
			Logger.logWarn("WARNING: width or height not multiple of 16");
		}

		this.width = width;
		this.height = height;
		this.bitrate = bitrate;
		
		// Find a Codec supporting this format
		MediaCodecInfo codecInfo = findEncoder("video/avc");
		if (codecInfo == null) {
			String errMsg = "Unable to find an appropriate codec for "
					+ "video/avc\n " + listSupportedTypes();
			Logger.logError(errMsg);			
			throw new CameraException(errMsg);			
		}
		Logger.logDebug("found codec: " + codecInfo.getName());

		int colorFormat = selectColorFormat(codecInfo, "video/avc");
		if (colorFormat <= 0)
		{
			String errMsg = "Unable to find an appropriate colorFormat for "
					+ "video/avc\n "+ listColorFormats(codecInfo , "video/avc");
			Logger.logError(errMsg);			
			throw new CameraException(errMsg );
		}
		Logger.logDebug("found colorFormat: " + colorFormat);

		MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc",
				this.width, this.height);

		mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
		mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, this.bitrate);
		mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
		// The interval is in seconds. At 30 fps that is a key frame about every 300 frames.
		mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);

		MediaCodec codec;
		try {
			codec = MediaCodec.createByCodecName(codecInfo.getName());
			codec.configure(mediaFormat, null, null,
					MediaCodec.CONFIGURE_FLAG_ENCODE);
		} catch (Exception e) {
			String errMsg  = "configure encoder fail " + e.toString();
			Logger.logError(errMsg);
			throw new CameraException(errMsg);
		}

		Logger.logDebug("encoder start");
		try {
			codec.start();
		} catch (Exception e) {
			String errMsg = "start  encoder fail" + e.toString();
			Logger.logError(errMsg);
			throw new CameraException(errMsg);			
		}		
				
		Logger.logExitMethod();
		return codec;
	}	
	
    /**
     * Release the codec - must be called regardless of error. 
     */    
    @SneakyThrows
    public void releaseCodec()
    {
		Logger.logEnterMethod();

		// An IllegalStateException from stop is rethrown as an undeclared CameraException. The
		// finally block still releases the codec first.
		try {
			codec.stop();
		} catch (IllegalStateException e) {
			Logger.logError("error in myEncoder.stop() " + e.toString());
			throw new CameraException(e.toString());			
		}
		finally
		{
			codec.release();
			Logger.logExitMethod();			
		}	
    } 	
	
	/**
	 * Returns the first codec capable of encoding the specified MIME type, or
	 * null if no match was found.
	 */
	private static MediaCodecInfo findEncoder(String mimeType) {

		// Codecs are scanned in MediaCodecList order. The first encoder listing the MIME type
		// wins; case is ignored.
		int numCodecs = MediaCodecList.getCodecCount();
		for (int i = 0; i < numCodecs; i++) {
			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

			if (!codecInfo.isEncoder()) {
				// skip decoders
				continue;
			}

			String[] types = codecInfo.getSupportedTypes();
			for (int j = 0; j < types.length; j++) {
				if (types[j].equalsIgnoreCase(mimeType)) {
					return codecInfo;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first color format that is supported by the codec and by
	 * this encoder, or -1 if there is none.
	 */
	private int selectColorFormat(MediaCodecInfo codecInfo, String mimeType) {

		int selected = -1;
		MediaCodecInfo.CodecCapabilities capabilities = codecInfo
				.getCapabilitiesForType(mimeType);
		// The codec's advertised order decides, not any preference of this class.
		for (int i = 0; i < capabilities.colorFormats.length; i++) {
			int colorFormat = capabilities.colorFormats[i];

			Logger.logDebug("selectColorFormat capabilities. "
					+ Integer.toHexString(colorFormat));
			if (isSupportedColorFormat(colorFormat)) {
				selected = colorFormat;
				break;
			}
		}

		return selected;
	}
	
	/**
	 * Used only in error messages. Each type is prefixed by a newline, and the result is empty
	 * when there are no encoders.
	 */
	private String listSupportedTypes() {
		String supportedList = "";
		int numCodecs = MediaCodecList.getCodecCount();
		for (int i = 0; i < numCodecs; i++) {
			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

			if (!codecInfo.isEncoder(	)) {
				// skip decoders
				continue;
			}

			String[] types = codecInfo.getSupportedTypes();
			for (int j = 0; j < types.length; j++) {
				supportedList = supportedList + "\n" + types[j];
			}
		}
		return supportedList;
	}

	private String listColorFormats(MediaCodecInfo codecInfo, String mimeType) {

		String supportedList = "";
		MediaCodecInfo.CodecCapabilities capabilities = codecInfo
				.getCapabilitiesForType(mimeType);
		for (int i = 0; i < capabilities.colorFormats.length; i++) {
			int colorFormat = capabilities.colorFormats[i];
			supportedList = supportedList + "\n" + "ColorFormat capabilities: "
					+ Integer.toHexString(colorFormat);
		}
		return supportedList;
	}	

	/**
	 * Returns true if this is a color format that this encoder can feed
	 * (YUV420 planar or semi-planar).
	 */
	private static boolean isSupportedColorFormat(int colorFormat) {
		Logger.logDebug("colorFormat=" + colorFormat);
		switch (colorFormat) {
		// Only these two exact formats are accepted. Any other value, including flexible YUV,
		// returns false.
		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:

			return true;
		default:
			return false;
		}
	}	
	
	/**
	 * Queues one YUV frame into the encoder. A frame index of -99 queues the
	 * end-of-stream flag instead; 163 is returned when no input buffer is free.
	 */
	@SneakyThrows
	public int feedFrame(int frameIndex, byte[] src, int length, long presentationTimeUs) {
		Logger.logVerboseLine();
		int inputBufIndex;
		int result = 0;
		
		try {
			// Waits up to 30 ms. A negative index means no input buffer is free, and 163 is
			// returned so the caller can retry or drop the frame.
			inputBufIndex = codec.dequeueInputBuffer(timeoutUs);
		} catch (Exception e) {
			throw new CameraException(e.toString());
		}

		if (inputBufIndex >= 0) {
			try {
				if (frameIndex == -99) {					
					// src and length are ignored here, so null is allowed with -99.
					codec.queueInputBuffer(inputBufIndex, 0, 0, presentationTimeUs,
							MediaCodec.BUFFER_FLAG_END_OF_STREAM);
					result = 0;
					Logger.logVerboseLine();
				} else {

					ByteBuffer inputBuf = inputBuffers[inputBufIndex];
					// A failed assert throws an Error, not an Exception, so the catch below does
					// not wrap it.
					Assert.assertTrue(inputBuf.capacity() >= length);
					((Buffer) inputBuf).clear();
					// Only the first length bytes of src are copied and queued, so a reused array
					// may be longer than the frame.
					inputBuf.put(src, 0, length);

					codec.queueInputBuffer(inputBufIndex, 0, length,
							presentationTimeUs, 0);
					result = 0;
				}

			} catch (Exception e) {
				String errMsg = "queueInputBuffer fail," + e.toString();
				Logger.logError(errMsg);
				throw new CameraException(errMsg);
			}
		}
		else// encoder buffer full
		{
			result = 163;
			Logger.logVerboseLine();
		}

		return result;

	}
	
	/* ****************** EncodeThread ****************************** */
	public class EncodeThread extends Thread {
		private MediaCodec codec;
		private volatile boolean running = false;
		private final int idleSleepMs = 10;
		byte[] readBuffer;
		// replaced when the codec reports that its output buffers changed
		ByteBuffer[] outputBuffers;
		MediaCodec.BufferInfo bufferInfo;
		MediaFormat outputFormat = null;
		// set once the muxer has been started
		boolean muxerStarted = false;
		int trackIndex = -1;

		public void setCodec(MediaCodec codec) {
			this.codec = codec;
			running = true;
		}

		@Override
		public void run() {

			Logger.logEnterMethod();
			readBuffer = new byte[81920];
			outputBuffers = codec.getOutputBuffers();
			bufferInfo = new MediaCodec.BufferInfo();
			while (running) {				
				try {
					// Waits up to 30 ms per call, which bounds how long setRunning(false) takes to
					// be seen.
					int outputBufIndex = codec.dequeueOutputBuffer(
							bufferInfo, timeoutUs);
					int result  = handleOutput(outputBufIndex);
					// -1 comes only from a failed addTrack or muxer start. The loop ends and the
					// muxer is still stopped below.
					if (result == -1)
					{
						break;
					}
				}
				catch (Exception e) {	
					// Other failures are reported and the loop keeps going, so a lasting error is
					// reported on every pass.
					String errMsg = "error while encoding, " + e.toString();
					Logger.logError(errMsg);
					if (listener != null) {
						listener.onError("ALCAMERAERROR", e,
								16, errMsg, 0);
					}
				}

			}
			
			try
			{
				// Runs whether the loop ended by flag or by failure. Mp4Muxer.stop only releases
				// a muxer that was never started.
				muxer.stop();
			}catch (IllegalStateException e) {
				Logger.logError("fail to close Muxer: " + e.toString());
			}				
			Logger.logDebug("MyEncodePollingThread --- exit ");
		}
		
		private int handleOutput(int outputBufIndex) {
			if (outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
				try {
					sleep(idleSleepMs);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				synchronized (codec) {
					outputBuffers = codec.getOutputBuffers();
				}
				Logger.logDebug("encoder output buffers changed");
			} else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				// expected before first buffer of data
				synchronized (codec) {
					// The format is only saved here. The track is added when the next data buffer
					// arrives.
					outputFormat = codec.getOutputFormat();
				
					Logger.logDebug("encoder output format changed: " + outputFormat);
				}
			} else if (outputBufIndex < 0) {
				// let's ignore it
				Logger.logError("unexpected result from encoder.dequeueOutputBuffer: "
						+ outputBufIndex);
			} else {
				if (!muxerStarted && outputFormat != null) {
					// Now that we have the Magic Goodies, start the muxer
					Logger.logDebug("=============start muxing================");
					try {
						this.trackIndex = muxer.addTrack(outputFormat);
					} catch (IllegalArgumentException e) {
						String errMsg = "Muxer addTrack  Error" + e.toString();
						Logger.logError(errMsg);
						if (listener != null) {
							listener.onError("ALCAMERAERROR",
									e, 16, errMsg, 0);
						}
						return -1;
					}

					try {
						muxer.start();
					} catch (IllegalStateException e) {
						String errMsg = "Muxer start  Error" + e.toString();
						Logger.logError(errMsg);
						if (listener != null) {
							listener.onError("ALCAMERAERROR",
									e, 16, errMsg, 0);
						}
						return -1;
					}
					muxerStarted = true;
				}

				synchronized (codec) {
					ByteBuffer outputBuffer = outputBuffers[outputBufIndex];
					if (outputBuffer == null) {
						Logger.logError("encoderOutputBuffer " + outputBufIndex
								+ " was null");
					} else {
						// The muxer has started above, so the buffer that triggers the start is
						// written too. Every buffer goes back to the codec.
						if (muxerStarted) {
							muxer.writeSample(trackIndex, outputBuffer,
									bufferInfo);
						}
						codec.releaseOutputBuffer(outputBufIndex, false);

					}
				}

			}

			return 0;
		}

		public void setRunning(boolean running) {
			this.running = running;
		}
	}		
}
