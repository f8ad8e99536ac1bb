/*
 * Stand-in for the Google Mobile Ads SDK's RequestConfiguration, under the name and builder method
 * (withTestDeviceIds = setTestDeviceIds) that the app's Application uses; no SDK has these names.
 */
package com.google.android.gms.ads;

import java.util.List;

public class EditionLimits {

    public static class Builder {

        public Builder withTestDeviceIds(List<String> testDeviceIds) {
            return this;
        }

        public EditionLimits build() {
            return new EditionLimits();
        }
    }
}
