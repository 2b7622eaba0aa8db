package com.zaltefen.asb;

import android.provider.Settings;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashing, the AES-128 cipher of the stored app password, and small text helpers.
 */
public class Enkrip {

    public static String MD5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // key and iv are the given strings cut or padded with zero bytes to 16 bytes
    private static Cipher cipher(int mode, String key, String iv) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(Arrays.copyOf(key.getBytes("UTF-8"), 16), "AES"),
                new IvParameterSpec(Arrays.copyOf(iv.getBytes("UTF-8"), 16)));
        return c;
    }

    public static String encryptAES128(String text, String key, String iv) {
        try {
            return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String decryptAES128(String text, String key, String iv) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(Base64.decode(text, Base64.NO_WRAP)), "UTF-8");
    }

    public static String getAndroidID() {
        return Settings.Secure.getString(trx.con.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String StringReserve(String s) {
        return new StringBuilder(s).reverse().toString();
    }

    /** An amount in rupiah shown in the chosen currency: divided by setting.kurs, after setting.simbolkurs. */
    public static String toCurencyConvert(double rupiah) {
        return setting.simbolkurs + SparateThousands.getDecimalFormattedString(String.valueOf(rupiah / setting.kurs));
    }
}
