/*
 * Collects artist, song, tuning, key, capo, genre and chord text from a form and stores them as a
 * new chord sheet through the artist, genre, song and chord DAOs. The chord text can be typed, or
 * it can be loaded from a .txt file. Below API 30 the file is read straight from storage through a
 * file browser; from API 30 a document picker is used, its result is copied by UriDownloadTask,
 * and the copied file comes back through MessageBus to update(). Typing or picking a known artist
 * locks the letter and genre spinners to that artist's stored values, while currentSong and saved
 * carry state between saves, the discard action and the exit dialogs shown by ExitDialogTask.
 */
package com.obnotia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.model.Artist;
import app.model.Chord;
import app.model.Genre;
import app.model.Song;

import com.gardetix.modelo.MethodCallSpec;
import com.gardetix.modelo.MessageBus;
import com.gardetix.modelo.TitleItem;
import com.cydetro.R;
import com.altadex.FILE_FILTER;
import com.altadex.FileListerDialog;
import com.altadex.OnFileSelectedListener;

import app.cifras.AppEvent;
import app.cifras.CopyDestination;
import app.cifras.ListingType;
import app.cifras.SaveAction;

import app.data.ArtistDao;
import app.data.ChordDao;
import app.data.GenreDao;
import app.data.MusicaDao;

import app.purchase.SpinnerUtils;

import app.util.AppUtils;
import app.util.UriDownloadTask;

import androidx.documentfile.provider.DocumentFile;

import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

/**
 * Subscribes to MessageBus in onCreate and unsubscribes in onDestroy; the only bus event it acts
 * on is importar_txt.
 */
public class ActionBarInserirNovaCifraLight extends AppCompatActivity implements Observer
{
  private EditText artistField;
  private EditText songField;
  private EditText chordText;
  private Spinner letterSpinner;
  private Spinner keySpinner;
  private Spinner capoSpinner;
  private Spinner genreSpinner;
  private EditText tuningField;
  private ImageButton loadButton;
  private ImageButton searchButton;
  private TextView artistLabel;
  private TextView letterLabel;
  private TextView songLabel;
  private TextView tuningLabel;
  private TextView keyLabel;
  private TextView capoLabel;
  private TextView chordLabel;
  /**
   * Single Toast reused by showToast, so a new message replaces the visible one instead of queuing
   * behind it.
   */
  private Toast toast;
  /**
   * Song inserted by saveChord in this activity; null at start and after clearForm. While it is
   * non-null, saving a song that already exists is accepted and adds another chord instead of
   * being refused.
   */
  private Song currentSong;
  /**
   * True after a successful save and false after a failed one; ExitDialogTask picks its back-key
   * message from it.
   */
  private boolean saved;
  /**
   * Same object as this, kept so the anonymous listeners can hand the activity to AppUtils and
   * FileListerDialog.
   */
  private Activity activity;
  private final Logger logger = Logger.getLogger( ActionBarInserirNovaCifraLight.class );

  @Override
  public void onCreate( final Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );

    // All view setup runs inside one try; if a step throws, the error is logged, a toast is shown,
    // and the views after the failing step stay unbound.
    try
    {
      getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
      setContentView( R.layout.layout_inserir_cifra );
      getSupportActionBar().setDisplayHomeAsUpEnabled( true );
      getSupportActionBar().setHomeButtonEnabled( true );
      getSupportActionBar().setTitle( getResources().getString( R.string.action_inserir_cifra ) );
      activity = this;
      currentSong = null;
      // Subscribes before any import can start, so the importar_txt event that follows a picker
      // copy reaches update().
      MessageBus.getInstance().addObserver( this );

      this.chordText = this.findViewById( R.id.editTextNovaCifra );
      // Disables line wrapping, so long chord lines scroll sideways and keep their column
      // alignment.
      chordText.setHorizontallyScrolling( true );

      this.saved = false;

      this.artistField = this.findViewById( R.id.editTextArtistaNovaCifra );
      this.letterSpinner = this.findViewById( R.id.spinnerLetra );
      SpinnerUtils.fillLetterSpinner( letterSpinner, this );
      this.songField = this.findViewById( R.id.editTextMusicaNovaCifra );
      // Fires on every edit of the artist name and looks up an artist with exactly that text;
      // genreSpinner is bound further down in this method and is only read when the watcher fires.
      this.artistField.addTextChangedListener( new TextWatcher()
      {
        public void afterTextChanged( Editable s )
        {
        }

        public void beforeTextChanged( CharSequence s, int start, int count, int after )
        {
        }

        public void onTextChanged( CharSequence s, int start, int before, int count )
        {
          try
          {
            Artist artista = new ArtistDao( ActionBarInserirNovaCifraLight.this ).findByName( s.toString() );

            // Known artist: letter and genre are copied from the stored record and both spinners
            // are locked, since saveChord only uses their values when it has to create a new
            // artist.
            if( artista != null )
            {
              @SuppressWarnings( "unchecked" )
              ArrayAdapter<String> letterAdapter = ( ArrayAdapter<String> )letterSpinner.getAdapter();
              // getPosition returns the index of the entry equal to the stored letter, or -1 when
              // no entry matches.
              letterSpinner.setSelection( letterAdapter.getPosition( artista.getLetter() ) );
              letterSpinner.setEnabled( false );

              if( artista.getGenre() != null )
              {
                @SuppressWarnings( "unchecked" )
                ArrayAdapter<String> genreAdapter = ( ArrayAdapter<String> )genreSpinner.getAdapter();
                genreSpinner.setSelection( genreAdapter.getPosition( artista.getGenre().getName() ) );
              }
              else
              {
                // An artist without a genre shows the "not defined" entry, the same entry
                // saveChord maps back to a null genre.
                @SuppressWarnings( "unchecked" )
                ArrayAdapter<String> genreAdapter = ( ArrayAdapter<String> )genreSpinner.getAdapter();
                genreSpinner.setSelection( genreAdapter.getPosition( getString( R.string.genero_nao_definido ) ) );
              }

              genreSpinner.setEnabled( false );
            }
            else
            {
              // No exact match, including a partial name while typing: both spinners are unlocked,
              // e.g. typing the first letters of a stored name unlocks them until the full name is
              // reached.
              letterSpinner.setEnabled( true );
              genreSpinner.setEnabled( true );
            }
          }
          catch( Exception e )
          {
            // Lookup failures are only logged, so typing is never interrupted.
            logger.error( e.getMessage(), e );
          }
        }
      } );
      this.keySpinner = this.findViewById( R.id.spinnerTom );
      AppUtils.setupNoteSpinner( keySpinner, this );
      this.tuningField = this.findViewById( R.id.editTextAfinacao );
      this.capoSpinner = this.findViewById( R.id.spinnerCapo );
      SpinnerUtils.fillCapoSpinner( capoSpinner, this );
      this.genreSpinner = this.findViewById( R.id.spinnerGenero );
      SpinnerUtils.fillGenreSpinner( genreSpinner, this );
      this.loadButton = this.findViewById( R.id.buttonCarregarCifra );
      this.artistLabel = this.findViewById( R.id.textViewArtista );
      this.letterLabel = this.findViewById( R.id.textViewLetra );
      this.songLabel = this.findViewById( R.id.textViewMusica );
      this.tuningLabel = this.findViewById( R.id.textViewAfinacao );
      this.keyLabel = this.findViewById( R.id.textViewTom );
      this.capoLabel = this.findViewById( R.id.textViewCapo );
      this.chordLabel = this.findViewById( R.id.textViewMusicaCifrada );

      // One typeface from assets is applied in bold to every label and both name fields; a missing
      // asset throws here and is handled by the outer catch.
      Typeface sanFranciscoFont = Typeface.createFromAsset( getAssets(), "fonts/san_francisco.otf" );

      artistLabel.setTypeface( sanFranciscoFont, Typeface.BOLD );
      letterLabel.setTypeface( sanFranciscoFont, Typeface.BOLD );
      songLabel.setTypeface( sanFranciscoFont, Typeface.BOLD );
      tuningLabel.setTypeface( sanFranciscoFont, Typeface.BOLD );
      keyLabel.setTypeface( sanFranciscoFont, Typeface.BOLD );
      capoLabel.setTypeface( sanFranciscoFont, Typeface.BOLD );
      chordLabel.setTypeface( sanFranciscoFont, Typeface.BOLD );
      artistField.setTypeface( sanFranciscoFont, Typeface.BOLD );
      songField.setTypeface( sanFranciscoFont, Typeface.BOLD );

      searchButton = this.findViewById( R.id.imageButtonPesquisarNovaCifra );

      // Search button: lists stored artists matching the typed name and lets the user pick one,
      // which fills the name and locks the spinners as the text watcher does.
      searchButton.setOnClickListener( new View.OnClickListener()
      {
        public void onClick( View v )
        {
          final AlertDialog.Builder builder = new AlertDialog.Builder( ActionBarInserirNovaCifraLight.this );

          builder.setCancelable( false );
          builder.setIcon( R.drawable.icon48x48 );
          builder.setTitle( getString( R.string.selecione_artista ) );

          final ArrayAdapter<String> adapter = new ArrayAdapter<>( ActionBarInserirNovaCifraLight.this, android.R.layout.select_dialog_singlechoice );

          try
          {
            // The keyboard is hidden before any toast or dialog appears.
            hideKeyboard( artistField.getWindowToken() );

            // Only an exactly empty name is rejected here; unlike saveChord, a name made of spaces
            // goes on to the search.
            if( artistField.getText().toString().equals( "" ) || artistField.getText().toString() == null )
            {
              showToast( getString( R.string.inserir_nome_artista ) );
              return;
            }

            // Each match becomes a TitleItem, but only its title text reaches the adapter, so the
            // choice handler has to look the artist up again by name.
            List<TitleItem> titleItems = new ArrayList<>();
            List<Artist> artistasEncontrados = new ArtistDao( ActionBarInserirNovaCifraLight.this ).searchTopByName( artistField.getText().toString(), false );

            for( Artist artista : artistasEncontrados )
            {
              titleItems.add( new TitleItem( 0, artista.getName(), getString( R.string.navegacao_artista_maiusculo ), ListingType.artista, artista.getId() ) );
            }

            for( int i = 0; i < titleItems.size(); i++ )
            {
              adapter.add( titleItems.get( i ).getTitle() );
            }

            // No matches ends the search with a toast, and no dialog is built.
            if( adapter.getCount() == 0 )
            {
              showToast( getString( R.string.nenhum_artista_encontrado ) );
              return;
            }

            builder.setNegativeButton( getString( R.string.cancelar ), new DialogInterface.OnClickListener()
            {
              public void onClick( DialogInterface dialog, int which )
              {
                dialog.dismiss();
              }
            } );

            builder.setAdapter( adapter, new DialogInterface.OnClickListener()
            {
              public void onClick( DialogInterface dialog, int which )
              {
                try
                {
                  // The picked row yields only a name, which is resolved back to the artist record
                  // with findByName.
                  String artista = adapter.getItem( which );
                  Artist artistaObject = new ArtistDao( ActionBarInserirNovaCifraLight.this ).findByName( artista );
                  // setText also fires the text watcher, which repeats the same lookup and spinner
                  // locking done directly below.
                  artistField.setText( artistaObject.getName() );
                  @SuppressWarnings( "unchecked" )
                  ArrayAdapter<String> letterAdapter = ( ArrayAdapter<String> )letterSpinner.getAdapter();
                  letterSpinner.setSelection( letterAdapter.getPosition( artistaObject.getLetter() ) );
                  letterSpinner.setEnabled( false );

                  if( artistaObject.getGenre() != null )
                  {
                    @SuppressWarnings( "unchecked" )
                    ArrayAdapter<String> genreAdapter = ( ArrayAdapter<String> )genreSpinner.getAdapter();
                    genreSpinner.setSelection( genreAdapter.getPosition( artistaObject.getGenre().getName() ) );
                  }
                  else
                  {
                    @SuppressWarnings( "unchecked" )
                    ArrayAdapter<String> genreAdapter = ( ArrayAdapter<String> )genreSpinner.getAdapter();
                    genreSpinner.setSelection( genreAdapter.getPosition( getString( R.string.genero_nao_definido ) ) );
                  }

                  genreSpinner.setEnabled( false );
                }
                catch( Exception e )
                {
                  logger.error( e.getMessage(), e );
                  showToast( getString( R.string.problema_carregar_artista ) );
                }
              }
            } );
            builder.show();
          }
          catch( Exception e )
          {
            logger.error( e.getMessage(), e );
            showToast( getString( R.string.problema_pesquisar_artistas ) );
          }
        }
      } );

      // Load button: on API 30 and up the system document picker is opened with request code 1234,
      // handled in onActivityResult; older versions browse the file system directly in
      // openFileBrowser.
      loadButton.setOnClickListener( new View.OnClickListener()
      {
        public void onClick( View v )
        {
          try
          {
            if( Build.VERSION.SDK_INT >= 30 )
            {
              AppUtils.showImportDialog( getString( R.string.selecionar_arquivo_txt ), "text/*", 1234, null, activity );
            }
            else
            {
              openFileBrowser();
            }
          }
          catch( Exception e )
          {
            logger.error( e.getMessage(), e );
            showToast( getString( R.string.problema_carregar_musica_cifrada ) );
          }
        }
      } );
    }
    catch( Exception e )
    {
      logger.error( e.getMessage(), e );
      showToast( getString( R.string.problema_carregar_funcionalidade ) );
    }
  }

  /**
   * Hides the soft keyboard attached to the given window token; flag 0 sets no extra hide
   * conditions.
   */
  private void hideKeyboard( IBinder windowToken )
  {
    InputMethodManager imm = ( InputMethodManager )getSystemService( Activity.INPUT_METHOD_SERVICE );
    imm.hideSoftInputFromWindow( windowToken, 0 );
  }

  /**
   * Called from update() with the local path of a copied file. Paths whose extension differs from
   * the txt string, compared without case, only get a toast; otherwise the file is read with
   * AppUtils' encoding guess, normalized and put into the chord field. E.g. "song.TXT" is loaded,
   * "song.pdf" is rejected.
   */
  private void importChordText( String filePath )
  {
    try
    {
      if( !FilenameUtils.getExtension( filePath ).equalsIgnoreCase( getString( R.string.txt ) ) )
      {
        showToast( getString( R.string.selecionar_txt ) );
        return;
      }

      String cifra_importada = AppUtils.readTextFileGuessEncoding( filePath );

      cifra_importada = AppUtils.normalizeText( cifra_importada );

      chordText.setText( cifra_importada );
    }
    catch( Exception e )
    {
      logger.error( e.getMessage(), e );
      showToast( getString( R.string.problema_carregar_musica_cifrada ) );
    }
  }

  /**
   * Resets the form for a new entry: first entry in every spinner, empty text fields and
   * currentSong null, so saving an already stored song name is refused again. Setting the artist
   * text also fires the text watcher with an empty name.
   */
  private void clearForm()
  {
    artistField.setText( "" );
    songField.setText( "" );
    // Tuning gets standard tuning text rather than being left empty, so the non-blank tuning check
    // in saveChord passes without retyping.
    tuningField.setText( "E A D G B E" );
    keySpinner.setSelection( 0 );
    capoSpinner.setSelection( 0 );
    genreSpinner.setSelection( 0 );
    letterSpinner.setSelection( 0 );
    chordText.setText( "" );
    currentSong = null;
  }

  @Override
  protected void onActivityResult( int requestCode, int resultCode, Intent data )
  {
    super.onActivityResult( requestCode, resultCode, data );

    // Only a RESULT_OK answer to request code 1234 is handled; cancelled picks and other codes go
    // only to the superclass.
    if( resultCode == Activity.RESULT_OK && requestCode == 1234 )
    {
      try
      {
        // A result without a Uri is ignored silently.
        if( data.getData() != null )
        {
          DocumentFile uriFileInfo = DocumentFile.fromSingleUri( this, data.getData() );

          // The name test is a substring check, so any name that contains the extension text
          // passes, e.g. "a.txt.bak"; an exception here, such as a missing name, lands in the
          // catch below and reopens the picker.
          if( !uriFileInfo.getName().contains( getString( R.string.extensao_txt ) ) )
          {
            // A wrong file reopens the picker with a message naming the expected extension, so the
            // user can retry at once.
            AppUtils.showImportDialog( String.format( getString( R.string.selecionar_arquivo_correto ), getString( R.string.extensao_txt ) ), "text/*", 1234, null, this );
          }
          else
          {
            // Copies the picked content into the cache on a background task; the text is loaded
            // later, when the importar_txt event reaches update(), not here.
            new UriDownloadTask( this, CopyDestination.cache, AppEvent.importar_txt ).execute( data.getData() );
          }
        }
      }
      catch( Exception e )
      {
        // On failure the picker is offered again; a failure while reopening it is only logged.
        try
        {
          logger.error( e.getMessage(), e );
          AppUtils.showImportDialog( String.format( getString( R.string.selecionar_arquivo_correto ), getString( R.string.extensao_txt ) ), "text/*", 1234, null, this );
        }
        catch( Exception e2 )
        {
          logger.error( e2.getMessage(), e2 );
        }
      }
    }
  }

  /**
   * Used below API 30: shows a list of text files starting at the external storage root and, on
   * selection, reads the file itself rather than through importChordText.
   */
  public void openFileBrowser()
  {
    try
    {
      FileListerDialog fileListerDialog = FileListerDialog.createFileListerDialog( activity );
      fileListerDialog.setOnFileSelectedListener( new OnFileSelectedListener()
      {
        public void onFileSelected( File file, String fileName )
        {
          try
          {
            // The extension is compared without case against the txt string before anything is
            // read.
            if( !FilenameUtils.getExtension( file.toString() ).equalsIgnoreCase( getString( R.string.txt ) ) )
            {
              showToast( getString( R.string.selecionar_txt ) );
              return;
            }

            FileInputStream fis = new FileInputStream( file );

            StringBuffer texto = new StringBuffer( "" );
            String texto_importado;

            byte[] buf = new byte[1024];
            int read;

            try
            {
              while( ( read = fis.read( buf ) ) != -1 )
              {
                // Each chunk of up to 1024 bytes is decoded as ISO-8859-1 on its own; that charset
                // maps every byte to one char, so a chunk border never splits a character, and no
                // encoding guessing is done here.
                texto.append( new String( buf, 0, read, "ISO-8859-1" ) );
              }
            }
            finally
            {
              // The stream is closed in finally, so a read error still releases the file.
              fis.close();
            }

            texto_importado = texto.toString();
            texto_importado = AppUtils.normalizeText( texto_importado );

            chordText.setText( texto_importado );
          }
          catch( Exception e )
          {
            logger.error( e.getMessage(), e );
            showToast( getString( R.string.problema_carregar_musica_cifrada ) );
          }
        }
      } );
      fileListerDialog.setDefaultDir( Environment.getExternalStorageDirectory().getPath() );
      fileListerDialog.setFileFilter( FILE_FILTER.TXT_ONLY );
      fileListerDialog.show();
    }
    catch( Exception e )
    {
      logger.error( e.getMessage(), e );
      showToast( getString( R.string.problema_carregar_musica_cifrada_arquivo ) );
    }
  }

  /**
   * Validates the form, finds or creates the artist and the song, stores one Chord for that song,
   * notifies subscribers with atualizar_lista and offers to leave. Any exception sets saved to
   * false and shows a toast; records written before the failure are kept.
   */
  public void saveChord()
  {
    try
    {
      // Artist, song, tuning and chord text must each be non-blank after trimming; the first blank
      // one stops the save with its own message.
      if( artistField.getText().toString().trim().equals( "" ) || artistField.getText().toString() == null )
      {
        showToast( getString( R.string.inserir_nome_artista ) );
        return;
      }

      if( songField.getText().toString().trim().equals( "" ) || songField.getText().toString() == null )
      {
        showToast( getString( R.string.inserir_nome_musica ) );
        return;
      }

      if( tuningField.getText().toString().trim().equals( "" ) || tuningField.getText().toString() == null )
      {
        showToast( getString( R.string.inserir_afinacao ) );
        return;
      }

      if( chordText.getText().toString().trim().equals( "" ) || chordText.getText().toString() == null )
      {
        showToast( getString( R.string.inserir_text_cifra ) );
        return;
      }

      ChordDao chordDao = new ChordDao( this );
      MusicaDao musicaDao = new MusicaDao( this );
      // Carriage returns are stripped, so text from files with CRLF line endings is stored with
      // plain line feeds.
      String chord = this.chordText.getText().toString().replace( "\r", "" );
      ArtistDao artistaDao = new ArtistDao( this );

      String artistName = artistField.getText().toString();
      String songName = songField.getText().toString();
      String tuning = tuningField.getText().toString();
      String letra = letterSpinner.getSelectedItem().toString();
      // Capo is stored as the spinner index, not the entry text; the first entry is stored as 0.
      Integer capo = capoSpinner.getSelectedItemPosition();
      String tom = keySpinner.getSelectedItem().toString();

      Artist artist = artistaDao.findByName( artistName );

      /* Verifica o genero selecionado da música */
      GenreDao generoDao = new GenreDao( this );
      Genre genre = null;

      /* Só associa um gênero ao artista, caso realmente haja algum gênero para associar */
      if( !genreSpinner.getSelectedItem().toString().equalsIgnoreCase( getString( R.string.genero_nao_definido ) ) )
      {
        genre = generoDao.findByName( genreSpinner.getSelectedItem().toString() );
      }

      // Letter and genre reach the database only when a new artist is created here; an existing
      // artist keeps its stored values.
      if( artist == null )
      {
        /* Salva o artista e o gênero para inclusão da cifra */
        artist = new Artist();
        artist.setName( artistName );
        artist.setLetter( letra );
        artist.setGenre( genre );
        artistaDao.insertArtist( artist );
      }

      // The artist's id is part of the song lookup, so the artist is resolved or inserted before
      // this line.
      Song song = musicaDao.findByNameAndArtista( songName, artist.getId() );

      if( song == null )
      {
        /* Salva a música para inclusão da cifra e a registra como criada nesta sessão */
        song = new Song();
        song.setArtist( artist );
        song.setName( songName );
        song.setType( SaveAction.manualmente );
        musicaDao.insert( song );
        // Marks the song as created by this activity, so later saves of the same song are
        // accepted.
        currentSong = song;
      }
      else
      {
        /* Se a música não foi criada na mesma sessão, mas já existe para o artista, não salva e avisa o usuário */
        if( currentSong == null )
        {
          showToast( String.format( getString( R.string.musica_existe_artista ), songName, artistName ) );
          return;
        }
      }

      // Example: the first save of song S for artist A inserts S and sets currentSong; saving S
      // for A again finds it and, with currentSong set, stores a second chord; after clearForm the
      // same save is refused.
      Chord chordOriginal = new Chord( null, song, tuning, capo, tom, chord );
      chordDao.saveChord( chordOriginal );

      saved = true;

      List<Object> dados = new ArrayList<>();
      dados.add( artist );
      // Sends the artist to MessageBus subscribers with atualizar_lista; update() in this activity
      // ignores that event.
      MessageBus.getInstance().notifyEventWithList( AppEvent.atualizar_lista, dados );
      showToast( getString( R.string.musica_salva ) );

      // Mode 1 asks whether to leave now that the chord is saved; answering no keeps the form open
      // for another entry.
      new ExitDialogTask( this, 1 ).execute( null, null, null );
    }
    catch( Exception e )
    {
      logger.error( e.getMessage(), e );
      saved = false;
      showToast( getString( R.string.problema_salvar_cifra ) );
    }
  }

  /**
   * Text and duration are reset on every call because the reused Toast may come from an earlier
   * message.
   */
  void showToast( String message )
  {
    if( toast == null )
    {
      toast = Toast.makeText( this, message, Toast.LENGTH_LONG );
    }

    toast.setText( message );
    toast.setDuration( Toast.LENGTH_LONG );
    toast.show();
  }

  @Override
  public boolean onCreateOptionsMenu( Menu menu )
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate( R.menu.menu_actionbar_inserir_cifra, menu );
    return ( super.onCreateOptionsMenu( menu ) );
  }

  /**
   * Exit confirmation whose work all happens in onPreExecute, on the UI thread; doInBackground
   * does nothing. Mode 0 comes from the back key and mode 1 from a successful save; any other
   * value shows a dialog with only the "no" button.
   */
  public class ExitDialogTask extends AsyncTask<Object, Object, Object>
  {
    private AlertDialog.Builder dialogo;
    private Activity activity;
    private int mode;

    public ExitDialogTask( Activity activity, int mode )
    {
      this.activity = activity;
      this.mode = mode;
    }

    @Override
    protected Object doInBackground( Object... params )
    {
      return ( null );
    }

    @Override
    protected void onPostExecute( Object result )
    {
      // Drops the builder reference once the task completes; the dialog it showed stays on screen.
      if( dialogo != null )
      {
        dialogo = null;
      }
    }

    @Override
    protected void onPreExecute()
    {
      dialogo = new AlertDialog.Builder( activity );
      dialogo.setCancelable( false );

      if( mode == 0 )
      {
        // The message depends on saved, which stays true after any successful save in this
        // activity.
        dialogo.setMessage( saved ? getString( R.string.sair_inserir_cifra ) : getString( R.string.sair_inserir_cifra_sem_salvar ) );
        dialogo.setPositiveButton( getString( R.string.sim ), new DialogInterface.OnClickListener()
        {
          public void onClick( DialogInterface dialog, int which )
          {
            activity.finish();
          }
        } );
      }
      else if( mode == 1 )
      {
        dialogo.setMessage( getString( R.string.sair_inserir_cifra_salva ) );
        dialogo.setPositiveButton( getString( R.string.sim ), new DialogInterface.OnClickListener()
        {
          public void onClick( DialogInterface dialog, int which )
          {
            activity.finish();
          }
        } );
      }

      // "No" only closes the dialog and leaves the activity open.
      dialogo.setNegativeButton( getString( R.string.nao ), new DialogInterface.OnClickListener()
      {
        public void onClick( DialogInterface dialog, int which )
        {
        }
      } );
      dialogo.setTitle( getString( R.string.inserir_cifra ) );
      dialogo.setIcon( R.drawable.icon48x48 );
      dialogo.show();
    }
  }

  @Override
  public boolean onKeyDown( int keyCode, KeyEvent event )
  {
    // The back key opens the confirmation instead of closing; returning true consumes the event,
    // so the default finish does not run.
    if( keyCode == KeyEvent.KEYCODE_BACK )
    {
      new ExitDialogTask( this, 0 ).execute( null, null, null );
      return true;
    }

    return ( super.onKeyDown( keyCode, event ) );
  }

  @Override
  protected void onDestroy()
  {
    // Unsubscribes so the shared MessageBus stops notifying and holding this destroyed activity; a
    // showing toast is cancelled as well.
    MessageBus.getInstance().deleteObserver( this );

    if( toast != null )
    {
      toast.cancel();
    }

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected( MenuItem item )
  {
    switch( item.getItemId() )
    {
      // The up button finishes at once, without the confirmation the back key shows.
      case android.R.id.home:
      {
        this.finish();
        return true;
      }
      case R.id.action_salvar:
      {
        saveChord();
        return true;
      }
      case R.id.action_descartar:
      {
        // Discard clears the form but stays on this screen.
        clearForm();
        return true;
      }
      default:
      {
        return super.onOptionsItemSelected( item );
      }
    }
  }

  @Override
  public void update( Observable o, Object arg )
  {
    try
    {
      // The argument is cast before the source is checked, so a payload of another type throws
      // here and is only logged.
      MethodCallSpec methodCallSpec = ( MethodCallSpec )arg;

      if( o instanceof MessageBus )
      {
        if( methodCallSpec.getDirection() == AppEvent.importar_txt )
        {
          // The first argument is taken as the local path of the copied text file; every other
          // event is ignored.
          importChordText( methodCallSpec.getArgs().get( 0 ).toString() );
        }
      }
    }
    catch( Exception e )
    {
      logger.error( e.getMessage(), e );
    }
  }
}
