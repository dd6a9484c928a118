/*
 * Decrypts DES-encrypted data supplied either as a stream or as a Base64 string. The string path
 * decodes Base64 into bytes with a hand-built lookup table, then passes them to desDecrypt; the
 * stream path reads every byte with readAllBytes first. desDecrypt builds a DES key from the
 * static desKey string and runs a Cipher in decrypt mode. Checked crypto exceptions inside
 * desDecrypt are printed rather than thrown, and a failed doFinal leaves it returning null.
 */
package com.learn.draw.sub.config;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesBase64Util {

    /**
     * DESKeySpec reads the first 8 bytes of this string's default-charset encoding, so it must
     * encode to at least 8 bytes.
     */
    private static String desKey = "YOUR_KEY";

    /**
     * Maps each char code 0..255 to its 6-bit Base64 value, or -1 for symbols that carry no data,
     * such as '=', spaces and line breaks.
     */
    private static byte[] decodeTable = new byte[256];

    static {

        // Every entry starts at -1 so that anything not set below is skipped by decodeBase64.
        for (int i = 0; i < 256; ++i) decodeTable[i] = -1;

        // For example 'C' maps to 2, 'c' to 26 + 2 = 28 and '5' to 52 + 5 = 57.
        for (int i = 'A'; i <= 'Z'; ++i) decodeTable[i] = (byte) (0 + (i - 'A'));

        for (int i = 'a'; i <= 'z'; ++i) decodeTable[i] = (byte) (26 + (i - 'a'));

        for (int i = '0'; i <= '9'; ++i) decodeTable[i] = (byte) (52 + (i - '0'));

        decodeTable['+'] = 62;
        decodeTable['/'] = 63;

        encodeTable = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".toCharArray();

    }

    /**
     * Works in two passes: the first sizes the output from the count of data symbols, and the
     * second shifts each symbol's 6 bits into reg and emits a byte whenever 8 bits are waiting, so
     * ignored characters may appear anywhere.
     */
    private static byte[] decodeBase64(final char[] chars) {
        // count the symbols that carry data
        int validCount = chars.length;
        for (int i = 0; i < chars.length; ++i) {
            // Chars above 255 would index past the table, so they are counted as ignored.
            if (chars[i] > 255 || decodeTable[chars[i]] < 0) validCount--;
        }
        // Every 4 symbols give 3 bytes; 3 leftover symbols give 2 bytes and 2 give 1. For example
        // "TWE=" has 3 data symbols, so olen = 0 + 2, and a single leftover symbol (6 bits) adds
        // nothing.
        int olen = validCount / 4 * 3;
        int rest = validCount % 4;
        if (rest == 3) olen += 2;
        if (rest == 2) olen++;
        final byte[] ret = new byte[olen];
        int opos = 0; // current output position in "ret"
        int reg = 0; // register to accumulate bits over symbols

        int numBits = 0; // bits accumulated
        for (int i = 0; i < chars.length; ++i) {
            byte value;
            if (chars[i] > 255) {
                value = -1;
            } else {
                value = decodeTable[chars[i]];
            }
            if (value < 0) continue;

            // Old bits fall off the top of the int, but only the low numBits + 8 bits (at most 14)
            // are ever read.
            reg = reg << 6 | value;
            numBits += 6;

            // only if at least 8 bits in register: create new byte
            if (numBits >= 8) {
                numBits -= 8; // consume bits in register for new byte generation

                // After subtracting 8, the byte sits just above the numBits leftover bits; two
                // symbols give 12 bits, numBits becomes 4, and bits 4..11 form the byte.
                final byte nextByte = (byte) (reg >> (numBits) & 0xff);
                ret[opos++] = nextByte;
            }
        }

        if (opos != olen) throw new Error("Miscalculated data length (wrote " + opos + " instead of " + olen + ")");

        return ret;
    }

    /**
     * Key bytes go through DESKeySpec and SecretKeyFactory; the "DES" transformation uses the
     * provider's default mode and padding.
     */
    private static byte[] desDecrypt(byte[] data) {
        SecureRandom random = new SecureRandom();
        generateDesKey();
        DESKeySpec dks = null;
        try {
            // getBytes uses the platform default charset.
            dks = new DESKeySpec(desKey.getBytes());
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        SecretKeyFactory keyFactory = null;
        try {
            keyFactory = SecretKeyFactory.getInstance("DES");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        SecretKey key = null;
        try {
            key = keyFactory.generateSecret(dks);
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        Cipher cipher = null;

        try {
            cipher = Cipher.getInstance("DES");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }

        try {
            cipher.init(Cipher.DECRYPT_MODE, key, random);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        byte[] doFinal = null;
        try {
            // data must fill whole 8-byte DES blocks and end in valid padding; otherwise the
            // exception is printed and null is returned.
            doFinal = cipher.doFinal(data);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        return doFinal;
    }

    /**
     * readAllBytes closes the stream once it has been read to the end.
     */
    public static byte[] decryptStream(InputStream input) throws IOException {

        return desDecrypt(readAllBytes(input));
    }

    public static String decryptString(String input) throws UnsupportedEncodingException {
        return decryptStringWithCharset(input, "UTF-8");

    }

    public static String decryptStringWithCharset(String input, String charsetName) throws UnsupportedEncodingException {
        // Base64 text becomes raw ciphertext, which becomes plaintext bytes; an unknown
        // charsetName raises UnsupportedEncodingException.
        byte[] decryptBytes = desDecrypt(decodeBase64(input.toCharArray()));
        return new String(decryptBytes, charsetName);

    }

    /**
     * Returns the 8 encoded bytes of a freshly random DES key.
     */
    private static byte[] generateDesKey() {
        SecureRandom random = new SecureRandom();
        KeyGenerator keyGen = null;
        try {
            keyGen = KeyGenerator.getInstance("DES");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        keyGen.init(random);
        SecretKey key = keyGen.generateKey();
        return key.getEncoded();
    }

    private static char[] encodeTable;

    /**
     * Copies the stream in 16384-byte (0x4000) chunks until read returns -1. The finally block
     * closes the buffered wrapper and with it the caller's stream. Close errors are printed, but a
     * read error still propagates.
     */
    public static byte[] readAllBytes(InputStream in) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        BufferedInputStream bis = null;
        try {

            bis = new BufferedInputStream(in);
            byte[] buf = new byte[0x4000];

            for (int count; (count = bis.read(buf)) != -1; ) {
                if (count > 0) {
                    baos.write(buf, 0, count);
                }
            }

            return baos.toByteArray();
        } finally {
            try {
                if (bis != null) bis.close();
                baos.close();
            } catch (Exception e) {
                System.out.println(e);
            }
        }
    }
}
