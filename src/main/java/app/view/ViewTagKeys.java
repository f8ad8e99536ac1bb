/*
 * Exposes one int key taken from the generated R.id.view_tag_key resource.
 */
package app.view;

import com.cydetro.R;

public final class ViewTagKeys {

  public static final int viewTagKey = R.id.view_tag_key;
}
