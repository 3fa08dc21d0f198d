package com.ea.nimble.mtx.googleplay.billing;

import android.util.Base64;

import com.ea.nimble.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that a purchase's data was signed by Google Play with the app's key: the Base64 public
 * key is an X.509 RSA key, the signature SHA1withRSA over the purchase's JSON.
 */
class Security {
    private static final String LOG_TITLE = "BillingSecurity";

    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (signedData == null || signedData.isEmpty() || signature == null || signature.isEmpty()) {
            Log.Helper.LOGES(LOG_TITLE, "Purchase data or signature missing");
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.Helper.LOGES(LOG_TITLE, "Purchase signature not verified: %s", e);
            return false;
        }
    }
}
