package com.privofen.ncg.zip;

import java.util.Iterator;

/**
 * Archived contents API
 */
public class NcgZipArchive {
	private NcgZipCore mNcgZipCore;
	private NcgZipJniWrapper mNcgZipJni;

	/**
	 * Zero means no native archive context exists; close() only destroys a nonzero handle.
	 */
	private long mArchiveContext = 0;

	public NcgZipArchive(NcgZipCore ncgZipCore) {
		this.mNcgZipCore = ncgZipCore;
		mNcgZipJni = mNcgZipCore.mNcgZipJni;
	}

	/**
	 * Open archive
	 * If this call is successful, you can call "findEntry()".
	 *
	 * @param inArchiveFile
	 *            Content file You have made
	 */
	public void open(String inArchiveFile) throws NcgZipException {
		mArchiveContext = mNcgZipJni.createArchiveContext();
		if (mArchiveContext == 0) {
			throw new NcgZipException(
					"Cannot create ZipArchiveContext.\nYou should check Logcat log for the reason of the err.");
		}

		// If init fails, the context created above stays in the field, so close() still destroys
		// it.
		int errorCode = mNcgZipJni.initArchiveContext(mArchiveContext, mNcgZipCore.mNcgSdkCoreContext, inArchiveFile);
		if (errorCode != 0) {
			String errMsg = String.format("initArchiveContext() Failed : ErrorCode : 0x%08x", errorCode);
			throw new NcgZipException(errMsg);
		}
	}

	/**
	 * Close archive
	 */
	public void close() {
		if (mArchiveContext != 0) {
			mNcgZipJni.destroyArchiveContext(mArchiveContext);
			mArchiveContext = 0;
		}
	}

	/**
	 * Find entry
	 * 
	 * @param inEntryName
	 *            File name
	 * 
	 * @return entry's interface which has various methods to manipulate entry, or null if not found
	 */
	public NcgZipEntry findEntry(String inEntryName) throws NcgZipException {
		// The native result 0 means no such entry (null is returned), and -1 means the entry
		// context could not be created. Any other value becomes a handle owned by the returned
		// entry, which the caller closes.
		long entryContext = mNcgZipJni.findEntry(mArchiveContext, inEntryName);

		if (entryContext == 0) {
			return null;
		} else if (entryContext == -1) {
			throw new NcgZipException(
					"Cannot create ZipEntryContext.\nYou should check Logcat log for the reason of the err.");
		}

		return new NcgZipEntry(entryContext, mNcgZipJni);
	}

	/**
	 * Get file iterator under zip
	 * 
	 * @return Iterator which has all entry's interface
	 * 
	 * @exception UnsupportedOperationException Not implemented
	 */
	public Iterator<NcgZipEntry> getZipEntryIterator() throws NcgZipException {
		throw new UnsupportedOperationException();
	}
}
