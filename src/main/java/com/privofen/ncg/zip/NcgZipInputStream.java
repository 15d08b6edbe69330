/*
 * Adapts a native decrypting stream handle to java.io.InputStream. Reads, skips and size queries
 * all pass the stored handle to the native wrapper. close releases the handle once and zeroes it
 * so repeated calls do nothing. Mark and reset are not supported.
 */
package com.privofen.ncg.zip;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidParameterException;

class NcgZipInputStream extends InputStream {
	/**
	 * Origin codes for native seek; only CURRENT is used, by skip.
	 */
	final int BEGIN = 0;
	final int CURRENT = 1;
	final int END = 2;
	NcgZipJniWrapper mNcgZipJni;
	long mZipInputStreamContext;

	public NcgZipInputStream(NcgZipJniWrapper mNcgZipJni, long zipInputStreamContext) {
		super();
		this.mNcgZipJni = mNcgZipJni;
		this.mZipInputStreamContext = zipInputStreamContext;
	}

	@Override
	public void close() throws IOException {
		super.close();

		if (mZipInputStreamContext != 0) {
			mNcgZipJni.destroyZipInputStream(mZipInputStreamContext);
			mZipInputStreamContext = 0;
		}
	}

	@Override
	public void mark(int readLimit) {}

	@Override
	public boolean markSupported() {
		return false;
	}

	@Override
	public long skip(long bytecount) throws IOException {
		// Negative counts are rejected; on success the requested count is reported as skipped.
		if (bytecount < 0) {
			throw new InvalidParameterException();
		}

		int iRes = mNcgZipJni.seek(mZipInputStreamContext, (int) bytecount, CURRENT);
		if (iRes != 0) {
			throw new IOException("Failed to seek the file");
		}

		return bytecount;
	}

	@Override
	public void reset() throws IOException {
		if (!markSupported()) {
			throw new IOException("mark/reset not supported");
		}
	}

	@Override
	public int available() throws IOException {
		// Remaining bytes are content size minus native position, capped at 10240; e.g. size 30000
		// at position 25000 gives 5000, at position 0 gives 10240.
		long offset_contentRead = mNcgZipJni.tell(mZipInputStreamContext);
		long offset_contentSize = mNcgZipJni.getContentSize(mZipInputStreamContext);

		long remainingOffset = offset_contentSize - offset_contentRead;
		if (remainingOffset < 10240) {
			return (int) remainingOffset;
		}

		return 10240;
	}

	@Override
	public int read() throws IOException {
		byte[] buf = new byte[1];

		int len = read(buf);
		if (len == 1) {
			// Masks the signed byte to 0..255 so that -1 is returned only at end of stream.
			return buf[0] & 0xFF;
		}
		return -1;
	}

	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int offset, int length) throws IOException {
		// Rejects ranges running past the end of the caller's array before any native read.
		if (b.length < offset + length) {
			throw new IndexOutOfBoundsException("Too long length");
		}

		// A zero or negative length returns 0 without touching the native stream.
		if (length <= 0) {
			return 0;
		}

		// Read no more than the caller asked for, so nothing is lost
		byte[] buffer = new byte[length];
		int[] numberOfBytesActuallyRead = new int[1];
		int iRes = mNcgZipJni.read(mZipInputStreamContext, buffer, buffer.length, numberOfBytesActuallyRead);
		if (iRes != 0) {
			throw new IOException("Failed to read : " + Integer.toHexString(iRes));
		}

		// A successful read of zero bytes marks end of stream, reported as -1.
		if (numberOfBytesActuallyRead[0] == 0) {
			return -1;
		}

		for (int i = 0; i < length; i++) {
			if (i + offset < offset + length) {
				b[i + offset] = buffer[i];
			} else {
				break;
			}
		}

		return numberOfBytesActuallyRead[0];
	}
}
