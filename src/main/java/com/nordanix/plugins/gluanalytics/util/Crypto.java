package com.nordanix.plugins.gluanalytics.util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
    /**
     * HMAC-SHA256 of in[ofs, ofs + len) under key, written as 32 bytes into out from outOfs.
     */
    public static void hmacSHA256(byte[] in, int ofs, int len, byte[] key, byte[] out, int outOfs)
            throws InvalidKeyException, NoSuchAlgorithmException, ShortBufferException {
        final Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        mac.update(in, ofs, len);
        mac.doFinal(out, outOfs);
    }
}
