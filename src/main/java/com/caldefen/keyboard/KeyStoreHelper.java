/*
 * Encrypts and decrypts strings with an AES-256 GCM key held in the Android keystore under a fixed
 * alias, creating the key on first use. encrypt writes the prefix enc_v1: followed by Base64 of
 * the IV and then the ciphertext with its tag, and decrypt reverses that layout. isEncrypted only
 * checks the prefix. Both directions fetch the key through getOrCreateKey on every call, and both
 * return a value on failure instead of throwing.
 */
package com.caldefen.keyboard;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class KeyStoreHelper {
    public static final KeyStoreHelper INSTANCE = new KeyStoreHelper();
    private static final String KEYSTORE_PROVIDER = "AndroidKeyStore";
    private static final String KEY_ALIAS = "vkey_api_key_v1";
    private static final String PREFIX = "enc_v1:";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LEN_BYTES = 12;
    private static final int TAG_LEN_BITS = 128;

    private KeyStoreHelper() {
    }

    /**
     * Returns null on any keystore or key generation error, which encrypt and decrypt treat as
     * having no key. The key is limited to GCM without padding, matching TRANSFORMATION, so any
     * other cipher mode would fail at init.
     */
    private final SecretKey getOrCreateKey() {
        try {
            KeyStore ks = KeyStore.getInstance(KEYSTORE_PROVIDER);
            // The AndroidKeyStore must be loaded before it can be queried, and it takes no stream
            // or password.
            ks.load(null);
            Key existing = ks.getKey(KEY_ALIAS, null);
            if (existing instanceof SecretKey) {
                return (SecretKey)existing;
            }

            KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER);
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
            ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build();
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(spec, "build(...)");
            kg.init(spec);
            return kg.generateKey();
        } catch (Exception e) {
            return null;
        }
    }

    public final String encrypt(String plaintext) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(plaintext, "plainText");
        // Empty input maps to empty output without touching the keystore.
        if (plaintext.length() == 0) {
            return "";
        }
        SecretKey key = this.getOrCreateKey();
        if (key == null) {
            // Without a key the value comes back as plaintext with no prefix, so decrypt later
            // returns it unchanged.
            return plaintext;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The keystore supplies a fresh IV each time, and decrypt expects
            // it to be 12 bytes.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] iv = cipher.getIV();
            byte[] bytes = plaintext.getBytes(kotlin.text.Charsets.UTF_8);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            byte[] encrypted = cipher.doFinal(bytes);
            byte[] combined = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, combined, 0, iv.length);
            System.arraycopy(encrypted, 0, combined, iv.length, encrypted.length);
            // NO_WRAP: no line breaks. Example: a 5-byte input gives 12 + 5
            // + 16 = 33 bytes, which is 44 Base64 characters.
            return PREFIX + Base64.encodeToString(combined, Base64.NO_WRAP);
        } catch (Exception e) {
            // Any cipher failure also falls back to plaintext, which decrypt likewise returns as
            // it is.
            return plaintext;
        }
    }

    public final String decrypt(String stored) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(stored, "stored");
        if (stored.length() == 0) {
            return "";
        }
        if (!kotlin.text.StringsKt.startsWith(stored, PREFIX, false)) {
            // Values without the prefix are taken as stored in plaintext and returned as they are.
            return stored;
        }
        SecretKey key = this.getOrCreateKey();
        if (key == null) {
            // Unlike encrypt, a missing key here yields an empty string, because a prefixed value
            // cannot be read without the key.
            return "";
        }
        try {
            byte[] allBytes = Base64.decode(kotlin.text.StringsKt.removePrefix(stored, PREFIX), Base64.NO_WRAP);
            // Twelve bytes or fewer means there is no ciphertext at all. Inputs that pass this
            // check but are shorter than the 16-byte tag fail in doFinal and also end as an empty
            // string.
            if (allBytes.length <= IV_LEN_BYTES) {
                return "";
            }
            kotlin.collections.ArraysKt.copyOfRangeToIndexCheck(IV_LEN_BYTES, allBytes.length);
            byte[] iv = Arrays.copyOfRange(allBytes, 0, IV_LEN_BYTES);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(iv, "copyOfRange(...)");
            kotlin.collections.ArraysKt.copyOfRangeToIndexCheck(allBytes.length, allBytes.length);
            byte[] encryptedWithTag = Arrays.copyOfRange(allBytes, IV_LEN_BYTES, allBytes.length);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(encryptedWithTag, "copyOfRange(...)");
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The tag length must match the 128 bits used when encrypting; a different key,
            // altered bytes or bad Base64 all throw and end in the empty-string catch.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LEN_BITS, iv));
            byte[] decrypted = cipher.doFinal(encryptedWithTag);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(decrypted, "doFinal(...)");
            return new String(decrypted, kotlin.text.Charsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    public final boolean isEncrypted(String value) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(value, "value");
        return kotlin.text.StringsKt.startsWith(value, PREFIX, false);
    }
}
