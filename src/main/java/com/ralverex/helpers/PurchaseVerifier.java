/*
 * Checks a purchase's signature against the app's public key.
 */
package com.ralverex.helpers;

import android.util.Base64;

import com.android.billingclient.api.Purchase;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public final class PurchaseVerifier {

    private PurchaseVerifier() {}

    /**
     * Checks the store's RSA signature of the purchase's original JSON against the Base64 public
     * key. An empty key, a malformed one or a bad signature gives false.
     */
    public static boolean verify(Purchase purchase, String base64PublicKey) {
        if (base64PublicKey == null || base64PublicKey.isEmpty())
            return false;
        try {
            // SHA1withRSA hashes the signed bytes with SHA-1 and checks them with the RSA key; the
            // key must be an X.509-encoded public key.
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT))));
            signature.update(purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
