/*
 * Stand-in for Google Play licensing (com.google.android.vending.licensing), whose licence server
 * can't be reached here. The refusing server sends no validity period or retry count for the
 * policy to manage, so the policy keeps nothing.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
