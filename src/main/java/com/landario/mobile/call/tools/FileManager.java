/*
 * Static helpers for app files: they resolve a save directory under external storage, create
 * directories and files, test paths, and read, write, copy, rename and delete files. Most helpers
 * return false or null instead of throwing when input is null, missing or fails I/O. saveDump
 * writes raw byte dumps to a dump folder under Downloads.
 */
package com.landario.mobile.call.tools;

import android.os.Environment;

import com.landario.smartone.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileManager {
	public static final String SAVE_FILE_PATH = "/landario/call/";

	/**
	 * Falls back to the system root directory when external storage is not mounted. Both results
	 * end with SAVE_FILE_PATH, including its trailing slash.
	 */
	public static String getSaveDir() {
		String state = Environment.getExternalStorageState();

		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			return Environment.getRootDirectory().getAbsolutePath() + SAVE_FILE_PATH;
		} else {
			return Environment.getExternalStorageDirectory().getAbsolutePath() + SAVE_FILE_PATH;
		}
	}

	/**
	 * The mkdirs result is not checked, so the returned File may not exist. makeFile tests
	 * isDirectory on it before creating the file.
	 */
	public static File makeDirectory(String dirPath) {
		File dir = new File(dirPath);
		if (!dir.exists()) {
			dir.mkdirs();
			Log.i("폴더 생성완료.");
		} else {
			Log.i("경로가 이미 존재합니다.");
		}

		return dir;
	}

	public static File makeFile(String dirPath, String filePath) {
		File file = null;
		// Returns null when the directory is unavailable or the file cannot be created. filePath is
		// used as given and is not joined to dirPath.
		if (makeDirectory(dirPath).isDirectory()) {
			file = new File(filePath);
			if (!file.exists()) {
				try {
					file.createNewFile();
					Log.i("파일 생성 완료 = " + file.getAbsolutePath());
				} catch (IOException e) {
					e.printStackTrace();
					file = null;
				}
			} else {
				Log.i("파일이 이미 존재합니다");
			}
		}
		return file;
	}

	public static String getAbsolutePath(File file) {
		return "" + file.getAbsolutePath();
	}

	/**
	 * Returns false when the path does not exist or deletion fails. File.delete does not remove a
	 * non-empty directory.
	 */
	public static boolean deleteFile(String filePath) {
		boolean isSuccess = false;

		File file = new File(filePath);
		if (file != null && file.exists()) {
			isSuccess = file.delete();
		}

		return isSuccess;
	}

	public static boolean isFile(File file) {
		boolean isSuccess = false;

		if (file != null && file.exists()) {
			if (file.isFile()) {
				isSuccess = true;
			}
		}

		return isSuccess;
	}

	public static boolean isDirectory(File directory) {
		boolean isSuccess = false;

		if (directory != null) {
			if (directory.isDirectory()) {
				isSuccess = true;
			}
		}

		return isSuccess;
	}

	public static boolean isFileExist(String filePath) {
		boolean isSuccess = false;

		File file = new File(filePath);
		if (file != null && file.exists()) {
			isSuccess = true;
		}

		return isSuccess;
	}

	public static boolean reNameFile(File oldFile, File newFile) {
		boolean isSuccess = false;

		if (oldFile != null && oldFile.exists()) {
			isSuccess = oldFile.renameTo(newFile);
		}

		return isSuccess;
	}

	/**
	 * Returns null for a null or missing directory. File.list also yields null when the path is
	 * not a directory.
	 */
	public static String[] getList(File directory) {
		String[] files = null;
		if (directory != null && directory.exists()) {
			files = directory.list();
		}

		return files;
	}

	/**
	 * The file must already exist, for example from makeFile. Its contents are replaced, not
	 * appended, and the result is true only when write, flush and close all succeed.
	 */
	public static boolean writeFile(File file, byte[] data) {
		boolean isSuccess = false;
		if (file != null && file.exists() && data != null) {
			try {
				FileOutputStream fos = new FileOutputStream(file);
				try {
					fos.write(data);
					fos.flush();

				} finally {
					fos.close();
				}
				isSuccess = true;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return isSuccess;
	}

	/**
	 * Logs each byte of the file as a signed decimal value, one log line per byte.
	 */
	public static void readFile(File file) {
		if (file != null && file.exists()) {
			try {
				FileInputStream fis = new FileInputStream(file);
				byte[] block = new byte[(int) file.length()];
				fis.read(block);

				for (int i = 0; i < file.length(); i++) {
					Log.d("" + block[i]);
				}

				fis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies in 1024-byte chunks into output, creating or overwriting it. The nested finally
	 * blocks close both streams even when a write fails, and any exception yields false.
	 */
	public static boolean copyFile(File input, String output) {
		boolean isSuccess = false;

		if (input != null && input.exists()) {
			try {
				FileInputStream fi = new FileInputStream(input);
				try {
					FileOutputStream fo = new FileOutputStream(output);
					try {
						byte[] buffer = new byte[1024];
						int c;
						while ((c = fi.read(buffer, 0, 1024)) != -1) {
							fo.write(buffer, 0, c);
						}
					} finally {
						fo.close();
					}
				} finally {
					fi.close();
				}
				isSuccess = true;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return isSuccess;
	}
	
	/**
	 * Writes the first size bytes to Downloads/dump/dump_ followed by the current milliseconds, so
	 * each call makes a new file unless two calls land in the same millisecond.
	 */
	public static void saveDump(byte[] bytes, int size) {
		BufferedOutputStream bos = null;
		FileOutputStream fos = null;
		
		long time = System.currentTimeMillis();
		String dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/dump";
		makeDirectory(dir);
		
		try {
			//write
			fos = new FileOutputStream(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/dump/dump_" + time);
			bos = new BufferedOutputStream(fos);
			bos.write(bytes, 0, size);

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				bos.close();
				fos.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
