/*
 * Stand-in for the jazzlib library (net.sf.jazzlib), which no package registry serves: this class
 * hands on to java.util.zip, whose API jazzlib mirrors. Only the members that ZipUtil and
 * HttpAppUpdatingManager use are relied on (the constructor, setTime, getName, isDirectory).
 */
package net.sf.jazzlib;

/**
 * A zip entry: {@link java.util.zip.ZipEntry} under jazzlib's name.
 */
public class ZipEntry extends java.util.zip.ZipEntry {

	public ZipEntry(String name) {
		super(name);
	}
}
