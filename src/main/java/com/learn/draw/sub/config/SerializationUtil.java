/*
 * Converts objects to and from Java serialization bytes, and int arrays to and from big-endian
 * byte arrays. serialize and deserialize catch every exception, print it and return null instead,
 * so callers must check the result. intsToBytes and bytesToInts undo each other for whole arrays.
 */
package com.learn.draw.sub.config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SerializationUtil {

	public static Object deserialize(byte[] data) {
		Object obj = null;
		try {
			ByteArrayInputStream in = new ByteArrayInputStream(data);
			ObjectInputStream sIn = new ObjectInputStream(in);
			obj = sIn.readObject();
			in.close();
			sIn.close();
		} catch (Exception e) {
			System.out.println("translation" + e.getMessage());
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Each int becomes 4 bytes, most significant first: 0x01020304 becomes 01 02 03 04.
	 */
	public static byte[] intsToBytes(final int[] x) {
		byte[] b = new byte[x.length * 4];
		for (int i = 0; i < x.length; i++) {
			b[i * 4 + 3] = (byte) (x[i] & 0xFF);
			b[i * 4 + 2] = (byte) (x[i] >> 8 & 0xFF);
			b[i * 4 + 1] = (byte) (x[i] >> 16 & 0xFF);
			b[i * 4] = (byte) (x[i] >> 24 & 0xFF);
		}
		return b;
	}

	/**
	 * Reads 4 bytes per int; bytes past the last full group of 4 are dropped. The masks undo sign
	 * extension, so byte 0xFF contributes 0xFF rather than -1 to the low byte.
	 */
	public static int[] bytesToInts(final byte[] b) {
		int[] x = new int[b.length / 4];
		for (int i = 0; i < x.length; i++) {
			x[i] = b[i * 4 + 3] & 0xFF | (b[i * 4 + 2] << 8) & 0xFF00 | (b[i * 4 + 1] << 16) & 0xFF0000 | (b[i * 4] << 24) & 0xFF000000;
		}
		return x;
	}

	public static byte[] serialize(Object obj) {
		ByteArrayOutputStream out = null;
		ObjectOutputStream oos = null;
		byte[] data = null;
		try {
			out = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(out);
			oos.writeObject(obj);
			data = out.toByteArray();
			out.close();
			oos.close();
		} catch (Exception e) {
			System.out.println("translation" + e.getMessage());
			e.printStackTrace();
		}
		return data;
	}
}
