/*
 * Stand-in for the licence library's policy, which is not served: the reasons a check answers with.
 */
package com.google.android.vending.licensing;

public interface Policy {
	int LICENSED = 1;
	int NOT_LICENSED = 2;
	int RETRY = 3;
}
