package com.obvivio.db2util;

import java.util.ArrayList;

/**
 * Bytes kept in fixed-size pages in memory, written and read back by offset.
 */
public class UtilPagedTempBuffer {

	private static String footprint = "$Revision:   1.0  $";

	private static final int PAGE_SIZE = 32768;

	private final ArrayList<byte[]> pages = new ArrayList<byte[]>();
	private long length;

	/** Writes count bytes at offset; returns count (cacheEXTDTA adds it to its offset). */
	public int write(long offset, byte[] bytes, int start, int count) throws UtilException {
		int written = count;
		while (count > 0) {
			int page = (int) (offset / PAGE_SIZE);
			int inPage = (int) (offset % PAGE_SIZE);
			while (pages.size() <= page)
				pages.add(new byte[PAGE_SIZE]);
			int n = Math.min(count, PAGE_SIZE - inPage);
			System.arraycopy(bytes, start, pages.get(page), inPage, n);
			offset += n;
			start += n;
			count -= n;
			length = Math.max(length, offset);
		}
		return written;
	}

	/** Copies up to count bytes from offset into bytes; returns how many, -1 past the end. */
	public int read(long offset, byte[] bytes, int start, int count) {
		if (offset >= length)
			return -1;
		count = (int) Math.min(count, length - offset);
		int done = 0;
		while (done < count) {
			int page = (int) ((offset + done) / PAGE_SIZE);
			int inPage = (int) ((offset + done) % PAGE_SIZE);
			int n = Math.min(count - done, PAGE_SIZE - inPage);
			System.arraycopy(pages.get(page), inPage, bytes, start + done, n);
			done += n;
		}
		return done;
	}

	public long length() {
		return length;
	}

	public void clear() {
		pages.clear();
		length = 0;
	}
}
