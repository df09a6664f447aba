/*
 * Encrypts and decrypts strings with AESCrypt under a key built from the package name and the
 * install id, so the key changes with the install. Each direction keeps a 10-entry LRU cache keyed
 * by its input, and null or empty input yields null.
 */
package lct.vdispatch.appBase.utils;

import android.content.Context;
import android.text.TextUtils;

import androidx.collection.LruCache;

import com.scottyab.aescrypt.AESCrypt;

import java.security.GeneralSecurityException;

import lct.vdispatch.appBase.App;

public class Encryptor {
    private static final LruCache<String, String> sEncryptCache = new LruCache<>(10);
    private static final LruCache<String, String> sDecryptCache = new LruCache<>(10);

    public static String encrypt(String plainStr) {
        try {
            if (TextUtils.isEmpty(plainStr)) return null;
            String cached = sEncryptCache.get(plainStr);
            if (cached != null) {
                return cached;
            }
            String result = AESCrypt.encrypt(getKey(), plainStr);
            sEncryptCache.put(plainStr, result);
            return result;
        } catch (GeneralSecurityException ex) {
            return plainStr;
        }
    }

    public static String decrypt(String encryptedStr) {
        try {
            if (TextUtils.isEmpty(encryptedStr)) return null;
            String cached = sDecryptCache.get(encryptedStr);
            if (cached != null) {
                return cached;
            }
            String result = AESCrypt.decrypt(getKey(), encryptedStr);
            sDecryptCache.put(encryptedStr, result);
            return result;
        } catch (GeneralSecurityException ex) {
            return encryptedStr;
        }
    }

    private static String getKey() {
        Context ctx = App.getAppContext();
        // The key is the hash of this combined string plus a fixed suffix; because the install id
        // is stored, the same key comes back on every call and launch.
        String raw = ctx.getPackageName() + "&^&%" + DeviceUtils.getInstallID(ctx);
        return String.valueOf(raw.hashCode()) + "!@#*^%$";
    }
}
