/*
 * Persists user options, tip flags, one-time setup markers and dates in two private
 * SharedPreferences files: systemconfig holds the database name and data directory, and userconfig
 * holds everything else. Every method is static and reopens its file by name on each call, so
 * callers pass only a Context and no instance is kept. Getters supply a default when a key is
 * absent, enum settings are stored as ordinals and mapped back by comparison, and dates are stored
 * as epoch milliseconds. Each setter writes through an editor and calls commit. A few counts come
 * from AppConfig's welcome message, not from preferences.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;

import com.gardetix.ApplicationCifrasOffline;
import com.cydetro.R;

import app.cifras.AccountPlan;
import app.cifras.DataSource;
import app.cifras.Edition;
import app.cifras.EntityType;
import app.cifras.Instrument;
import app.cifras.SearchCategory;
import app.cifras.TargetType;
import app.cifras.ThemeMode;

import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * The only state here is tablaturaDefault. Both file names are repeated as literals in each
 * method, so a key written to userconfig cannot be read through systemconfig, or the other way
 * round.
 */
public class SettingsStore {
	
	/**
	 * Used only by the methods that catch exceptions around storage paths and the subscription
	 * date, so failures there are logged and not thrown.
	 */
	private static final Logger log = Logger.getLogger(SettingsStore.class);
	/**
	 * In-memory fallback for the tablature flag, used by isShowTablature only while nothing is
	 * saved under exibirTablatura. It is not persisted, so it starts as false in each new process
	 * until setTablatureDefault changes it.
	 */
	private static boolean tablaturaDefault = false;

	

	/**
	 * Defaults to true, so automatic song passing is on for a user who never changed it.
	 */
	public static boolean isEnablePassSong(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
		boolean enablePassAuto = sharedPref.getBoolean("isHabilitarPassarMusica", true);
		return  enablePassAuto;
	}

	/**
	 * commit writes synchronously and blocks the calling thread until the file is updated; every
	 * setter in this class follows the same pattern.
	 */
	public static void setEnablePassSong(boolean value, Context context){
	    SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putBoolean("isHabilitarPassarMusica", value);
	    editor.commit();
	}

	/**
	 * Minutes part of the pass-song delay, read separately from getPassSongSeconds; with neither
	 * key saved the pair reads as 0 minutes and 30 seconds.
	 */
	public static Integer getPassSongMinutes(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
		Integer minutesToScroll = sharedPref.getInt("minutosPassarMusica", 0);
		return  minutesToScroll;
	}

	/**
	 * The Integer is unboxed for putInt, so passing null throws a NullPointerException before
	 * anything is committed.
	 */
	public static void setPassSongMinutes(Integer minutesToScroll, Context context){
	    SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putInt("minutosPassarMusica", minutesToScroll);
	    editor.commit();
	}

	/**
	 * Seconds are stored apart from minutes and no carry is applied, so a caller that saves 90
	 * gets 90 back here.
	 */
	public static Integer getPassSongSeconds(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
		Integer secondsToScroll = sharedPref.getInt("segundosPassarMusica", 30);
		return  secondsToScroll;
	}

	public static void setPassSongSeconds(Integer secondsToScroll, Context context){
	    SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putInt("segundosPassarMusica", secondsToScroll);
	    editor.commit();
	}
	
	public static boolean isShowChord(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
		boolean showChordVisualizer = sharedPref.getBoolean("isExibirAcorde", true);
		return  showChordVisualizer;
	}
	
	public static void setShowChord(boolean show, Context context){
	    SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putBoolean("isExibirAcorde", show);
	    editor.commit();
	}

	/**
	 * Unlike the other flags, the fallback comes from the static tablaturaDefault. For a key that
	 * was never saved, the result therefore depends on whether setTablatureDefault ran earlier in
	 * the same process.
	 */
	public static boolean isShowTablature(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
		boolean showTablatureVisualizer = sharedPref.getBoolean("exibirTablatura", tablaturaDefault);
		return  showTablatureVisualizer;
	}
	
	/**
	 * Once any value is saved here the static default no longer matters, because getBoolean uses
	 * its default only for a missing key.
	 */
	public static void setShowTablature(boolean show, Context context){
	    SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putBoolean("exibirTablatura", show);
	    editor.commit();
	}
	
	/**
	 * Each tip flag read in this class defaults to true, so a tip is shown until its own setter or
	 * setShowAllTips stores false.
	 */
	public static boolean isShowArtistTip(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
		boolean showArtistTip = sharedPref.getBoolean("exibirDicaArtista", true);
		return  showArtistTip;
	}
	
	public static void setShowArtistTip(boolean show, Context context){
	    SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putBoolean("exibirDicaArtista", show);
	    editor.commit();
	}
	
	public static boolean isShowArtistLyricsTip(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
		boolean showArtistLyricsTip = sharedPref.getBoolean("exibirDicaLetraArtista", true);
		return  showArtistLyricsTip;
	}
			
	public static void setShowArtistLyricsTip(boolean show, Context context){
	    SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putBoolean("exibirDicaLetraArtista", show);
	    editor.commit();
	}
	
	public static boolean isShowSongTip(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
		boolean showSongTip = sharedPref.getBoolean("exibirDicaMusica", true);
		return  showSongTip;
	}
	
	public static void setShowSongTip(boolean show, Context context){
	    SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putBoolean("exibirDicaMusica", show);
	    editor.commit();
	}
	
	public static boolean isShowMainDrawerTip(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
		boolean showMainDrawerTip = sharedPref.getBoolean("exibirDicaDrawerPrincipal", true);
		return  showMainDrawerTip;
	}
	
	public static void setShowMainDrawerTip(boolean show, Context context){
	    SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putBoolean("exibirDicaDrawerPrincipal", show);
	    editor.commit();
	}

	public static void setShowVisualizerDrawerTip(boolean show, Context context){
		SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("exibirDicaDrawerVisualizador", show);
		editor.commit();
	}
			
	/**
	 * Writes the general exibirDica flag first and then thirteen individual tip flags. Each key is
	 * committed on its own rather than in one batch, so every write lands separately.
	 */
	public static void setShowAllTips(boolean show, Context context){
	    SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putBoolean("exibirDica", show);
	    editor.commit();
	    // Each call below reopens userconfig and commits one key. A new tip flag is reset by this
	    // method only if its setter is added to this list.
	    setShowNavigationTip(show, context);
	    setShowArtistLyricsTip(show, context);
	    setShowArtistTip(show, context);
	    setShowSongTip(show, context);
	    setShowMainDrawerTip(show, context);
	    setShowVisualizerDrawerTip(show, context);
	    setShowHandleTip(show, context);
	    setShowSearchButtonTip(show, context);
	    setShowSearchCharsTip(show, context);
	    setShowDownloadTip(show, context);
	    setShowRepertoireTip(show, context);
	    setShowSetListTip(show, context);
	    setShowVisualizerTip(show, context);
	}
			
	public static void setShowNavigationTip(boolean show, Context context){
	    SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putBoolean("exibirDicaNavegacao", show);
	    editor.commit();
	}
			
	public static void setShowHandleTip(boolean show, Context context){
	    SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putBoolean("exibirDicaHandle", show);
	    editor.commit();
	}
	
	public static boolean isShowSearchButtonTip(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
		boolean showSearchButtonTip = sharedPref.getBoolean("exibirDicaBotaoPesquisa", true);
		return  showSearchButtonTip;
	}
			
	public static void setShowSearchButtonTip(boolean show, Context context){
	    SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putBoolean("exibirDicaBotaoPesquisa", show);
	    editor.commit();
	}
			
	public static void setShowSearchCharsTip(boolean show, Context context){
	    SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putBoolean("exibirDicaCaracteresPesquisa", show);
	    editor.commit();
	}
			
	public static void setShowDownloadTip(boolean show, Context context){
	    SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putBoolean("exibirDicaDownload", show);
	    editor.commit();
	}
			
	public static void setShowRepertoireTip(boolean show, Context context){
	    SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putBoolean("exibirDicaRepertorio", show);
	    editor.commit();
	}
			
	public static void setShowSetListTip(boolean show, Context context){
	    SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putBoolean("exibirDicaSetList", show);
	    editor.commit();
	}
	
	public static boolean isShowVisualizerTip(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
		boolean showVisualizerTip = sharedPref.getBoolean("exibirDicaVisualizador", true);
		return  showVisualizerTip;
	}
	
	public static void setShowVisualizerTip(boolean show, Context context){
	    SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putBoolean("exibirDicaVisualizador", show);
	    editor.commit();
	}
			
	/**
	 * Maps the stored number back with the fixed literals 0, 1 and 2, while setColorScheme writes
	 * ordinal(). The mapping therefore holds only while ThemeMode declares padrao, noturno1 and
	 * noturno2 in that order. An unset key defaults to padrao's ordinal and so yields padrao.
	 */
	public static ThemeMode getColorScheme(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
		Integer themeInt = sharedPref.getInt("esquemaCor", ThemeMode.padrao.ordinal());
		if (themeInt == 0)
			return ThemeMode.padrao;
		else if (themeInt == 1)
			return ThemeMode.noturno1;
		else if (themeInt == 2)
			return ThemeMode.noturno2;
		
		// Any other stored number, such as 3, returns null, so callers must handle a null theme.
		return null;
	}
	
	/**
	 * For a null theme, ordinal() throws a NullPointerException before commit. The same holds for
	 * every enum setter in this class.
	 */
	public static void setColorScheme(ThemeMode theme, Context context){
	    SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putInt("esquemaCor", theme.ordinal());
	    editor.commit();
	}
	
	/**
	 * Compares against SearchCategory's own ordinals, so this getter and setArtistDisplayMode stay
	 * consistent with each other. Numbers saved before a reordering of the enum would map to
	 * different constants.
	 */
	public static SearchCategory getArtistDisplayMode(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
		Integer modeId = sharedPref.getInt("modoExibicaoArtista", SearchCategory.letra.ordinal());
		
		// Only letra and genero are recognised. Any other ordinal comes back as null, including
		// one saved through setArtistDisplayMode for a different SearchCategory constant.
		if (modeId == SearchCategory.letra.ordinal())
			return SearchCategory.letra;
		else if (modeId == SearchCategory.genero.ordinal())
			return SearchCategory.genero;
		else
			return null;
	}
	
	public static void setArtistDisplayMode(SearchCategory mode, Context context){
	    SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putInt("modoExibicaoArtista", mode.ordinal());
	    editor.commit();
	}
	
	/**
	 * Every value that is neither acesso nor artista falls through to musica, so this getter never
	 * returns null. For example, the ordinal of any further TargetType constant also reads as
	 * musica.
	 */
	public static TargetType getRecentOrder(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
		Integer orderInt = sharedPref.getInt("ordenacaoRecente", TargetType.acesso.ordinal());
		
		if (orderInt == TargetType.acesso.ordinal())
			return TargetType.acesso;
		else if (orderInt == TargetType.artista.ordinal())
			return TargetType.artista;
		
		return TargetType.musica;
	}
	
	public static void setRecentOrder(TargetType order, Context context){
	    SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putInt("ordenacaoRecente", order.ordinal());
	    editor.commit();
	}
	
	/**
	 * The default and the fallback are both musica, so only artista's ordinal yields something
	 * else, and the result is never null.
	 */
	public static EntityType getFavoriteSongOrder(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
		Integer orderInt = sharedPref.getInt("ordenacaoMusicaFavorito", EntityType.musica.ordinal());
		
		if (orderInt == EntityType.musica.ordinal())
			return EntityType.musica;
		else if (orderInt == EntityType.artista.ordinal())
			return EntityType.artista;
		
		return EntityType.musica;
	}
	
	public static void setFavoriteSongOrder(EntityType order, Context context){
	    SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putInt("ordenacaoMusicaFavorito", order.ordinal());
	    editor.commit();
	}
	
	/**
	 * -1 is the absent default and matches no branch. A null result therefore means either nothing
	 * has been saved or the stored number lies outside 0 to 3.
	 */
	public static Instrument getInstrument(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
		int instrumentInt = sharedPref.getInt("instrumento", -1);
		
		// These literals must equal the ordinals that setInstrument writes. They hold only while
		// Instrument declares cavaco, teclado, violao and ukulele as its first four constants, in
		// this order.
		if (instrumentInt == 0)
			return Instrument.cavaco;
		else if (instrumentInt == 1)
			return Instrument.teclado;
		else if (instrumentInt == 2)
			return Instrument.violao;
		else if (instrumentInt == 3)
			return Instrument.ukulele;

		return null;
	}
	
	public static void setInstrument(Instrument instrument, Context context){
	    SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putInt("instrumento", instrument.ordinal());
	    editor.commit();
	}
	
	/**
	 * Defaults to FULL's ordinal, then maps 0 to LIGHT and 1 to FULL. These literals match
	 * setFontSizeType only while Edition declares LIGHT before FULL, and any other number returns
	 * null.
	 */
	public static Edition getFontSizeType(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
		Integer sizeInt = sharedPref.getInt("tipoTamanho", Edition.FULL.ordinal());
		if (sizeInt == 0)
			return Edition.LIGHT;
		else if (sizeInt == 1)
			return Edition.FULL;
		
		return null; 
	}
	
	public static void setFontSizeType(Edition type, Context context){
	    SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putInt("tipoTamanho", type.ordinal());
	    editor.commit();
	}
	
	/**
	 * Compares against DataSource ordinals and falls back to local_servidor, both when the key is
	 * absent and for any unmatched number, so the result is never null.
	 */
	public static DataSource getSearchType(Context context) {

		SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
		Integer sizeInt = sharedPref.getInt("tipoBusca", DataSource.local_servidor.ordinal());

		if (sizeInt == DataSource.local.ordinal())
			return DataSource.local;
		else if (sizeInt == DataSource.servidor.ordinal())
			return DataSource.servidor;
		
		return DataSource.local_servidor;
	}
	
	public static void setSearchType(DataSource type, Context context){
	    SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putInt("tipoBusca", type.ordinal());
	    editor.commit();
	}
	
	/**
	 * Maps 0 to GRATUITA and 1 to PRO, which matches setAppVersionType only while AccountPlan
	 * keeps that order. An unset key reads as GRATUITA and any other number as null.
	 */
	public static AccountPlan getAppVersionType(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
		Integer sizeInt = sharedPref.getInt("tipoVersao", AccountPlan.GRATUITA.ordinal());
		if (sizeInt == 0)
			return AccountPlan.GRATUITA;
		else if (sizeInt == 1)
			return AccountPlan.PRO;
		
		return null; 
	}
	
	public static void setAppVersionType(AccountPlan type, Context context){
	    SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putInt("tipoVersao", type.ordinal());
	    editor.commit();
	}
	
	/**
	 * Setup markers like this one default to false, so a fresh install reports the recent table as
	 * not created until setRecentTableCreated stores true.
	 */
	public static boolean isRecentTableCreated(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
		boolean recentCreated = sharedPref.getBoolean("isTabelaRecenteCriada", false);
		return  recentCreated;
	}
			
	public static void setRecentTableCreated(boolean value, Context context){
	    SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putBoolean("isTabelaRecenteCriada", value);
	    editor.commit();
	}
	
	/**
	 * Also false by default. The flag records only what a caller last saved, and clearing the
	 * app's data removes it along with the rest of userconfig.
	 */
	public static boolean isChordBaseCopied(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
		boolean isCopied = sharedPref.getBoolean("isBaseAcordesCopiado", false);
		return  isCopied;
	}
			
	public static void setChordBaseCopied(boolean value, Context context){
	    SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putBoolean("isBaseAcordesCopiado", value);
	    editor.commit();
	}
	
	/**
	 * Read from systemconfig, not userconfig, so clearing or editing userconfig leaves the stored
	 * database name untouched.
	 */
	public static String getDatabaseName(Context context) {

		SharedPreferences sharedPref = context.getSharedPreferences("systemconfig", Context.MODE_PRIVATE);
		String dbName = sharedPref.getString("nomeDatabase", "");
		return  dbName;
	}
			
	public static void setDatabaseName(String value, Context context){
	    SharedPreferences sharedPref = context.getSharedPreferences("systemconfig", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putString("nomeDatabase", value);
	    editor.commit();
	}
	
	public static String getUserDatabaseName(Context context) {
		// Stored in systemconfig. No code writes the key, so it falls back to the name DatabaseHelper
		// gives the user database.
		SharedPreferences sharedPref = context.getSharedPreferences("systemconfig", Context.MODE_PRIVATE);
		String dbName = sharedPref.getString("nomeDatabaseUser", context.getString(R.string.nome_base_user));
		return  dbName;
	}
	
	/**
	 * Another false-default marker, kept in userconfig. It reports true only after
	 * setIndexesCreated(true) has been committed.
	 */
	public static boolean isIndexesCreated(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
		boolean isCreated = sharedPref.getBoolean("isIndicesCriados", false);
		return  isCreated;
	}
			
	public static void setIndexesCreated(boolean value, Context context){
	    SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putBoolean("isIndicesCriados", value);
	    editor.commit();
	}
	
	/**
	 * Takes no Context and reads no preferences: the value is the downloads field of AppConfig's
	 * singleton welcome message. The next three getters return its views, capo and rating fields
	 * in the same way.
	 */
	public static Integer getChordCount() {
		return AppConfig.getInstance().getWelcomeMessage().getDownloads();
	}
	
	public static Integer getLyricCount() {
		return AppConfig.getInstance().getWelcomeMessage().getViews();
	}
	
	public static Integer getSongCount() {
		return AppConfig.getInstance().getWelcomeMessage().getCapo();
	}
	
	public static Integer getArtistCount() {
		return AppConfig.getInstance().getWelcomeMessage().getRating();
	}
	
	/**
	 * Uses the application context from ApplicationCifrasOffline instead of a parameter, so it can
	 * be called where no Context is at hand. It returns 10 when the key is absent.
	 */
	public static Integer getAdItemCount() {
		
		SharedPreferences sharedPref = ApplicationCifrasOffline.getAppContext().getSharedPreferences("userconfig", Context.MODE_PRIVATE);
		Integer adItemCount = sharedPref.getInt("quantidadeItensParaAD", 10);
		return adItemCount;
	}
	
	/**
	 * Returns 250 when unset. Any writer must use this exact key string for the value to be read
	 * back here.
	 */
	public static Integer getBaseSizeLimit(Context context) {
		
		SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
		Integer remainingLimit = sharedPref.getInt("tamanhoBase3100000", 250);
		return remainingLimit;
	}
	
	/**
	 * Returns 20 when unset. setRecentCount stores any Integer as given, so the value read back is
	 * whatever was last saved, with no range applied.
	 */
	public static Integer getRecentCount(Context context) {
		
		SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
		Integer remainingLimit = sharedPref.getInt("quantidadeRecentes", 20);
		return remainingLimit;
	}

	public static void setRecentCount(Integer value, Context context){
	    SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putInt("quantidadeRecentes", value);
	    editor.commit();
	}
	
	/**
	 * Returns 16 when unset, and getDefaultScrollSpeed likewise returns 3. Both setters store the
	 * given value unchanged.
	 */
	public static Integer getDefaultFontSize(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
		Integer defaultFontSize = sharedPref.getInt("tamanhoDefaultFonte", 16);
		return  defaultFontSize;
	}
			
	public static void setDefaultFontSize(Integer value, Context context){
	    SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putInt("tamanhoDefaultFonte", value);
	    editor.commit();
	}
	
	public static Integer getDefaultScrollSpeed(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
		Integer defaultScrollSpeed = sharedPref.getInt("velocidadeRolagemDefault", 3);
		return  defaultScrollSpeed;
	}
			
	public static void setDefaultScrollSpeed(Integer value, Context context){
	    SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putInt("velocidadeRolagemDefault", value);
	    editor.commit();
	}
	
	/**
	 * The next-song, storage-info, light-version and old-subscription notices all default to true,
	 * so each is shown until its setter stores false.
	 */
	public static boolean isShowNextSong(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
		boolean showChordVisualizer = sharedPref.getBoolean("isExibirProximaMusica", true);
		return  showChordVisualizer;
	}
			
	public static void setShowNextSong(boolean value, Context context){
	    SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putBoolean("isExibirProximaMusica", value);
	    editor.commit();
	}
	
	public static boolean isShowStorageInfo(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
		boolean showChordVisualizer = sharedPref.getBoolean("isExibirInformativoArmazenamento", true);
		return  showChordVisualizer;
	}
			
	public static void setShowStorageInfo(boolean value, Context context){
	    SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putBoolean("isExibirInformativoArmazenamento", value);
	    editor.commit();
	}
	
	public static boolean isShowLightVersionInfo(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
		boolean showChordVisualizer = sharedPref.getBoolean("isExibirInformativoVersaoLight", true);
		return  showChordVisualizer;
	}
			
	public static void setShowLightVersionInfo(boolean value, Context context){
	    SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putBoolean("isExibirInformativoVersaoLight", value);
	    editor.commit();
	}
	
	public static boolean isShowOldSubscriptionMessage(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
		boolean showMessage = sharedPref.getBoolean("isExibirMensagemAssinaturaAntiga", true);
		return  showMessage;
	}
			
	public static void setShowOldSubscriptionMessage(boolean value, Context context){
	    SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putBoolean("isExibirMensagemAssinaturaAntiga", value);
	    editor.commit();
	}
	
	/**
	 * Defaults to false and, like the other setup markers, stays true across launches once saved.
	 */
	public static boolean isUserBaseImported(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
		boolean isImported = sharedPref.getBoolean("importouBaseUser", false);
		return  isImported;
	}
			
	public static void setUserBaseImported(boolean value, Context context){
	    SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putBoolean("importouBaseUser", value);
	    editor.commit();
	}
	
	/**
	 * Portrait lock is off unless true has been saved.
	 */
	public static boolean isForcePortrait(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
		boolean forcePortrait = sharedPref.getBoolean("forcarOrientacaoRetrato", false);
		return  forcePortrait;
	}
			
	public static void setForcePortrait(boolean value, Context context){
	    SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putBoolean("forcarOrientacaoRetrato", value);
	    editor.commit();
	}
	
	public static boolean isDataMigrated(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
		boolean isMigrated = sharedPref.getBoolean("isDadosMigrados", false);
		return  isMigrated;
	}
			
	public static void setDataMigrated(boolean value, Context context){
	    SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putBoolean("isDadosMigrados", value);
	    editor.commit();
	}
	
	
	/**
	 * Builds a default path for the case where diretorioDados was never saved. Below API 30 the
	 * default is the external storage root plus CifrasOffline and the package name, as in
	 * <root>/CifrasOffline/<package>/. From API 30 it is the app's first external media directory.
	 * Both forms end with a slash, so a file name can be appended directly.
	 */
	public static String getDataDirectory(Context context) {

		SharedPreferences sharedPref = context.getSharedPreferences("systemconfig", Context.MODE_PRIVATE);
		try {
			String defaultDir = null;

			// The two branches together cover every SDK level, so defaultDir is assigned whenever
			// no exception occurs.
			if (Build.VERSION.SDK_INT < 30) {
				defaultDir =  Environment.getExternalStorageDirectory()
						+ "/CifrasOffline/"
						+ context.getApplicationContext().getPackageName() + "/";
			} else if (Build.VERSION.SDK_INT >= 30) {
				// Takes index 0 of getExternalMediaDirs, resolved through the application context
				// rather than the context passed in.
				defaultDir = ApplicationCifrasOffline.getAppContext().getExternalMediaDirs()[0].getAbsolutePath() + "/";
			}

			// The computed default is used only when the key is absent. A saved directory is
			// returned as is, even if it was saved under a different SDK level.
			String dbDir = sharedPref.getString("diretorioDados", defaultDir);
			return dbDir;
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}
		return null;
	}

	/**
	 * Stored in systemconfig beside the database name. Once set, it replaces the SDK-dependent
	 * default in getDataDirectory.
	 */
	public static void setDataDirectory(String value, Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("systemconfig", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("diretorioDados", value);
		editor.commit();
	}

	/**
	 * Ignores the context parameter and uses the application context. getExternalCacheDir returns
	 * null when external storage is unavailable; the dereference then throws, the exception is
	 * logged and null is returned.
	 */
	public static String getExternalCachePath(Context context) {
		try {
			return ApplicationCifrasOffline.getAppContext().getExternalCacheDir().getAbsolutePath() + "/";
		}
		catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}
		return null;
	}

	/**
	 * The external storage root plus /Download/, with a trailing slash. Unlike getDataDirectory,
	 * it does not depend on the SDK level or on any saved value.
	 */
	public static String getDownloadPath() {
		try {
			return Environment.getExternalStorageDirectory() + "/Download/";
		}
		catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}
		return null;
	}


	/**
	 * A flag kept apart from the saved directory; getDataDirectory does not read it.
	 */
	public static boolean isDataOnSdCard(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
		boolean isOnSDCard = sharedPref.getBoolean("diretorioDadosCartaoSD", false);
		return  isOnSDCard;
	}
			
	public static void setDataOnSdCard(boolean value, Context context){
	    SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putBoolean("diretorioDadosCartaoSD", value);
	    editor.commit();
	}
	
	/**
	 * Stores the count as given with no increment here. A caller must read it through
	 * getAppAccessCount, which defaults to 0, and write back the new value.
	 */
	public static void setAppAccessCount(Integer value, Context context){
	    SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putInt("acessoApp", value);
	    editor.commit();
	}
	
	public static Integer getAppAccessCount(Context context) {
		
		SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
		Integer accessCount = sharedPref.getInt("acessoApp", 0);
		return accessCount;
	}
	
	/**
	 * Defaults to 0 when no message code has been recorded.
	 */
	public static Integer getLastReadAppMessageCode(Context context) {
		
		SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
		Integer lastCode = sharedPref.getInt("ultimoCodigoMensagemAppLido", 0);
		return lastCode;
	}
	
	public static void setLastReadAppMessageCode(Integer value, Context context){
	    SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putInt("ultimoCodigoMensagemAppLido", value);
	    editor.commit();
	}
	
	/**
	 * Changes only the in-memory fallback for isShowTablature. Nothing is written to preferences,
	 * and the value is gone when the process ends.
	 */
	public static void setTablatureDefault(boolean value){
		tablaturaDefault = value;
	}
	
	/**
	 * Stored as epoch milliseconds with putLong. A null date throws from getTime before commit.
	 */
	public static void setUpdateReleaseDate(Date date, Context context){
	    SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putLong("dataHoraLiberacaoAtualizacao", date.getTime());
	    editor.commit();
	}
	
	/**
	 * 0 doubles as the unset marker: an absent key yields 0 and then null. A date exactly at the
	 * epoch would also read back as null.
	 */
	public static Date getUpdateReleaseDate(Context context) {

		SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
		Long time = sharedPref.getLong("dataHoraLiberacaoAtualizacao", 0);
		Date date = time == 0 ? null : new Date(time);
		return  date;
	}
	
	/**
	 * Stores the milliseconds as a decimal string passed through AppUtils.shiftCharsForward
	 * instead of as a long, so it must be read back through getSubscriptionReleaseDate. For a time
	 * of 1000 ms, the string "1000" is what gets passed to that method.
	 */
	public static void setSubscriptionReleaseDate(Date date, Context context){
		
		// Any exception, including the NullPointerException from a null date, is logged and
		// swallowed, and in that case no value is committed.
		try {
			SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
		    SharedPreferences.Editor editor = sharedPref.edit();
		    
		    String dateString = String.valueOf(date.getTime());
		    editor.putString("dataHoraLiberacaoAssinatura", AppUtils.shiftCharsForward(dateString));
		    editor.commit();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Returns null both when the key is absent and when the stored string cannot be turned back
	 * into a long; the caller cannot tell the two cases apart.
	 */
	public static Date getSubscriptionReleaseDate(Context context) {
		try {
			SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
			String dateString = sharedPref.getString("dataHoraLiberacaoAssinatura", null);
			
            Calendar calendario = Calendar.getInstance();
				
            if (dateString == null)
            	return null;
            
            // Reading back depends on shiftCharsBackward exactly undoing shiftCharsForward.
            // Otherwise parseLong throws NumberFormatException, which the catch below turns into
            // null.
            String longString = AppUtils.shiftCharsBackward(dateString);
            long time = Long.parseLong(longString);
            // The Calendar only converts the milliseconds to a Date; the result equals new
            // Date(time).
            calendario.setTimeInMillis(time);
			Date assinaturaExpiracao = calendario.getTime();
			
			return assinaturaExpiracao;
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);	
		}
		
		return null;
	}
	
	public static void setLastBackupDate(Date date, Context context){
	    SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putLong("dataUltimoBackup", date.getTime());
	    editor.commit();
	}
	
	/**
	 * Same millisecond storage and 0-means-unset rule as getUpdateReleaseDate, so a missing key
	 * reads as no backup date.
	 */
	public static Date getLastBackupDate(Context context) {

		SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
		Long time = sharedPref.getLong("dataUltimoBackup", 0);
		Date date = time == 0 ? null : new Date(time);
		return  date;
	}
	
	/**
	 * A null date is replaced by the current time, so this setter always stores a real timestamp.
	 */
	public static void setBackupCheckDate(Date date, Context context){
	    SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    Date dbPointer = date == null ? new Date() : date;	    
	    editor.putLong("dataCheckBackup", dbPointer.getTime());
	    editor.commit();
	}
	
	/**
	 * Unlike the other date getters, this one never returns null. With no saved value it returns
	 * the current time at the moment of the call.
	 */
	public static Date getBackupCheckDate(Context context) {

		SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
		Long time = sharedPref.getLong("dataCheckBackup", new Date().getTime());
		Date date = new Date(time);
		return  date;
	}
	
	public static void setServerSearchReleaseDate(Date date, Context context){
	    SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putLong("dataHoraLiberacaoPesquisaServidor", date.getTime());
	    editor.commit();
	}
	
	/**
	 * Same millisecond storage and 0-means-unset rule as getUpdateReleaseDate.
	 */
	public static Date getServerSearchReleaseDate(Context context) {

		SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
		Long time = sharedPref.getLong("dataHoraLiberacaoPesquisaServidor", 0);
		Date date = time == 0 ? null : new Date(time);
		return  date;
	}
	
	/**
	 * Defaults to 0 when no configuration version has been recorded.
	 */
	public static Integer getLastConfigVersion(Context context) {

		SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
		Integer version = sharedPref.getInt("ultimaVersaoConfiguracao", 0);
		return  version;
	}
	
	public static void setLastConfigVersion(Integer value, Context context){
	    SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putInt("ultimaVersaoConfiguracao", value);
	    editor.commit();
	}
	
	/**
	 * Kept in userconfig, not systemconfig, so it shares a file with the display options above.
	 */
	public static void setDefaultLanguage(String value, Context context){
	    SharedPreferences sharedPref = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putString("idiomaDefault", value);
	    editor.commit();
	}
}
