/*
 * Stand-in for the Android Market licensing library's checker. There is no licence server here:
 * the check always refuses.
 */
package com.android.vending.licensing;

public class LicenseChecker {
	public void checkAccess(LicenseCheckerCallback callback) {
		callback.dontAllow();
	}

	public void onDestroy() {
	}
}
