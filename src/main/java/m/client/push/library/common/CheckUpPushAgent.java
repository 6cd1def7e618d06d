package m.client.push.library.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** Checks for the separate push agent app and installs it from the app's assets. */
public class CheckUpPushAgent {
	private final Context context;

	public CheckUpPushAgent(Context context) {
		this.context = context;
	}

	public boolean isInstalledPushAgent(String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException | NullPointerException e) {
			return false;
		}
	}

	/** Copies the agent's APK out of the assets and opens the installer on it. */
	public void installPushAgent(String apkName) {
		File apk = new File(context.getExternalCacheDir(), apkName);
		try (InputStream in = context.getAssets().open(apkName); OutputStream out = new FileOutputStream(apk)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
		} catch (Exception e) {
			PushLog.e("CheckUpPushAgent", "no agent to install: " + e.getMessage());
			return;
		}
		// the installer gets the file through the app's FileProvider: a file:// URI may not leave the app
		Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
		Intent install = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive");
		context.startActivity(install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
	}
}
