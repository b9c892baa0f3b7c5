/*
 * Stand-in for Google Play licensing (com.google.android.vending.licensing), whose licence server
 * can't be reached here. The refusing server gives no response to cache, so the obfuscator that
 * would hide a cached response has nothing to hide and keeps nothing.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
