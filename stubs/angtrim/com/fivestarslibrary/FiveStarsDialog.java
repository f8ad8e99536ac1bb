/*
 * Stand-in for the "rate this app" dialog of the Android Five Stars Library (published only on JitPack,
 * which no registry here serves): FiveStarsDialog(Context, supportEmail) with setRateText, setTitle,
 * setForceMode, setUpperBound and showAfter. It counts the calls to showAfter and, once they reach the
 * given number, asks for one to five stars: a rating at or above the upper bound opens the app's store
 * page (at once in force mode), a lower one writes to the support address. "OK" and "Never" end the
 * asking; "Not now" starts the count again.
 */
package angtrim.com.fivestarslibrary;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class FiveStarsDialog {

    private static final String PREFERENCES = "rating_dialog";
    private static final String DISABLED = "disabled";
    private static final String ACCESSES = "accesses";

    private final Context context;
    private final String supportEmail;
    private final SharedPreferences preferences;
    private String rateText;
    private String title;
    private boolean forceMode;
    private int upperBound = 4;
    private AlertDialog dialog;

    public FiveStarsDialog(Context context, String supportEmail) {
        this.context = context;
        this.supportEmail = supportEmail;
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public FiveStarsDialog setRateText(String rateText) {
        this.rateText = rateText;
        return this;
    }

    public FiveStarsDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public FiveStarsDialog setForceMode(boolean forceMode) {
        this.forceMode = forceMode;
        return this;
    }

    public FiveStarsDialog setUpperBound(int upperBound) {
        this.upperBound = upperBound;
        return this;
    }

    public void showAfter(int numberOfAccesses) {
        if (preferences.getBoolean(DISABLED, false)) {
            return;
        }
        int accesses = preferences.getInt(ACCESSES, 0) + 1;
        preferences.edit().putInt(ACCESSES, accesses).apply();
        if (accesses >= numberOfAccesses) {
            show();
        }
    }

    private void show() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(context);
        text.setText(rateText);
        final RatingBar ratingBar = new RatingBar(context);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1);
        layout.addView(text);
        layout.addView(ratingBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                if (forceMode && rating >= upperBound) {
                    dialog.dismiss();
                    rate(rating);
                }
            }
        });
        dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(layout)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        rate(ratingBar.getRating());
                    }
                })
                .setNeutralButton("Not now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        preferences.edit().putInt(ACCESSES, 0).apply();
                    }
                })
                .setNegativeButton("Never", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        preferences.edit().putBoolean(DISABLED, true).apply();
                    }
                })
                .show();
    }

    private void rate(float rating) {
        preferences.edit().putBoolean(DISABLED, true).apply();
        Intent intent;
        if (rating >= upperBound) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        } else {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + supportEmail));
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no store or mail app on this device: nothing more to do
        }
    }
}
