/*
 * Computes the MD5 digest of a byte array and rethrows the missing-algorithm exception as an
 * unchecked one.
 */
package com.hd.woi77.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要
 */
public class MD5 {

	public byte[] getMD5ofBytes(byte[] input) {
		try {
			return MessageDigest.getInstance("MD5").digest(input);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
