package com.astrientlabs.android.util;

import java.security.GeneralSecurityException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import android.util.Base64;

/**
 * Encrypts the values the app sends to its own servers with a passphrase both sides know.
 *
 * Format (the server side decrypts the same way):
 * - PBKDF2WithHmacSHA1 over the passphrase (its chars as UTF-8, as the JDK takes them),
 *   salt = the UTF-8 bytes of "StringEncryptor", 1000 iterations, 256 bits out:
 *   bytes 0-15 are the AES-128 key, bytes 16-31 the IV;
 * - AES/CBC/PKCS5Padding over the given bytes;
 * - the result as standard Base64 (RFC 4648 alphabet, with padding, no line breaks).
 * The same passphrase and bytes always give the same text (the search replies are cached by it).
 */
public class StringEncryptor
{
	private static final byte[] SALT = { 'S', 't', 'r', 'i', 'n', 'g', 'E', 'n', 'c', 'r', 'y', 'p', 't', 'o', 'r' };
	private static final int ITERATIONS = 1000;

	public String encryptToString(String passphrase, byte[] plain) throws GeneralSecurityException
	{
		KeySpec spec = new PBEKeySpec(passphrase.toCharArray(), SALT, ITERATIONS, 256);
		byte[] derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(derived, 0, 16, "AES"), new IvParameterSpec(derived, 16, 16));
		return Base64.encodeToString(cipher.doFinal(plain), Base64.NO_WRAP);
	}
}
