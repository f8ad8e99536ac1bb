/*
 * Runs a chord dictionary screen: it lists chord names in a spinner, optionally narrowed by a
 * typed prefix, and for the chosen name shows that chord's fingering variations for the current
 * instrument. One variation is drawn large and all of them appear in a gallery. Loading runs in
 * LoadTask, which has two modes: mode 0 fetches names and hands them to populateSpinner, and mode
 * 1 fetches variations and hands them to showVariations. A spinner selection starts a mode 1 task,
 * so opening or searching chains into variation loading. Tasks register in runningTasks until they
 * finish, and onDestroy cancels any left over. Changing the instrument updates the global
 * CurrentHolder, deletes the chord database and restarts the screen.
 */
package com.gardetix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.gardetix.modelo.AppEdition;
import com.gardetix.modelo.CodeMessagePair;
import com.gardetix.modelo.CurrentHolder;
import com.cydetro.R;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import app.model.ChordSource;

import app.chords.data.ChordDao;
import app.chords.data.ChordDatabase;
import app.chords.data.FourStringVariationDao;
import app.chords.data.SixStringVariationDao;
import app.chords.data.UkuleleVariationDao;
import app.cifras.AccountPlan;
import app.cifras.Instrument;
import app.chord.CanvasView;
import app.chord.InstrumentFactory;
import app.ui.StyleableIds;
import app.purchase.SubscriptionManager;
import app.util.AppUtils;
import app.util.SessionHolder;
import app.util.SettingsStore;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ActionBarDicionario extends AppCompatActivity {

	private EditText filtroEdit;
	private TextView filtroTexto;
	private TextView acordeTexto;
	private Spinner spinnerAcordes;
	private ImageButton imageButtonPesquisarDic;
	private RelativeLayout layoutAcordeView;

	/**
	 * List the gallery renders; VariationAdapter reads it on every getCount and getView call, so
	 * it must be assigned before an adapter is set on the gallery.
	 */
	private List<ChordSource> variations;

	/**
	 * Created once and reused by showToast, so a new message replaces the visible text instead of
	 * queueing another toast.
	 */
	private Toast toast;
	private Context context;
	/**
	 * Index into the instrument dialog list (0 cavaco, 1 teclado, 2 ukulele, 3 violao), or -1 when
	 * the current instrument matches none of them.
	 */
	private int selectedInstrument;
	private TextView instrumentoTexto;
	private Gallery gallery;

	private TextView nomeAcordeTexto;
	private TemplateView nativeAdView;
	private NativeAd loadedNativeAd;
	/**
	 * Holds tasks whose onPreExecute has run but whose onPostExecute has not, so onDestroy can
	 * cancel them and close their progress dialogs.
	 */
	private final List<LoadTask> runningTasks = new ArrayList<>();
	private final Logger logger = Logger.getLogger(ActionBarDicionario.class);

	private void hideKeyboard(){
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the filter field's window token, so filtroEdit must already be bound; it is found
		// in onCreate before the search button exists.
		imm.hideSoftInputFromWindow(filtroEdit.getWindowToken(),0);
	}

	public void adjustGalleryLayout(){
		try{
			LinearLayout layout = findViewById(R.id.layoutGallery);

			Point screenSize = AppUtils.getScreenSize(this);

			// Only a screen width from AppUtils.getScreenSize of at most 320 forces the gallery
			// row to 100 dp high; any wider screen keeps the height from the layout XML.
			if(screenSize.x <= 320){
				// The width stays MATCH_PARENT; only the height is replaced below.
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				layoutParams.height = AppUtils.dpToPixels(100);
				layout.setLayoutParams(layoutParams);
			}
		}
		catch (Exception ex){
			logger.error(ex.getMessage(), ex);
		}
	}

	protected void loadNativeAd(){
		try{
			// The ad unit id comes from a string resource; any exception while building or
			// requesting is logged and the screen continues without an ad.
			AdLoader.Builder builder = new AdLoader.Builder(this, getString(R.string.admob_native_dicionario));

			builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
				@Override
				public void onNativeAdLoaded(NativeAd nativeAd) {
					try {
						NativeTemplateStyle styles = new NativeTemplateStyle.Builder()
								.build();

						// Kept so onDestroy can destroy the ad when the screen goes away.
						loadedNativeAd = nativeAd;
						nativeAdView.setStyles(styles);
						nativeAdView.setNativeAd(nativeAd);
					}
					catch (Exception ex){
						logger.error(ex.getMessage(), ex);
					}
				}
			});

			builder.withAdListener(new AdListener() {
				// Load failures are not handled, so the template view stays visible but empty.
				@Override
				public void onAdFailedToLoad(LoadAdError adError) {

				}
			}).withNativeAdOptions(new NativeAdOptions.Builder()
						 .build()).build()
				   .loadAd(new AdRequest.Builder().build());
		}
		catch (Exception ex){
			logger.error(ex.getMessage(), ex);
		}
	}

	/**
	 * The toast text is computed here from the list size, not taken from the message argument: 1
	 * name gives the singular string, 0 gives the none-found string, and 5 formats the plural
	 * string with 5.
	 */
	public void populateSpinner(String message, List<String> chordList){
		try {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinnerlayout, chordList);
			adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
			spinnerAcordes.setAdapter(adapter);

			spinnerAcordes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
					// Each selection starts a new mode 1 task with the selected name as an exact
					// lookup key, and each task shows its own progress dialog.
					new LoadTask(ActionBarDicionario.this, parent.getItemAtPosition(position).toString(), 1).execute(null, null, null);
				}

				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			if (chordList != null){
				String mensagem = "";

				if (chordList.size() == 1)
					mensagem = getString(R.string.um_acorde_encontrado);
				else if (chordList.size() == 0)
					mensagem = getString(R.string.nenhum_acorde_encontrado);
				else
					mensagem = String.format(getString(R.string.acordes_encontrados), chordList.size());

				showToast(mensagem);
			}

		}
		catch (Exception ex){
			logger.error(ex.getMessage(), ex);
		}
	}

	public void showVariations(final List<ChordSource> listaVariacoes){
		try{
			// Assigned first because the VariationAdapter created below reads this field; a null
			// list leaves the field null and shows nothing, with no toast.
			variations = listaVariacoes;

			String mensagem = "";

			if (listaVariacoes != null){
				if (listaVariacoes.size() > 0){
					// Variation 0 is drawn into the large view as a bitmap, replacing whatever
					// chord was shown before.
					final CanvasView instrumento = InstrumentFactory.createInstrument(CurrentHolder.getCurrent(), listaVariacoes.get(0), this, AppUtils.getScreenSize(this), false);

					if (instrumento != null) {
						layoutAcordeView.removeAllViews();
						layoutAcordeView.addView(AppUtils.viewToBitmapView(instrumento, this));
					}

					gallery.setAdapter(new VariationAdapter(context));

					gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							try {
								// Uses the captured listaVariacoes, so a click indexes the list
								// from this call even if the field is later replaced.
								CanvasView instrumento = InstrumentFactory.createInstrument(CurrentHolder.getCurrent(), listaVariacoes.get(position), context, AppUtils.getScreenSize(ActionBarDicionario.this), false);
								layoutAcordeView.removeAllViews();
								layoutAcordeView.addView(AppUtils.viewToBitmapView(instrumento, ActionBarDicionario.this));
							}
							catch (Exception ex){
								logger.error(ex.getMessage(), ex);
							}
						}
					});

					// Selection, for example by scrolling the gallery, redraws the large view the
					// same way a click does.
					gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
							try {
								CanvasView instrumento = InstrumentFactory.createInstrument(CurrentHolder.getCurrent(), listaVariacoes.get(position), context, AppUtils.getScreenSize(ActionBarDicionario.this), false);
								layoutAcordeView.removeAllViews();
								layoutAcordeView.addView(AppUtils.viewToBitmapView(instrumento, ActionBarDicionario.this));
							}
							catch (Exception ex){
								logger.error(ex.getMessage(), ex);
							}
						}

						public void onNothingSelected(AdapterView<?> parent) {

						}
					});

					// nomeAcordeTexto is only bound in landscape in onCreate, so the same
					// orientation check guards its use here.
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
						nomeAcordeTexto.setText(spinnerAcordes.getSelectedItem().toString());
				}

				if (listaVariacoes.size() == 1)
					mensagem = getString(R.string.uma_variacao_encontrada);
				else if (listaVariacoes.size() == 0){
					// An empty result clears the large view and gives the gallery an empty list,
					// so no stale variations remain from an earlier chord.
					layoutAcordeView.removeAllViews();
					variations = new ArrayList<ChordSource>();
					gallery.setAdapter(new VariationAdapter(context));
					mensagem = getString(R.string.nenhuma_variacao_encontrada);
				}
				else
					mensagem = String.format(getString(R.string.variacoes_encontradas), listaVariacoes.size());

				showToast(mensagem);
			}
		}
		catch (Exception ex){
			logger.error(ex.getMessage(), ex);
			// Failures fall back to a one-off toast through AppUtils rather than the reused toast.
			AppUtils.showToast(getString(R.string.problema_exibir_acorde_variacoes), context);
		}
	}

	public void showInstrumentDialog(){
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.icon48x48);
			// Back cannot dismiss the dialog; only Cancel or OK close it.
			builder.setCancelable(false);
			builder.setTitle(getString(R.string.instrumento));

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.item_dialog);
			int checkIndex = - 1;

			// The order of these four entries must match the index checks above and in the OK
			// handler.
			adapter.add(getString(R.string.cavaco));
			adapter.add(getString(R.string.teclado));
			adapter.add(getString(R.string.ukulele));
			adapter.add(getString(R.string.violao));

			if(CurrentHolder.getCurrent() == Instrument.cavaco)
				checkIndex = 0;
			else if(CurrentHolder.getCurrent() == Instrument.teclado)
				checkIndex = 1;
			else if(CurrentHolder.getCurrent() == Instrument.ukulele)
				checkIndex = 2;
			else if(CurrentHolder.getCurrent() == Instrument.violao)
				checkIndex = 3;

			builder.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			// Starts from the current instrument, so pressing OK without touching the list keeps
			// it; with -1 no branch matches and nothing changes.
			selectedInstrument = checkIndex;
			builder.setSingleChoiceItems(adapter, checkIndex, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					selectedInstrument = which;
				}
			});

			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						// checa item selecionado
						if (selectedInstrument == 0) {
							CurrentHolder.setCurrent(Instrument.cavaco);
							SettingsStore.setInstrument(Instrument.cavaco, context);
						}
						else if (selectedInstrument == 1) {
							CurrentHolder.setCurrent(Instrument.teclado);
							SettingsStore.setInstrument(Instrument.teclado, context);
						}
						else if (selectedInstrument == 2) {
							CurrentHolder.setCurrent(Instrument.ukulele);
							SettingsStore.setInstrument(Instrument.ukulele, context);
						}
						else if (selectedInstrument == 3) {
							CurrentHolder.setCurrent(Instrument.violao);
							SettingsStore.setInstrument(Instrument.violao, context);
						}

						instrumentoTexto.setText(AppUtils.getInstrumentName(context));

						// The database is deleted after the instrument changes, and the screen is
						// then restarted so it is rebuilt.
						ChordDatabase.getInstance(context).deleteDatabase();

						finish();

						// Keyboard goes back to the main activity with CLEAR_TOP; LoadTask has no
						// keyboard variation source, so this screen would show none. Other
						// instruments reopen this activity with its original intent.
						if (CurrentHolder.getCurrent() == Instrument.teclado){
							Intent i = new Intent(ActionBarDicionario.this, SessionHolder.getInstance().getSession().getMainActivityClass());
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(i);
						}
						else{
							Intent intent = getIntent();
							startActivity(intent);
						}
					}
					catch (Exception ex){
						logger.error(ex.getMessage(), ex);
					}
				}
			});
			builder.show();
		}
		catch (Exception ex){
			logger.error(ex.getMessage(), ex);
		}
	}

	/**
	 * The toast is created lazily on the first call; later calls only change its text and show it
	 * again.
	 */
	void showToast(String texto)
	{
		try {
			if (toast == null)
				toast = Toast.makeText(this, texto, Toast.LENGTH_LONG);

			toast.setText(texto);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.show();
		}
		catch (Exception ex){
			logger.error(ex.getMessage(), ex);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try{
			// Any missing resource in this first block aborts the rest of setup, including the
			// first load.
			setContentView(R.layout.layout_dicionario);

			adjustGalleryLayout();

			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);

			getSupportActionBar().setTitle(getResources().getString(R.string.dicionario_acorde));

			// context, filtroEdit and spinnerAcordes are bound before the first task starts
			// because its callbacks use them.
			context = this;

			filtroEdit = findViewById(R.id.editTextFitroDic);
			spinnerAcordes = findViewById(R.id.spinnerAcordes);
		}
		catch (Resources.NotFoundException ex){
			logger.error(ex.getMessage(), ex);
			return;
		}

		try{
			// An empty filter makes the mode 0 task load every chord. Its onPostExecute runs on
			// the main thread after onCreate returns, so the views bound below are ready by then.
			new LoadTask(this, "", 0).execute(null, null, null);
		}
		catch (Exception ex){
			logger.error(ex.getMessage(), ex);
		}

		try{
			layoutAcordeView = findViewById(R.id.layoutAcordeView);
			Typeface font = Typeface.createFromAsset(getAssets(), "fonts/san_francisco.otf");
			filtroTexto = findViewById(R.id.textViewFiltro);
			acordeTexto = findViewById(R.id.textViewAcorde);
			nativeAdView = findViewById(R.id.templateViewNativoDicionario);
			instrumentoTexto = findViewById(R.id.textViewInstrumento);
			instrumentoTexto.setText(AppUtils.getInstrumentName(this));

			filtroTexto.setTypeface(font, Typeface.BOLD);
			acordeTexto.setTypeface(font, Typeface.BOLD);

			// Only the landscape layout is expected to contain the chord name label.
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				nomeAcordeTexto = findViewById(R.id.textViewNomeAcorde);

			gallery = findViewById(R.id.gallery);
			imageButtonPesquisarDic = findViewById(R.id.imageButtonPesquisarDic);

			imageButtonPesquisarDic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						hideKeyboard();

						showToast(getString(R.string.pesquisar_acorde));

						// Searches with the typed text as a prefix; an empty field reloads the
						// full list.
						new LoadTask(ActionBarDicionario.this, filtroEdit.getText().toString(), 0).execute(null, null, null);
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}
				}
			});

			// The ad is shown only when the subscription is not recently verified and the build
			// flavor is the free plan.
			if (!SubscriptionManager.getInstance().isRecentlyVerified() && AppEdition.getInstance2().getFlavor() == AccountPlan.GRATUITA){
				nativeAdView.setVisibility(View.VISIBLE);
				loadNativeAd();
			}
		}
		catch (Resources.NotFoundException ex){
			logger.error(ex.getMessage(), ex);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		this.getMenuInflater().inflate(R.menu.menu_actionbar_dicionario, menu);

		// Refresh is hidden on this screen.
		menu.findItem(R.id.action_refresh).setVisible(false);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Cancelling the shared toast keeps it from outliving the activity.
		if(toast != null)
			toast.cancel();

		if(loadedNativeAd != null)
			loadedNativeAd.destroy();

		for (LoadTask task : runningTasks) {
			// cancel(false) lets a running background step finish but stops onPostExecute from
			// being called, so its progress dialog is dismissed here instead.
			task.cancel(false);
			if (task.progressDialog != null)
				task.progressDialog.dismiss();
		}
		runningTasks.clear();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.action_instrumento:
			{
				showInstrumentDialog();
				return true;
			}
			case android.R.id.home:
			{
				finish();
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Builds a fresh rendered chord view for each gallery position, ignoring convertView. Item and
	 * id are the position itself, and the count is taken from the activity's variations field.
	 */
	public class VariationAdapter extends BaseAdapter {
		// Member variables
		private Context context;
		int backgroundResId;

		public VariationAdapter(Context c) {
			context = c;

			// Reads attribute index 0 of the gallery styleable set, with 1 as the fallback when it
			// is absent; the array is recycled right after.
			TypedArray a = obtainStyledAttributes(StyleableIds.galleryAttributes);
			backgroundResId = a.getResourceId(0, 1);
			a.recycle();
		}

		// Return the number of items in the Adapter
		public int getCount() {
			return variations.size();
		}

		// Return the data item at position
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		// Return the chord view for each variation
		public View getView(int position, View convertView, ViewGroup parent) {
			try{
				final CanvasView instrumento = InstrumentFactory.createInstrument(CurrentHolder.getCurrent(), variations.get(position), ActionBarDicionario.this.context, AppUtils.getScreenSize(ActionBarDicionario.this), true);
				final View bitmapView = AppUtils.viewToBitmapView(instrumento, ActionBarDicionario.this);

				return bitmapView;
			}
			catch (Exception ex){
				logger.error(ex.getMessage(), ex);
			}

			// Reached only when rendering a variation throws.
			return null;
		}
	}

	/**
	 * Runs one load off the main thread. In mode 0 the filter is a name prefix and the result is
	 * chordNames; in mode 1 the filter is an exact chord name and the result is variations. These
	 * fields are written in the background and read in onPostExecute. The task's variations field
	 * is separate from the activity's.
	 */
	public class LoadTask extends AsyncTask<Object, Object, Object> {

		private String filter;
		private int mode;
		private List<String> chordNames;
		private List<ChordSource> variations;
		private ProgressDialog progressDialog;
		private ActionBarDicionario activity;
		private String message;

		public LoadTask(ActionBarDicionario activity, String filter, int mode){
			this.activity = activity;
			this.filter = filter;
			this.mode = mode;
		}

		@Override
		protected Object doInBackground(Object... params) {
			try{
				boolean result = false;

				if (mode == 0){
					ChordDao chordDao = new ChordDao(this.activity);

					List<CodeMessagePair> listCodeMessagePair;

					if (filter.equals(""))
						listCodeMessagePair = chordDao.getAll();
					else{
						// Only a non-empty filter is normalized before the prefix search.
						filter = AppUtils.normalizeDegreeSymbol(filter);
						listCodeMessagePair = chordDao.searchByPrefix(filter);
					}

					chordNames = new ArrayList<>();

					for(CodeMessagePair codeMessagePair : listCodeMessagePair){
						chordNames.add(codeMessagePair.getMessage());
					}

					if(chordNames.size() == 0){
						message = getString(R.string.nenhum_acorde_encontrado);
						result = false;
					}
					else
						result = true;
				}
				else if (mode == 1){
					ChordDao chordDao = new ChordDao(this.activity);
					CodeMessagePair codeMessagePair = chordDao.findByName(filter);

					// An unknown name leaves variations null, so showVariations shows nothing and
					// shows no toast.
					if (codeMessagePair == null)
						result = false;
					else{
						variations = new ArrayList<>();

						// No branch matches teclado, so that instrument gets an empty list and the
						// "no variations" message.
						if (CurrentHolder.getCurrent() == Instrument.cavaco){
							FourStringVariationDao fourStringVariationDao = new FourStringVariationDao(this.activity);
							variations.addAll(fourStringVariationDao.loadVariations(codeMessagePair));
						}
						else if (CurrentHolder.getCurrent() == Instrument.violao){
							SixStringVariationDao sixStringVariationDao = new SixStringVariationDao(this.activity);
							variations.addAll(sixStringVariationDao.loadVariations(codeMessagePair));
						}
						else if (CurrentHolder.getCurrent() == Instrument.ukulele){
							UkuleleVariationDao ukuleleVariationDao = new UkuleleVariationDao(this.activity);
							variations.addAll(ukuleleVariationDao.loadVariations(codeMessagePair));
						}

						result = true;
					}
				}

				return result;
			}
			catch(Exception e){
				logger.error(e.getMessage(), e);
			}

			// On an exception, onPostExecute still runs with whatever fields were set, possibly
			// null.
			return false;
		}

		@Override
		protected void onPostExecute(Object result) {
			try{
				// The task removes itself before any UI work, so onDestroy will not try to cancel
				// it again.
				runningTasks.remove(this);

				if (progressDialog != null)
					progressDialog.dismiss();

				if (mode == 0)
					activity.populateSpinner(message, chordNames);
				else if (mode == 1)
					activity.showVariations(variations);
			}
			catch (Exception ex){
				logger.error(ex.getMessage(), ex);
			}
		}

		@Override
		protected void onPreExecute() {
			// This local message, chosen by mode and by whether the filter is empty, is distinct
			// from the field set in the background.
			String message = null;

			if (mode == 0){
				if (filter.equals(""))
					message = getString(R.string.carregando_acordes_cadastrados);
				else
					message = getString(R.string.carregando_acorde_filtro);
			}
			else if (mode == 1)
				message = getString(R.string.carregando_variacao_acorde);

			progressDialog = ProgressDialog.show(this.activity, getString(R.string.aguarde), message, true);
			// Registered only after its dialog exists, so onDestroy can always dismiss it.
			runningTasks.add(this);
		}
	}
}
