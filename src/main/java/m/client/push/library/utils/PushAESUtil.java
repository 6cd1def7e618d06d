package m.client.push.library.utils;

import android.content.Context;
import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the push storage's keys and values with AES under a key made from the app's package.
 * The same text always gives the same cipher text, so an encrypted key finds its entry again.
 */
public class PushAESUtil {
	private static PushAESUtil instance;
	private static byte[] key;

	private PushAESUtil(Context context) throws Exception {
		key = MessageDigest.getInstance("SHA-256").digest(context.getPackageName().getBytes("UTF-8"));
	}

	public static synchronized PushAESUtil getInstance(Context context) throws Exception {
		if (instance == null) {
			instance = new PushAESUtil(context);
		}
		return instance;
	}

	public static String encrypt(String text) throws Exception {
		return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
	}

	public String decrypt(String text) throws Exception {
		return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.NO_WRAP)), "UTF-8");
	}

	private static Cipher cipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(key, 16, 16));
		return cipher;
	}
}
