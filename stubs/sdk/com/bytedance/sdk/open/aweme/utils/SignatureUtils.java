// Stand-in for the Douyin OpenSDK's SignatureUtils: checks that an installed package is signed
// with the expected certificate, given as the MD5 (lowercase hex) of the certificate bytes.
package com.bytedance.sdk.open.aweme.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import java.security.MessageDigest;

public final class SignatureUtils {
    private SignatureUtils() {
    }

    public static boolean validateSign(Context context, String packageName, String signature) {
        if (context == null || packageName == null || signature == null) return false;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (info.signatures == null) return false;
            for (Signature certificate : info.signatures) {
                if (signature.equalsIgnoreCase(md5(certificate.toByteArray()))) return true;
            }
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
