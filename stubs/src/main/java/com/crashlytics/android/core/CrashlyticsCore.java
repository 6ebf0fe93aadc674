/*
 * STAND-IN (not the real Crashlytics SDK): the crash-reporting service is not rebuilt. The core
 * kit and its builder record nothing and send nothing.
 */
package com.crashlytics.android.core;

import io.fabric.sdk.android.Kit;

public class CrashlyticsCore extends Kit {

    public static class Builder {
        public Builder disabled(boolean disabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
