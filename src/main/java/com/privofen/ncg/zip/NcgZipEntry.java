package com.privofen.ncg.zip;

import java.io.InputStream;

/**
 * Entry under archive API
 */
public class NcgZipEntry {
	private NcgZipJniWrapper mNcgZipJni;

	private long mEntryContext;

	NcgZipEntry(long entryContext, NcgZipJniWrapper ncgZipJni) {
		this.mEntryContext = entryContext;
		this.mNcgZipJni = ncgZipJni;
	}

	/**
	 * Get entry name
	 * 
	 * @return entry name
	 */
	public String getEntryName() {
		return mNcgZipJni.getEntryName(mEntryContext);
	}

	/**
	 * Get content file size
	 * 
	 * @return entry not compressed size
	 */
	public long getSize() {
		return mNcgZipJni.getSize(mEntryContext);
	}

	/**
	 * Get decrypting content stream
	 * 
	 * @return Decrypting content stream.
	 */
	public InputStream getInputStream() throws NcgZipException {
		// Each call creates a separate native stream context. The returned stream owns it and
		// frees it in its own close(), separately from this entry's context.
		long zipInputStreamContext = mNcgZipJni.createZipInputStreamContext(mEntryContext);
		if (zipInputStreamContext == 0) {
			throw new NcgZipException(
					"Cannot create ZipInputStream. \nYou should check Logcat log for the reason of the err.");
		}

		return new NcgZipInputStream(mNcgZipJni, zipInputStreamContext);
	}

	public void close() {
		// The handle is reset to zero, so a second close() does nothing.
		if (mEntryContext != 0) {
			mNcgZipJni.destroyEntryContext(mEntryContext);
			mEntryContext = 0;
		}
	}
}
