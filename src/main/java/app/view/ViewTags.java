/*
 * Stores a SettingsStore on a View as a keyed tag under ViewTagKeys.viewTagKey.
 */
package app.view;

import android.view.View;

import app.util.SettingsStore;

public final class ViewTags {

  public static final void setViewTag(View view, SettingsStore appLimits) {
    view.setTag(ViewTagKeys.viewTagKey, appLimits);
  }
}
