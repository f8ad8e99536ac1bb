/*
 * Locks an activity to one of the two portrait orientations, chosen from the display's current
 * rotation. adjustOrientationIfLandscape checks the rotation first and delegates to
 * adjustOrientation only when the display is turned sideways.
 */
package com.gardetix.modelo;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.Surface;
import android.view.WindowManager;

import org.apache.log4j.Logger;

public class OrientationHelper {

    private static final Logger logger = Logger.getLogger(OrientationHelper.class);

    public static void adjustOrientation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        // Rotation 0 and 90 map to portrait, and 180 and 270 fall to reverse portrait; for
        // example, a display reporting 270 gets SCREEN_ORIENTATION_REVERSE_PORTRAIT.
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        }
    }

    /**
     * Returns true only when the display reports rotation 90 or 270 and the lock was applied. Any
     * exception is logged and yields false.
     */
    public static boolean adjustOrientationIfLandscape(Activity activity) {
        boolean isLandscape = false;

        try {
            WindowManager windowManager = (WindowManager) activity.getSystemService(android.content.Context.WINDOW_SERVICE);
            int orientation = windowManager.getDefaultDisplay().getOrientation();

            // Only 90 and 270 pass here, so the delegated call picks portrait for 90 and reverse
            // portrait for 270.
            if (orientation != Surface.ROTATION_0 && (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270)) {
                adjustOrientation(activity);
                isLandscape = true;
            }

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return isLandscape;
    }
}
