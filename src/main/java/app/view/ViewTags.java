package app.view;

import android.view.View;

public final class ViewTags {

  /**
   * Replaces any value previously stored on this view under the same key.
   */
  public static final void setViewTag(View view, AppLimits appLimits) {
    view.setTag(ViewTagKeys.viewTagKey, appLimits);
  }
}
