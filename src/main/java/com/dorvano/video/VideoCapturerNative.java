/*
 * WebRTC capturer fed with frames that InputManager fills. It registers up to BUFFER_COUNT direct
 * buffers through InputManager.addFrameBuffer; bufferReadyCB wraps each filled buffer for the
 * observer, and bufferFreeCB takes it back once its references are released. bufferCnt, guarded by
 * bufferSync, counts buffers in circulation: each discard lowers it and allocateBuffers tops it
 * up. initialize must supply the observer and startCapture must set a format, otherwise filled
 * buffers are discarded.
 */
package com.dorvano.video;

import android.content.Context;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import org.webrtc.CapturerObserver;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;

public class VideoCapturerNative
	implements VideoCapturer
{
	private static final String TAG = VideoCapturerNative.class.getName();

	private static final int BUFFER_COUNT = 2;

	private boolean active = false;
	private int width = 0;
	private int height = 0;
	private int fps = 0;
	private int frameSize = 0;
	private int bufferCnt = 0;

	private CapturerObserver capturerObserver;
	public CapturerObserver uglyCapturerObserver() { return capturerObserver; }

	public VideoCapturerNative()
		{
		}

	@Override
	public void initialize(
		SurfaceTextureHelper surfaceTextureHelper,
		Context applicationContext,
		CapturerObserver capturerObserver)
		{
		this.capturerObserver = capturerObserver;
		}

	private void reuseBuffer(ByteBuffer buffer)
		{
		// With no frame format set, the buffer is dropped instead of re-registered.
		if (0 == frameSize)
			{
			discardBuffer();
			return;
			}
		// make sure to drop old buffers
		if (frameSize != buffer.capacity())
			{
			// For example, after a change from 320x240 (115200 bytes) to 640x480 (460800 bytes),
			// the old buffer is replaced by a new one of the current size.
			buffer = ByteBuffer.allocateDirect(frameSize);
			}
		InputManager.addFrameBuffer(width, height, buffer, bufferReadyCB);
		}

	private final Object bufferSync = new Object();

	private final VideoCapturerBuffer.BufferReleaseListener bufferFreeCB = (buffer) ->
		{
		synchronized (bufferSync)
			{
			// Returned buffers go back to InputManager only while capturing and while the count is
			// within the limit; otherwise circulation shrinks by one.
			if(active && (bufferCnt <= BUFFER_COUNT))
				{
				reuseBuffer(buffer);
				}
			else
				{
				discardBuffer();
				}
			}
		};

	private void allocateBuffers()
		{
		// I420 needs 1.5 bytes per pixel. Allocation only tops up to BUFFER_COUNT, so with one
		// buffer still out, only one new buffer is made.
		frameSize = width * height * 3 / 2;
		if (0 == frameSize)
			{
			return;
			}
		synchronized (bufferSync)
			{
			Log.d(TAG, "framebuffers allocated: " + (BUFFER_COUNT - bufferCnt));
			for (; bufferCnt < BUFFER_COUNT; ++bufferCnt)
				{
				InputManager.addFrameBuffer(width, height, ByteBuffer.allocateDirect(frameSize), bufferReadyCB);
				}
			}
		}

	private void discardBuffer()
		{
		synchronized (bufferSync)
			{
			--bufferCnt;
			Log.d(TAG, "framebuffers discarded: " + bufferCnt);
			}
		}

	private void updateFrameFormat(final int width, final int height, final int fps)
		{
		this.width = width;
		this.height = height;
		if (this.fps != fps)
			{
			this.fps = fps;
			InputManager.setFPS(fps);
			}
		allocateBuffers();
		}

	private final InputManager.FrameCaptureListener bufferReadyCB = (width, height, buffer) ->
		{
		if (!active || (null == capturerObserver))
			{
			discardBuffer();
			return;
			}

		// A buffer filled at the old size is recycled, and replaced if its capacity no longer
		// fits.
		if(this.width != width || this.height != height)
			{
			reuseBuffer(buffer);
			return;
			}

		// The timestamp is wall-clock milliseconds converted to nanoseconds, and frames carry
		// rotation 0.
		final long time = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis());
		final VideoCapturerBuffer frameBuffer = new VideoCapturerBuffer(width, height, buffer, bufferFreeCB);
		// The local retain and release bracket delivery. If the observer keeps no reference, the
		// buffer returns through bufferFreeCB at once; otherwise it returns when its last holder
		// releases it.
		frameBuffer.retain();
		capturerObserver.onFrameCaptured(new VideoFrame(frameBuffer, 0, time));
		frameBuffer.release();
		};

	@Override
	public void startCapture(int width, int height, int framerate)
		{
		Log.i(TAG, "startCapture " + width + "x" + height + "@" + framerate);
		updateFrameFormat(width, height, framerate);
		active = true;
		}

	@Override
	public void stopCapture()
		{
		Log.i(TAG, "stopCapture");
		// Only clears the flag; buffers still out are discarded one by one as they come back.
		active = false;
		}

	public boolean isActive()
		{
		return active;
		}

	@Override
	public void changeCaptureFormat(int width, int height, int framerate)
		{
		Log.i(TAG, "changeCaptureFormat " + width + "x" + height + "@" + framerate);
		updateFrameFormat(width, height, framerate);
		}

	void onCameraOrientationChanged(int rotation)
	{
		// The size is refreshed only when rotation and frame shape disagree: rotation 0 with
		// 640x480 proceeds, while rotation 90 with 640x480 returns early.
		final boolean isPortraitRotation = rotation == 0;
		final boolean isLandscapeVideo = width > height;
		if (isPortraitRotation != isLandscapeVideo)
			return;

		final VideoApp app = InputManager.activity.get();
		if (app == null) return;
		app.rtcUpdateVideoSize();
	}

	@Override
	public void dispose()
		{
		Log.i(TAG, "dispose");
		}

	@Override
	public boolean isScreencast()
		{
		return false;
		}
	}
