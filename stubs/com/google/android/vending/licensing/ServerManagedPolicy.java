/*
 * Stand-in for the licence library's server-managed policy, which is not served. It keeps nothing:
 * the stand-in checker refuses every check.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
	public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
	}
}
