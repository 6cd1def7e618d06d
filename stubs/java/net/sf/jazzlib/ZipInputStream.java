/*
 * Stand-in for the jazzlib library (net.sf.jazzlib), which no package registry serves: this class
 * hands on to java.util.zip, whose API jazzlib mirrors. Only the members that ZipUtil and
 * HttpAppUpdatingManager use are relied on (the constructor, getNextEntry, read, close).
 */
package net.sf.jazzlib;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a zip archive entry by entry: {@link java.util.zip.ZipInputStream} whose entries are
 * {@link net.sf.jazzlib.ZipEntry}.
 */
public class ZipInputStream extends java.util.zip.ZipInputStream {

	public ZipInputStream(InputStream in) {
		super(in);
	}

	/** The next entry, positioned at its data; null at the end of the archive. */
	@Override
	public ZipEntry getNextEntry() throws IOException {
		return (ZipEntry) super.getNextEntry();
	}

	@Override
	protected java.util.zip.ZipEntry createZipEntry(String name) {
		return new ZipEntry(name);
	}
}
