package com.lanlalix.sdk.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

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

    /**
     * Hex digest (lower case) of the signature's bytes, e.g. type SHA1 gives 40 hex digits. Null
     * when the digest type is unknown.
     */
    @Java2C
    public static String getSignatureString(Signature sig, String type) {
        MessageDigest digest = getMessageDigest(type);
        if (digest == null) {
            return null;
        }
        return toHex(digest.digest(sig.toByteArray()));
    }

    /**
     * Digest of the package's first signing certificate, or null when the package is not
     * installed or unsigned.
     */
    @Java2C
    public static String getSingInfo(Context context, String packageName, String type) {
        Signature[] signatures = getSignatures(context, packageName);
        if (signatures == null || signatures.length == 0) {
            return null;
        }
        return getSignatureString(signatures[0], type);
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes, e.g. "" gives d41d8cd98f00b204e9800998ecf8427e.
     */
    @Java2C
    public static String MD5(String str) {
        return toHex(getMessageDigest("MD5").digest(getBytes(str)));
    }

    /**
     * The key's UTF-8 bytes are the AES key, so it must be 16, 24 or 32 bytes long.
     */
    @Java2C
    private static SecretKeySpec createKey(String key) {
        return new SecretKeySpec(getBytes(key), "AES");
    }

    @Java2C
    private static IvParameterSpec createIV(String iv) {
        return new IvParameterSpec(getBytes(iv));
    }

    /**
     * The "String" results are lower-case hex, the "Base64" ones Base64 without line breaks. All
     * give null when encryptByte2Byte fails.
     */
    @Java2C
    public static String encryptString2String(String data, String key, String iv) {
        return toHex(encryptByte2Byte(getBytes(data), key, iv));
    }

    @Java2C
    public static String encryptString2Base64(String data, String key, String iv) {
        return toBase64(encryptByte2Byte(getBytes(data), key, iv));
    }

    @Java2C
    public static String encryptByte2String(byte[] data, String key, String iv) {
        return toHex(encryptByte2Byte(data, key, iv));
    }

    @Java2C
    public static String encryptByte2Base64(byte[] data, String key, String iv) {
        return toBase64(encryptByte2Byte(data, key, iv));
    }

    @Java2C
    public static byte[] encryptString2Byte(String data, String key, String iv) {
        return encryptByte2Byte(getBytes(data), key, iv);
    }

    private static String toHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static String toBase64(byte[] bytes) {
        return bytes == null ? null : Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static final String SHA1 = "SHA1";

    /**
     * Returns null when the package is not installed, so callers must check before indexing.
     */
    public static Signature[] getSignatures(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

            return packageInfo.signatures;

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
     * Key and IV are built by createKey and createIV. Any failure returns null instead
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
