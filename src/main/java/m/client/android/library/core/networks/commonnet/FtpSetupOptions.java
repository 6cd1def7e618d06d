package m.client.android.library.core.networks.commonnet;

/**
 * Settings of one FtpClient connection.
 */
public class FtpSetupOptions {
	/** Logs each finished transfer: the file and the bytes sent or received. */
	public boolean isUseTransInfo = false;
}
