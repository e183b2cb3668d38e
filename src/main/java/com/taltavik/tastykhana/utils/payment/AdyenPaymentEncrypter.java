/*
 * Encrypts card data for the payment provider in the format its servers read. The constructor
 * builds an RSA public key from the configuration text once. Each encrypt call draws a new AES key
 * and nonce, seals the data with the CCM helper, encrypts the AES key with RSA and joins the parts
 * into one string. Every failure, from key parsing to any cipher step, comes out as an
 * EncrypterException.
 */
package com.taltavik.tastykhana.utils.payment;

import android.util.Base64;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Client-side encryption of card data for the payment provider: the JSON card data is sealed with
 * a fresh AES-256 key in CCM mode (12-byte nonce, 8-byte tag) and the key with the provider's RSA
 * public key. Result: "adyenan0_1_1$" + base64(RSA(key)) + "$" + base64(nonce + ciphertext + tag).
 */
public class AdyenPaymentEncrypter {

    private static final String PREFIX = "adyenan";
    private static final String VERSION = "0_1_1";
    private static final String SEPARATOR = "$";
    private static final int KEY_BYTES = 32;
    private static final int NONCE_BYTES = 12;
    private static final int TAG_BYTES = 8;
    private static final int BLOCK = 16;

    private final PublicKey mPublicKey;
    private final SecureRandom mRandom = new SecureRandom();

    /**
     * @param publicKey the configuration's key, "exponent|modulus" in hex
     */
    public AdyenPaymentEncrypter(String publicKey) throws EncrypterException {
        try {
            // parts[0] is the exponent and parts[1] the modulus, which RSAPublicKeySpec takes in
            // the other order. Text without '|', or with text that is not hex, ends in the catch
            // below.
            String[] parts = publicKey.split("\\|");
            RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(parts[1].toLowerCase(), 16),
                    new BigInteger(parts[0].toLowerCase(), 16));
            mPublicKey = KeyFactory.getInstance("RSA").generatePublic(spec);
        } catch (Exception e) {
            throw new EncrypterException("Invalid public key", e);
        }
    }

    public String encrypt(String plainText) throws EncrypterException {
        // A fresh key and nonce per call, so encrypting the same card twice gives different
        // output.
        byte[] aesKey = new byte[KEY_BYTES];
        byte[] nonce = new byte[NONCE_BYTES];
        mRandom.nextBytes(aesKey);
        mRandom.nextBytes(nonce);
        try {
            // The card text is encoded as UTF-8 bytes before sealing.
            byte[] sealed = encryptCcm(aesKey, nonce, plainText.getBytes(Charset.forName("UTF-8")));
            // The nonce goes in front of ciphertext and tag, because the receiver needs it to
            // decrypt and check the tag.
            byte[] payload = new byte[nonce.length + sealed.length];
            System.arraycopy(nonce, 0, payload, 0, nonce.length);
            System.arraycopy(sealed, 0, payload, nonce.length, sealed.length);

            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, mPublicKey);
            // Only the 32-byte AES key goes through RSA; the card data itself is never
            // RSA-encrypted.
            byte[] encryptedKey = rsa.doFinal(aesKey);

            return PREFIX + VERSION + SEPARATOR + Base64.encodeToString(encryptedKey, Base64.NO_WRAP)
                    + SEPARATOR + Base64.encodeToString(payload, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new EncrypterException("Encryption failed", e);
        }
    }

    /**
     * AES-CCM (RFC 3610) without associated data: CBC-MAC over B0 and the padded message, then CTR
     * encryption of the message and the tag. Returns ciphertext followed by the tag.
     */
    private static byte[] encryptCcm(byte[] key, byte[] nonce, byte[] message) throws Exception {
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        // With a 12-byte nonce, 3 bytes are left for the length field and the block counter.
        int lengthBytes = 15 - nonce.length;

        byte[] block = new byte[BLOCK];
        // Flag byte of the first MAC block: ((8 - 2) / 2) << 3 | (3 - 1) = 24 | 2 = 0x1A.
        block[0] = (byte) ((((TAG_BYTES - 2) / 2) << 3) | (lengthBytes - 1));
        System.arraycopy(nonce, 0, block, 1, nonce.length);
        // The last 3 bytes of the first block hold the message length, e.g. 40 bytes gives 00 00
        // 28.
        putCounter(block, message.length, lengthBytes);
        byte[] mac = aes.doFinal(block);
        // CBC-MAC: each 16-byte message block is XORed into the running value and encrypted again.
        // Only the bytes present are XORed, which pads a short last block with zeros. An empty
        // message leaves the MAC as the encryption of the first block.
        for (int offset = 0; offset < message.length; offset += BLOCK) {
            for (int i = 0; i < BLOCK && offset + i < message.length; i++) {
                mac[i] ^= message[offset + i];
            }
            mac = aes.doFinal(mac);
        }

        byte[] counter = new byte[BLOCK];
        // Counter block 0 has flags 0x02 and counter value 0; its key stream encrypts the tag, and
        // only the first 8 MAC bytes are kept.
        counter[0] = (byte) (lengthBytes - 1);
        System.arraycopy(nonce, 0, counter, 1, nonce.length);
        byte[] result = new byte[message.length + TAG_BYTES];
        byte[] stream = aes.doFinal(counter);
        for (int i = 0; i < TAG_BYTES; i++) {
            result[message.length + i] = (byte) (mac[i] ^ stream[i]);
        }
        // Message blocks use counters 1, 2, 3 and so on. A 40-byte message uses counters 1 to 3,
        // and the last block uses only 8 of its 16 key stream bytes.
        for (int offset = 0, index = 1; offset < message.length; offset += BLOCK, index++) {
            putCounter(counter, index, lengthBytes);
            stream = aes.doFinal(counter);
            for (int i = 0; i < BLOCK && offset + i < message.length; i++) {
                result[offset + i] = (byte) (message[offset + i] ^ stream[i]);
            }
        }
        return result;
    }

    /**
     * Writes the value big-endian into the last lengthBytes bytes of the block.
     */
    private static void putCounter(byte[] block, int value, int lengthBytes) {
        for (int i = 0; i < lengthBytes; i++) {
            // Fills from the last byte backwards, e.g. value 40 with 3 bytes writes positions 13,
            // 14 and 15 as 0x00, 0x00, 0x28; higher bits are cut off.
            block[BLOCK - 1 - i] = (byte) (value >>> (8 * i));
        }
    }
}
