package com.brivibex.library.billing;

import android.text.TextUtils;
import android.util.Base64;

import com.brivibex.library.utils.BriviBexLog;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the signature that comes with a purchase against the app's public key.
 */
public class Security {
    private static final String TAG = "BillingSecurity";

    /**
     * True only when signature is the SHA1withRSA signature of signedData under the X.509 public
     * key given in Base64.
     */
    public static boolean verifyPurchase(String signedData, String signature, String base64PublicKey) {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(base64PublicKey)) {
            BriviBexLog.Debug(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            if (verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
                return true;
            }
            BriviBexLog.Debug(TAG, "Signature verification failed.");
        } catch (Exception e) {
            BriviBexLog.Debug(TAG, "Signature verification failed: " + e);
        }
        return false;
    }
}
