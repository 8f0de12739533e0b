/*
 * Derives one AES key from the private key string at construction and reuses it. Each encrypt call
 * draws a fresh IV, so the same text gives a different string every time. decrypt splits that IV
 * off the front.
 */
package cn.com.melrolix.qidian.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 以私钥加解密登录认证串：AES/CBC/PKCS5Padding，密钥为私钥字符串SHA-256的前16字节，
 * 随机IV放在密文之前，结果为不带填充的URL安全Base64，可直接放入URL路径
 */
public class CustomPrivateKeyCipher {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	private final SecretKeySpec key;

	public CustomPrivateKeyCipher(String privateKey) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(privateKey.getBytes(StandardCharsets.UTF_8));
			// The same private key string always gives the same key, so both sides need only the
			// string.
			key = new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public String encrypt(String plainText) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			byte[] body = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
			// The output is the IV followed by the ciphertext. A 5-byte text pads to 16 bytes, so
			// 32 bytes in total encode to 43 characters.
			byte[] out = Arrays.copyOf(iv, IV_LENGTH + body.length);
			System.arraycopy(body, 0, out, IV_LENGTH, body.length);
			return Base64.getUrlEncoder().withoutPadding().encodeToString(out);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * encrypt的逆运算；密文无效或密钥不符时抛出异常
	 */
	public String decrypt(String cipherText) throws GeneralSecurityException {
		// Malformed Base64 throws IllegalArgumentException from the decoder, not
		// GeneralSecurityException.
		byte[] in = Base64.getUrlDecoder().decode(cipherText);
		// An IV with no body cannot hold even one padded block, so input of 16 bytes or fewer is
		// refused early.
		if (in.length <= IV_LENGTH) {
			throw new GeneralSecurityException("cipher text too short");
		}
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, IV_LENGTH));
		return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
	}
}
