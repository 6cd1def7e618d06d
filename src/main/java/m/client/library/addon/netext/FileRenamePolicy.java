package m.client.library.addon.netext;

import java.io.File;
import java.io.IOException;

public class FileRenamePolicy {

	private boolean failed = false;

	/**
	 * in case of duplicated file names, to rename the file.
	 * 
	 * @param file
	 *            original file
	 * @return new file
	 */
	public File rename(File file) {
		if (createNewFile(file)) {
			return file;
		}

		String fileName = file.getName();

		String dotStr = ".";
		String title = fileName;
		String rename = "";
		// Only the last dot splits, so "a.tar.gz" gives title "a.tar" and extension ".gz", and
		// ".bashrc" gives an empty title.
		int dot = fileName.lastIndexOf(dotStr);

		// split off the extension when there is one.
		if (dot != -1) {
			title = fileName.substring(0, dot);
			rename = fileName.substring(dot);
		}

		int count = 0;
		// Tries "title(1).ext", "title(2).ext" and so on. After 9999 tries the returned file was
		// not created by this call. An I/O error ends the tries at once.
		while (!failed && !createNewFile(file) && count < 9999) {
			count++;
			String newName = title + "(" + count + ")" + rename;
			file = new File(file.getParent(), newName);
		}

		return file;
	}

	private boolean createNewFile(File file) {
		try {
			return file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
			failed = true;
		}
		return false;
	}
}
