package com.hd.woi77.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES 加密请求报文
 */
public class DesUtils {

	/**
	 * DES/ECB/PKCS5Padding 加密 GBK 报文，结果为一行 Base64
	 * 
	 * @param xml
	 *            报文
	 * @param key
	 *            8 字节密钥
	 * @return 密文
	 */
	public static String encryptDES(String xml, String key) {
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, factory.generateSecret(new DESKeySpec(key.getBytes())));
			byte[] data = cipher.doFinal(xml.getBytes("GBK"));
			return Base64.encodeToString(data, Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
