/*
 * Stand-in for the AdMob native templates' NativeTemplateStyle (the templates are a source module, not
 * published to a registry).
 */
package com.google.android.ads.nativetemplates;

public class NativeTemplateStyle {

    public static class Builder {
        public NativeTemplateStyle build() {
            return new NativeTemplateStyle();
        }
    }
}
