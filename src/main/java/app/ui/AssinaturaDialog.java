/*
 * Shows a non-cancellable subscription prompt whose layout, message and billing behaviour are
 * picked by the caller. mostrar stores the message, billing flag and dialog type in static fields
 * before showing, and the lifecycle methods and click listeners read them later. onCreate fetches
 * an interstitial ad when billing is on, and onCreateView inflates one of two layouts and wires a
 * subscribe button and a close button. The subscribe button opens the main activity, and the close
 * button may show the ad.
 */
package app.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import app.cifras.AnalyticsEvent;
import app.cifras.DialogType;
import app.util.AppUtils;
import app.util.EventLogger;

import com.gardetix.ApplicationCifrasOffline;
import com.cydetro.R;

import org.apache.log4j.Logger;

public class AssinaturaDialog extends DialogFragment {

	private static final Logger log = Logger.getLogger(AssinaturaDialog.class);

	private Button botaoAssinatura;
	private InterstitialAd billingManager;
	private Button botaoFechar;
	private ImageView imagemOferta;
	/**
	 * Static rather than per instance, so a second mostrar call replaces the values that any
	 * dialog still open will read in its lifecycle methods and listeners.
	 */
	private static boolean usarBilling;
	private static String mensagem;
	private TextView textoMensagem;
	private static DialogType tipo;

	/**
	 * Returns the dialog being shown, or null when creating or showing it throws; the exception is
	 * only logged.
	 */
	public static AssinaturaDialog mostrar(String mensagem, boolean usarBilling, DialogType tipo, FragmentManager fragmentManager) {
		try {

			AssinaturaDialog assinaturaDialog = new AssinaturaDialog();
			AssinaturaDialog.mensagem = mensagem;
			AssinaturaDialog.usarBilling = usarBilling;
			AssinaturaDialog.tipo = tipo;
			assinaturaDialog.show(fragmentManager, "AssinaturaDialog");

			return assinaturaDialog;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// The ad is fetched only when billing was requested; otherwise billingManager stays
			// null and closing shows no ad.
			if (usarBilling) {
				billingManager = ApplicationCifrasOffline.getInterstitialAd();
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = null;

		try {

			// Only these two types inflate a layout. Any other type leaves view null, the next
			// findViewById throws, and the catch dismisses the dialog.
			if (tipo == DialogType.mensagem_inicial) {
				view = inflater.inflate(R.layout.layout_assinatura_dialog, container, false);
			} else if (tipo == DialogType.mensagem_limite_funcionalidade) {
				view = inflater.inflate(R.layout.layout_assinatura_dialog_modelo2, container, false);
			}

			botaoAssinatura = view.findViewById(R.id.buttonAssinatura);
			botaoAssinatura.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					try {
						getDialog().dismiss();
						// The dialog type's name is logged as the event value, so each layout
						// variant is recorded separately.
						EventLogger.getInstance().logEvent(AnalyticsEvent.visualizar_assinaturas, tipo.toString());
						AppUtils.openMainActivity(getContext());
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
				}
			});

			imagemOferta = view.findViewById(R.id.imageViewOferta);

			textoMensagem = view.findViewById(R.id.textViewMensagem);
			textoMensagem.setText(mensagem);

			botaoFechar = view.findViewById(R.id.buttonClose);
			botaoFechar.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					// Dismisses first and then shows the interstitial over the activity, but only
					// if billing was requested and onCreate obtained an ad.
					getDialog().dismiss();

					if (usarBilling && billingManager != null) {
						billingManager.show(getActivity());
					}
				}
			});

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			view = null;
			// With no view the dialog has no close button, and it cannot be cancelled.
			dismissAllowingStateLoss();
		}

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		try {

			Dialog dialog = getDialog();
			if (dialog != null) {
				// Not cancellable, so Back or a tap outside does not close it and the buttons are
				// the way out; the transparent window background lets the layout's own shape show.
				dialog.setCancelable(false);
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			}

		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
}
