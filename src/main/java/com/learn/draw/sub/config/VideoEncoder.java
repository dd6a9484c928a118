/*
 * Records frames drawn on an Android Canvas into an H.264 MP4 file. The constructor sets up a
 * MediaCodec encoder fed from an input Surface, plus a MediaMuxer for the file. Each frame is a
 * beginFrame call, which drains pending encoder output and locks a Canvas, followed by an endFrame
 * call that posts it. finish signals end of stream, drains the rest and releases everything. The
 * muxer track is added only once the encoder reports its output format, and samples get evenly
 * spaced 18 fps timestamps rather than wall-clock ones.
 */
package com.learn.draw.sub.config;

import android.annotation.TargetApi;
import android.graphics.Canvas;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * createInputSurface and MediaMuxer need API level 18.
 */
@TargetApi(18)
public class VideoEncoder {

	private static final String TAG = "SoftInput";

	private MediaCodec encoder;

	private Surface surface;

	MediaCodec.BufferInfo bufferInfo;

	private MediaMuxer muxer;

	private boolean muxingStarted;

	private int trackIndex;

	/**
	 * Timestamp for the next written sample, advanced by 1000000 / 18 = 55555 µs (integer
	 * division) per sample.
	 */
	private long presentationTimeUs;

	private int ox, oy;

	private int width;
	private int height;

	int[] pixels;

	int[] p2s;

	/**
	 * An IOException from codec or muxer creation is rethrown as a RuntimeException.
	 */
	private VideoEncoder(String fileName, int fw, int fh, int ox, int oy) {
		this.ox = ox;
		this.oy = oy;
		this.width = fw;
		this.height = fh;
		try {
			setupEncoder(new File(fileName));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		pixels = new int[fw * fh];
		p2s = new int[fw * fh];
	}

	public static VideoEncoder create(final String fileName, final int fw, final int fh) {
		return new VideoEncoder(fileName, fw, fh, 0, 0);
	}

	/**
	 * Moves all available encoded output into the muxer. With endOfStream false it returns as soon
	 * as the codec has nothing ready after a 10 ms wait. With true it first signals end of input,
	 * then loops until a buffer carries BUFFER_FLAG_END_OF_STREAM.
	 */
	private void drainEncoder2(final boolean endOfStream) {
		Log.d(TAG, "drainEncoder(" + endOfStream + ")");

		if (endOfStream) {
			Log.d(TAG, "sending EOS to encoder");
			encoder.signalEndOfInputStream();
		}

		ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
		while (true) {
			int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, 10000);
			if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
				// no output available yet
				if (!endOfStream) {
					break;      // out of while
				} else {
					Log.d(TAG, "no output available, spinning to await EOS");
				}
			} else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				encoderOutputBuffers = encoder.getOutputBuffers();
			} else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				// The muxer takes tracks only before start, so a second format change cannot be
				// handled.
				if (muxingStarted) {
					throw new RuntimeException("format changed twice");
				}
				MediaFormat newFormat = encoder.getOutputFormat();
				Log.d(TAG, "encoder output format changed: " + newFormat);
				// addTrack must come before start, and writeSampleData is allowed only after
				// start.
				trackIndex = muxer.addTrack(newFormat);
				muxer.start();
				muxingStarted = true;
			} else if (encoderStatus < 0) {
				Log.w(TAG, "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
			} else {
				final ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
				if (encodedData == null) {
					throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
				}

				if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
					// The codec config data was pulled out and fed to the muxer when we got the
					// INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
					Log.d(TAG, "ignoring BUFFER_FLAG_CODEC_CONFIG");
					bufferInfo.size = 0;
				}

				if (bufferInfo.size != 0) {
					if (!muxingStarted) {
						throw new RuntimeException("muxer hasn't started");
					}

					// adjust the ByteBuffer values to match BufferInfo
					encodedData.position(bufferInfo.offset);
					encodedData.limit(bufferInfo.offset + bufferInfo.size);

					// The codec's own timestamp is replaced; the third written sample, for
					// example, gets 2 × 55555 = 111110 µs.
					bufferInfo.presentationTimeUs = presentationTimeUs;
					presentationTimeUs += 1000000 / 18;

					muxer.writeSampleData(trackIndex, encodedData, bufferInfo);
					Log.d(TAG, "sent " + bufferInfo.size + " bytes to muxer");
				}

				// The buffer goes back to the codec, so encodedData must not be touched after
				// this.
				encoder.releaseOutputBuffer(encoderStatus, false);

				if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					if (!endOfStream) {
						Log.w(TAG, "reached end of stream unexpectedly");
					} else {
						Log.d(TAG, "end of stream reached");
					}
					break;      // out of while
				}
			}
		}
	}

	private void setupEncoder(final File outputFile) throws IOException {
		bufferInfo = new MediaCodec.BufferInfo();

		// Surface input, 4 Mbit/s, 18 fps and a key frame every 5 seconds.
		MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		format.setInteger(MediaFormat.KEY_BIT_RATE, 4000000);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, 18);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);
		Log.d(TAG, "format: " + format);

		encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
		encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		// The input surface has to be created after configure and before start.
		surface = encoder.createInputSurface();
		encoder.start();

		Log.d(TAG, "output will go to " + outputFile);
		muxer = new MediaMuxer(outputFile.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

		// Stays -1 until drainEncoder2 sees the output format change.
		trackIndex = -1;
		muxingStarted = false;
	}

	/**
	 * Each member is nulled after release, so a second call does nothing; muxer.stop runs only if
	 * the muxer was started.
	 */
	public void releaseEncoder() {
		Log.d(TAG, "releasing encoder objects");
		if (encoder != null) {
			encoder.stop();
			encoder.release();
			encoder = null;
		}
		if (surface != null) {
			surface.release();
			surface = null;
		}
		if (muxer != null) {
			if (muxingStarted) muxer.stop();
			muxer.release();
			muxer = null;
		}
	}

	public void finish() {
		// The final drain has to run before release, or frames still inside the codec never reach
		// the file.
		drainEncoder2(true);
		releaseEncoder();
	}

	public Canvas beginFrame() {
		// Draining before every frame keeps the codec's output buffers from filling up and
		// stalling input.
		drainEncoder2(false);
		Canvas canvas = null;

		try{
			// If locking fails, null is returned and there is no canvas to pass to endFrame.
			canvas=surface.lockCanvas(null);
		}catch(IllegalArgumentException e){
			e.printStackTrace();
		} catch (Surface.OutOfResourcesException e) {
			e.printStackTrace();
		}

		return canvas;
	}

	public void endFrame(final Canvas canvas) {

		// Posting hands the drawn frame to the encoder; it must pair with the lock taken in
		// beginFrame.
		surface.unlockCanvasAndPost(canvas);
	}
}
