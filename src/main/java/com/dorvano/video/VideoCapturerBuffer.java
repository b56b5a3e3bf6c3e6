/*
 * Wraps one direct buffer holding an I420 frame as a WebRTC frame buffer. Reference counting hands
 * the buffer back through the release listener once the last holder lets go.
 */
package com.dorvano.video;

import java.nio.ByteBuffer;

import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

class VideoCapturerBuffer
	implements VideoFrame.I420Buffer
	{
	ByteBuffer buffer;
	ByteBuffer yData;
	ByteBuffer uData;
	ByteBuffer vData;

	int width;
	int height;

	interface BufferReleaseListener
		{
		void onBufferReleased(ByteBuffer buffer);
		}
	BufferReleaseListener releaseListener;

	/**
	 * Starts at 0, and the listener fires when a release brings it back to 0, so each retain needs
	 * a matching release.
	 */
	int refCnt;

	VideoCapturerBuffer(final int width, final int height, final ByteBuffer buffer,
	                    final BufferReleaseListener releaseListener)
		{
                this.width = width;
                this.height = height;
		// Y takes the first width·height bytes. The chroma half follows in rows of width bytes,
		// each holding width/2 U bytes then width/2 V bytes, which is why every stride equals
		// width. For 4x2, Y is bytes 0 to 7, U starts at 8 and V at 10, and both end at 12.
		final int end = width * height;
		buffer.limit(end);
		buffer.position(0);
		yData = buffer.slice();
		buffer.limit(end * 3 / 2);
		buffer.position(end);
		uData = buffer.slice();
		buffer.limit(end * 3 / 2);
		buffer.position(end + width / 2);
		vData = buffer.slice();
		refCnt = 0;

		this.releaseListener = releaseListener;
		this.buffer = buffer;
		}

	@Override
	public ByteBuffer getDataY()
		{
		return yData;
		}

	@Override
	public ByteBuffer getDataU()
		{
		return uData;
		}

	@Override
	public ByteBuffer getDataV()
		{
		return vData;
		}

	@Override
	public int getStrideY()
		{
		return width;
		}

	@Override
	public int getStrideU()
		{
		return width;
		}

	@Override
	public int getStrideV()
		{
		return width;
		}

	@Override
	public int getWidth()
		{
		return width;
		}

	@Override
	public int getHeight()
		{
		return height;
		}

	@Override
	public void retain()
		{
		++refCnt;
		}

	@Override
	public void release()
		{
		--refCnt;
		if (0 == refCnt)
			{
			if (null != releaseListener)
				{
				releaseListener.onBufferReleased(buffer);
				}
			}
		}

	@Override
	public VideoFrame.Buffer cropAndScale(
		int cropX, int cropY, int cropWidth, int cropHeight,
		int scaleWidth, int scaleHeight)
		{
		// cropping and scaling are delegated to the library helper for I420 buffers
		return JavaI420Buffer.cropAndScaleI420(this, cropX, cropY, cropWidth, cropHeight,
			scaleWidth, scaleHeight);
		}

	@Override
	public VideoFrame.I420Buffer toI420()
		{
		// The data is already I420, so the buffer returns itself with an extra reference that the
		// caller must release.
		retain();
		return this;
		}
	}
