/*
 * Checks that the two encodings round-trip. DES works under a key derived from a timestamp or
 * under a fixed key. AuthCodeUtil decodes only with the same key and only before its expiry.
 */
package com.nornezo.authcode;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The encodings the config and register requests rest on: DES with its time key, and AuthCode. */
public class AuthCodeTest {

    @Test
    public void desRoundTripsWithTheTimeKeyAndTheLongerRegisterKey() throws Exception {
        long t = 1765432109876L;
        // Worked example: t = 1765432109876 gives t % 10 = 6, so the key is "1", then MD5
        // characters 6 to 11, then "6", for eight characters in all.
        String key = DES.getTimeKey(t);
        // First digit, six hex characters of MD5(t) from index t % 10, last digit.
        assertEquals("1" + MD5.getMD5("1765432109876").substring(6, 12) + "6", key);
        String body = "{\"body\":{\"identifier\":\"com.nornezo.hdnews\"}}";
        String sealed = DES.encryptDES(key, body);
        assertNotEquals(body, sealed);
        assertEquals(body, DES.decryptDES(key, sealed));
        assertEquals(body, DES.decryptDES("YOUR_ACCESS_TOKEN", DES.encryptDES("YOUR_ACCESS_TOKEN", body)));
    }

    @Test
    public void authCodeReadsBackOnlyWithItsKeyAndBeforeItExpires() throws Exception {
        String sealed = AuthCodeUtil.authCode("{\"code\":\"ok\"}", "YOUR_AUTH_KEY", AuthCodeUtil.OPERATION_ENCODE_NAME);
        assertEquals("{\"code\":\"ok\"}", AuthCodeUtil.authCode(sealed, "YOUR_AUTH_KEY", AuthCodeUtil.OPERATION_DECODE_NAME));
        // A wrong key yields an empty string rather than an exception.
        assertEquals("", AuthCodeUtil.authCode(sealed, "ANOTHER_KEY", AuthCodeUtil.OPERATION_DECODE_NAME));

        int expiry = AuthCodeUtil.EXPIRE_TIME;
        // EXPIRE_TIME is a mutable static, so the test shortens it here and the finally block
        // restores it for later tests.
        AuthCodeUtil.EXPIRE_TIME = 1;
        try {
            String shortLived = AuthCodeUtil.authCode("soon gone", "YOUR_AUTH_KEY", AuthCodeUtil.OPERATION_ENCODE_NAME);
            assertEquals("soon gone", AuthCodeUtil.authCode(shortLived, "YOUR_AUTH_KEY", AuthCodeUtil.OPERATION_DECODE_NAME));
            // Sleeps past the one-unit lifetime, after which the same decode reports expiry with
            // an empty string.
            Thread.sleep(2100);
            assertEquals("", AuthCodeUtil.authCode(shortLived, "YOUR_AUTH_KEY", AuthCodeUtil.OPERATION_DECODE_NAME));
        } finally {
            AuthCodeUtil.EXPIRE_TIME = expiry;
        }
        assertTrue(sealed.length() > 4);
    }
}
