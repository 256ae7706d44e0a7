package com.calvonex.zwf.autonolibrary.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads the museum access points' numbers: an SSID is two prefix characters plus the Base64 of
 * DES/ECB/PKCS5Padding ciphertext without its final "=". Only plaintexts of up to 7 bytes (numbers
 * of up to 7 digits) fit: they encrypt to 8 bytes, whose 12-character Base64 ends in exactly one "=".
 */
public class DesUtil {

    /**
     * The DES key is the first 8 characters of the BSSID, lower-cased and without colons
     * ("AC:12:34:56:78:9A" gives "ac123456"), as ASCII bytes.
     */
    public static String genKeyByBSSID(String bssid) {
        return bssid.replace(":", "").toLowerCase(Locale.US).substring(0, 8);
    }

    public static String decrypt(String text, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.US_ASCII), "DES"));
        byte[] plain = cipher.doFinal(Base64.decode(text, Base64.DEFAULT));
        return new String(plain, StandardCharsets.UTF_8);
    }
}
