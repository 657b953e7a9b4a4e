/*
 * Tests the SDK's security helpers against the JDK's own crypto: the MD5 helper, the five AES-CBC
 * encrypt variants, the digest of a package's signing certificate, and RSA checking of purchase
 * signatures. Each expected value is computed here with Cipher, MessageDigest or Signature rather
 * than typed in, except the two MD5 strings.
 */
package com.lanlalix.sdk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    private static final String KEY = "0123456789abcdef";
    private static final String IV = "fedcba9876543210";

    @Test
    public void md5IsLowerCaseHexOfTheUtf8Bytes() {
        // The empty string is included so a zero-length input must still give all 32 lower-case
        // hex digits.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Security.MD5(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Security.MD5("abc"));
    }

    @Test
    public void everyEncryptVariantIsAesCbcOfTheSameBytesAndABadKeyGivesNull() throws Exception {
        byte[] encrypted = Security.encryptString2Byte("role 42 bought 60 gems", KEY, IV);
        // The plaintext is 22 UTF-8 bytes; PKCS5 padding fills to the next 16-byte block, so 22
        // becomes 32.
        assertEquals(32, encrypted.length);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8)));
        assertEquals("role 42 bought 60 gems", new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8));

        // BigInteger(1, ...) reads the bytes as a positive number, and %064x pads back to 2 × 32
        // hex digits so leading zero bytes are not lost.
        String hex = String.format("%064x", new BigInteger(1, encrypted));
        assertEquals(hex, Security.encryptString2String("role 42 bought 60 gems", KEY, IV));
        assertEquals(hex, Security.encryptByte2String("role 42 bought 60 gems".getBytes(StandardCharsets.UTF_8), KEY, IV));
        // Decoding with Base64.DEFAULT accepts the text with or without line breaks, so this
        // checks only the bytes.
        assertArrayEquals(encrypted, Base64.decode(Security.encryptString2Base64("role 42 bought 60 gems", KEY, IV), Base64.DEFAULT));
        // A newline, which Base64.DEFAULT would put at the end, must not be in this variant's
        // output.
        assertFalse(Security.encryptByte2Base64("role 42 bought 60 gems".getBytes(StandardCharsets.UTF_8), KEY, IV).contains("\n"));

        // A 9-byte key is no AES key length and an 8-byte IV is not the 16 bytes CBC needs, so
        // both calls fail inside the cipher and must return null.
        assertNull(Security.encryptString2String("x", "short key", IV));
        assertNull(Security.encryptString2Base64("x", KEY, "short iv"));
    }

    @Test
    public void signInfoDigestsThePackagesFirstSignatureAndIsNullWithoutOne() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A package that isn't installed gives null instead of throwing NameNotFoundException.
        assertNull(Security.getSingInfo(app, "com.example.absent", Security.SHA1));
        byte[] cert = {1, 2, 3, 4};
        // The shadow's package info for the app itself is changed, so its single signature is the
        // four bytes above.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(cert)};
        // SHA-1 gives 20 bytes, so %040x yields 40 lower-case hex digits with no separators.
        String sha1 = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA1").digest(cert)));
        assertEquals(sha1, Security.getSingInfo(app, app.getPackageName(), Security.SHA1));
    }

    @Test
    public void purchaseSignaturesAreCheckedWithThePublicKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        // NO_WRAP keeps the X.509-encoded public key on one line, the form the verifier is handed.
        String publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        String data = "{\"orderId\":\"GPA.1\",\"productId\":\"harbingers.gems.60\"}";
        java.security.Signature signer = java.security.Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

        assertTrue(com.lanlalix.sdk.module.billing.Security.verifyPurchase(publicKey, data, signature));
        // Changing the data after signing must make the check fail.
        assertFalse(com.lanlalix.sdk.module.billing.Security.verifyPurchase(publicKey, data.replace("60", "330"), signature));
        // An empty signature gives false rather than an exception.
        assertFalse(com.lanlalix.sdk.module.billing.Security.verifyPurchase(publicKey, data, ""));
        try {
            // A Base64 string that does not parse as a public key must raise IOException, not
            // return false.
            com.lanlalix.sdk.module.billing.Security.verifyPurchase("bm90IGEga2V5", data, signature);
            throw new AssertionError("an unreadable key must be an IOException");
        } catch (IOException expected) {
        }
    }
}
