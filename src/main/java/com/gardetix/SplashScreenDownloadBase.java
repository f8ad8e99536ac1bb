/*
 * Instruction screen for fetching a missing database file. The int in the "problemaBase" extra
 * picks one of three cases: a single v2000 base, a single v3100000 base, or both. The single cases
 * use a one-button layout, and the combined case uses a two-button layout with each button
 * labelled by a file name. Each button opens the matching download link in a browser. The step 2
 * and 3 texts are filled with the file names and the folder to copy them into.
 */
package com.gardetix;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.cifras.DatabaseVersion;
import app.util.SettingsStore;

import com.cydetro.R;

import org.apache.log4j.Logger;

public class SplashScreenDownloadBase extends AppCompatActivity{
    private Button downloadButton;
    private TextView step1Text;
    private TextView step2Text;
    private TextView step3Text;
    private TextView step4Text;
    private TextView step5Text;
    private TextView step6Text;
    private Button downloadButton2;
    private final Logger logger = Logger.getLogger(SplashScreenDownloadBase.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        DatabaseVersion downloadVersion;

        // The case labels are ordinals as sent by the caller, so the mapping holds only while
        // DatabaseVersion declares v2000, v3100000 and v2000_v3100000 in that order. A missing
        // extra or an unknown value falls back to v3100000.
        switch(intent.getIntExtra("problemaBase", DatabaseVersion.v3100000.ordinal())) {
            case 0:
                downloadVersion = DatabaseVersion.v2000;
                break;
            case 1:
                downloadVersion = DatabaseVersion.v3100000;
                break;
            case 2:
                downloadVersion = DatabaseVersion.v2000_v3100000;
                break;
            default:
                downloadVersion = DatabaseVersion.v3100000;
                break;
        }

        if(downloadVersion == DatabaseVersion.v2000 || downloadVersion == DatabaseVersion.v3100000) {
            setContentView(R.layout.layout_procedimento_download_base);

            downloadButton = findViewById(R.id.buttonDownload);
            // Clearing the transformation method shows the button text as written, instead of in
            // the theme's all-caps form.
            downloadButton.setTransformationMethod(null);
        }else if(downloadVersion == DatabaseVersion.v2000_v3100000){
            setContentView(R.layout.layout_procedimento_download_bases);
            downloadButton = findViewById(R.id.buttonDownload);
            downloadButton.setTransformationMethod(null);
            // In the combined layout, the first button carries the v3100000 file name and the
            // second the v2000 one, matching the links their listeners open.
            downloadButton.setText(String.format(getString(R.string.download_base), String.format(getString(R.string.nome_base_v3100000), getPackageName())));
            downloadButton2 = findViewById(R.id.buttonDownloadBase2);
            downloadButton2.setTransformationMethod(null);
            downloadButton2.setText(String.format(getString(R.string.download_base), String.format(getString(R.string.nome_base_v2000), getPackageName())));
            downloadButton2.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.download_base_link_v2000)));
                    startActivity(browserIntent);
                }
            });
        }

        // Effectively final copy, so the anonymous listener below can capture the chosen version.
        final DatabaseVersion edition = downloadVersion;

        downloadButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Uri uri;
                // The combined case shares the v3100000 link with the single v3100000 case, and
                // the v2000 file is reached through downloadButton2.
                if(edition == DatabaseVersion.v2000){
                    uri = Uri.parse(getString(R.string.download_base_link_v2000));
                }else if(edition == DatabaseVersion.v3100000 || edition == DatabaseVersion.v2000_v3100000){
                    uri = Uri.parse(getString(R.string.download_base_link_v3100000));
                }else{
                    uri = null;
                }
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(browserIntent);
            }
        });

        // Both layouts must provide all six step views, because they are looked up and styled
        // whatever the case.
        Typeface boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/san_francisco.otf");

        step1Text = this.findViewById(R.id.textViewPasso1);
        step2Text = this.findViewById(R.id.textViewPasso2);
        step3Text = this.findViewById(R.id.textViewPasso3);
        step4Text = this.findViewById(R.id.textViewPasso4);
        step5Text = this.findViewById(R.id.textViewPasso5);
        step6Text = this.findViewById(R.id.textViewPasso6);

        step1Text.setTypeface(boldTypeface, Typeface.BOLD);
        step2Text.setTypeface(boldTypeface, Typeface.BOLD);
        step3Text.setTypeface(boldTypeface, Typeface.BOLD);
        step4Text.setTypeface(boldTypeface, Typeface.BOLD);
        step5Text.setTypeface(boldTypeface, Typeface.BOLD);
        step6Text.setTypeface(boldTypeface, Typeface.BOLD);

        // Only steps 2 and 3 vary by case. For v2000, the target folder shown is the data
        // directory with the package name appended; the other cases show the data directory alone.
        if(downloadVersion == DatabaseVersion.v2000) {
            step2Text.setText(String.format(getString(R.string.download_base_passo_2), String.format(getString(R.string.nome_base_v2000), getPackageName())));
            step3Text.setText(String.format(getString(R.string.download_base_passo_3), SettingsStore.getDataDirectory(this) + getPackageName()));
        }else if(downloadVersion == DatabaseVersion.v3100000){
            step2Text.setText(String.format(getString(R.string.download_base_passo_2), String.format(getString(R.string.nome_base_v3100000), getPackageName())));
            step3Text.setText(String.format(getString(R.string.download_base_passo_3), SettingsStore.getDataDirectory(this)));
        }else if(downloadVersion == DatabaseVersion.v2000_v3100000){
            step2Text.setText(String.format(getString(R.string.download_base_passo_2_duplo)
                    , String.format(getString(R.string.nome_base_v2000), getPackageName())
                    , String.format(getString(R.string.nome_base_v3100000), getPackageName())));
            step3Text.setText(String.format(getString(R.string.download_base_passo_3_duplo), SettingsStore.getDataDirectory(this)));
        }
    }
}
