/*
 * Encrypts and decrypts byte arrays with the RC4 cipher from javax.crypto, using a key made from a
 * string's bytes. Both public methods call one private helper that differs only in the cipher
 * mode, and any failure gives back null instead of an exception.
 */
package com.galreFen.driver.util;

import java.security.Key;

import javax.crypto.spec.SecretKeySpec;

public class Cipher {
	/**
	 *  *****************************************
	 *	*										*
	 *  * 			CIPHER functions 			*	
	 *  *										*
	 *  *****************************************
	 */
	private static byte[] ED_RC4(byte[] inputMsg,String key,int modus)
	{
		byte[] ciphertxt = null;
		Key deskey = null;
		try
		{
			javax.crypto.Cipher c1 = javax.crypto.Cipher.getInstance("RC4");
			// key.getBytes() uses the platform default charset, so a non-ASCII key string may give
			// different key bytes on different platforms.
			deskey = new SecretKeySpec(key.getBytes(), "RC4");
			c1.init(modus, deskey);
			ciphertxt = c1.doFinal(inputMsg);
		}
		catch(Exception e)
		{
			ciphertxt=null;
		}
		return (ciphertxt);
	}
	//Encrypt
	public static byte[] encrypt_RC4(byte[] inputMsg,String key)
	{
		return (ED_RC4(inputMsg,key,javax.crypto.Cipher.ENCRYPT_MODE));
	}
	//Decrypt
	public static byte[] decrypt_RC4(byte[] inputMsg,String key)
	{
		return (ED_RC4(inputMsg,key,javax.crypto.Cipher.DECRYPT_MODE));
	}
}
