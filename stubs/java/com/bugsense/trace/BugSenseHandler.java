// Stand-in for the BugSense crash-report service (not served by any registry): it reports nothing.
package com.bugsense.trace;

import android.content.Context;

public class BugSenseHandler {
	public static void initAndStartSession(Context context, String apiKey) {
	}
}
