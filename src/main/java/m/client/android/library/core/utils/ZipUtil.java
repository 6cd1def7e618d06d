/*
 * Creates and extracts zip archives. Two zip overloads stream files through zipEntry, which walks
 * directories recursively and writes each file as one entry named by its bare file name. The
 * password overload builds the archive with zip4j instead, optionally AES-256 encrypted.
 * Extraction either uses zip4j with a password or reads entries one by one from a stream through
 * unzipEntry. Both kinds first use isInsideDirectory to check that each entry resolves under the
 * destination. Most extraction failures come back as false, while zip errors are thrown.
 */
package m.client.android.library.core.utils;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import m.client.android.library.core.common.CommonLibHandler;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;
import net.sf.jazzlib.ZipEntry;
import net.sf.jazzlib.ZipInputStream;
import net.sf.jazzlib.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 파일 압축 및 해제시 사용한다. 
 */
public class ZipUtil {

	/**
	 * Chunk size for copying file bytes into the zip stream.
	 */
	private static final int BUFFER_SIZE = 4096;
	/**
	 * Deflate level used by the single-source overload; the JSONArray overloads take the level
	 * from the caller.
	 */
	private static final int COMPRESSION_LEVEL = 8;

	/**
	 * zip 압축 기능을 구현한다.
	 */
	public static void zip(String sourcePath, String zipPath, Context context ) throws Exception {
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		ZipOutputStream zos = null;

		File sourceFile = new File(sourcePath);
		// The source must already exist as a file or directory, and this is checked before any
		// output file is opened, so a bad path creates no zip.
		if(!sourceFile.isFile() && !sourceFile.isDirectory()) {
			throw new Exception(CommonLibUtil.getResourceString(context,"mp_cannot_found_zip_file"));
		}

		//STEP1. 확장자가 존재하는지 체크
		if(!zipPath.endsWith(".zip")) {
			throw new Exception(CommonLibUtil.getResourceString(context,"mp_check_zip_file_extension"));
		}

		//STEP2. Stream
		try {
			// Opening the FileOutputStream creates or truncates zipPath; finally closes the
			// wrappers outermost first.
			fos = new FileOutputStream(zipPath);
			bos = new BufferedOutputStream(fos);
			zos = new ZipOutputStream(bos);
			zos.setLevel(COMPRESSION_LEVEL);

			zipEntry(sourceFile, sourcePath, zos);
			zos.finish();
		} finally {
			if (zos != null) {
				zos.close();
			}
			if (bos != null) {
				bos.close();
			}
			if (fos != null) {
				fos.close();
			}
		}
	}


	/**
	 * zip 압축 기능을 구현한다.
	 * @param fileList 		압축할 파일 경로 목록
	 * @param zipName 		만들어지는 zip파일명
	 * @param dirName 		source Root 경로
	 * @param compression	압축 레벨
	 * @param context
	 * @throws Exception
	 */
	public static void zip(JSONArray fileList, String zipName, String dirName, int compression, Context context ) throws Exception {
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		ZipOutputStream zos = null;


		//STEP1. 확장자가 존재하는지 체크
		if(!zipName.endsWith(".zip")) {
			throw new Exception(CommonLibUtil.getResourceString(context,"mp_check_zip_file_extension"));
		}

		//STEP2. Stream
		try {			
			// dirName is joined to zipName and to each listed path by plain concatenation, so it
			// needs a trailing separator: "/data/" with "a.txt" gives "/data/a.txt".
			File zipFile = new File(dirName+zipName);
			// An existing archive of the same name is removed, with a log line, before writing.
			if(zipFile.exists()){
				zipFile.delete();
				Logger.i(zipFile.getName()+"  deleted");
			}
			fos = new FileOutputStream(dirName+zipName);
			bos = new BufferedOutputStream(fos);
			zos = new ZipOutputStream(bos);
			zos.setLevel(compression);


			File subFile ;
			String filePath;
			for(int i=0; i < fileList.length() ; i++) {
				filePath = fileList.getString(i);
				// Blank entries are skipped, and paths that are neither a file nor a directory are
				// skipped without error.
				if(filePath == null || filePath.length() <= 0 ){continue;}
				
				subFile= new File(dirName+filePath);				
				if(subFile.isFile() || subFile.isDirectory() ){
					zipEntry(subFile, dirName+filePath, zos);					
				}
			}
			zos.finish();

		} finally {
			if (zos != null) {
				zos.close();
			}
			if (bos != null) {
				bos.close();
			}
			if (fos != null) {
				fos.close();
			}
		}
	}


	/**
	 * Builds the archive with zip4j. Unlike the other overloads, each fileList element is a
	 * JSONObject whose "path" key names the file. The level falls back to 5 when compression is 0
	 * or negative.
	 */
	public static void zip(JSONArray fileList, String zipName, String dirName, int compression, String password, Context context) throws Exception{
		//STEP1. 확장자가 존재하는지 체크
		if(!zipName.endsWith(".zip")) {
			throw new Exception(CommonLibUtil.getResourceString(context,"mp_check_zip_file_extension"));
		}

		File zipFile = new File(dirName+zipName);
		if(zipFile.exists()){
			zipFile.delete();
			Logger.i(zipFile.getName()+"  deleted");
		}

		try {
			ZipFile zipfile = new ZipFile(dirName+zipName);
			ZipParameters parameters 	= new ZipParameters();
			parameters.setCompressionMethod(8);			// 압축방식 (deflate)
			parameters.setCompressionLevel(compression > 0 ? compression : 5);	// 압축레벨 (0 = default)

			// 패스워드 설정이 있는경우
			if(password != null && !password.trim().equals("")){
				// A null, blank or whitespace-only password leaves encryption off; otherwise every
				// added file is AES-256 encrypted with it.
				parameters.setEncryptFiles(true);	// 파일암호화 적용
				parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
				parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
				parameters.setPassword(password);
			}

			File subFile;
			JSONObject obj ;
			String filePath;
			for(int i=0; i < fileList.length() ; i++) {

				obj = fileList.getJSONObject(i);
				filePath = obj.getString("path");
				if(filePath == null || filePath.length() <= 0 ){continue;}

				subFile= new File(dirName+filePath);

				// 폴더 압축처리
				if(subFile.isDirectory()) {
					// A directory goes in through addFolder and anything else through addFile.
					zipfile.addFolder(subFile, parameters);

					// 단일 파일 압축처리
				} else {
					zipfile.addFile(subFile, parameters);
				}
			}
		} catch (ZipException e) {
			// A ZipException is logged and rethrown; other exceptions, such as a missing "path"
			// key, pass out unlogged.
			PLog.printTrace(e);
			throw e;
		}

	}





	/**
	 * 입력된 디렉토리의 경우 child를 갖으며, 파일의 경우 1개의 entry를 갖는다.<br>
	 * 재귀호출을 통해 하위 파일들을 각각 파일명으로 entry에 넣는다.
	 * @param sourceFile	압축할 파일/디렉토리
	 * @param sourcePath	source root
	 * @param zos			Zip Stream
	 * @throws IOException
	 */
	private static void zipEntry(File sourceFile, String sourcePath, ZipOutputStream zos) throws IOException {

		// 디렉토리인 경우
		if(sourceFile.isDirectory()) {

			// 메타데이터 폴더 압축되지 않게 처리
			if(sourceFile.getName().equalsIgnoreCase(".metadata")){
				// Directories named .metadata are skipped at any depth, compared without regard to
				// case, so nothing under them is archived.
				return;
			}

			File[] fileArray = sourceFile.listFiles();
			// listFiles returns null for an unreadable directory, which then adds nothing.
			if (fileArray == null) {
				return;
			}
			for(int i=0; i < fileArray.length; i++) {
				zipEntry(fileArray[i], sourcePath , zos);
			}

			// 파일인 경우 압축한다.
		} else {		
			BufferedInputStream bis = null;
			try {
				String sFilePath = sourceFile.getPath();
				// The entry name is the last getName().length() characters of the path, that is
				// just the file name, so /a/b/c.txt is stored as c.txt without its folders.
				String zipEntryName = sFilePath.substring(sFilePath.length() - sourceFile.getName().length(), sFilePath.length());
				bis = new BufferedInputStream(new FileInputStream(sourceFile));
				ZipEntry zentry = new ZipEntry(zipEntryName);
				zentry.setTime(sourceFile.lastModified());
				zos.putNextEntry(zentry);

				byte[] buffer = new byte[BUFFER_SIZE];
				int cnt = 0;
				// Each read fills up to BUFFER_SIZE bytes until -1, and only cnt bytes are
				// written, so a short final read adds no padding.
				while ((cnt = bis.read(buffer, 0, BUFFER_SIZE)) != -1) {
					zos.write(buffer, 0, cnt);
				}
				zos.closeEntry();
			} finally {
				if (bis != null) {
					bis.close();
				}
			}
		}
	}

	public static boolean unZip(File fileNameToUnzip, File destPath) throws IOException {
		// The opened stream goes to the stream overload, whose finally closes the ZipInputStream
		// that wraps it.
		return unZip(new FileInputStream(fileNameToUnzip), destPath);
	}
	
	/**
	 * Extracts with zip4j, setting the password only when the archive is encrypted.
	 */
	public static boolean unZip(String fileNameToUnzip , String destPath , String password) throws IOException {
		boolean ret = true;
		
		try {
			ZipFile zipFile = new ZipFile(fileNameToUnzip);
			if (zipFile.isEncrypted()) {
				zipFile.setPassword(password);
			}
			File destDir = new File(destPath);
			// Every header is checked before extractAll runs. One entry such as "../x" that
			// resolves outside destPath returns false with nothing extracted.
			for (Object header : zipFile.getFileHeaders()) {
				String entryName = ((FileHeader) header).getFileName();
				if (!isInsideDirectory(destDir, new File(destDir, entryName))) {
					PLog.i("UpdateResource RES", "invalid entry => [ " + entryName + " ]");
					return false;
				}
			}
			zipFile.extractAll(destPath);
		} catch (ZipException e) {
			// A ZipException yields false, but an IOException from resolving paths still
			// propagates.
			PLog.printTrace(e);
			ret = false;
		}
		
		return ret;
	}

	/**
	 * Writes entries under destPath one at a time as they are read from the stream.
	 */
	public static boolean unZip(InputStream inputStream, File destPath) throws IOException {
		boolean ret = true;
		ZipInputStream zipIn = new ZipInputStream(inputStream);
		String fileNameToUnzip = null;
		ZipEntry entry;
		try {
		while ((entry = zipIn.getNextEntry()) != null) {
			fileNameToUnzip = entry.getName();
			PLog.i("UpdateResource RES", "fileNameToUnzip => [ " + fileNameToUnzip + " ]");
			// An entry whose name equals the handler's start page name sets startPageUpdateFlag on
			// the shared handler.
			if(fileNameToUnzip.equals(CommonLibHandler.getInstance().g_strStartPageName)){
				CommonLibHandler.getInstance().startPageUpdateFlag = true;
			}

			File unzipEntry = new File(destPath, fileNameToUnzip);
			// Unlike the zip4j overload, this check runs per entry. Entries written before an
			// escaping one stay on disk when the loop stops with false.
			if (!isInsideDirectory(destPath, unzipEntry)) {
				PLog.i("UpdateResource RES", "invalid entry => [ " + fileNameToUnzip + " ]");
				ret = false;
				break;
			}
			if (entry.isDirectory()) {
				unzipEntry.mkdir();
			} else {
				// Parent folders are created because a file entry may come before, or without, its
				// directory entry.
				File parent = new File(unzipEntry.getParent());
				if (!parent.exists()){
					parent.mkdirs();
				}
				
				try {
					unzipEntry(zipIn, unzipEntry);
					// After a .js or .html file is written, its other form is deleted so only one
					// remains. Writing www/app.js.enc removes www/app.js, and writing www/app.js
					// removes www/app.js.enc.
					if(fileNameToUnzip.contains(".js") || fileNameToUnzip.contains(".html")){
						if(fileNameToUnzip.contains(".enc")){
							File oldfile = new File(destPath, fileNameToUnzip.replace(".enc", ""));
							if(oldfile.exists()){
								oldfile.delete();
								Logger.i(oldfile.getName()+"  deleted");						
							}
						}else{					
							File decfile = new File(destPath, fileNameToUnzip+".enc");
							if(decfile.exists()){
								decfile.delete();
								Logger.i(decfile.getName()+"  deleted");						
							}
						}
					}
				} catch (Exception e) {
					// A failed entry ends extraction with false; the outer finally still closes
					// the stream.
					ret = false;
					PLog.printTrace(e);
					break;
				}
			}
		}

		} finally {
			zipIn.close();
		}
		return ret;
	}

	/**
	 * Compares canonical paths, so ".." and symbolic links are resolved first. The separator is
	 * appended to the base so that a sibling like /data/app2 does not count as inside /data/app.
	 * The base path itself counts as inside.
	 */
	private static boolean isInsideDirectory(File baseDir, File target) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}

	/**
	 * read returns -1 at the end of the current entry, not the archive, so this copies one entry.
	 * Copy errors are logged and rethrown.
	 */
	protected static File unzipEntry(ZipInputStream zipin, File outFile) throws IOException {
		FileOutputStream outputStream = null;
		try {
			// Any existing file at outFile is overwritten.
			outputStream = new FileOutputStream(outFile);
			byte[] buffer = new byte[4096];
			int size = 0;
			while ((size = zipin.read(buffer)) != -1) {
				outputStream.write(buffer, 0, size);
			}
		} catch (IOException e) {
			PLog.printTrace(e);
			throw e;
		} finally {
			if (outputStream != null) {
				outputStream.close();
			}
		}
		return outFile;
	}

}
