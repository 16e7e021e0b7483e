/*
 * Splits a multipart MJPEG stream into frames, each a text header followed by JPEG bytes. Each
 * reader marks the buffered stream and scans to the JPEG start marker to measure the header. It
 * then resets, reads the header and takes its Content-Length, or scans for the end marker when
 * that fails. Finally it resets again, skips the header and reads the frame bytes. The static read
 * opens the stream over HTTP with a shared client that HttpClose shuts down, and every reader adds
 * the bytes it consumed to MjpegView.countBytesCurrent.
 */
package com.bellazo.android.mpeg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.bellazo.android.common.Const;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Properties;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MjpegInputStream extends DataInputStream {
	private final byte[] SOI_MARKER = { (byte) 0xFF, (byte) 0xD8 };
	private final byte[] EOF_MARKER = { (byte) 0xFF, (byte) 0xD9 };
	private final String CONTENT_LENGTH = "Content-Length";
	/**
	 * Serves as the buffer size, the mark limit, the longest scan and the largest accepted
	 * Content-Length, so a whole frame can always be rewound to.
	 */
	private static final int FRAME_MAX_LENGTH = 153600;
	private int mContentLength = -1;

	/**
	 * Shared by all instances, and each read replaces it, so HttpClose shuts down only the latest
	 * client.
	 */
	private static DefaultHttpClient httpclient= null;
	
	public static MjpegInputStream read(final String url) {
		httpclient = new DefaultHttpClient();
		try {
			// Any failure returns null.
			HttpResponse res = httpclient.execute(new HttpGet(URI.create(url)));
			return new MjpegInputStream(res.getEntity().getContent());
		} catch (ClientProtocolException e) {

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public int HttpClose()
	{
		try
		{
			if (httpclient!= null)
				httpclient.getConnectionManager().shutdown();
		} 
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return 0;
	}
	
	public MjpegInputStream(InputStream inFile) {
		super(new BufferedInputStream(inFile, FRAME_MAX_LENGTH));
		
		// The field initializers have already run, so mBytes holds the live reusable buffers.
		mBytes= new byte[][]{header,frameData};
	}
	public MjpegInputStream(FileInputStream is) {
		super(new BufferedInputStream(is, FRAME_MAX_LENGTH));
		mBytes= new byte[][]{header,frameData};
	}

	/**
	 * Returns the number of bytes consumed through the sequence's last byte, or -1 after
	 * FRAME_MAX_LENGTH bytes without a match. For example, "a b FF D8" returns 4. A mismatching
	 * byte equal to the first byte restarts the match at 1, so "FF FF D8" still matches.
	 */
	private int getEndOfSequence(DataInputStream in, byte[] sequence) throws Exception 
	{
		int seqIndex = 0;
		byte c;
		for (int i = 0; i < FRAME_MAX_LENGTH; i++) {
			c = (byte) in.readUnsignedByte();
			if (c == sequence[seqIndex]) {
				seqIndex++;
				if (seqIndex == sequence.length) return i + 1;
			} 
			else seqIndex = (c == sequence[0]) ? 1 : 0;
		}
		return -1;
	}

	private int getStartOfSequence(DataInputStream in, byte[] sequence) throws Exception {
		int end = getEndOfSequence(in, sequence);
		// For "a b FF D8" this gives 4 - 2 = 2, which is the header length.
		return (end < 0) ? (-1) : (end - sequence.length);
	}

	/**
	 * Properties accepts "Content-Length: 1234" because a colon separates key and value. A missing
	 * key gives null, and parseInt then throws NumberFormatException, which sends callers to the
	 * end-marker fallback.
	 */
	private int parseContentLength(byte[] headerBytes) throws IOException, NumberFormatException {
		ByteArrayInputStream headerIn = new ByteArrayInputStream(headerBytes);
		Properties props = new Properties();
		props.load(headerIn);
		return frameLength(props.getProperty(CONTENT_LENGTH));
	}

	private int frameLength(String value) throws NumberFormatException {
		int length = Integer.parseInt(value);
		if (length < 0 || length > FRAME_MAX_LENGTH)
			throw new NumberFormatException("Content-Length out of range: " + length);
		return length;
	}

	/**
	 * Parses the first length bytes of the shared header buffer as a header of their own, so no
	 * byte or property of an earlier frame counts.
	 */
	private int parseContentLength(int length) throws IOException,NumberFormatException {
		return parseContentLength(Arrays.copyOf(header, length));
	}
	
	public Bitmap readMjpegFrame(byte[] imgBytes) 
	{
		Bitmap bitmap= null;
		try 
		{
 			bitmap= BitmapFactory.decodeStream(new ByteArrayInputStream(imgBytes),null,Const.bmpColorOption);
		} 
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return bitmap;
	}	
	
	/**
	 * Reused on every call, so the arrays returned by one call are replaced by the next.
	 */
	byte[][] byteArray= new byte[2][];
	
	public byte[][] readMjpegBytes() {
		try {
			mark(FRAME_MAX_LENGTH);
			int headerLen = getStartOfSequence(this, SOI_MARKER);
			reset();
			byteArray[0] = new byte[headerLen];
			readFully(byteArray[0]);
			try {
				mContentLength = parseContentLength(byteArray[0]);
			} catch (NumberFormatException nfe) {
				// The stream now sits just past the header, so the scan measures the JPEG from its
				// start through its end marker.
				mContentLength = getEndOfSequence(this, EOF_MARKER);
			}
			MjpegView.countBytesCurrent+=  headerLen+ mContentLength;
			// Returns to the frame start, so the header is skipped rather than read twice.
			reset();
			byteArray[1] = new byte[mContentLength];
			skipBytes(headerLen);
			readFully(byteArray[1]);
			Log.v("", "readMjpegBitmap "+(++frameCount)+ ", fps "+ MjpegView.fps+", header "+ headerLen+", "+ mContentLength);
			return byteArray;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
		
	}

	public Bitmap readMjpegBitmap(boolean thumb) throws Exception 
	{
		mark(FRAME_MAX_LENGTH);
		int headerLen = getStartOfSequence(this, SOI_MARKER);
		reset();
		byte[] header = new byte[headerLen];
		readFully(header);
		try {
			mContentLength = parseContentLength(header);
		} catch (NumberFormatException nfe) {
			mContentLength = getEndOfSequence(this, EOF_MARKER);
		}
		MjpegView.countBytesCurrent+=  headerLen+ mContentLength;
		
		reset();
		byte[] frameData = new byte[mContentLength];
		skipBytes(headerLen);
		readFully(frameData);
		Log.v("", "readMjpegBitmap "+(++frameCount)+ ", fps "+ MjpegView.fps+", header "+ headerLen+", "+ mContentLength);
		if (thumb)
			return BitmapFactory.decodeStream(new ByteArrayInputStream(frameData),null,Const.bmpThumbOption);
		else
			return BitmapFactory.decodeStream(new ByteArrayInputStream(frameData),null,Const.bmpColorOption);
	}

	private static final int HEADER_MAX_LENGTH = 1024;
	
	/**
	 * Only headers shorter than this are copied and parsed.
	 */
	byte[] header= new byte[HEADER_MAX_LENGTH];
	byte[] frameData = new byte[FRAME_MAX_LENGTH];
	/**
	 * Wraps frameData for the whole life of the instance, so decoding needs no new stream per
	 * frame.
	 */
	ByteArrayInputStream dataBais= new ByteArrayInputStream(frameData);
	Bitmap bmp= null;
	byte[][] mBytes= null;
	long frameCount=0;
	public Bitmap readMjpegBitmapReusingBuffers(boolean thumb) throws IOException 
	{
		mark(FRAME_MAX_LENGTH);
		
		try
		{
			// The previous frame's bitmap is recycled here, so callers must stop using it before
			// asking for the next frame.
			if (bmp!= null && !bmp.isRecycled())
				bmp.recycle();
			bmp= null;
			int headerLen = getStartOfSequence(this, SOI_MARKER);
			reset();
			boolean bHeader= true;
			// Headers of HEADER_MAX_LENGTH bytes or more are not copied into the header buffer;
			// they are skipped, and the frame is measured by its end marker.
			if (headerLen< HEADER_MAX_LENGTH)
			{
				try
				{
					readFully(header, 0, headerLen);
					// Any failure in this read or parse sends the frame to the end-marker scan
					// below.
					mContentLength = parseContentLength(headerLen);
				}
				catch (Exception nfe) 
				{
					bHeader= false;
					Log.e("","readMjpegBitmap nfe "+nfe.toString());
				}
			}
			else
			{
				bHeader= false;
				// Moves to the JPEG start so that the end-marker scan measures only image bytes.
				skipBytes(headerLen);
			}
			if (!bHeader)
				mContentLength = getEndOfSequence(this, EOF_MARKER);
			Log.v("", "readMjpegBitmap "+(++frameCount)+ ", fps "+ MjpegView.fps+", video_ctrl_ms "+ MjpegView.video_ctrl_ms);
			MjpegView.countBytesCurrent+=  mContentLength;
			// Rewinds once more and reads exactly mContentLength bytes into the start of
			// frameData.
			reset();
			MjpegView.countBytesCurrent+=  headerLen;
			skipBytes(headerLen);
			readFully(frameData, 0, mContentLength);
	
			// Marks position 0 so that reset rewinds the buffer stream for the next frame.
			dataBais.mark(0);
			if (thumb)
				bmp= BitmapFactory.decodeStream(dataBais,null,Const.bmpThumbOption);
			else
				bmp= BitmapFactory.decodeStream(dataBais,null,Const.bmpColorOption);	
			dataBais.reset();
		}
		catch (Exception e)
		{
			Log.e("","readMjpegBitmap e "+e.toString());
			e.printStackTrace();
		}
		// An exception after bmp is cleared leaves it null, so a failed frame returns null.
		return bmp;
	}
}
