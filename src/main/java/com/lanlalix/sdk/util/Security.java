package com.lanlalix.sdk.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Security {
    /**
     * AES in CBC mode, so the IV passed to encryptByte2Byte must be 16 bytes. PKCS5 padding rounds
     * output up to whole 16-byte blocks, e.g. a 20-byte input gives 32 bytes.
     */
    private static final String CipherMode = "AES/CBC/PKCS5Padding";

    /**
     * These are implemented in a native library. Calling any of them before that library is loaded
     * throws UnsatisfiedLinkError.
     */
    public static native String getCode();

    public static native String getSha1();

    @Java2C
    public static native String getSignatureString(Signature sig, String type);

    @Java2C
    public static native String getSingInfo(Context context, String packageName, String type);

    @Java2C
    public static native String MD5(String str);

    @Java2C
    private static native SecretKeySpec createKey(String key);

    @Java2C
    private static native javax.crypto.spec.IvParameterSpec createIV(String iv);

    @Java2C
    public static native String encryptString2String(String data, String key, String iv);

    @Java2C
    public static native String encryptString2Base64(String data, String key, String iv);

    @Java2C
    public static native String encryptByte2String(byte[] data, String key, String iv);

    @Java2C
    public static native String encryptByte2Base64(byte[] data, String key, String iv);

    @Java2C
    public static native byte[] encryptString2Byte(String data, String key, String iv);

    public static final String SHA1 = "SHA1";

    /**
     * Returns null when the package is not installed, so callers must check before indexing.
     */
    public static Signature[] getSignatures(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

            Signature[] signatures = packageInfo.signatures;

            return signatures;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static MessageDigest getMessageDigest(String type) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance(type);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return digest;
    }

    private static byte[] getBytes(String src) {
        try {
            return src.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Key and IV are built by the native createKey and createIV. Any failure returns null instead
     * of throwing, e.g. a bad key length, a bad IV or a missing cipher.
     */
    public static byte[] encryptByte2Byte(byte[] data, String key, String iv){
        try {
            SecretKeySpec skeySpec = createKey(key);
            Cipher cipher = Cipher.getInstance(CipherMode);
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, createIV(iv));

            return cipher.doFinal(data);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Puts through an unchecked generic signature. The map's own rules apply to null keys and to
     * replacing an existing key.
     */
    public static <K, V> void mapPut(Map<K, V> map, K k, V v){
        map.put(k, v);
    }
}
