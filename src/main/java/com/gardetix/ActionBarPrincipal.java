/*
 * Runs the app's main screen: a pager of three fragments supplied by the current session, switched
 * through action-bar items while the tab strip itself is hidden, plus a side drawer whose entries
 * are built in onCreate and dispatched by id in onDrawerItemSelected. Most drawer entries open
 * dialogs that read and write preferences through SettingsStore, or start backup, import, export
 * and data-migration flows. On Android 11 and later, file work goes through the system document
 * picker: a request code is chosen when the picker starts, onActivityResult branches on it, and
 * background tasks report back through MessageBus events that update turns into activities or list
 * refreshes. The activity subscribes to MessageBus in onCreate and unsubscribes in onDestroy.
 * Events that arrive while it is paused defer tab selection to onResume, and the exportType field
 * carries the import or export kind chosen in the drawer until a later result or event reads it.
 */
package com.gardetix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.gardetix.modelo.AppEdition;
import com.gardetix.modelo.ExportToUriTask;
import com.gardetix.modelo.ListItem;
import com.gardetix.modelo.MessageBus;
import com.gardetix.modelo.MethodCallSpec;
import com.gardetix.modelo.NavDrawerAdapter;
import com.gardetix.modelo.OrientationHelper;
import com.gardetix.modelo.SectionItem;
import com.gardetix.modelo.SectionPagerAdapter;
import com.gardetix.modelo.NavDrawerItem;
import com.gardetix.modelo.ValueNotifier;
import com.gardetix.modelo.token.Auth;
import com.gardetix.volley.ControlaVolley;
import com.cydetro.R;
import com.altadex.FILE_FILTER;
import com.altadex.FileListerDialog;
import com.altadex.FileListerSaveDialog;
import com.altadex.OnFileSelectedListener;
import com.altadex.OnSaveFileListener;
import com.google.android.material.tabs.TabLayout;
import com.github.amlcurran.showcaseview.ShowcaseView;

import app.data.DatabaseProvider;
import app.util.AppUtils;
import app.purchase.SpinnerUtils;
import app.purchase.SubscriptionManager;
import angtrim.com.fivestarslibrary.FiveStarsDialog;
import androidx.documentfile.provider.DocumentFile;
import com.github.amlcurran.showcaseview.targets.PointTarget;
import app.ui.AssinaturaDialog;
import app.ui.PromocaoDialog;
import app.util.AppConfig;
import app.util.EventLogger;
import app.util.ExitConfirmTask;
import app.util.LanguageManager;
import app.util.SessionHolder;
import app.util.SessionState;
import app.util.SettingsStore;
import app.util.UriDownloadTask;
import app.cifras.AccountPlan;
import app.cifras.AnalyticsEvent;
import app.cifras.AppEvent;
import app.cifras.CopyDestination;
import app.cifras.DataSource;
import app.cifras.DialogType;
import app.cifras.Edition;
import app.cifras.EntityType;
import app.cifras.FavoriteType;
import app.cifras.RefreshType;
import app.cifras.SearchCategory;
import app.cifras.TargetType;
import app.cifras.TransferMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

/**
 * Owns the drawer, the pager and the tab buttons in the action bar. As an Observer it receives
 * MessageBus events in update, so tasks and other screens can drive it by posting events instead
 * of calling it.
 */
public class ActionBarPrincipal<DrawerAdapter> extends AppCompatActivity implements Observer{
	
	/**
	 * Shared by the inner task and by every anonymous listener; the listeners log caught
	 * exceptions here and do not rethrow them.
	 */
	protected final static Logger logger = Logger.getLogger(ActionBarPrincipal.class);
	/**
	 * Set once in onCreate. A stored local stays local, and any other stored search type, servidor
	 * or local_servidor, becomes servidor. A stored local_servidor therefore yields servidor here.
	 * The value reflects the setting at creation time only.
	 */
	protected DataSource storageMode;
	private SectionPagerAdapter pagerAdapter;
	private TabLayout tabLayout;
	private ViewPager viewPager;
	private DrawerLayout drawerLayout;
	protected RecyclerView drawerList;
	private NavDrawerAdapter drawerAdapter;
	/**
	 * Drawer entries in display order. The adapter reports a tapped position; onDrawerItemSelected
	 * looks that position up here and then switches on the entry's id. Actions are therefore bound
	 * to ids, not positions, and entries can be inserted without renumbering the cases.
	 */
	private List<ListItem> menuItems;
	private ActionBarDrawerToggle drawerToggle;
	/**
	 * These menu references are set in onCreateOptionsMenu and stay null until the menu has been
	 * inflated, which is why onTabSelected checks each one for null before changing its icon.
	 */
	protected MenuItem searchItem;
	protected MenuItem pesquisarItem;
	protected MenuItem cifrasItem;
	protected MenuItem ferramentasItem;
	protected MenuItem setlistItem;
	/**
	 * This field and the next hold the row last tapped in the recent-order and favorite-order
	 * dialogs. The single-choice listener writes them, and the OK listener, which fires later,
	 * reads them, so they must outlive the listener call.
	 */
	private Integer recentSortChoice;
	private Integer favoriteSortChoice;
	/**
	 * Reset to copiar each time showMigrateDataDialog opens, so pressing OK without tapping a row
	 * starts a copy.
	 */
	private TransferMode migrationChoice;
	/**
	 * Row last tapped in showSearchModeDialog; its OK listener reads it.
	 */
	private Integer searchModeChoice;
	/**
	 * Static, so that showToast on any instance cancels the toast shown before it, and a new
	 * message replaces the old one instead of waiting behind it.
	 */
	private static Toast lastToast;
	/**
	 * Same object as this, kept for anonymous listeners and the inner task, where this would name
	 * the listener or the task.
	 */
	protected ActionBarPrincipal activity;
	/**
	 * Tip overlay created in update for exibir_dica_pesquisar. While it exists, onDrawerOpened
	 * relabels its button.
	 */
	private ShowcaseView showcaseView;
	/**
	 * Set by onKeyDown only on the first back press (repeat count 0) and consumed by onKeyUp,
	 * which ignores key-ups that were not preceded by such a press.
	 */
	private boolean backPressed;
	/**
	 * Assigned in onCreate, so getInstance returns the most recently created activity of this
	 * class.
	 */
	private static ActionBarPrincipal instance;
	/**
	 * Tab index requested by a MessageBus event while the activity was paused; onResume selects
	 * that tab and clears the field.
	 */
	private Integer pendingTabPosition;
	/**
	 * Within this class, wasPaused is set in onPause and reset only in onCreate, so once the
	 * activity has paused it stays true. The next field, paused, tracks the current state instead.
	 */
	public boolean wasPaused;
	/**
	 * True between onPause and onResume; update reads it to decide whether to switch tabs now or
	 * defer the switch to onResume.
	 */
	private boolean paused;
	/**
	 * Guards the welcome dialog in onCreate and is set once that dialog is shown. It starts false
	 * on every onCreate.
	 */
	private boolean welcomeMessageShown;
	/**
	 * This title and the next work as a pair: actionBarTitle is what onDrawerClosed restores and
	 * is updated by setTitle, and defaultTitle is shown while the drawer is open. Both switch to
	 * the subscription string when onCreate finds a recently verified subscription or when
	 * assinatura_ativa arrives.
	 */
	private CharSequence actionBarTitle;
	private CharSequence defaultTitle;
	/**
	 * Import or export kind chosen in the drawer. It must survive until the document picker
	 * returns (onActivityResult code 3002) or until the bus delivers importar_coff, because both
	 * of those read it.
	 */
	private FavoriteType exportType;

	/**
	 * Shows a prompt that cannot be cancelled; its OK button opens the system create-document
	 * picker with requestCode, and onActivityResult handles the result under the same code. Only
	 * code 3002 (export) also gets a backup button, so the user can run a full backup before
	 * exporting.
	 */
	private void confirmFileExport(String script, String title, final int requestCode) {
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(ActionBarPrincipal.this);
		dlgAlert.setMessage(script)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// createDocument builds the suggested file name from requestCode; the
						// created document comes back to onActivityResult under that same code.
						createDocument(Uri.parse(AppUtils.getAppDataPath(activity)), requestCode);
					}
				});

		if(requestCode == 3002){
			dlgAlert.setNeutralButton(getString(R.string.realizar_backup), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.dismiss();
				startBackup();
			}
		});
		}

		dlgAlert.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
					}
				});
		dlgAlert.setTitle(title);
		dlgAlert.setIcon(R.drawable.icon48x48);
		// Cannot be cancelled, so the user must press a button, and only OK continues the flow.
		dlgAlert.setCancelable(false);
		dlgAlert.show();
	}


	/**
	 * Returns the activity stored in onCreate, or null if no instance has been created yet.
	 */
	public static ActionBarPrincipal getInstance(){
		return instance;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forwards the change to the drawer toggle so its home-button indicator matches the new
		// configuration.
		drawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Moves where the app keeps its data to the second external files directory. The work runs on
	 * a background thread while a progress dialog is shown; doInBackground builds the message, and
	 * onPostExecute shows it on the UI thread.
	 */
	public class DataMigrationTask extends AsyncTask<Object, Object, Object>{
		
		private ProgressDialog progressDialog;
		private Context context;
		private TransferMode migrationMode;
		private String resultMessage;
		
		/**
		 * Private, so only this activity creates the task, from the OK button of
		 * showMigrateDataDialog.
		 */
		private DataMigrationTask(Context context, TransferMode mode){
			this.context = context;
			this.migrationMode = mode;
		}

		/**
		 * Returns true only after a directory on the second storage has been stored; otherwise it
		 * returns false, with resultMessage explaining why. It never returns null, including after
		 * an exception, so onPostExecute can cast the result to Boolean directly.
		 */
		@Override
		protected Boolean doInBackground(Object... objects) {
			try{
				//verificar se esta em um dispositivo tablet/smartphone com multiplos SD cards
				File[] dirs = AppUtils.getExternalFilesDirsSafe(context);
				// dirs[0] is the primary storage. A length of one means there is no second volume,
				// which is reported with the SD-card permission message.
				if (dirs.length > 1) {
					// copiar leaves the old data in place, mover deletes it after the copy, and
					// apontar only records the new directory without copying anything.
					if (migrationMode == TransferMode.copiar){
						File source = new File(SettingsStore.getDataDirectory(context));
						AppUtils.copyFileOrDirectory(source, dirs[1], context);
						// The trailing slash is needed because callers build paths by plain
						// concatenation; for example, sendErrorLog appends "cifrasoffline.log"
						// directly to the stored directory.
						SettingsStore.setDataDirectory(dirs[1] + "/", context);
					}
					else if (migrationMode == TransferMode.mover){
						File source = new File(SettingsStore.getDataDirectory(context));
						AppUtils.copyFileOrDirectory(source, dirs[1], context);
						// The old data is deleted only after copyFileOrDirectory has returned. If
						// the copy throws, the catch below reports an error, the old data stays,
						// and the stored directory is unchanged.
						File oldData = new File(SettingsStore.getDataDirectory(context));
						AppUtils.deleteRecursively(oldData);
						SettingsStore.setDataDirectory(dirs[1] + "/", context);
					}
					else if (migrationMode == TransferMode.apontar){
						SettingsStore.setDataDirectory(dirs[1] + "/", context);
					}
					
					// Resets the database holder so that the next access opens the database from
					// the new directory instead of reusing the one already open.
					DatabaseProvider.getInstance(context).resetInstance();
					SettingsStore.setDataOnSdCard(true, context);
					resultMessage = context.getString(R.string.sucesso_configurar_dados);
					return true;
				}
				else{
					resultMessage = context.getString(R.string.sem_permissao_cartao_sd);
				}
			}
			catch(Exception ex){
				// Any failure, including a partial copy, ends here with false and the error
				// message.
				logger.error(ex.getMessage(), ex);
				resultMessage = context.getString(R.string.erro_mover_dados);
			}
			return false;
		}
		
		@Override  
		protected void onPreExecute() {  
			// Runs on the UI thread before doInBackground, so the dialog is visible before any
			// file is touched.
			progressDialog = ProgressDialog.show(context, getString(R.string.aguarde), getString(R.string.migrar_dados_sd), false);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			if (progressDialog != null){
				progressDialog.dismiss();
			}
			// Only a successful change is broadcast; update turns diretorio_modificado into
			// atualizar_lista so lists reload from the new directory.
			if ((Boolean) result){
				MessageBus.getInstance().notifyEvent(AppEvent.diretorio_modificado);
			}
			AppUtils.showMessageDialog(resultMessage, getString(R.string.migrar_dados_sd), context);
		}
	}
	
	/**
	 * Builds the whole screen inside one try block. An exception part way through is only logged,
	 * and every step after it (drawer, toggle, startup dialogs) is skipped.
	 */
	@Override  
	protected void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);
		try{
			setContentView(R.layout.layout_principal);
			// Fullscreen is applied here and again on every onResume, because onPause clears it.
			getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
			//configura o FragmentManager
			ApplicationCifrasOffline.setFragmentManager(getSupportFragmentManager());
			storageMode = SettingsStore.getSearchType(this) == DataSource.local ? DataSource.local : DataSource.servidor;
			welcomeMessageShown = false;
			paused = false;
			wasPaused = false;
			activity = this;
			// Subscribes to MessageBus events, which arrive in update; onDestroy removes the
			// subscription.
			MessageBus.getInstance().addObserver(this);
			//inicializa o ActionBar e Tabs
			tabLayout = findViewById(R.id.tabLayoutPrincipal);
			viewPager = findViewById(R.id.viewPagerPrincipal);
			// The fragment classes come from the current session. Pages are added in the order the
			// rest of the class relies on: index 0 is navigation, 1 the set list and 2 the tools,
			// matching getTabAt(0..2).
			pagerAdapter = new SectionPagerAdapter(getSupportFragmentManager());
			pagerAdapter.addFragment((Fragment) SessionHolder.getInstance().getSession().getNavegacaoFragmentClass().newInstance(), "NavegacaoFragment");
			pagerAdapter.addFragment((Fragment) SessionHolder.getInstance().getSession().getSetListFragmentClass().newInstance(), "SetListFragment");
			pagerAdapter.addFragment((Fragment) SessionHolder.getInstance().getSession().getFerramentasFragmentClass().newInstance(), "FerramentasFragment");
			viewPager.setAdapter(pagerAdapter);
			// A limit of 3 is at least the two neighbours any of the three pages can have, so no
			// page is destroyed when the user switches tabs.
			viewPager.setOffscreenPageLimit(3);
			tabLayout.setupWithViewPager(viewPager);
			// Mirrors the selected tab in the three action-bar icons: the selected tab gets the
			// light variant and the other two the regular one. onOptionsItemSelected sets the same
			// icons itself when a tab item is tapped.
			tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener(){

				@Override
				public void onTabReselected(TabLayout.Tab tab) {		
				}

				@Override
				public void onTabSelected(TabLayout.Tab tab) {
					try{
						//destaca o icone (claro) da aba selecionada
						if (tabLayout.getTabAt(0).isSelected()){
							if(cifrasItem != null){
								cifrasItem.setIcon(R.drawable.ic_action_cifras_claro);
							}
							if(setlistItem != null){
								setlistItem.setIcon(R.drawable.ic_action_marcacao);
							}
							if(ferramentasItem!=null){
								ferramentasItem.setIcon(R.drawable.ic_action_ferramentas);
							}
						}
						else if (tabLayout.getTabAt(1).isSelected()){
							if(cifrasItem != null){
								cifrasItem.setIcon(R.drawable.ic_action_cifras);
							}
							if(setlistItem != null){
								setlistItem.setIcon(R.drawable.ic_action_marcacao_claro);
							}
							if(ferramentasItem!=null){
								ferramentasItem.setIcon(R.drawable.ic_action_ferramentas);
							}
						}
						else if (tabLayout.getTabAt(2).isSelected()){
							if(cifrasItem != null){
								cifrasItem.setIcon(R.drawable.ic_action_cifras);
							}
							if(setlistItem != null){
								setlistItem.setIcon(R.drawable.ic_action_marcacao);
							}
							if(ferramentasItem!=null){
								ferramentasItem.setIcon(R.drawable.ic_action_ferramentas_claro);
							}
						}
					}
					catch(Exception ex){
						logger.error(ex.getMessage(), ex);
					}
				}

				@Override
				public void onTabUnselected(TabLayout.Tab tab) {
				}				
			});
			// From here on, getInstance returns this activity; update also passes it to
			// AppUtils.showToast.
			instance = this;
			
			//mantem a tela ligada
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// Both titles start as the activity title; later, setTitle changes only
			// actionBarTitle.
			actionBarTitle = defaultTitle = getTitle();
			drawerLayout = findViewById(R.id.drawer);
			drawerList = findViewById(R.id.drawer_list);
			//define a sombra do layout principal sobreposta pelo drawer
			drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
			//constroi o menu do drawer
			menuItems = new ArrayList<ListItem>();

			// The social-network header and entry (ids 31 and 32) are added only for a logged-in
			// user whose network code matches one of the two networks SpinnerUtils provides.
			// Selecting id 32 opens ActionBarDesconectar.
			if (SessionState.getInstance().getUser() != null){
				if ( SessionState.getInstance().getUser().getRedeSocial().getCodigo() == SpinnerUtils.getFacebookNetwork().getCodigo()){
					menuItems.add(SectionItem.create(31,getApplication().getString(R.string.rede_social)));
					menuItems.add(NavDrawerItem.create(32, SessionState.getInstance().getUser().getNome(), R.mipmap.facebook, true, getApplication()));
				}
				else if ( SessionState.getInstance().getUser().getRedeSocial().getCodigo() == SpinnerUtils.getGoogleNetwork().getCodigo()){
					menuItems.add(SectionItem.create(31,getApplication().getString(R.string.rede_social)));
					menuItems.add(NavDrawerItem.create(32, SessionState.getInstance().getUser().getNome(), R.mipmap.google, true, getApplication()));
				}
			}

			//suporte e sobre
			menuItems.add(SectionItem.create(23,getApplication().getString(R.string.suporte)));
			menuItems.add(NavDrawerItem.create(45,getApplication().getString(R.string.enviar_log_erro), R.drawable.ic_enviar, true, getApplication()));
			menuItems.add(NavDrawerItem.create(12,getApplication().getString(R.string.sobre), R.drawable.icon48x48, true, getApplication()));
			//compras/assinatura
			if (AppEdition.getInstance2().getFlavor() == AccountPlan.GRATUITA ){
				menuItems.add(SectionItem.create(34,getApplication().getString(R.string.assinatura_licenca)));
				menuItems.add(NavDrawerItem.create(35,getApplication().getString(R.string.comprar_assinatura), R.drawable.play_store48x48, true, getApplication()));
				menuItems.add(NavDrawerItem.create(36,getApplication().getString(R.string.comprar_licenca), R.drawable.play_store48x48, true, getApplication()));
			}
			//backup
			menuItems.add(SectionItem.create(7,getApplication().getString(R.string.backup)));
			menuItems.add(NavDrawerItem.create(8,getApplication().getString(R.string.realizar_backup), R.drawable.exportar, true, getApplication()));

			menuItems.add(NavDrawerItem.create(9,getApplication().getString(R.string.importar_backup), R.drawable.importar, true, getApplication()));
			//funcionalidades
			menuItems.add(SectionItem.create(10,getApplication().getString(R.string.configuracoes)));
			menuItems.add(NavDrawerItem.create(24,getApplication().getString(R.string.action_ordenar_musicas_favoritas), R.drawable.ic_action_ordenar, true, getApplication()));
			menuItems.add(NavDrawerItem.create(43,getApplication().getString(R.string.action_ordenar_musicas_recentes), R.drawable.ic_action_ordenar, true, getApplication()));
			menuItems.add(NavDrawerItem.create(33,getApplication().getString(R.string.action_modo_exibicao_artistas), R.drawable.ic_action_ordenar, true, getApplication()));
			// The migration entry (id 38) is added only when more than one external storage
			// exists, which is the condition DataMigrationTask needs to find a second directory.
			if (AppUtils.hasMultipleExternalStorage(this)){
				menuItems.add(NavDrawerItem.create(38,getApplication().getString(R.string.migrar_dados_sd), R.drawable.pasta_musica, true, getApplication()));
			}
			menuItems.add(NavDrawerItem.create(39,getApplication().getString(R.string.local_dados), R.drawable.pasta_musica, true, getApplication()));
			menuItems.add(NavDrawerItem.create(40,getApplication().getString(R.string.modo_pesquisa), R.drawable.ic_action_pesquisar, true, getApplication()));
			//iluminacao
			menuItems.add(SectionItem.create(1,getApplication().getString(R.string.iluminacao)));
			menuItems.add(NavDrawerItem.create(2,getApplication().getString(R.string.iluminacao_ligado), R.drawable.ic_action_brightness_medium, true, getApplication()));
			menuItems.add(NavDrawerItem.create(3,getApplication().getString(R.string.iluminacao_liberar), R.drawable.ic_action_brightness_low, true, getApplication()));
			//dicas
			menuItems.add(SectionItem.create(4,getApplication().getString(R.string.dicas)));
			menuItems.add(NavDrawerItem.create(5,getApplication().getString(R.string.mostrar_dicas), R.drawable.ic_action_salvar, true, getApplication()));
			menuItems.add(NavDrawerItem.create(6,getApplication().getString(R.string.nao_mostrar_dicas), R.drawable.ic_action_remove, true, getApplication()));
			//exportar
			menuItems.add(SectionItem.create(13,getApplication().getString(R.string.exportar)));
			//exportacao simples
			menuItems.add(NavDrawerItem.create(16,getApplication().getString(R.string.artistas), R.drawable.favoritos_artista, true, getApplication()));
			// Export entries (15–18) and import entries (19–22) map onto the same four
			// FavoriteType values; the drawer handler stores the chosen value in exportType before
			// starting either flow.
			menuItems.add(NavDrawerItem.create(15,getApplication().getString(R.string.musicas_maiusculo), R.drawable.favoritos_musica, true, getApplication()));
			menuItems.add(NavDrawerItem.create(17,getApplication().getString(R.string.repertorios), R.drawable.repertorio, true, getApplication()));
			menuItems.add(NavDrawerItem.create(18,getApplication().getString(R.string.exportacao_completa), R.drawable.exportar, true, getApplication()));
			//importar
			menuItems.add(SectionItem.create(14,getApplication().getString(R.string.importar)));
			//importacao simples
			menuItems.add(NavDrawerItem.create(20,getApplication().getString(R.string.artistas), R.drawable.favoritos_artista, true, getApplication()));
			menuItems.add(NavDrawerItem.create(19,getApplication().getString(R.string.musicas_maiusculo), R.drawable.favoritos_musica, true, getApplication()));
			menuItems.add(NavDrawerItem.create(21,getApplication().getString(R.string.repertorios), R.drawable.repertorio, true, getApplication()));
			menuItems.add(NavDrawerItem.create(22,getApplication().getString(R.string.importacao_completa), R.drawable.importar, true, getApplication()));

			// The adapter passes back the tapped position, not the id; onDrawerItemSelected
			// resolves the entry through menuItems.
			drawerAdapter = new NavDrawerAdapter(menuItems, new NavDrawerAdapter.OnItemClickListener() {
				@Override
				public void onItemClick(View itemView, int position) {
					onDrawerItemSelected(position);
				}
			});
			LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
			drawerList.setLayoutManager(mLayoutManager);
			drawerList.setItemAnimator(new DefaultItemAnimator());
			drawerList.setAdapter(drawerAdapter);

			//abilita o menu de navegacao do Up e Back da ActionBar
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setIcon(R.mipmap.logo_48x48);
			getSupportActionBar().setDisplayOptions(15);

			// The anonymous subclass swaps the title while the drawer is open and rebuilds the
			// options menu on open and close, so onPrepareOptionsMenu can hide the tab items
			// whenever the drawer is open.
			drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
				public void onDrawerOpened(View view) {
					try{
						getSupportActionBar().setTitle(defaultTitle);
						//fecha TECLADO
						AppUtils.hideKeyboard(drawerList.getWindowToken(),activity);
						//ask tab to recreate new menu
						supportInvalidateOptionsMenu();
						if (showcaseView != null){
							showcaseView.setButtonText(getString(R.string.ok));
						}
					}
					catch(Exception ex){
						logger.error(ex.getMessage(), ex);
					}
				}

				public void onDrawerClosed(View view) {
					getSupportActionBar().setTitle(actionBarTitle);
					supportInvalidateOptionsMenu();
					//dica para acessar a pesquisa a partir da ActionBar na primeira utilizacao da app
					if (SettingsStore.isShowSearchButtonTip(activity)){
						// Targets a point 30 px in from the top-right corner; on a 1080 px wide
						// screen that is (1050, 30).
						Point size = AppUtils.getScreenSize(activity);
						ShowcaseView viewDica = new ShowcaseView.Builder(activity)
								.setTarget(new PointTarget(size.x - 30, 30))
								.setContentTitle(getString(R.string.dica))
								.setContentText(getString(R.string.dica_botao_pesquisa))
								.build();
						viewDica.setHideOnTouchOutside(true);
						SettingsStore.setShowSearchButtonTip(false, activity);
					}
				}
			};
			backPressed = false;	      
			//define o DrawerToggle para o listener do layout do drawer
			drawerLayout.addDrawerListener(drawerToggle);
			//seleciona o primeiro item do menu
			if (savedInstanceState == null) {
				// Position 0 is always a header (id 31 when the social entries were added,
				// otherwise 23), so this call reaches the default branch and only closes the
				// drawer.
				onDrawerItemSelected(0);
				// each fresh start is one access of the app, which the backup reminder counts
				SettingsStore.setAppAccessCount(SettingsStore.getAppAccessCount(this) + 1, this);
			}
			try{
				// Each optional startup dialog has its own try block, so a failure in one does not
				// skip the rest of onCreate.
				AppConfig.getInstance().showWelcomeMessage(this);
			}
			catch(Exception ex){
				logger.error(ex.getMessage(), ex);
			}
			try{
				//exibe a mensagem que pede para o usuario avaliar o app
				new FiveStarsDialog(this, "suporte@app.example")
						.setRateText(getString(R.string.rate_text)) 
						.setTitle(getString(R.string.avalie))
						.setForceMode(true)
						.setUpperBound(5)
						.showAfter(10);	
			}
			catch(Exception ex){
				logger.error(ex.getMessage(), ex);
			}
			
			// welcomeMessageShown is false on every fresh onCreate, so for the free flavor without
			// a recent subscription check this dialog appears each time the activity is created.
			if (!SubscriptionManager.getInstance().isRecentlyVerified() && !welcomeMessageShown && AppEdition.getInstance2().getFlavor() == AccountPlan.GRATUITA){
				//versao gratuita: mostra uma mensagem inicial
				if (AppConfig.getInstance().getWelcomeMessage().isFavorite()){
					// For a favorite welcome message with an update date, the promotion is shown
					// when AppUtils.daysBetween(now, updatedAt) is zero or more. A missing date or
					// a negative difference falls back to the subscription dialog, as does a
					// welcome message that is not a favorite.
					if (AppConfig.getInstance().getWelcomeMessage().getUpdatedAt() != null && AppUtils.daysBetween(new Date(), AppConfig.getInstance().getWelcomeMessage().getUpdatedAt()) >= 0){
						//exibe uma promocao de assinatura para o usuario
						PromocaoDialog.mostrar(getSupportFragmentManager());
					}else{
						AssinaturaDialog.mostrar(getString(R.string.mensagem_teste_app), false, DialogType.mensagem_inicial, getSupportFragmentManager());
					}
				}
				else{
					AssinaturaDialog.mostrar(getString(R.string.mensagem_teste_app), false, DialogType.mensagem_inicial, getSupportFragmentManager());
				}
				welcomeMessageShown = true;					
			}else if (SubscriptionManager.getInstance().isRecentlyVerified()){
				// A recently verified subscription replaces both titles, so the subscription title
				// stays visible whether the drawer is open or closed.
				actionBarTitle = defaultTitle = getString(R.string.assinatura);
				getSupportActionBar().setTitle(actionBarTitle);
				//mostra uma mensagem sobre a assinatura antiga ativa
				if (SubscriptionManager.getInstance().hasActivePurchase() && SettingsStore.isShowOldSubscriptionMessage(activity)){
					AlertDialog.Builder alerta = new AlertDialog.Builder(activity);
					alerta.setMessage(getString(R.string.mensagem_assinatura_antiga_ativa))
							.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									dialog.dismiss();
								}
							});
					alerta.setIcon(R.drawable.icon48x48);
					alerta.setTitle(getString(R.string.assinatura));
					alerta.setCancelable(false);
					//dialog view
					View checkBoxView = View.inflate(this, R.layout.layout_dica, null);
					CheckBox checkBox = checkBoxView.findViewById(R.id.checkboxDica);
					checkBox.setText(getString(R.string.nao_exibir_novamente));
					checkBox.setChecked(false); 
					checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {     
						public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {  
							// The checkbox stores the inverse of its state: checking it saves
							// false, so this message is not shown on later starts.
							SettingsStore.setShowOldSubscriptionMessage(!isChecked, activity);
						}  
					});  
					alerta.setView(checkBoxView);
					alerta.show();
				}

			}
			else if (!SubscriptionManager.getInstance().isRecentlyVerified() && AppEdition.getInstance2().getFlavor() == AccountPlan.GRATUITA ){
				//nenhuma acao
			}			
			
			// Runs after the access count was incremented above, so the current start is already
			// included in the count.
			showBackupReminder();
			//envia mensagem de login do usuario
			EventLogger.getInstance().logEvent(AnalyticsEvent.login, "login");
		}
		catch(Exception ex){
			logger.error(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Looks up the tapped entry and dispatches on its id; after any case, including ids with no
	 * case, the drawer is closed. If an exception is thrown, for example for a position outside
	 * menuItems, it is only logged and the drawer stays open.
	 */
	private void onDrawerItemSelected(int position) {
		try{
		    ListItem item = menuItems.get(position);
		    Intent intent;

			//executa a acao do item selecionado e fecha o drawer
			switch(item.getId()){
			
			case 12:
				//exibir sobre
				intent = new Intent(this, ActionBarSobre.class);
				startActivity(intent);
				break;
			case 45:
				//enviar log de erro por email
				sendErrorLog();
				break;
			case 19:
				//importar musicas
				exportType = FavoriteType.musicas_favoritas;
				startCoffImport(exportType);
				
				break;
			case 20:
				//importar artistas
				exportType = FavoriteType.artistas_favoritos;
				startCoffImport(exportType);
				
				break;
			case 21:
				//importar repertorios
				exportType = FavoriteType.repertorios;
				startCoffImport(exportType);
				
				break;
			case 22:
				//importacao completa
				exportType = FavoriteType.completo;
				startCoffImport(exportType);
				
				break;
			case 9:
				//nova importacao arquivo dcoff
				startDcoffImport();
				
				break;
			case 8:
				//backup
				startBackup();
				
				break;
			case 43:
				//ordenacao das musicas recentes
				showRecentSortDialog();
				
				break;
			case 44:
				//exportar repertorios selecionados
				showExportRepertoriosDialog();
				
				break;
			case 24:
				//ordenacao
				showSortDialog();
				
				break;
			case 33:
				//modo exibicao artistas
				showDisplayModeDialog();
				
				break;
			case 2:
				//iluminacao
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				break;
			case 3:
				//liberar iluminacao
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				
				break;
			case 5:
				//mostrar dicas
				SettingsStore.setShowAllTips(true, this);
				SettingsStore.setShowStorageInfo(true, this);
				break;
			case 6:
				//nao mostrar dicas
				SettingsStore.setShowAllTips(false, this);
				
				break;
			case 37:
				//consultar compras
				SubscriptionManager.getInstance().queryActivePurchases();
				
				break;
			case 35:
				//comprar assinatura
				EventLogger.getInstance().logEvent(AnalyticsEvent.visualizar_assinaturas, "menu principal");
				AppUtils.openMainActivity(this);
				
				break;
			case 15:
				//exportacao simples de musicas favoritas
				exportType = FavoriteType.musicas_favoritas;
				startExport(exportType);
				
				break;
			case 16:
				//exportacao simples de artistas
				exportType = FavoriteType.artistas_favoritos;
				startExport(exportType);
				
				break;
			case 17:
				//exportacao simles de repertorios
				exportType = FavoriteType.repertorios;
				startExport(exportType);
				
				break;
			case 18:
				//exportacao completa
				exportType = FavoriteType.completo;
				startExport(exportType);
				
				break;
			case 11:
				//escolher uma orientacao para a activity, sempre utilizar a selecionada
				showOrientationDialog();
				
				break;
			case 36:
				//comprar licenca
				showLicenseDialog();
				
				break;
			case 38:
				//migrar dados de diretorio
				showMigrateDataDialog();
				break;
			case 39:
				//apontar local dados
				openDataDirectory();
				
				break;
			case 40:
				//exibir dialogo para selecionar modo de pesquisa padrao
				showSearchModeDialog();
				break;				
			case 42:
				//selecionar idioma
				showLanguageDialog();
				break;
			case 32:
				//desconectar usuario da sessão autenticada
				intent = new Intent(this, ActionBarDesconectar.class);
				startActivity(intent);
				break;				
			default:
				break;
			}

		    drawerLayout.closeDrawer( drawerList );
		}
		catch(Exception ex){
			logger.error(ex.getMessage(), ex);
		}
	}	
	
	
    /**
     * Realiza configuracoes referentes a forma de exibicao dos artistas na tela musicas
     */
    private void showDisplayModeDialog(){
    	// Tapping a row applies the choice immediately, because a list set with setAdapter closes
    	// the dialog on tap, and posts atualizar_lista so the lists regroup artists by letter or
    	// by genre.
    	try {
	    	//cria o dialogo de selecao do modo de exibicao
	    	AlertDialog.Builder alerta = new AlertDialog.Builder(this);
	    	alerta.setIcon( R.drawable.icon48x48 );  
	    	alerta.setTitle( getString(R.string.action_modo_exibicao) ); 
			alerta.setCancelable(false);
			//cria o adapter para exibicao da lista
			ArrayAdapter<String> opcoes = new ArrayAdapter<String>(this, R.layout.item_dialog);
			opcoes.add( getString( R.string.por_letras ) );
			opcoes.add( getString( R.string.por_generos ) );
			
			alerta.setNegativeButton( getString( R.string.cancelar ), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int i) {
					//cancela o dialogo
					dialog.dismiss();
				}
			});
			alerta.setAdapter(opcoes, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int i) {
					try{
						switch(i){
							case 0:
								SettingsStore.setArtistDisplayMode(SearchCategory.letra, activity);
								MessageBus.getInstance().notifyEvent(AppEvent.atualizar_lista);
								break;
							case 1:
								SettingsStore.setArtistDisplayMode(SearchCategory.genero, activity);
								MessageBus.getInstance().notifyEvent(AppEvent.atualizar_lista);
								break;
						}
					} catch(Exception ex){
						logger.error(ex.getMessage(), ex);
						showToast( getString( R.string.problema_reordenar_musicas ), false );
					}
				}
			});
			alerta.show();
		} 
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			showToast( getString( R.string.problema_reordenar_musicas ), false );
		}
    }
    
    /**
     * Dialogo utilizado para selecionar o tipo de ordenacao (por artistas ou por musicas)
     */
    public void showSortDialog(){
    	// Preselects the stored order (0 for artist, 1 for song, -1 for none). The choice is saved
    	// only on OK, after which ValueNotifier forces a refresh of the song lists.
    	try {
			//cria o dialogo de selecao da ordenacao
			AlertDialog.Builder alerta = new AlertDialog.Builder(this);
			alerta.setIcon(R.drawable.icon48x48);  
			alerta.setTitle( getString(R.string.action_ordenar) ); 
			alerta.setCancelable(false);
			//cria o adapter para exibicao da lista
			ArrayAdapter<String> opcoes = new ArrayAdapter<String>(this, R.layout.item_dialog);
			opcoes.add(getString( R.string.por_artistas ) );
			opcoes.add(getString( R.string.por_musicas ) );
			//identifica qual o tipo ordenacao que estah selecionado
			int selected = -1;
			if (SettingsStore.getFavoriteSongOrder(activity) == EntityType.artista ){
				selected = 0;
			}
			else if (SettingsStore.getFavoriteSongOrder(activity)  == EntityType.musica ){
				selected = 1;
			}
			alerta.setNegativeButton(getString( R.string.cancelar ), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			alerta.setSingleChoiceItems(opcoes, selected, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					favoriteSortChoice = (Integer) id;
				}
			});
			alerta.setPositiveButton(getString( R.string.ok ), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					try{
						//registra o tipo de ordenacao preferida para exibicao das musicas da lista e atualiza a lista principal de musicas
						if (favoriteSortChoice == 0){
							SettingsStore.setFavoriteSongOrder(EntityType.artista, activity );
						}
						else if(favoriteSortChoice == 1){
							SettingsStore.setFavoriteSongOrder(EntityType.musica, activity );
						}
						// The refresh is requested even when neither branch stored a new order.
						ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_musicas);
					}
					catch(Exception ex){
						logger.error(ex.getMessage(), ex);
					}
				}
			});
			alerta.show();
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
	}
	/**
	 * Follows the same pattern as showSortDialog, with three orders: 0 for access, 1 for artist
	 * and 2 for song. The choice is saved with setRecentOrder and announced on MessageBus as
	 * forcar_refresh_recente, not through ValueNotifier.
	 */
	public void showRecentSortDialog(){
		try {
			//cria o dialogo de selecao da ordenacao das musicas recentes
			AlertDialog.Builder alerta = new AlertDialog.Builder(this);
			alerta.setIcon(R.drawable.icon48x48);
			alerta.setTitle( getString(R.string.action_ordenar) );
			alerta.setCancelable(false);
			//cria o adapter para exibicao da lista
			ArrayAdapter<String> opcoes = new ArrayAdapter<String>(this, R.layout.item_dialog);
			opcoes.add(getString( R.string.acesso ) );
			opcoes.add(getString( R.string.artista ) );
			opcoes.add(getString( R.string.musica ) );
			//identifica qual o tipo ordenacao que estah selecionado
			int selected = -1;
			if (SettingsStore.getRecentOrder(activity) == TargetType.acesso ){
				selected = 0;
			}
			else if (SettingsStore.getRecentOrder(activity)  == TargetType.artista ){
				selected = 1;
			}
			else if (SettingsStore.getRecentOrder(activity)  == TargetType.musica ){
				selected = 2;
			}
			alerta.setNegativeButton(getString( R.string.cancelar ), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			alerta.setSingleChoiceItems(opcoes, selected, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					recentSortChoice = (Integer) id;
				}
			});
			alerta.setPositiveButton(getString( R.string.ok ), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					try{
						//registra o tipo de ordenacao preferida para exibicao das musicas recentes e atualiza a lista
						if (recentSortChoice == 0){
							SettingsStore.setRecentOrder(TargetType.acesso, activity );
						}
						else if(recentSortChoice == 1){
							SettingsStore.setRecentOrder(TargetType.artista, activity );
						}
						else if(recentSortChoice == 2){
							SettingsStore.setRecentOrder(TargetType.musica, activity );
						}
						MessageBus.getInstance().notifyEvent(AppEvent.forcar_refresh_recente);
					}
					catch(Exception ex){
						logger.error(ex.getMessage(), ex);
					}
				}
			});
			alerta.show();
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
	}	
	
    /**
     * Works in two steps: confirming calls OrientationHelper.adjustOrientation, then a second
     * dialog stores whether portrait is forced (yes) or not (no). Declining the first dialog
     * changes nothing.
     */
    public void showOrientationDialog(){
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
		dlgAlert.setMessage(getResources().getString(R.string.manter_orientacao))
			.setPositiveButton(R.string.manter_orientacao, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					//atualiza a preferencia de orientacao utilizada pelo usuario
					OrientationHelper.adjustOrientation(activity);
	                //question if we store orientation portrait or landscape		          								
		    		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);
					dlgAlert.setMessage(getResources().getString(R.string.manter_orientacao))
						.setPositiveButton(R.string.sim, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								//salva a preferencia de orientacao
								SettingsStore.setForcePortrait(true, activity);
							}
						});
					dlgAlert.setNegativeButton(R.string.nao, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								//salva a preferencia de orientacao
								SettingsStore.setForcePortrait(false, activity);
							}
						});
					dlgAlert.setIcon(R.drawable.icon48x48);  
					dlgAlert.setTitle(R.string.configuracao); 
					dlgAlert.setCancelable(false);
					dlgAlert.show();					
				}
			});
		dlgAlert.setNegativeButton(getString(R.string.nao), null);
		dlgAlert.setIcon(R.drawable.icon48x48);  
		dlgAlert.setTitle(R.string.orientacao_tela); 
		dlgAlert.setCancelable(false);
		dlgAlert.show();
    }	
	
	/**
	 * Cancels the previous toast first, so a burst of messages replaces each other instead of
	 * queueing; passing gravidade as true centres the toast vertically.
	 */
	public void showToast(String mensagem, boolean gravidade ){
		cancelToast();
		lastToast = Toast.makeText(getApplicationContext(), mensagem, Toast.LENGTH_LONG);
		if(gravidade){
			lastToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		}
		lastToast.show();	
	}    

    /**
     * Starts the system create-document picker with a suggested name. Codes 2000 and 2001 get a
     * backup name ending in the dcoff extension string, and 3001 and 3002 get a set-list name
     * ending in the coff extension string; both include today's date as an eight-digit yyyyMMdd
     * stamp.
     */
    public void createDocument(Uri pathUri, int requestCode) {
		Intent intent;
    	//abre o intent com atividades do sistema para criar um arquivo no sistema
    	String filename = null;
    	try {
			Calendar calendar = Calendar.getInstance();
			DateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    		if (requestCode == 2000 || requestCode == 2001){
    			filename = "backupCifrasoffLine " + sdf.format(calendar.getTime()) + getString(R.string.extensao_dcoff);
			}
			else if (requestCode == 3001 || requestCode == 3002){
				filename = "setListCifrasoffLine " +  sdf.format(calendar.getTime()) + getString(R.string.extensao_coff);
			}
	    	intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
	    	// A generic binary type lets the picker accept the suggested name with its own
	    	// extension.
	    	intent.setType("application/octet-stream");
	    	intent.addCategory(Intent.CATEGORY_OPENABLE);
	    	intent.putExtra(Intent.EXTRA_TITLE, filename);
	    	// The picker's result returns to onActivityResult under the same requestCode.
	    	startActivityForResult(intent, requestCode);
    	}
    	catch(Exception ex){
			logger.error(ex.getMessage(), ex);
    	}
	}

	/**
	 * On Android 11 and later, a confirmation leads to the system picker, whose result under code
	 * 2001 is written by backupToUri. Earlier versions use the library save dialog and copy the
	 * file directly.
	 */
	protected void startBackup(){
		try{
			//backup, executa a criacao do arquivo DCoff para realizar o backup
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				//a partir do Android 11 utiliza o seletor de documentos do sistema
				String script = getString(R.string.selecionar_local_exportacao);
				confirmFileExport(script, getString(R.string.backup), 2001);
			}else {
				showBackupFileDialog();
			}
		} catch(Exception ex){
			logger.error(ex.getMessage(), ex);
		}
	}

	/**
	 * For the full edition, first checks that the user database exists and stops with a message if
	 * it does not; the light edition copies its general database without this check.
	 */
	protected void showBackupFileDialog() {
		try{
			if (AppEdition.getInstance2().getEdition() == Edition.FULL){
				if (!AppUtils.fileExistsOrDelete(SettingsStore.getDataDirectory(activity) + SettingsStore.getUserDatabaseName(activity), activity)){
					AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);
					dlgAlert.setMessage(getString(R.string.nao_existe_dado_usuario))
							.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							});
					dlgAlert.setIcon(R.drawable.icon48x48);
					dlgAlert.setTitle(getString(R.string.backup));
					dlgAlert.setCancelable(false);
					dlgAlert.show();
					return;
				}
			}
			FileListerSaveDialog saveDialog = FileListerSaveDialog.createFileListerDialog(activity, getString(R.string.extensao_dcoff));
			saveDialog.setOnSaveFileListener(new OnSaveFileListener() {

				@Override
				public void OnSaveFile(String fileName) {
					ProgressDialog progressDialog = null;
					try {
							File newFile = new File(fileName);
							progressDialog = ProgressDialog.show(activity, getString(R.string.aguarde), getString(R.string.realizando_backup), false);
							String databasePath = null;
							// Chooses the file to back up by edition. Any edition other than FULL
							// or LIGHT leaves the path null, so new File throws and the outer
							// catch only dismisses the progress dialog.
							if (AppEdition.getInstance2().getEdition() == Edition.FULL){
								databasePath =  SettingsStore.getDataDirectory(activity) + SettingsStore.getUserDatabaseName(activity);
							}
							else if (AppEdition.getInstance2().getEdition() == Edition.LIGHT){
								databasePath =  SettingsStore.getDataDirectory(activity) + SettingsStore.getDatabaseName(activity);
							}
							File oldFile = new File(databasePath);
							String outputFilePath = newFile.getAbsolutePath();
							File outputFile = new File(outputFilePath);
							//copia o arquivo do banco de dados para o arquivo escolhido
							try {
								AppUtils.copyFileOrDirectory(oldFile, outputFile, activity);
								// The backup date is recorded only after the copy has returned;
								// showBackupReminder later measures the time since a backup from
								// this date.
								SettingsStore.setLastBackupDate(new Date(), activity);
							}
							catch(Exception ex){
								progressDialog.dismiss();
								logger.error(ex.getMessage(), ex);
								AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);
								dlgAlert.setMessage(String.format(getString(R.string.erro_criar_arquivo), newFile.getAbsolutePath()))
										.setPositiveButton("OK", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
											}
										});
								dlgAlert.setIcon(R.drawable.icon48x48);
								dlgAlert.setTitle(getString(R.string.backup));
								dlgAlert.setCancelable(false);
								dlgAlert.show();
								// Returning here skips the success dialog below; the progress
								// dialog has already been dismissed.
								return;
							}
							progressDialog.dismiss();
							AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);
							dlgAlert.setMessage(String.format(getString(R.string.local_backup), newFile.getAbsolutePath()))
									.setPositiveButton("OK", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
										}
									});
							dlgAlert.setIcon(R.drawable.icon48x48);
							dlgAlert.setTitle(getString(R.string.backup));
							dlgAlert.setCancelable(false);
							dlgAlert.show();
						}
					 catch (Exception ex) {
						logger.error(ex.getMessage(), ex);
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
					}
				}
			});
			// Browsing starts at the root of external storage and lists only dcoff files.
			saveDialog.setDefaultDir(Environment.getExternalStorageDirectory().getPath());
			saveDialog.setFileFilter(FILE_FILTER.DCOFF_ONLY);
			saveDialog.show();
		}catch(Exception ex){
			logger.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Save-dialog flow for the repertoire export on versions before Android 11. The copy, the
	 * backup-date update and the messages match those in showBackupFileDialog.
	 */
	protected void saveSelectedRepertorios(final List<app.model.Repertorio> selectedItems){
		try{
			FileListerSaveDialog saveDialog = FileListerSaveDialog.createFileListerDialog(activity, getString(R.string.extensao_dcoff));
			saveDialog.setOnSaveFileListener(new OnSaveFileListener() {

				@Override
				public void OnSaveFile(String fileName) {
					ProgressDialog progressDialog = null;
					try {
						File newFile = new File(fileName);
						progressDialog = ProgressDialog.show(activity, getString(R.string.aguarde), getString(R.string.realizando_backup), false);
						String databasePath = null;
						if (AppEdition.getInstance2().getEdition() == Edition.FULL){
							databasePath =  SettingsStore.getDataDirectory(activity) + SettingsStore.getUserDatabaseName(activity);
						}
						else if (AppEdition.getInstance2().getEdition() == Edition.LIGHT){
							databasePath =  SettingsStore.getDataDirectory(activity) + SettingsStore.getDatabaseName(activity);
						}
						File oldFile = new File(databasePath);
						String outputFilePath = newFile.getAbsolutePath();
						File outputFile = new File(outputFilePath);
						//copia o arquivo do banco de dados para o arquivo escolhido
						try{
							AppUtils.copyFileOrDirectory(oldFile, outputFile, activity);
							SettingsStore.setLastBackupDate(new Date(), activity);
						}
						catch(Exception ex){
							progressDialog.dismiss();
							logger.error(ex.getMessage(), ex);
							AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);
							dlgAlert.setMessage(String.format(getString(R.string.erro_criar_arquivo), newFile.getAbsolutePath()))
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							});
							dlgAlert.setIcon(R.drawable.icon48x48);  
							dlgAlert.setTitle(getString(R.string.backup)); 
							dlgAlert.setCancelable(false);
							dlgAlert.show();
							return;
						}
						progressDialog.dismiss();
						AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);
						dlgAlert.setMessage(String.format(getString(R.string.local_backup), newFile.getAbsolutePath()))
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						dlgAlert.setIcon(R.drawable.icon48x48);  
						dlgAlert.setTitle(getString(R.string.backup)); 
						dlgAlert.setCancelable(false);
						dlgAlert.show();
					}
					catch(Exception ex){
						logger.error(ex.getMessage(), ex);
						if (progressDialog != null){
							progressDialog.dismiss();
						}
					}
				}
			});
			saveDialog.setDefaultDir(Environment.getExternalStorageDirectory().getPath());
			saveDialog.setFileFilter(FILE_FILTER.DCOFF_ONLY);
			saveDialog.show();
		}
		catch(Exception ex){
			logger.error(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Lists every stored repertoire with a checkbox, none checked at first. With no repertoires it
	 * shows a toast and returns without opening a dialog.
	 */
	protected void showExportRepertoriosDialog(){
		try{
			if (AppEdition.getInstance2().getEdition() == Edition.FULL){
				if (!AppUtils.fileExistsOrDelete(SettingsStore.getDataDirectory(activity) + SettingsStore.getUserDatabaseName(activity), activity)){
					AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);
					dlgAlert.setMessage(getString(R.string.nao_existe_dado_usuario))
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					dlgAlert.setIcon(R.drawable.icon48x48);  
					dlgAlert.setTitle(getString(R.string.backup)); 
					dlgAlert.setCancelable(false);
					dlgAlert.show();
					return;
				}
			}
			// selected mirrors the checkboxes. The listener below adds and removes entries, so the
			// list is in the order the user tapped them.
			final List<app.model.Repertorio> selected = new ArrayList<app.model.Repertorio>();
			final List<app.model.Repertorio> repertorios = AppUtils.loadRepertories();
			//verifica se existe um ou mais repertorios cadastrado
			if (repertorios.size() == 0){
				AppUtils.showToast(getString(R.string.nenhuma_repertorio_encontrado), this);
				return;
			} 
			String[] itens = new String[ repertorios.size() ];
			boolean[] checkedItens = new boolean[ repertorios.size() ];
			int i = 0;
			for(app.model.Repertorio repertorio : repertorios){
				itens[i] = repertorio.getName();
				checkedItens[i] = false;
				i++;
			}
			AlertDialog.Builder alert = new AlertDialog.Builder(activity);
			alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					try{
						// Pressing OK with nothing checked only shows a toast; the dialog still
						// closes, because positive buttons dismiss it.
						if (selected.size() == 0){
							AppUtils.showToast(getString(R.string.exportar_repertorios), activity);
							return;
						}
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
							String script = getString(R.string.selecionar_local_exportacao);
							// On Android 11 and later, the flow continues through the
							// create-document picker with code 2002.
							confirmFileExport(script, getString(R.string.backup), 2002);
						}else {
							saveSelectedRepertorios(selected);
						}
					} catch (Exception ex) {
						logger.error(ex.getMessage(), ex);
					}
				}
			});
			alert.setMultiChoiceItems(itens, checkedItens, 
					new DialogInterface.OnMultiChoiceClickListener() {
						//selecionar/desselecionar repertorios afeta a lista selected e o array checkedItens
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							checkedItens[which] = isChecked;
							if (isChecked){
								selected.add( repertorios.get(which) );
							}
							else{
								// remove matches by equals against the element from repertorios,
								// which is the same object that was added, so unchecking removes
								// exactly that entry.
								selected.remove( repertorios.get(which) );
							}
						}
					});   
			alert.setIcon(R.drawable.icon48x48);  
			alert.setTitle(getString(R.string.exportar_repertorios)); 
			alert.setCancelable(false);
			alert.show();
		}
		catch(Exception ex){
			logger.error(ex.getMessage(), ex);
		}
	}

	/**
	 * On Android 11 and later, the system picker returns under code 2000, and onActivityResult
	 * checks the file name and copies the file through UriDownloadTask. Earlier versions pick a
	 * path directly and open the import activity with it.
	 */
	protected void startDcoffImport() {
		try{
			//exibe um explorador de arquivos para selecionar um backup (arquivo DCoff) existente na sd card
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				AppUtils.showImportDialog(String.format(getString(R.string.selecionar_arquivo_importacao), getString(R.string.extensao_dcoff)), "*/*", 2000, null, this);
			}else {
				showDcoffImportDialog();
			}
		} catch(Exception ex){
			logger.error(ex.getMessage(), ex);
		}
	}	
	
	/**
	 * Library file browser for versions before Android 11, listing only dcoff files from the root
	 * of external storage.
	 */
	protected void showDcoffImportDialog(){
		try{
			FileListerDialog fileListerDialog = FileListerDialog.createFileListerDialog(activity);
			fileListerDialog.setOnFileSelectedListener(new OnFileSelectedListener() {
				public void onFileSelected(File source, String filename) {
					//se o arquivo foi selecionado, realizar a importacao do arquivo
					try {
						Intent intent = null;
						// LIGHT and FULL start the same session-provided import activity with the
						// path in pathBackup; any other edition does nothing.
						if (AppEdition.getInstance2().getEdition() == Edition.LIGHT){
							intent = new Intent(activity, SessionHolder.getInstance().getSession().getImportBackupActivityClass());
						    intent.putExtra("pathBackup", filename);			    
						    startActivity(intent);
						}
						else if (AppEdition.getInstance2().getEdition() == Edition.FULL){
							intent = new Intent(activity, SessionHolder.getInstance().getSession().getImportBackupActivityClass());
						    intent.putExtra("pathBackup", filename);			    
						    startActivity(intent);
						}
					} catch (Exception ex) {
						logger.error(ex.getMessage(), ex);
						AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);
						dlgAlert.setMessage(String.format(getString(R.string.erro_acessar_arquivo), filename))
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						dlgAlert.setIcon(R.drawable.icon48x48);  
						dlgAlert.setTitle(getString(R.string.backup)); 
						dlgAlert.setCancelable(false);
						dlgAlert.show();
					}
				}
			});
			fileListerDialog.setDefaultDir(Environment.getExternalStorageDirectory().getPath());
			fileListerDialog.setFileFilter(FILE_FILTER.DCOFF_ONLY);
			fileListerDialog.show();
		}
		catch(Exception ex){
			logger.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Does nothing when no toast has been shown yet.
	 */
	public void cancelToast(){
		if (lastToast != null){
			lastToast.cancel();
		}
	}
	
	/**
	 * Shows a reminder only after more than 3 accesses (counted in onCreate) and when
	 * daysBetween(now, alert date) is zero or less. If no backup was ever made, that is enough; if
	 * one was made, at least 10 days must also have passed since it. Otherwise the method returns
	 * without a dialog.
	 */
	protected void showBackupReminder(){
		try{
			Date alertDate = SettingsStore.getBackupCheckDate(this);
			Date lastBackup = SettingsStore.getLastBackupDate(this);
			Integer accessCount = SettingsStore.getAppAccessCount(this);
			String message = null;
			// For example, an access count of 3 shows nothing, because 3 > 3 fails; with a count
			// of 4 and a last backup 12 days old, the count and age tests both pass.
			if (lastBackup == null && AppUtils.daysBetween(new Date(), alertDate) <= 0 && accessCount > 3){
				message = getString(R.string.sem_backup_seguranca);
			}
			else if (lastBackup != null && AppUtils.daysBetween(lastBackup, new Date()) >= 10 && AppUtils.daysBetween(new Date(), alertDate) <= 0 && accessCount > 3){
				// The date of the previous backup is inserted as day/month/year.
				DateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
				message = String.format(getString(R.string.realizar_backup_seguranca), sdf.format(lastBackup));
			}
			else{
				return;
			}
			//cria o dialogo que lembra o usuario de realizar o backup
			AlertDialog.Builder alerta = new AlertDialog.Builder(activity);
			alerta.setMessage(message)
			.setPositiveButton(getString(R.string.backup), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					//inicia o processo de backup normalmente
					startBackup();
				}
			});
			alerta.setMessage(message)
			.setNegativeButton(getString(R.string.mais_tarde), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
				}
			});
			alerta.setIcon(R.drawable.icon48x48);  
			alerta.setTitle(getString(R.string.backup)); 
			alerta.setCancelable(false);
			//dialog view
			View checkBoxView = View.inflate(this, R.layout.layout_dica, null);
			CheckBox checkBox = checkBoxView.findViewById(R.id.checkboxDica);
			checkBox.setText(getString(R.string.nao_exibir_novamente));
			checkBox.setChecked(false); 
			checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				// Checking the box moves the next alert date to now plus 10 days, and unchecking
				// stores null. GregorianCalendar handles month rollover, so day 25 of a 30-day
				// month becomes day 5 of the next month.
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {  
					//adia o proximo lembrete em 10 dias
					Date newAlertDate = null;
					if (isChecked){
						newAlertDate = new Date(new Date().getTime());
						GregorianCalendar gc = new GregorianCalendar();
						gc.setTime(newAlertDate);
						gc.add(Calendar.DAY_OF_MONTH, 10);
						newAlertDate.setTime(gc.getTime().getTime());
					}
					SettingsStore.setBackupCheckDate(newAlertDate, activity);
				}  
			});  
			alerta.setView(checkBoxView);				
			alerta.show();
		}
		catch(Exception ex){
			logger.error(ex.getMessage(), ex);
		}
	}
	
    //enviar email com o arquivo de log de erro em anexo
    public void sendErrorLog(){  
        //define informacoes do email
        try{
        	// The log lives in the data directory, whose stored value ends with a slash, so plain
        	// concatenation gives the file path.
        	File logFile = new File(SettingsStore.getDataDirectory(this) + "cifrasoffline.log");
    		//prepara o Intent
    		Uri fileUri = null;
			// Below API 29 a file URI is attached; from 29 on, a content URI is used from the
			// app's FileProvider authority, which is the package name plus ".provider".
			if (Build.VERSION.SDK_INT < 29){
				fileUri = Uri.fromFile(logFile);
			}
			else{
				fileUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", logFile);
			}
    		
    		// Installs a VM policy built with no checks, so StrictMode does not act on a file URI
    		// when the intent leaves the app.
    		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
    		StrictMode.setVmPolicy(builder.build());
    		Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
    		sendIntent.setType("text/email");
    		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.email_suporte) });
    		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Log de Erro ["+ getPackageName() + "]");
    		sendIntent.putExtra(Intent.EXTRA_TEXT, "");
    		sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
    		// The chooser lets the user pick a mail app; the log travels as the EXTRA_STREAM
    		// attachment.
    		startActivity(Intent.createChooser(sendIntent, getString(R.string.enviar_email)));
        }
        catch(Exception ex){
			logger.error(ex.getMessage(), ex);
        }
    }
	
	/**
	 * Exibe uma caixa de dialogo com a opcao para comprar a versao pro ou a versao plus
	 */
	protected void showLicenseDialog(){
		// Rows 0 and 1 open the store page for the package named by package_pro or package_plus.
		// The market URI is tried first; if no app can handle it, the same page is opened in the
		// browser.
		try{			
			//cria o dialogo de selecao da licenca
			AlertDialog.Builder alerta = new AlertDialog.Builder(activity);
			alerta.setIcon(R.drawable.icon48x48);  
			alerta.setCancelable(false);
			alerta.setTitle( activity.getString(R.string.licenca) );
			//cria o adapter para exibicao da lista
			ArrayAdapter<String> opcoes = new ArrayAdapter<String>(activity, R.layout.item_dialog);
			opcoes.add(activity.getString(R.string.versao_pro) );
			opcoes.add(activity.getString(R.string.versao_plus) );
			alerta.setNegativeButton(activity.getString(R.string.cancelar), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int i) {
					//cancela o dialogo
					dialog.dismiss();
				}
			});
			alerta.setAdapter(opcoes, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int i) {
					switch(i){
						//abre a pagina da versao escolhida na Play Store
						case 0:
							try{
						    	EventLogger.getInstance().logEvent(AnalyticsEvent.visualizar_licença_play_store, "pro");
								activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getString(R.string.package_pro))));
							}
							catch(ActivityNotFoundException e){
								activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getString(R.string.package_pro))));
							}
							break;
						case 1:
							try{
						    	EventLogger.getInstance().logEvent(AnalyticsEvent.visualizar_licença_play_store, "plus");
								activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getString(R.string.package_plus))));
							}
							catch(ActivityNotFoundException e){
								activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getString(R.string.package_plus))));
							}
							break;
					}
				}
			});
			alerta.show();
	    	// Logged when the dialog is displayed, whatever the user picks afterwards.
	    	EventLogger.getInstance().logEvent(AnalyticsEvent.visualizar_licencas, "menu principal");
		}
		catch(Exception ex){
			logger.error(ex.getMessage(), ex);
		}
	}	
    
    /**
     * Dialogo para selecionar o modo de pesquisa padrao
     */
    public void showSearchModeDialog(){
    	// Indexes 0, 1 and 2 correspond to local, servidor and local_servidor, both for the
    	// preselected row and for the value saved on OK.
    	try {
			//cria o dialogo de selecao do modo de pesquisa
			AlertDialog.Builder alerta = new AlertDialog.Builder(this);
			alerta.setIcon(R.drawable.icon48x48);  
			alerta.setTitle( getString(R.string.modo_pesquisa) ); 
			alerta.setCancelable(false);
			//cria o adapter para exibicao da lista
			ArrayAdapter<String> opcoes = new ArrayAdapter<String>(this, R.layout.item_dialog);
			opcoes.add(getString( R.string.action_pesquisa_local ) );
			opcoes.add(getString( R.string.action_pesquisa_servidor ) );
			opcoes.add(getString( R.string.action_pesquisa_local_servidor ) );
			//identifica qual modo de pesquisa estah selecionado
			int selected = -1;
			if (SettingsStore.getSearchType(activity) == DataSource.local ){
				selected = 0;
			}
			else if (SettingsStore.getSearchType(activity)  == DataSource.servidor ){
				selected = 1;
			}
			else if (SettingsStore.getSearchType(activity)  == DataSource.local_servidor ){
				selected = 2;
			}
			alerta.setNegativeButton(getString( R.string.cancelar ), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			alerta.setSingleChoiceItems(opcoes, selected, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					searchModeChoice = (Integer) id;
				}
			});
			alerta.setPositiveButton(getString( R.string.ok ), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int i) {
					try{
						//registra o modo de pesquisa padrao
						if (searchModeChoice == 0){
							SettingsStore.setSearchType(DataSource.local, activity );
						}
						else if(searchModeChoice == 1){
							SettingsStore.setSearchType(DataSource.servidor, activity );
						}
						else if(searchModeChoice == 2){
							SettingsStore.setSearchType(DataSource.local_servidor, activity );
						}
					}
					catch(Exception ex){
						logger.error(ex.getMessage(), ex);
					}
				}
			});
			alerta.show();
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
	}
	
    /**
     * Copies the edition's database file into the document the picker created. The copy runs on
     * the calling thread, which is the UI thread when onActivityResult calls this method.
     */
    public void backupToUri(Uri uri){
    	ProgressDialog progressDialog = null;
    	try {
			progressDialog = ProgressDialog.show(activity,getString(R.string.aguarde), getString(R.string.realizando_backup), false);
			String databasePath = null;
			if (AppEdition.getInstance2().getEdition() == Edition.FULL){
				databasePath =  SettingsStore.getDataDirectory(activity) + SettingsStore.getUserDatabaseName(activity);
			}
			else if (AppEdition.getInstance2().getEdition() == Edition.LIGHT){
				databasePath =  SettingsStore.getDataDirectory(activity) + SettingsStore.getDatabaseName(activity);
			}
			File oldFile = new File(databasePath);
			try{
				try (InputStream in = new FileInputStream(oldFile);
					 OutputStream out = getContentResolver().openOutputStream(uri)) {
					// Transfer bytes from in to out
					byte[] buf = new byte[1024];
					int len;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
				}
				// Reached only after try-with-resources has closed both streams, so the date marks
				// a completed write.
				SettingsStore.setLastBackupDate(new Date(), activity);
			}catch(Exception ex){
				progressDialog.dismiss();
				logger.error(ex.getMessage(), ex);
				AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);
				// For a content URI, getPath returns the provider's path, which is not a file
				// system path.
				dlgAlert.setMessage(String.format(getString(R.string.erro_criar_arquivo), uri.getPath()))
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
				dlgAlert.setIcon(R.drawable.icon48x48);
				dlgAlert.setTitle(getString(R.string.backup));
				dlgAlert.setCancelable(false);
				dlgAlert.show();
				return;
			}
			progressDialog.dismiss();
			AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);
			dlgAlert.setMessage(String.format(getString(R.string.local_backup), uri.getPath()))
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			dlgAlert.setIcon(R.drawable.icon48x48);
			dlgAlert.setTitle(getString(R.string.backup));
			dlgAlert.setCancelable(false);
			dlgAlert.show();
		}
		catch(Exception ex){
			logger.error(ex.getMessage(), ex);
			if (progressDialog != null){
				progressDialog.dismiss();
			}
		}
	}

	public void showLoadingPanel(String mensagem){
	}
	
	public void hideLoading() {
	}
	
	/**
	 * Only shows the stored data directory; nothing is changed here.
	 */
	protected void openDataDirectory(){
		try{
			//informa ao usuario em que local os dados do app sao armazenados
			AppUtils.showMessageDialog(String.format(getString(R.string.diretorio_dados), SettingsStore.getDataDirectory(this)), getString(R.string.local_dados), this);
		} catch(Exception ex){
			logger.error(ex.getMessage(), ex);
		}			
	}
	
	/**
	 * On Android 11 and later, a confirmation leads to the create-document picker with code 3002,
	 * which onActivityResult hands to ExportToUriTask. Earlier versions show showExportDialog for
	 * the type held in exportType.
	 */
	protected void startExport(final FavoriteType tipoExportacao) {
		try{
			//exportacao, executa a criacao do arquivo COff
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				//a partir do Android 11 utiliza o seletor de documentos do sistema
				String script = getString(R.string.exportacao_informativo);
				confirmFileExport(script, getString(R.string.exportacao), 3002);
			}else {
				showExportDialog(exportType);
			}
		} catch(Exception ex){
			logger.error(ex.getMessage(), ex);
		}
	}
	
	/**
	 * The export button hands the work to BackupClickListener with the type; the neutral button
	 * lets the user run a full backup first.
	 */
	protected void showExportDialog(final FavoriteType tipoExportacao) {
		try{
			AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);
			dlgAlert.setMessage(getString(R.string.exportacao_informativo))
				.setPositiveButton(getString(R.string.exportar), new BackupClickListener(this, tipoExportacao));
			dlgAlert.setNeutralButton(getString(R.string.realizar_backup), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.dismiss();
					startBackup();
				}
			});
			dlgAlert.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.dismiss();
				}
			});
			dlgAlert.setIcon(R.drawable.icon48x48);  
			dlgAlert.setTitle(getString(R.string.exportacao)); 
			dlgAlert.setCancelable(false);
			dlgAlert.show();
		}
		catch(Exception ex){
			logger.error(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Overridden so that every title change is remembered in actionBarTitle, which onDrawerClosed
	 * restores after the drawer has shown defaultTitle.
	 */
	@Override  
	public void setTitle(CharSequence title) {
		actionBarTitle = title;
		getSupportActionBar().setTitle(actionBarTitle);
	}

	/**
	 * syncState runs after the activity's state has been restored, so the toggle indicator matches
	 * whether the drawer is open.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Hiding the tab strip leaves the pager working; tabs are switched by the action-bar
		// items, which call select on the hidden TabLayout.
		try{
			//sincroniza o estado do drawer apos a criacao da activity
			drawerToggle.syncState();
			
			//oculta as abas
			tabLayout.setVisibility(View.GONE);
		} catch(Exception ex){
			logger.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Dispatches on the request code that was used when the picker started, and returns early for
	 * cancelled pickers. Codes 2000 and 3001 are picked files for import, 2001 and 3002 are
	 * created documents for backup and export, and 42 takes lasting permission on a chosen
	 * location.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);

    	if( resultCode != RESULT_OK ){
    		return;
    	}
		try{
			if (requestCode == 42) {
				//apos selecionar o local do armazenamento, ter permissao na Uri
				AppUtils.takePersistableUriPermission(data.getData(), activity);
			}
			else if (requestCode == 2000){
				//apos selecionar o arquivo, acionar a copia do backup
				try{
					if(data.getData() != null){
						// The extension test is a substring check on the display name. A name
						// without the extension, or a null name that throws, reopens the picker
						// with a hint.
						if (DocumentFile.fromSingleUri(this, data.getData()).getName().contains(getString(R.string.extensao_dcoff))) {
							// UriDownloadTask copies the content into the cache; the
							// importar_dcoff event given to it is the one update handles by
							// starting the backup import activity with a path.
							UriDownloadTask uriDownloadTask = new UriDownloadTask(this, CopyDestination.cache, AppEvent.importar_dcoff);
							uriDownloadTask.execute(data.getData());
						}
						else{
							//show dialog to select a new file
							String script = String.format(getString(R.string.selecionar_arquivo_correto), getString(R.string.extensao_dcoff));
							AppUtils.showImportDialog(script, "*/*", 2000, null, this);
						}
					}
				}
				catch(Exception ex){
					logger.error(ex.getMessage(), ex);
					String script = String.format(getString(R.string.selecionar_arquivo_correto), getString(R.string.extensao_dcoff));
					AppUtils.showImportDialog(script, "*/*", 2000, null, this);
				}
			}
			else if (requestCode == 3001) {
				//apos selecionar o arquivo, acionar a copia do arquivo de importacao
				try{
					if (data.getData() != null) {
						if (DocumentFile.fromSingleUri(this, data.getData()).getName().contains(getString(R.string.extensao_coff))) {
							UriDownloadTask uriDownloadTask = new UriDownloadTask(this, CopyDestination.cache, AppEvent.importar_coff);
							uriDownloadTask.execute(data.getData());
						}
						else{
							String script = String.format(getString(R.string.selecionar_arquivo_correto), getString(R.string.extensao_coff));
							AppUtils.showImportDialog(script, "*/*", 3001, null, this);
						}
					}
				}
				catch(Exception ex){
					logger.error(ex.getMessage(), ex);
					String script = String.format(getString(R.string.selecionar_arquivo_correto), getString(R.string.extensao_coff));
					AppUtils.showImportDialog(script, "*/*", 3001, null, this);
				}
			}
			else if (requestCode == 2001) {
				//apos selecionar o local do armazenamento, gravar o backup na Uri selecionada
				try{
					if (data.getData() != null) {
						DocumentFile.fromSingleUri(this, data.getData());
						backupToUri(data.getData());
					}
				}
				catch(Exception ex){
					logger.error(ex.getMessage(), ex);
					String script = getString(R.string.selecionar_local_exportacao);
					// After a failure the confirmation is shown again, so the user can choose
					// another location.
					confirmFileExport(script, getString(R.string.backup), 2001);
				}
			}
			else if (requestCode == 3002) {
				//apos selecionar o local do armazenamento, exportar para a Uri selecionada
				try{
					if (data.getData() != null) {
						// The export is first written to a cache file, then ExportToUriTask copies
						// it to the chosen URI for the type held in exportType.
						String cacheFilePath = SettingsStore.getExternalCachePath(this)  + "exportacao.coff";
						ExportToUriTask taskExportarToUri = new ExportToUriTask(this, cacheFilePath, data.getData(), 0, exportType);
						taskExportarToUri.execute(null,null,null);
					}
				}
				catch(Exception ex){
					logger.error(ex.getMessage(), ex);
					String script = getString(R.string.exportacao_informativo);
					confirmFileExport(script, getString(R.string.exportacao), 3002);
				}
			}
		}
		catch(Exception ex){
			logger.error(ex.getMessage(), ex);
		}	
	}    
	
	/**
	 * Keeps references to the menu items for the tab icon logic; the search item starts hidden.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		try {
		    getMenuInflater().inflate(R.menu.menu_actionbar_principal, menu);
		    searchItem = menu.findItem(R.id.action_search);
		    pesquisarItem = menu.findItem(R.id.action_pesquisar);
		    cifrasItem = menu.findItem(R.id.action_cifras);
		    ferramentasItem = menu.findItem(R.id.action_ferramentas);
		    setlistItem = menu.findItem(R.id.action_setlist);
		    searchItem.setVisible(false);
		}catch(Exception ex){
			logger.error(ex.getMessage(), ex);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Home toggles the drawer directly. The three tab items select a tab and set all three icons
	 * at once, with the light icon on the chosen one. action_search only hides the tab items, and
	 * action_pesquisar opens the session's search activity with CLEAR_TOP, so an existing instance
	 * in the task is brought back and the activities above it are finished.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		Intent intent;

		try{
			//abre ou fecha o drawer
			if (id == android.R.id.home) {
				if(drawerLayout.isDrawerOpen(drawerList)){
					drawerLayout.closeDrawer(drawerList);
				}
				else{
					drawerLayout.openDrawer(drawerList);
				}

				return true;

			} else if (id == R.id.action_cifras) {
				//ir para a aba de visualizacao das cifras da musica selecionada
				tabLayout.getTabAt(0).select();
				cifrasItem.setIcon(R.drawable.ic_action_cifras_claro);
				setlistItem.setIcon(R.drawable.ic_action_marcacao);
				ferramentasItem.setIcon(R.drawable.ic_action_ferramentas);
				return true;
			}
			else if (id == R.id.action_setlist) {
				//ir para a aba de visualizacao dos dados de um repertorio que contenha a musica selecionada
				tabLayout.getTabAt(1).select();
				cifrasItem.setIcon(R.drawable.ic_action_cifras);
				setlistItem.setIcon(R.drawable.ic_action_marcacao_claro);
				ferramentasItem.setIcon(R.drawable.ic_action_ferramentas);
				return true;
			}
			else if (id == R.id.action_ferramentas) {
				//ir para a aba de ferramentas
				tabLayout.getTabAt(2).select();
				cifrasItem.setIcon(R.drawable.ic_action_cifras);
				setlistItem.setIcon(R.drawable.ic_action_marcacao);
				ferramentasItem.setIcon(R.drawable.ic_action_ferramentas_claro);
				return true;
			}
			else if (id == R.id.action_search) {
				//oculta os itens das abas
				cifrasItem.setVisible(false);
				setlistItem.setVisible(false);
				ferramentasItem.setVisible(false);
				return true;
			}
			else if (id == R.id.action_pesquisar) {
				//abre a tela de pesquisa
				intent = new Intent(this, SessionHolder.getInstance().getSession().getPesquisaActivityClass());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
		catch(Exception ex){
			logger.error(ex.getMessage(), ex);
			return false;
		}
	}

	/**
	 * Runs after each menu invalidation; with the drawer open, all four items are hidden. Only the
	 * selected tab's icon is switched to its light variant here, and the other items keep whatever
	 * icon was last set.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		try{
			// If the nav drawer is open, hide action items related to the content view
			boolean drawerOpen = drawerLayout.isDrawerOpen(drawerList);
			//toggle elements 
			cifrasItem.setVisible(drawerOpen ? false : true);
			setlistItem.setVisible(drawerOpen ? false : true);
			ferramentasItem.setVisible(drawerOpen ? false : true);
			pesquisarItem.setVisible(drawerOpen ? false : true);
			if (tabLayout.getSelectedTabPosition() == 0){
				cifrasItem.setIcon(R.drawable.ic_action_cifras_claro);
			}
			else if (tabLayout.getSelectedTabPosition() == 1){
				setlistItem.setIcon(R.drawable.ic_action_marcacao_claro);
			}
			else if (tabLayout.getSelectedTabPosition() == 2){
				ferramentasItem.setIcon(R.drawable.ic_action_ferramentas_claro);
			}
		}
		catch(Exception ex){
			logger.error(ex.getMessage(), ex);
		}
		finally{
			// Returning from finally gives the superclass result even when the block above threw,
			// after the exception was logged.
			return super.onPrepareOptionsMenu(menu);			
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Marks only the initial back press; auto-repeat events with a repeat count above 0 leave
        // the flag unchanged.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getRepeatCount() == 0)) {
			backPressed = true;
        }

        return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Back is handled on key-up. With the drawer open it closes the drawer; otherwise, outside tab
	 * 0 ExitConfirmTask runs, and on tab 0 simular_back_lista is posted together with this class
	 * for the list screen to handle.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event){
		
		try{
			if(!backPressed){
				// Returning false here also means that any key-up not preceded by a fresh back
				// press skips the superclass handling.
				return false;
			}
			backPressed = false;
			//so leva a tecla voltar a sério caso o drawer layout esteja fechado também
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (drawerLayout.isDrawerOpen(drawerList)){
					drawerLayout.closeDrawer(drawerList);
					return true;
				}
				else{
					//fora da primeira aba, executa a tarefa de confirmacao de saida
					if (tabLayout.getSelectedTabPosition() != 0){
						ExitConfirmTask exitConfirmTask = new ExitConfirmTask(this);
						exitConfirmTask.execute(null, null, null);
						return true;
					}
					else{
						//estah na primeira aba, simular botao back na lista
						List<Integer> animations = new ArrayList<Integer>();
						animations.add(3);
						MessageBus.getInstance().notifyEventWithClass(AppEvent.simular_back_lista, getClass());
						return true;
					}
				}
			}
		}
		catch(Exception ex){
			logger.error(ex.getMessage(), ex);
		}
		
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * The free flavor queries purchases on every resume. Fullscreen is restored because onPause
	 * cleared it, and a tab that update deferred while the activity was paused is selected now.
	 */
	@Override
	protected void onResume(){
		try{
			//atualizar status das compras efetuadas pelo usuario APENAS USUARIO VERSAO GRATUITA
			if (AppEdition.getInstance2().getFlavor() == AccountPlan.GRATUITA){
				SubscriptionManager.getInstance().queryActivePurchases();
			}
			getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
			paused = false;
			hideLoading();
			if (pendingTabPosition != null)
				tabLayout.getTabAt(pendingTabPosition).select();
			pendingTabPosition = null;
			super.onResume();
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
	}
	
	@Override
	protected void onPause(){
		//retira o modo tela cheia
		getWindow().clearFlags(LayoutParams.FLAG_FULLSCREEN);
		paused = true;
		wasPaused = true;
		super.onPause();
	}
	
	/**
	 * Removes this observer so MessageBus stops delivering events to the destroyed activity; the
	 * logout log is queued only when a user token exists.
	 */
	@Override
	protected void onDestroy(){
		super.onDestroy();
		try{
			MessageBus.getInstance().deleteObserver(this);
			//envia mensagem de logout do usuario
			if (Auth.getInstance().getTokenUsuario() != null){
				ControlaVolley.getInstance().enqueueLog(AppUtils.buildEventLog(AnalyticsEvent.logout), this);
			}
		} catch(Exception ex){
			logger.error(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Handles MessageBus events according to the MethodCallSpec direction. Song-loading events
	 * switch to tab 0 at once or, while paused, defer the switch to onResume. Other events show
	 * tips, finish the activity, toast network errors, forward directory changes as
	 * atualizar_lista, update the title, or start import activities with the path taken from the
	 * event's first argument.
	 */
	@Override  
	public void update(Observable observable, Object data) {
		try{
			// The cast happens before the observable is checked; data that is not a MethodCallSpec
			// throws, and the exception is only logged.
			MethodCallSpec args = (MethodCallSpec) data;
			List<Object> arguments = null;
			if(observable instanceof MessageBus){
				if( args.getDirection() == AppEvent.carregar_musica_artista || args.getDirection() == AppEvent.filtrar_registro){
					if(! paused){
						tabLayout.getTabAt(0).select();
						// Going through onOptionsItemSelected also gives the song tab item its
						// light icon.
						onOptionsItemSelected(cifrasItem);
					}
					else{
						pendingTabPosition = 0;
					}
				}
				else if(args.getDirection() == AppEvent.exibir_dica_pesquisar){
					if (SettingsStore.isShowMainDrawerTip(this)){
						Rect rectangle = new Rect();
						tabLayout.getGlobalVisibleRect(rectangle);
						// Points 30 px inside the top-left corner of the tab strip's visible area.
						showcaseView = new ShowcaseView.Builder(this).setTarget(new PointTarget(rectangle.left + 30, rectangle.top + 30))
								.setContentTitle(getString(R.string.dica))
								.setContentText(getString(R.string.dica_funcionalidades))
								.build();
						showcaseView.setHideOnTouchOutside(true);
						showcaseView.setButtonText(getString(R.string.proximo));
						// The flag is cleared as soon as the tip appears, so it is shown only once
						// even if the app stops while it is visible.
						SettingsStore.setShowMainDrawerTip(false, this);
						// The button chains to the search-button tip, which is shown only if it
						// has never been shown and the drawer is closed.
						showcaseView.overrideButtonClick(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								showcaseView.hide();
								//exibe a dica referente ao botao da ActionBar se for a primeira vez
								if (SettingsStore.isShowSearchButtonTip(activity) && !drawerLayout.isDrawerOpen(drawerList)){
									Point size = AppUtils.getScreenSize(activity);
									ShowcaseView viewDica = new ShowcaseView.Builder(activity)
											.setTarget(new PointTarget(size.x - 30, 30))
											.setContentTitle(getString(R.string.dica))
											.setContentText(getString(R.string.dica_botao_pesquisa))
											.build();
									viewDica.setHideOnTouchOutside(true);
									SettingsStore.setShowSearchButtonTip(false, activity);
								}
							}				
						});
					}	
				}
				else if(args.getDirection() == AppEvent.exibir_loadingpanel){
					showLoadingPanel(getString(R.string.carregando_musica));
				}
				else if(args.getDirection() == AppEvent.ocultar_loadingpanel){
					hideLoading();
				}
				else if(args.getDirection() == AppEvent.desconectar){
					finish();
				}
				else if(args.getDirection() == AppEvent.volley_on_error_response){
					AppUtils.showToast(getString(R.string.servidor_verifique_conexao), ActionBarPrincipal.getInstance());
				}
				else if(args.getDirection() == AppEvent.diretorio_modificado){
					//notifica as activities para atualizar seu conteudo
					MessageBus.getInstance().notifyEvent(AppEvent.atualizar_lista);
				}
				else if(args.getDirection() == AppEvent.assinatura_ativa){
					actionBarTitle = defaultTitle = getString(R.string.assinatura);
					// The title change is posted to the UI thread, whichever thread delivered the
					// event.
					runOnUiThread(new Runnable(){
						@Override
						public void run(){
							getSupportActionBar().setTitle(actionBarTitle);
						}
					});
				}
				else if(args.getDirection() == AppEvent.importar_dcoff){
					arguments = args.getArgs();
					Intent intent = new Intent(activity, SessionHolder.getInstance().getSession().getImportBackupActivityClass());
					intent.putExtra("pathBackup", arguments.get(0).toString());
					startActivityForResult(intent, 1234);
				}
				else if(args.getDirection() == AppEvent.importar_coff){
					Intent intent = new Intent(activity, SessionHolder.getInstance().getSession().getImportCoffActivityClass());
					arguments = args.getArgs();
					intent.putExtra("pathBackup", arguments.get(0).toString());
					// The import activity receives the ordinal of exportType, so the type chosen
					// in the drawer must still be set when this event arrives.
					intent.putExtra("tipoImportacaoExportacao", exportType.ordinal());
					startActivity(intent);
				}
				else if(args.getDirection() == AppEvent.realizar_backup){
						startBackup();
				}
			}			
		} catch(Exception ex){
			logger.error(ex.getMessage(), ex);
		}
	}    
	
	/**
	 * On Android 11 and later, the system picker returns under code 3001. Earlier versions list
	 * coff files and pass exportType to showCoffImportDialog.
	 */
	protected void startCoffImport(final FavoriteType tipoExportacao) {
		try{
			//exibe um explorador de arquivos para selecionar um arquivo COff existente
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				//a partir do Android 11 utiliza o seletor de documentos do sistema
				String script = String.format(getString(R.string.selecionar_arquivo_importacao), getString(R.string.extensao_coff));
				AppUtils.showImportDialog(script, "*/*", 3001, null, this);
			}else {
				showCoffImportDialog(exportType);
			}
		} catch(Exception ex){
			logger.error(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Passes the picked path and the ordinal of the type to the session's coff import activity; a
	 * failure shows the file name in an error dialog.
	 */
	protected void showCoffImportDialog(final FavoriteType tipoExportacao) {
		try{
			FileListerDialog fileListerDialog = FileListerDialog.createFileListerDialog(activity);
			fileListerDialog.setOnFileSelectedListener(new OnFileSelectedListener() {
				public void onFileSelected(File source, String filename) {
					//se o arquivo foi selecionado, realizar a importacao do arquivo
					try {
						Intent intent = null;
						intent = new Intent(activity, SessionHolder.getInstance().getSession().getImportCoffActivityClass());
					    intent.putExtra("pathBackup", filename);			    
					    intent.putExtra("tipoImportacaoExportacao", tipoExportacao.ordinal());			    
					    startActivity(intent);
					} catch (Exception ex) {
						logger.error(ex.getMessage(), ex);
						AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);
						dlgAlert.setMessage( String.format( getString( R.string.erro_acessar_arquivo ), filename ) )
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						dlgAlert.setIcon(R.drawable.icon48x48);  
						dlgAlert.setTitle(getString(R.string.backup));
						dlgAlert.setCancelable(false);
						dlgAlert.show();
					}
				}
			});
			fileListerDialog.setDefaultDir(Environment.getExternalStorageDirectory().getPath());
			fileListerDialog.setFileFilter(FILE_FILTER.COFF_ONLY);
			fileListerDialog.show();
		}
		catch(Exception ex){
			logger.error(ex.getMessage(), ex);
		}
	}

    /**
     * Exibe dialogo para alterar o local de armazenamento dos dados do usuario
     */
	protected void showMigrateDataDialog(){
		//caso os dados do usuario jah estejam em um cartao sd ou sd interno
		if(SettingsStore.isDataOnSdCard(this)){
			// Once the data has moved to an SD card, the migration choices are not offered again;
			// the current directory is shown instead.
			AppUtils.showMessageDialog(String.format(getString(R.string.diretorio_dados_migrado_cartao_sd), SettingsStore.getDataDirectory(this)), getString(R.string.local_dados), this);
			return;
		}
		//cria o dialogo de selecao do modo de migracao dos dados
		AlertDialog.Builder alerta = new AlertDialog.Builder(activity);
		alerta.setIcon( R.drawable.icon48x48 );
		alerta.setTitle( getString(R.string.selecione_2_pontos) ); 
		alerta.setCancelable(false);
		//cria o adapter para exibicao da lista
		ArrayAdapter<String> opcoes = new ArrayAdapter<String>(activity, R.layout.item_dialog);
		opcoes.add( getString(R.string.copiar_dados_cartao_sd) );
		opcoes.add( getString(R.string.mover_dados_cartao_sd) );
		opcoes.add( getString(R.string.apontar_diretorio_cartao_sd) );
		migrationChoice = TransferMode.copiar;
		//opcao inicialmente selecionada
		int selected = migrationChoice.ordinal();
		alerta.setNegativeButton( getString( R.string.cancelar ), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		alerta.setSingleChoiceItems(opcoes, selected, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Maps the tapped row back to a TransferMode through its ordinal.
				migrationChoice = AppUtils.getCopyModeFromOrdinal( id );
			}
		});
		alerta.setPositiveButton( getString( R.string.ok ), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The migration runs in DataMigrationTask off the UI thread and reports its result
				// in a dialog when it finishes.
				new DataMigrationTask(activity, migrationChoice).execute(null, null, null);
			}
		});
		alerta.show();		
	}
	
    /**
     * Tapping a row sets English or Portuguese on the application context, then recreates this
     * activity so its views are rebuilt with the resources for the new language.
     */
    public void showLanguageDialog(){
    	try {
			//cria o dialogo de selecao do idioma
			AlertDialog.Builder alerta = new AlertDialog.Builder(this);
			alerta.setIcon(R.drawable.icon48x48);  
			alerta.setTitle( getString(R.string.idioma) ); 
			alerta.setCancelable(false);
			//cria o adapter para exibicao da lista
			ArrayAdapter<String> opcoes = new ArrayAdapter<String>(this, R.layout.item_dialog);
			opcoes.add(getString( R.string.idioma_ingles ) );
			opcoes.add(getString( R.string.idioma_portugues ) );
			alerta.setNegativeButton(getString( R.string.cancelar ), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			alerta.setAdapter(opcoes, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int i) {
					try{
						switch(i){
							case 0:
								LanguageManager.setLanguage(ApplicationCifrasOffline.getAppContext(), "en");
								activity.recreate();
								break;
							case 1:
								LanguageManager.setLanguage(ApplicationCifrasOffline.getAppContext(), "pt");
								activity.recreate();
								break;
						}
					} catch(Exception ex){
						logger.error(ex.getMessage(), ex);
						showToast( getString( R.string.problema_modificar_idioma ), false );
					}
				}
			});
			alerta.show();
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
	}
			
}
