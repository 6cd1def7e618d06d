package m.client.android.library.core.utils;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES of the app's stored values and encrypted resource files.
 *
 * <p>AES-128/CBC/PKCS5Padding with a key and IV of the app's own, both taken from the SHA-256 of
 * {@link #KEY_SOURCE} (key = its first 16 bytes, IV = the next 16). The IV is fixed, so equal plain
 * texts give equal cipher texts: the framework relies on that, as it stores values under the
 * encrypted name ({@code CommonLibUtil.setVariableToStorage(..., true)}) and finds them again by
 * encrypting the name once more. Strings are UTF-8; {@link #encrypt(String)} gives Base64 without
 * line breaks. {@link #decryptToBytes(InputStream)} reads raw (not Base64) cipher bytes, the form of a
 * ".enc" file.
 */
public class AESUtil {

	/** The app's own secret the key and IV are derived from. */
	private static final String KEY_SOURCE = "com.landario.smartone/m.client.core/AESUtil";

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final SecretKeySpec key;
	private final IvParameterSpec iv;

	public AESUtil() {
		byte[] hash;
		try {
			hash = MessageDigest.getInstance("SHA-256").digest(KEY_SOURCE.getBytes(UTF8));
		} catch (GeneralSecurityException e) {
			// every Java platform has SHA-256
			throw new IllegalStateException(e);
		}
		key = new SecretKeySpec(Arrays.copyOfRange(hash, 0, 16), "AES");
		iv = new IvParameterSpec(Arrays.copyOfRange(hash, 16, 32));
	}

	private byte[] crypt(int mode, byte[] input) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, key, iv);
		return cipher.doFinal(input);
	}

	/** Encrypts the UTF-8 bytes of the text; Base64 (no wrap) of the cipher bytes. */
	public String encrypt(String plainText) throws GeneralSecurityException {
		byte[] input = (plainText == null ? "" : plainText).getBytes(UTF8);
		return Base64.encodeToString(crypt(Cipher.ENCRYPT_MODE, input), Base64.NO_WRAP);
	}

	/**
	 * Decrypts the Base64 text made by {@link #encrypt(String)}.
	 *
	 * @throws GeneralSecurityException if it is not such a text (bad Base64, padding or key)
	 */
	public String decrypt(String cipherText) throws GeneralSecurityException {
		if (cipherText == null || cipherText.length() == 0) {
			return "";
		}
		byte[] input;
		try {
			input = Base64.decode(cipherText, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new GeneralSecurityException("not Base64", e);
		}
		return new String(crypt(Cipher.DECRYPT_MODE, input), UTF8);
	}

	/**
	 * Reads the stream to its end and decrypts its raw cipher bytes. The stream is not closed.
	 */
	public byte[] decryptToBytes(InputStream in) throws GeneralSecurityException, IOException {
		return crypt(Cipher.DECRYPT_MODE, IOUtils.readAll(in));
	}
}
