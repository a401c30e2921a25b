package standin;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.spec.KeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The server side of the app's com.astrientlabs.android.util.StringEncryptor: reads back what it
 * encoded with a passphrase (PBKDF2WithHmacSHA1 over the passphrase, salt "StringEncryptor", 1000
 * iterations, 256 bits: AES-128 key then IV; AES/CBC/PKCS5Padding; standard Base64).
 */
public class Crypt
{
	private static final byte[] SALT = "StringEncryptor".getBytes(StandardCharsets.UTF_8);
	private static final int ITERATIONS = 1000;

	/** The text that was encoded, as UTF-8; throws if it was not encoded with this passphrase. */
	public static String decrypt(String passphrase, String encoded) throws GeneralSecurityException
	{
		KeySpec spec = new PBEKeySpec(passphrase.toCharArray(), SALT, ITERATIONS, 256);
		byte[] derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(derived, 0, 16, "AES"), new IvParameterSpec(derived, 16, 16));
		return new String(cipher.doFinal(Base64.getDecoder().decode(encoded.trim().replace(' ', '+'))), StandardCharsets.UTF_8);
	}
}
