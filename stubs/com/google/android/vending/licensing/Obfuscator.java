/*
 * Stand-in for the licence library's obfuscator interface, which is not served.
 */
package com.google.android.vending.licensing;

import java.security.GeneralSecurityException;

public interface Obfuscator {
	String obfuscate(String original, String key);

	String unobfuscate(String obfuscated, String key) throws GeneralSecurityException;
}
