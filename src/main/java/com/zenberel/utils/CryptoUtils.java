package com.zenberel.utils;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hybrid encryption of uploaded documents: the file is encrypted with a fresh AES key (CBC,
 * PKCS#5 padding, random IV), and that key is encrypted with the server's RSA public key (PKCS#1
 * v1.5 padding).
 */
public class CryptoUtils {
    private static final int AES_KEY_BITS = 256;
    private static final int AES_BLOCK_BYTES = 16;

    private static final SecureRandom random = new SecureRandom();

    /**
     * The encrypted file together with the IV it was encrypted with.
     */
    public static class EncryptedFileWithInitVector {
        private final byte[] initVector;
        private final byte[] file;

        public EncryptedFileWithInitVector(byte[] initVector, byte[] file) {
            this.initVector = initVector;
            this.file = file;
        }

        public byte[] getInitVector() {
            return initVector;
        }

        public byte[] getFile() {
            return file;
        }
    }

    /**
     * A new random AES key.
     */
    public static SecretKeySpec generateEncryptoFileKey() throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(AES_KEY_BITS, random);
        return new SecretKeySpec(generator.generateKey().getEncoded(), "AES");
    }

    /**
     * Encrypts data (the AES key) with an RSA public key given as PEM ("-----BEGIN PUBLIC
     * KEY-----" ...) or as bare base64 of the X.509 SubjectPublicKeyInfo.
     */
    public static byte[] encryptKey(String rsaPublicKey, byte[] data) throws GeneralSecurityException {
        String base64 = rsaPublicKey
                .replaceAll("-----BEGIN [A-Z ]*-----", "")
                .replaceAll("-----END [A-Z ]*-----", "")
                .replaceAll("\\s", "");
        byte[] encodedKey;
        try {
            encodedKey = Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("RSA public key is not base64", e);
        }
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encodedKey));

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return cipher.doFinal(data);
    }

    /**
     * AES/CBC encryption of the file with a fresh random IV.
     */
    public static EncryptedFileWithInitVector encryptFile(SecretKeySpec key, byte[] file) throws GeneralSecurityException {
        byte[] iv = new byte[AES_BLOCK_BYTES];
        random.nextBytes(iv);

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        return new EncryptedFileWithInitVector(iv, cipher.doFinal(file));
    }
}
