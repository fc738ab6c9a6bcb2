/*
 * Converts strings to and from Base64 text using AES in CBC mode with PKCS5 padding. The public
 * encrypt and decrypt methods pass one fixed passphrase literal to encryptText or decryptText.
 * Those methods hand that same string on as both passphrase and salt. The MD5 digest of the
 * passphrase becomes the IV and the SHA-256 digest of the salt becomes the key, so both directions
 * always derive identical material. Any exception is caught in the public methods, which then
 * return an empty string.
 */
package com.veltazo.greatsignal.utils;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {

    /**
     * An empty result always means failure, for example null content. Even empty input encrypts to
     * one padded 16-byte block and therefore to non-empty Base64.
     */
    public static String encrypt(String content) {
        String encryptData = "";
        try {
            encryptData = encryptText("YOUR_PASSPHRASE", content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encryptData;
    }

    /**
     * Returns "" on any failure. Examples are malformed Base64, a length that is not a multiple of
     * 16 bytes, or a padding error when the text was produced with different key material.
     */
    public static String decrypt(String content) {
        String decryptData = "";
        try {
            decryptData = decryptText("YOUR_PASSPHRASE", content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decryptData;
    }

    /**
     * Encrypts the given data with AES using material derived from the passphrase (MD5) and salt (SHA-256).
     */
    private static byte[] encryptWithPassphrase(String passphrase, String salt, byte[] clearData) throws Exception {
        // MD5 yields 16 bytes, exactly the AES block size that CBC requires for its IV.
        MessageDigest digester = MessageDigest.getInstance("MD5");
        digester.update(passphrase.getBytes());
        byte[] iv = digester.digest();

        // SHA-256 yields 32 bytes, so the cipher runs as AES-256.
        digester = MessageDigest.getInstance("SHA-256");
        digester.update(salt.getBytes());
        byte[] key = digester.digest();

        return aesEncrypt(iv, key, clearData);
    }

    private static byte[] aesEncrypt(byte[] iv, byte[] key, byte[] clearData) throws Exception {
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        // PKCS5 padding always adds 1 to 16 bytes, so 5 input bytes encrypt to 16 and 16 input
        // bytes encrypt to 32.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        return cipher.doFinal(clearData);
    }

    /**
     * Decrypts the given data with AES using material derived from the passphrase (MD5) and salt (SHA-256).
     */
    private static byte[] decryptWithPassphrase(String passphrase, String salt, byte[] encryptedData) throws Exception {
        MessageDigest digester = MessageDigest.getInstance("MD5");
        digester.update(passphrase.getBytes());
        byte[] iv = digester.digest();

        digester = MessageDigest.getInstance("SHA-256");
        digester.update(salt.getBytes());
        byte[] key = digester.digest();

        return aesDecrypt(iv, key, encryptedData);
    }

    private static byte[] aesDecrypt(byte[] iv, byte[] key, byte[] encryptedData) throws Exception {
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        return cipher.doFinal(encryptedData);
    }

    private static String encryptText(String passphrase, String clearText) throws Exception {
        // The passphrase is passed twice, once as the IV source and once as the key source.
        // decryptText must do the same to recover the text.
        byte[] result = encryptWithPassphrase(passphrase, passphrase, clearText.getBytes("UTF-8"));
        // Base64.DEFAULT inserts line breaks in long output and appends a trailing newline;
        // decoding with DEFAULT accepts them.
        return new String(Base64.encode(result, Base64.DEFAULT),"UTF-8");
    }

    private static String decryptText(String passphrase, String encryptedText) throws Exception {
        byte[] encryptedData = Base64.decode(encryptedText.getBytes("UTF-8"), Base64.DEFAULT);
        byte[] result = decryptWithPassphrase(passphrase, passphrase, encryptedData);
        return new String(result, "UTF-8");
    }

}
