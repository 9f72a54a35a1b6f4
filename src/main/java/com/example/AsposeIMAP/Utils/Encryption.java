/*
 * Static helpers that turn a string into Base64 cipher text and back. Both directions build their
 * cipher through one private method, so the same key text always yields the same AES key.
 */
package com.example.AsposeIMAP.Utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM with a key derived from the master key; the output is Base64 of the IV followed by the
 * cipher text, so decrypt with the same master key gives the text back.
 */
public final class Encryption {

    /**
     * 12 bytes is the GCM nonce size, and decrypt uses this same constant to split the IV from the
     * cipher text.
     */
    private static final int IV_LENGTH = 12;

    private Encryption() {
    }

    public static String encrypt(String text, String key) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        // Each call gets a fresh random IV, so encrypting the same text twice gives different
        // output.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = cipher(Cipher.ENCRYPT_MODE, key, iv);
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length)
                .put(iv).put(encrypted).array());
    }

    public static String decrypt(String text, String key) throws Exception {
        byte[] data = Base64.getDecoder().decode(text);
        byte[] iv = java.util.Arrays.copyOfRange(data, 0, IV_LENGTH);
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, iv);
        // The bytes after the first 12 are the cipher text with its 128-bit tag. A wrong key or
        // altered data fails the tag check and throws instead of returning text.
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
        // SHA-256 turns key text of any length into exactly 32 bytes, which gives an AES-256 key.
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
