/*
 * STAND-IN (not the real Fabric SDK): the crash-reporting service is not rebuilt. with(...) starts
 * nothing, records nothing and sends nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Kit... kits) {
    }
}
