package com.android.vending.billing.util;

import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks of purchase data signed by the store with the app's RSA key.
 */
public class Security {
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * True only if the base64 signature of signedData is valid for the app's base64 X.509 RSA key.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(key);
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Detects purchases made up by a license/billing emulator: the signature check accepts data
     * that was not signed (a patched verifier), or the data is not a store purchase with a token.
     */
    public static boolean isLVLEmulationDetected(String base64PublicKey, String signedData, String signature) {
        if (verifyPurchase(base64PublicKey, signedData + " ", signature)) {
            return true;
        }
        try {
            return TextUtils.isEmpty(new JSONObject(signedData).optString("purchaseToken"));
        } catch (JSONException e) {
            return true;
        }
    }
}
