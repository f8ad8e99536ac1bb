/*
 * Shows a chord dictionary screen where the user builds a chord from a root note, a bass note, a
 * major or minor choice and a set of extensions, then sees its note names and a drawn diagram.
 * Three spinners and a multi-select spinner feed atualizarAcorde, which reads all current
 * selections, asks ChordBuilder for a voicing, writes the note names and replaces the diagram;
 * each selection listener and the multi-spinner callback call it. reiniciarSelecao fills every
 * spinner and needs the views that onCreate looks up first. The action bar offers reset,
 * instrument change and up navigation, and changing the instrument saves it, deletes the chord
 * database and reopens a screen. On the free plan without a recently verified subscription, a
 * native ad is loaded and later released in onDestroy.
 */
package com.gardetix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.chord.CanvasView;
import app.chord.ChordBuilder;
import app.chord.ChordData;
import app.chord.InstrumentFactory;
import app.chords.data.ChordDatabase;
import app.cifras.AccountPlan;
import app.cifras.ChordType;
import app.cifras.Comparison;
import app.cifras.Instrument;
import app.cifras.NoteName;
import app.purchase.SubscriptionManager;
import app.util.AppUtils;
import app.util.SessionHolder;
import app.util.SettingsStore;

import com.gardetix.modelo.AppEdition;
import com.gardetix.modelo.CurrentHolder;
import com.gardetix.modelo.MultiSpinner;
import com.cydetro.R;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ActionBarDicionarioDinamico extends AppCompatActivity implements MultiSpinner.SelectionCallback {

    /**
     * Holds only the rendered chord image; atualizarAcorde empties it and adds a fresh one on each
     * successful run.
     */
    private RelativeLayout layoutAcordeView;

    private TemplateView nativeAdView;
    /**
     * Null until an ad arrives; kept only so onDestroy can release it.
     */
    private NativeAd loadedNativeAd;

    private Spinner spinnerFundamental;
    private Spinner spinnerBaixo;
    private Spinner spinnerEscala;

    private TextView notasText;
    private TextView formacaoText;
    private TextView fundamentalText;
    private TextView textEscala;

    private TextView textBaixo;

    private MultiSpinner multiSpinner;

    /**
     * Rebuilt by every atualizarAcorde call from the multi-spinner's checked rows, plus the bass
     * note when it differs from the root, so assignments elsewhere last only until the next
     * update.
     */
    private List<ChordType> selectedItems;

    /**
     * Dialog row index: 0 cavaco, 1 teclado, 2 ukulele, 3 violao, or -1 when the current
     * instrument is none of these.
     */
    private int instrumentoSelecionado;

    private final Logger logger = Logger.getLogger(ActionBarDicionarioDinamico.class);

    private void configurarExtras() {

    }

    /**
     * Walks every multi-spinner position and turns the label of each checked row back into a
     * ChordType with AppUtils.parseChordType, keeping list order; returns a new, possibly empty
     * list on each call.
     */
    private List<ChordType> getItensSelecionados() {
        List<ChordType> items = new ArrayList<>();
        for (int i = 0; i < multiSpinner.getItems().size(); i++) {
            if (multiSpinner.isSelected(i)) {
                ChordType chordType = AppUtils.parseChordType(multiSpinner.getItemAtPosition(i).toString());
                items.add(chordType);
            }
        }
        return items;
    }

    /**
     * Position 0 is Maior and position 1 is Menor; atualizarAcorde and the scale listener map
     * exactly these positions to Comparison.maior and Comparison.menor, so reordering the list
     * changes their meaning.
     */
    public void configurarSpinnerEscala() {
        List<String> spinnerArray = new ArrayList<>();
        spinnerArray.add("Maior");
        spinnerArray.add("Menor");

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, spinnerArray) {
            // Both the dropdown rows and the closed view get the asset font so the spinner matches
            // the bold labels set in onCreate; the cast holds because the simple_spinner layouts
            // have a TextView as their root.
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = ((TextView) view);
                Typeface externalFont = Typeface.createFromAsset(getAssets(), "fonts/san_francisco.otf");
                tv.setTypeface(externalFont);
                return view;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv = ((TextView) v);
                Typeface externalFont = Typeface.createFromAsset(getAssets(), "fonts/san_francisco.otf");
                tv.setTypeface(externalFont);
                return v;
            }
        };

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerEscala.setAdapter(adapter);
    }

    /**
     * Builds the extension labels for the multi-spinner; the sus2 and sus4 families appear only
     * for major, so major gives 39 entries and minor 33 (39 minus the six sus labels). Each label
     * is later parsed by AppUtils.parseChordType, so new labels must be in a form it accepts.
     */
    public void preencherAcordes(Comparison escala) {
        List<String> spinnerArray = new ArrayList<>();
        if (escala == Comparison.maior) {
            spinnerArray.add("sus2");
            spinnerArray.add("sus2-");
            spinnerArray.add("sus2+");
        }

        spinnerArray.add("add2");
        spinnerArray.add("add2-");
        spinnerArray.add("add2+");

        if (escala == Comparison.maior) {
            spinnerArray.add("sus4");
            spinnerArray.add("sus4-");
            spinnerArray.add("sus4+");
        }

        spinnerArray.add("add4");
        spinnerArray.add("add4-");
        spinnerArray.add("add4+");

        spinnerArray.add("5");
        spinnerArray.add("5-");
        spinnerArray.add("5+");

        spinnerArray.add("add6");
        spinnerArray.add("add6-");
        spinnerArray.add("add6+");

        spinnerArray.add("7");
        spinnerArray.add("7M");

        spinnerArray.add("9");
        spinnerArray.add("9-");
        spinnerArray.add("9+");

        spinnerArray.add("add9");
        spinnerArray.add("add9-");
        spinnerArray.add("add9+");

        spinnerArray.add("11");
        spinnerArray.add("11-");
        spinnerArray.add("11+");
        spinnerArray.add("add11");
        spinnerArray.add("add11-");
        spinnerArray.add("add11+");

        spinnerArray.add("13");
        spinnerArray.add("13-");
        spinnerArray.add("13+");
        spinnerArray.add("add13");
        spinnerArray.add("add13-");
        spinnerArray.add("add13+");

        spinnerArray.add("°");

        // Passing this registers the activity as the callback, so checking or unchecking rows
        // reaches onSelectionsChanged.
        multiSpinner.setItems(spinnerArray, "Selecione", this);
    }

    /**
     * Requests one native ad with the dictionary ad unit id from resources; loading is
     * asynchronous, and the listener fills the template view when the ad arrives. Exceptions
     * thrown while building or starting the request are logged, not rethrown.
     */
    protected void carregarAnuncio() {
        try {
            NativeAdOptions adOptions = new NativeAdOptions.Builder().build();

            AdLoader TestNativeADLoader = new AdLoader.Builder
                    (this, getString(R.string.admob_native_dicionario))
                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {

                        @Override
                        public void onNativeAdLoaded(NativeAd nativeAd) {
                            try {
                                NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();

                                // Stored before being shown, so onDestroy can still release the ad
                                // if applying it to the template throws.
                                loadedNativeAd = nativeAd;
                                nativeAdView.setStyles(styles);
                                nativeAdView.setNativeAd(nativeAd);
                            } catch (Exception e) {
                                logger.error(e.getMessage(), e);
                            }
                        }
                    }).withAdListener(new AdListener() {

                        @Override
                        public void onAdFailedToLoad(LoadAdError adError) {

                        }
                    }).withNativeAdOptions(adOptions).build();

            AdRequest adRequest = new AdRequest.Builder().build();

            TestNativeADLoader.loadAd(adRequest);

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Opens a non-cancelable single-choice dialog of the four instruments with the current one
     * preselected; only OK applies a change.
     */
    public void mostrarDialogoInstrumento() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.icon48x48);
            builder.setTitle(getString(R.string.instrumento));
            builder.setCancelable(false);
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this,
                    R.layout.item_dialog);
            arrayAdapter.add(getString(R.string.cavaco));
            arrayAdapter.add(getString(R.string.teclado));
            arrayAdapter.add(getString(R.string.ukulele));
            arrayAdapter.add(getString(R.string.violao));

            // Stays -1 when the current instrument matches none of the four rows, so no row starts
            // checked.
            int selecao = -1;

            if (CurrentHolder.getCurrent() == Instrument.cavaco) {
                selecao = 0;
            } else if (CurrentHolder.getCurrent() == Instrument.teclado) {
                selecao = 1;
            } else if (CurrentHolder.getCurrent() == Instrument.ukulele) {
                selecao = 2;
            } else if (CurrentHolder.getCurrent() == Instrument.violao) {
                selecao = 3;
            }

            builder.setNegativeButton(getString(R.string.cancelar),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            // Reset to the preselection on each opening, so pressing OK without tapping a row
            // reapplies the current instrument rather than a choice left from an earlier dialog.
            instrumentoSelecionado = selecao;
            builder.setSingleChoiceItems(arrayAdapter, selecao,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only records the row. Nothing is applied until OK, and Cancel leaves
                            // the current instrument as it was.
                            instrumentoSelecionado = which;
                        }
                    });

            builder.setPositiveButton(getString(R.string.ok),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {

                                // With -1 no branch runs and the instrument is kept, but the steps
                                // below still run.
                                if (instrumentoSelecionado == 0) {
                                    CurrentHolder.setCurrent(Instrument.cavaco);
                                    SettingsStore.setInstrument(Instrument.cavaco, ActionBarDicionarioDinamico.this);
                                } else if (instrumentoSelecionado == 1) {
                                    CurrentHolder.setCurrent(Instrument.teclado);
                                    SettingsStore.setInstrument(Instrument.teclado, ActionBarDicionarioDinamico.this);
                                } else if (instrumentoSelecionado == 2) {
                                    CurrentHolder.setCurrent(Instrument.ukulele);
                                    SettingsStore.setInstrument(Instrument.ukulele, ActionBarDicionarioDinamico.this);
                                } else if (instrumentoSelecionado == 3) {
                                    CurrentHolder.setCurrent(Instrument.violao);
                                    SettingsStore.setInstrument(Instrument.violao, ActionBarDicionarioDinamico.this);
                                }
                                // The chord database is deleted on every OK, even when the same
                                // instrument is chosen again.
                                ChordDatabase.getInstance(ActionBarDicionarioDinamico.this).deleteDatabase();
                                // This screen finishes before the next one starts. For the
                                // keyboard it is reopened with its own intent; otherwise the
                                // session's main activity class is started with CLEAR_TOP, so an
                                // instance already in the task is brought forward and activities
                                // above it are removed.
                                finish();
                                if (CurrentHolder.getCurrent() == Instrument.teclado) {
                                    startActivity(getIntent());
                                } else {
                                    Intent i;
                                    Class<?> editionClass = SessionHolder.getInstance().getSession().getMainActivityClass();

                                    i = new Intent(ActionBarDicionarioDinamico.this, editionClass);
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(i);
                                }
                            } catch (Exception ex) {
                                logger.error(ex.getMessage(), ex);
                            }
                        }
                    });

            builder.show();
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Reads root and bass from their spinners, collects the checked extensions, maps the scale
     * position, builds the voicing and redraws. Any exception, such as a spinner with no selection
     * returning null from getSelectedItem, is caught and logged and the screen keeps its previous
     * state.
     */
    public void atualizarAcorde() {
        try {
            String ftNotaFund = spinnerFundamental.getSelectedItem().toString();
            String ftNotaBaixo = spinnerBaixo.getSelectedItem().toString();

            NoteName fundamental = AppUtils.parseNote(ftNotaFund);
            NoteName notaBaixo = AppUtils.parseNote(ftNotaBaixo);

            Comparison escala;
            selectedItems = getItensSelecionados();

            if (selectedItems == null)
                selectedItems = new ArrayList<>();

            // When the bass differs from the root, the bass spinner's label is parsed with
            // parseChordType and appended, so the bass reaches ChordBuilder as one more entry of
            // the type list.
            if (notaBaixo != fundamental)
                selectedItems.add(AppUtils.parseChordType(ftNotaBaixo));

            // Any position other than 0 or 1, such as -1 when nothing is selected, sends a null
            // scale to ChordBuilder.
            if (spinnerEscala.getSelectedItemPosition() == 0)
                escala = Comparison.maior;
            else if (spinnerEscala.getSelectedItemPosition() == 1)
                escala = Comparison.menor;
            else
                escala = null;

            ChordData chord = ChordBuilder.buildVoicing(fundamental, escala, selectedItems);

            // On a null chord the notes text keeps its previous value; the diagram is still
            // rebuilt below.
            if (chord != null) {
                String notas = "";

                for (int i = 0; i < chord.getNotes().size() - 1; i++)
                    notas += AppUtils.noteToString(chord.getNotes().get(i)) + " - ";

                notas = notas + AppUtils.noteToString(chord.getNotes().get(chord.getNotes().size() - 1));
                notasText.setText(notas);
            }

            Point screenSize;
            // Exceto no teclado, o acorde é desenhado como violão
            Instrument instrumentoDesenho = Instrument.teclado;

            // Only the keyboard is drawn as itself; every other instrument is drawn as a violão
            // diagram.
            if (CurrentHolder.getCurrent() == Instrument.teclado)
                screenSize = AppUtils.getScreenSize(this);
            else {
                instrumentoDesenho = Instrument.violao;
                if (CurrentHolder.getCurrent() == Instrument.violao)
                    screenSize = AppUtils.getScreenSize(this);
                else
                    screenSize = AppUtils.getScreenSize(this);
            }

            CanvasView chordView = InstrumentFactory.createPositionedInstrument
                    (instrumentoDesenho, chord, this, screenSize);
            // Clearing first keeps a single diagram on screen; the canvas view is converted into a
            // bitmap view before it is added.
            layoutAcordeView.removeAllViews();
            layoutAcordeView.addView(AppUtils.viewToBitmapView(chordView, this));
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Restores the initial state: empty extension list, both note spinners set up again by
     * AppUtils, the scale spinner rebuilt with Maior at position 0, and the major extension list
     * to match it.
     */
    public void reiniciarSelecao() {
        selectedItems = new ArrayList<>();
        AppUtils.setupNoteSpinner(spinnerFundamental, this);
        AppUtils.setupNoteSpinner(spinnerBaixo, this);
        configurarSpinnerEscala();
        preencherAcordes(Comparison.maior);
    }

    /**
     * Only Resources.NotFoundException is caught here; other failures during setup propagate.
     * Views are looked up before the listeners and reiniciarSelecao use them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Typeface externalFont;

        try {
            setContentView(R.layout.layout_dicionario_dinamico);

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            Resources res = getResources();
            getSupportActionBar().setTitle(res.getString(R.string.dicionario_acorde));

            spinnerFundamental = findViewById(R.id.spinnerFundamental);
            spinnerEscala = findViewById(R.id.spinnerEscala);
            spinnerBaixo = findViewById(R.id.spinnerBaixo);
            notasText = findViewById(R.id.textViewNotas);
            formacaoText = findViewById(R.id.textViewFormacao);
            fundamentalText = findViewById(R.id.textViewFundamental);
            textEscala = findViewById(R.id.textViewEscala);
            textBaixo = findViewById(R.id.textViewBaixo);

            nativeAdView = findViewById(R.id.templateViewNativoDicionario);

            externalFont = Typeface.createFromAsset(getAssets(),
                    "fonts/san_francisco.otf");

            notasText.setTypeface(externalFont, Typeface.BOLD);
            // The note names are computed by atualizarAcorde but hidden by default.
            notasText.setVisibility(View.GONE);

            formacaoText.setTypeface(externalFont, Typeface.BOLD);
            fundamentalText.setTypeface(externalFont, Typeface.BOLD);
            textEscala.setTypeface(externalFont, Typeface.BOLD);
            textBaixo.setTypeface(externalFont, Typeface.BOLD);
            layoutAcordeView = findViewById(R.id.layoutAcordeView);

            multiSpinner = findViewById(R.id.multiSpinner);

            spinnerFundamental.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        // Choosing a root moves the bass to the same position, so by default the
                        // bass equals the root and atualizarAcorde adds no separate bass entry.
                        spinnerBaixo.setSelection(spinnerFundamental.getSelectedItemPosition());
                        atualizarAcorde();
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }

                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            spinnerEscala.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                    try {
                        // The extension list is rebuilt for the chosen scale, so sus entries are
                        // offered only for major.
                        if (spinnerEscala.getSelectedItemPosition() == 0)
                            preencherAcordes(Comparison.maior);
                        else if (spinnerEscala.getSelectedItemPosition() == 1)
                            preencherAcordes(Comparison.menor);

                        selectedItems = new ArrayList<>();
                        atualizarAcorde();
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }

                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            spinnerBaixo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        atualizarAcorde();
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }

                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // Runs after all listeners are attached, so the spinners they watch are already filled
            // with the initial choices.
            reiniciarSelecao();

            configurarExtras();

            // The ad is shown only when both hold: the subscription is not recently verified and
            // the edition's flavor is GRATUITA.
            if (!SubscriptionManager.getInstance().isRecentlyVerified() && AppEdition.getInstance2().getFlavor() == AccountPlan.GRATUITA) {

                nativeAdView.setVisibility(View.VISIBLE);
                carregarAnuncio();

            }
        } catch (Resources.NotFoundException ex) {
            logger.error(ex.getMessage(), ex);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_actionbar_dicionario, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home finishes the screen, refresh resets every selection, and the instrument item opens
        // the instrument dialog; other items go to the superclass.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_refresh) {
            reiniciarSelecao();
            return true;
        } else if (id == R.id.action_instrumento) {
            mostrarDialogoInstrumento();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The selected array is not read; atualizarAcorde queries the multi-spinner directly through
     * isSelected.
     */
    @Override
    public void onSelectionsChanged(boolean[] selected) {
        atualizarAcorde();
    }

    @Override
    protected void onDestroy() {
        // Null when no ad arrived, for example on paid plans or failed loads, so there is nothing
        // to release.
        if (loadedNativeAd != null)
            loadedNativeAd.destroy();
        super.onDestroy();
    }
}
