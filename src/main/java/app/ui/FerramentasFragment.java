/*
 * Shows a grid of six tool shortcuts and routes each tap either to an activity class supplied by
 * the current session or to a backup request on the message bus. onCreateView only inflates the
 * grid layout. onStart builds the items, adapter, click handler and key handler every time the
 * fragment starts, and it needs getView() to exist already. The Back key starts an exit
 * confirmation task.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import app.cifras.AppEvent;
import app.cifras.Instrument;
import app.util.ExitConfirmTask;
import app.util.SessionHolder;

import com.gardetix.modelo.CoverImage;
import com.gardetix.modelo.CurrentHolder;
import com.gardetix.modelo.ImageTextAdapter;
import com.gardetix.modelo.MessageBus;
import com.cydetro.R;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class FerramentasFragment extends Fragment {

	protected final Logger log = Logger.getLogger(FerramentasFragment.class);

	private Activity activity;
	private GridView gridFerramentas;
	private ArrayList<CoverImage> itens;
	private ImageTextAdapter adapter;

	/**
	 * The backup itself is not done here: the method only publishes realizar_backup to MessageBus
	 * subscribers.
	 */
	protected void executarBackup() {
		try {
			MessageBus.getInstance().notifyEvent(AppEvent.realizar_backup);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Returns true for every key, so all keys are consumed; only the Back key code starts the exit
	 * confirmation.
	 */
	public boolean onBackKey(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new ExitConfirmTask(getActivity()).execute(null, null, null);
		}

		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			// Inflated without a parent, so layout params declared on the XML root are not
			// applied; any error returns null.
			View rootView = inflater.inflate(R.layout.grid_ferramentas, null);

			return rootView;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return null;
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			Bitmap imagemPesquisar = BitmapFactory.decodeResource(getResources(), R.drawable.search_256);
			Bitmap imagemDownload = BitmapFactory.decodeResource(getResources(), R.drawable.download_256);
			Bitmap imagemDicionario = BitmapFactory.decodeResource(getResources(), R.drawable.acordes);
			Bitmap imagemMicrofone = BitmapFactory.decodeResource(getResources(), R.drawable.microphone);
			Bitmap imagemPartitura = BitmapFactory.decodeResource(getResources(), R.drawable.music_dash);
			Bitmap ferramentasBackup = BitmapFactory.decodeResource(getResources(), R.drawable.ferramentas_backup);

			activity = getActivity();
			// The order of additions fixes the grid positions (0 search, 1 download, 2 dictionary,
			// 3 setlists, 4 insert chord, 5 backup) that the switch below relies on, so reordering
			// one means reordering the other.
			itens = new ArrayList<CoverImage>();

			itens.add(new CoverImage(imagemPesquisar, getString(R.string.pesquisar)));
			itens.add(new CoverImage(imagemDownload, getString(R.string.download_cifras)));
			itens.add(new CoverImage(imagemDicionario, getString(R.string.dicionario)));
			itens.add(new CoverImage(imagemMicrofone, getString(R.string.repertorios)));
			itens.add(new CoverImage(imagemPartitura, getString(R.string.inserir_cifra)));
			itens.add(new CoverImage(ferramentasBackup, getString(R.string.backup)));

			gridFerramentas = getView().findViewById(R.id.gridViewFerramentas);
			adapter = new ImageTextAdapter(getActivity(), R.layout.row_grid_ferramenta, itens);
			gridFerramentas.setAdapter(adapter);

			gridFerramentas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position,
						long id) {
					Intent intent = null;

					switch (position) {
					case 0:
						intent = new Intent(activity, SessionHolder.getInstance().getSession().getSearchActivity());
						break;

					case 1:
						intent = new Intent(activity, SessionHolder.getInstance().getSession().getDownloadActivity());
						break;

					case 2:
						// The dictionary target depends on the current instrument: the keyboard
						// gets its own dictionary activity and every other instrument gets the
						// general one.
						if (CurrentHolder.getCurrent() == Instrument.teclado) {
							intent = new Intent(activity, SessionHolder.getInstance().getSession().getKeyboardDictionaryActivity());
						} else {
							intent = new Intent(activity, SessionHolder.getInstance().getSession().getDictionaryActivity());
						}
						break;

					case 3:
						intent = new Intent(activity, SessionHolder.getInstance().getSession().getSetlistActivity());
						break;

					case 4:
						intent = new Intent(activity, SessionHolder.getInstance().getSession().getInsertChordActivity());
						break;

					// Backup opens no activity, so it returns before the intent flag and
					// startActivity lines run.
					case 5:
						executarBackup();
						return;

					default:
						return;
					}

					// With CLEAR_TOP, if the target activity is already in the task, the
					// activities above it are closed instead of a duplicate being stacked.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});

			// Only key-up events reach onBackKey, and key-down also returns true, so this view
			// consumes both halves of every key press it receives.
			getView().setOnKeyListener(new View.OnKeyListener(){
				@Override public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
					if(keyEvent.getAction() == KeyEvent.ACTION_UP){
						return onBackKey(keyCode, keyEvent);
					}
					return true;
				}
			});

		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
}
