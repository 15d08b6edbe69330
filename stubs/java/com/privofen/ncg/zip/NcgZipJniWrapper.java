package com.privofen.ncg.zip;

import com.privofen.ncg.jni.NcgCoreWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the NCG zip engine (native, behind this wrapper), which no registry serves: only
 * the members the zip API calls, over java.util.zip. An entry that is itself a protected file is
 * read only while the core (from its core context) holds a valid licence for it; the others are
 * read as they are. Handles are small numbers, 0 meaning failure.
 */
public class NcgZipJniWrapper {
	private final Map<Long, Object> mHandles = new HashMap<Long, Object>();
	private long mNextHandle = 1;

	private static class Archive {
		long coreContext;
		ZipFile zip;
	}

	private static class Entry {
		Archive archive;
		ZipEntry entry;
	}

	private static class Stream {
		byte[] data;
		int position;
	}

	public NcgZipJniWrapper(NcgZipJniDelegate delegate) {
	}

	private synchronized long put(Object value) {
		mHandles.put(mNextHandle, value);
		return mNextHandle++;
	}

	private synchronized <T> T get(long handle, Class<T> type) {
		Object value = mHandles.get(handle);
		return type.isInstance(value) ? type.cast(value) : null;
	}

	private synchronized void remove(long handle) {
		mHandles.remove(handle);
	}

	public int initNcgSdkCoreContext(long coreContext, String policyKey, String partnerId, String deviceId) {
		return NcgCoreWrapper.forCoreContext(coreContext) == null ? 0xF0000102 : 0;
	}

	public int setSecureClockFromServer(long coreContext, String url) {
		NcgCoreWrapper core = NcgCoreWrapper.forCoreContext(coreContext);
		return core == null ? 0xF0000102 : core.initSecureTimeAndCheckAppID("", 2, 0, url, null);
	}

	public long createArchiveContext() {
		return put(new Archive());
	}

	public int initArchiveContext(long archiveContext, long coreContext, String file) {
		Archive archive = get(archiveContext, Archive.class);
		if (archive == null) {
			return 0xF0000101;
		}
		try {
			archive.coreContext = coreContext;
			archive.zip = new ZipFile(file);
			return 0;
		} catch (IOException e) {
			return 0xF0000202;
		}
	}

	public void destroyArchiveContext(long archiveContext) {
		Archive archive = get(archiveContext, Archive.class);
		remove(archiveContext);
		if (archive != null && archive.zip != null) {
			try {
				archive.zip.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public long findEntry(long archiveContext, String name) {
		Archive archive = get(archiveContext, Archive.class);
		if (archive == null || archive.zip == null) {
			return -1;
		}
		ZipEntry zipEntry = archive.zip.getEntry(name);
		if (zipEntry == null) {
			return 0;
		}
		Entry entry = new Entry();
		entry.archive = archive;
		entry.entry = zipEntry;
		return put(entry);
	}

	public String getEntryName(long entryContext) {
		Entry entry = get(entryContext, Entry.class);
		return entry == null ? null : entry.entry.getName();
	}

	public long getSize(long entryContext) {
		Entry entry = get(entryContext, Entry.class);
		return entry == null ? -1 : entry.entry.getSize();
	}

	public void destroyEntryContext(long entryContext) {
		remove(entryContext);
	}

	public long createZipInputStreamContext(long entryContext) {
		Entry entry = get(entryContext, Entry.class);
		if (entry == null) {
			return 0;
		}
		try (InputStream in = entry.archive.zip.getInputStream(entry.entry)) {
			Stream stream = new Stream();
			stream.data = in.readAllBytes();
			String text = new String(stream.data, 0, Math.min(stream.data.length, 4096), java.nio.charset.StandardCharsets.ISO_8859_1);
			if (text.startsWith("NCGFILE_HEADER")) {
				NcgCoreWrapper core = NcgCoreWrapper.forCoreContext(entry.archive.coreContext);
				if (core == null || core.checkLicenseValidationByCID(com.privofen.ncg.jni.Util.parserTag(text, "cid"),
						com.privofen.ncg.jni.Util.parserTag(text, "sid")) != 0) {
					return 0;
				}
				int headerEnd = text.indexOf("</header>") + "</header>".length();
				stream.data = java.util.Arrays.copyOfRange(stream.data, headerEnd, stream.data.length);
			}
			return put(stream);
		} catch (IOException e) {
			return 0;
		}
	}

	public void destroyZipInputStream(long streamContext) {
		remove(streamContext);
	}

	public int seek(long streamContext, int offset, int origin) {
		Stream stream = get(streamContext, Stream.class);
		if (stream == null) {
			return 0xF0000101;
		}
		long target = (origin == 0 ? 0 : origin == 1 ? stream.position : stream.data.length) + (long) offset;
		if (target < 0 || target > stream.data.length) {
			return 0xF0000101;
		}
		stream.position = (int) target;
		return 0;
	}

	public long tell(long streamContext) {
		Stream stream = get(streamContext, Stream.class);
		return stream == null ? -1 : stream.position;
	}

	public long getContentSize(long streamContext) {
		Stream stream = get(streamContext, Stream.class);
		return stream == null ? -1 : stream.data.length;
	}

	public int read(long streamContext, byte[] buffer, int length, int[] outRead) {
		Stream stream = get(streamContext, Stream.class);
		if (stream == null) {
			return 0xF0000101;
		}
		int count = Math.min(Math.min(length, buffer.length), stream.data.length - stream.position);
		System.arraycopy(stream.data, stream.position, buffer, 0, count);
		stream.position += count;
		outRead[0] = count;
		return 0;
	}
}
