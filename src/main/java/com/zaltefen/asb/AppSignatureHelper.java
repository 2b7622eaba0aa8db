package com.zaltefen.asb;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app's SMS hash for each of its signatures: the first 9 bytes of SHA-256 over the package
 * name, a space and the signature, in Base64 (11 characters).
 */
public class AppSignatureHelper extends ContextWrapper {

    public AppSignatureHelper(Context context) {
        super(context);
    }

    public ArrayList<String> getAppSignatures() {
        ArrayList<String> hashes = new ArrayList<>();
        try {
            Signature[] signatures = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            for (Signature signature : signatures) {
                byte[] d = MessageDigest.getInstance("SHA-256").digest((getPackageName() + " " + signature.toCharsString()).getBytes("UTF-8"));
                hashes.add(Base64.encodeToString(Arrays.copyOf(d, 9), Base64.NO_PADDING | Base64.NO_WRAP).substring(0, 11));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hashes;
    }
}
