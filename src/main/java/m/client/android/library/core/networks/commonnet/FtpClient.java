package m.client.android.library.core.networks.commonnet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.utils.IOUtils;
import m.client.android.library.core.utils.PLog;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One FTP connection (passive mode, binary transfers) for uploads, downloads and directory
 * listings. Every operation answers false instead of throwing.
 */
public class FtpClient {
	private static final String CLASS_TAG = "FtpClient";
	private static final String[] CONTROL_ENCODINGS = {"UTF-8", "EUC-KR"};

	private FTPClient client = null;
	private FtpSetupOptions options = new FtpSetupOptions();
	private String controlEncoding = CONTROL_ENCODINGS[0];
	private String connectHost;
	private String connectUser;
	private String connectPassword;
	private int connectPort;

	/**
	 * Connects and logs in. False when the server can't be reached or refuses the login.
	 */
	public boolean ftpConnect(String host, String user, String password, int port, FtpSetupOptions opt) {
		if (opt != null) {
			options = opt;
		}
		connectHost = host;
		connectUser = user;
		connectPassword = password;
		connectPort = port;
		client = new FTPClient();
		client.setControlEncoding(controlEncoding);
		try {
			client.connect(host, port);
			if (!FTPReply.isPositiveCompletion(client.getReplyCode()) || !client.login(user, password)) {
				PLog.e(CLASS_TAG, "connection refused: " + client.getReplyString());
				ftpDisconnect();
				return false;
			}
			client.enterLocalPassiveMode();
			client.setFileType(FTP.BINARY_FILE_TYPE);
			return true;
		} catch (IOException e) {
			PLog.printTrace(e);
			ftpDisconnect();
			return false;
		}
	}

	public boolean ftpIsAvailable() {
		return client != null && client.isConnected() && client.isAvailable();
	}

	/**
	 * Sends the local file (a path the app's file functions accept) as targetName into targetDir.
	 */
	public boolean ftpUpload(String localPath, String targetName, String targetDir) {
		File file = new File(IOUtils.getRealPath(CommonLibHandler.getInstance().getApplicationContext(), localPath));
		InputStream in = null;
		try {
			if (targetDir != null && targetDir.length() > 0 && !client.changeWorkingDirectory(targetDir)) {
				return false;
			}
			in = new FileInputStream(file);
			boolean stored = client.storeFile(targetName, in);
			transferInfo("upload", targetName, file.length(), stored);
			return stored;
		} catch (IOException e) {
			PLog.printTrace(e);
			return false;
		} finally {
			close(in);
		}
	}

	/**
	 * Saves the server file at localPath; a failed download leaves no partial file behind.
	 */
	public boolean ftpDownload(String remotePath, String localPath) {
		File file = new File(localPath);
		OutputStream out = null;
		boolean received = false;
		try {
			out = new FileOutputStream(file);
			received = client.retrieveFile(remotePath, out);
		} catch (IOException e) {
			PLog.printTrace(e);
		} finally {
			close(out);
		}
		if (!received) {
			file.delete();
		}
		transferInfo("download", remotePath, file.length(), received);
		return received;
	}

	/**
	 * Adds one {name, type (FILE or DIR), size} object per entry of the server directory.
	 * False when the server refuses the listing.
	 */
	public boolean ftpPrintFilesList(String path, JSONArray list) {
		try {
			FTPFile[] files = client.listFiles(path);
			if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
				return false;
			}
			for (FTPFile file : files) {
				JSONObject entry = new JSONObject();
				entry.put("name", file.getName());
				entry.put("type", file.isDirectory() ? "DIR" : "FILE");
				entry.put("size", file.getSize());
				list.put(entry);
			}
			return true;
		} catch (IOException e) {
			PLog.printTrace(e);
		} catch (JSONException e) {
			PLog.printTrace(e);
		}
		return false;
	}

	/**
	 * Switches the encoding of file names between UTF-8 and EUC-KR, for servers that use the other.
	 */
	public void toggleControlEncodingType() {
		if (client != null) {
			boolean utf8 = CONTROL_ENCODINGS[0].equals(client.getControlEncoding());
			controlEncoding = CONTROL_ENCODINGS[utf8 ? 1 : 0];
			ftpDisconnect();
			ftpConnect(connectHost, connectUser, connectPassword, connectPort, options);
		}
	}

	public void ftpDisconnect() {
		if (client == null) {
			return;
		}
		try {
			if (client.isConnected()) {
				client.logout();
			}
		} catch (IOException e) {
			PLog.printTrace(e);
		}
		try {
			client.disconnect();
		} catch (IOException e) {
			PLog.printTrace(e);
		}
		client = null;
	}

	private void transferInfo(String kind, String name, long size, boolean done) {
		if (options.isUseTransInfo) {
			PLog.i(CLASS_TAG, kind + " [" + name + "] " + size + " bytes, " + (done ? "done" : "failed: " + client.getReplyString()));
		}
	}

	private static void close(java.io.Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				PLog.printTrace(e);
			}
		}
	}
}
