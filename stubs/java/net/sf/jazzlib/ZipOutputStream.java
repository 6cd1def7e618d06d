/*
 * Stand-in for the jazzlib library (net.sf.jazzlib), which no package registry serves: this class
 * hands on to java.util.zip, whose API jazzlib mirrors. Only the members that ZipUtil uses are relied
 * on (the constructor, setLevel, putNextEntry, write, closeEntry, finish, close).
 */
package net.sf.jazzlib;

import java.io.OutputStream;

/**
 * Writes a zip archive: {@link java.util.zip.ZipOutputStream} under jazzlib's name.
 */
public class ZipOutputStream extends java.util.zip.ZipOutputStream {

	public ZipOutputStream(OutputStream out) {
		super(out);
	}
}
