/*
 * DES/CBC/PKCS5 helpers with Base64 on the ciphertext side, sharing one fixed IV. getTimeKey
 * builds an 8-character key from a number. encryptDES rethrows checked exceptions unchecked
 * through sneakyThrow.
 */
package com.nornezo.authcode;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DES {

	private static byte[] iv = {1,2,3,4,5,6,7,8};

	public static String decryptDES(String decryptKey, String decryptString)

	throws InvalidAlgorithmParameterException, InvalidKeyException,

	NoSuchAlgorithmException, BadPaddingException,

	IllegalBlockSizeException, NoSuchPaddingException {

	byte[] byteMi = Base64.decode(decryptString);

	IvParameterSpec zeroIv = new IvParameterSpec(iv);

	// Only the first 8 bytes of the key are used. A key under 8 bytes makes SecretKeySpec throw
	// IllegalArgumentException.
	SecretKeySpec key = new SecretKeySpec(decryptKey.getBytes(), 0, 8, "DES");

	Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");

	cipher.init(Cipher.DECRYPT_MODE, key, zeroIv);

	byte decryptedData[] = cipher.doFinal(byteMi);

	return new String(decryptedData);

	}

	

	public static String encryptDES(String encryptKey, String encryptString) {

	try {

		IvParameterSpec zeroIv = new IvParameterSpec(iv);

		// DES takes the key's first 8 bytes (as DESKeySpec does); the register key is longer.
		SecretKeySpec key = new SecretKeySpec(encryptKey.getBytes(), 0, 8, "DES");

		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");

		cipher.init(Cipher.ENCRYPT_MODE,key, zeroIv);

		byte[]encryptedData = cipher.doFinal(encryptString.getBytes());

		return Base64.encode(encryptedData);

	} catch (Throwable e) {

		// sneakyThrow never returns. The throw keeps the compiler satisfied and lets checked
		// exceptions leave the method undeclared.
		throw sneakyThrow(e);

		}

	}

	

	public static String getTimeKey(long now) {

		// The result is 8 characters: the first digit, 6 MD5 hex characters starting at now%10,
		// and the last digit. For now = 1234567895 it is "1" + md5.substring(5, 11) + "5". A
		// negative now gives a negative index and throws.
		String nowString=String.valueOf(now).substring(0,1)+MD5.getMD5(String.valueOf(now)).substring((int)(now%10), (int)(now%10)+6)+String.valueOf(now).substring(String.valueOf(now).length()-1);

		return nowString;

	}

	

	@SuppressWarnings("unchecked")

	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T{

		// T is inferred as RuntimeException, so the unchecked cast lets the original throwable
		// propagate unchanged.
		throw (T)t;

	}

}
