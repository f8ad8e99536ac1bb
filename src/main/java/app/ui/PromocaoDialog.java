/*
 * Shows a promotional subscription offer: the regular monthly price struck through, the
 * promotional price, and a date taken from the welcome message's update time. onCreate fetches an
 * interstitial ad. onCreateView wires the offer image to the subscription screen and the close
 * button to the ad, then fills in prices from SubscriptionManager's SKU details. onStart makes the
 * dialog non-cancellable, and if building the view fails the dialog dismisses itself.
 */
package app.ui;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import app.cifras.AnalyticsEvent;
import app.purchase.SubscriptionManager;
import app.util.AppConfig;
import app.util.AppUtils;
import app.util.EventLogger;

import com.gardetix.ApplicationCifrasOffline;
import com.obnotia.inapp.SkuDetalhe;
import com.cydetro.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.log4j.Logger;

public class PromocaoDialog extends DialogFragment {

	private final Logger log = Logger.getLogger(PromocaoDialog.class);

	private Button botaoFechar;
	private InterstitialAd billingManager;
	private ImageView imagemOferta;
	private TextView textoAssinaturaMensal;
	private TextView textoPreco;
	private TextView textoPrecoPromocao;
	private TextView textoValidade;

	/**
	 * Takes no parameters, and any error from show reaches the caller because nothing is caught
	 * here.
	 */
	public static PromocaoDialog mostrar(FragmentManager fragmentManager) {
		PromocaoDialog dialogPromocao = new PromocaoDialog();
		dialogPromocao.show(fragmentManager, "PromocaoDialog");

		return dialogPromocao;
	}

	/**
	 * Scans the SKU list for the regular and the promotional monthly SKU, and a later duplicate
	 * overwrites an earlier match. Both views are set only when both prices are found, so if
	 * either is missing they keep whatever the layout gave them.
	 */
	private void carregarPrecos() {
		try {
			String preco = null;
			String precoPromocao = null;

			for (SkuDetalhe skuDetalhe : SubscriptionManager.getInstance().getSkuDetails()) {
				if (skuDetalhe.getSku().equals(getString(R.string.assinatura_mensal_v2))) {
					preco = skuDetalhe.getPreco();
				} else if (skuDetalhe.getSku().equals(getString(R.string.assinatura_mensal_promocao))) {
					precoPromocao = skuDetalhe.getPreco();
				}
			}

			if (preco != null && precoPromocao != null) {
				textoPreco.setText(preco);
				textoPrecoPromocao.setText(precoPromocao);
			}

		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// Fetched every time, with no billing flag; the close button shows this ad whenever
			// one was obtained.
			billingManager = ApplicationCifrasOffline.getInterstitialAd();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view;

		try {
			view = inflater.inflate(R.layout.layout_promocao, container, false);

			imagemOferta = view.findViewById(R.id.imageViewOferta);
			imagemOferta.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					try {
						getDialog().dismiss();
						EventLogger.getInstance().logEvent(AnalyticsEvent.visualizar_assinaturas, "mensagem promocao");
						AppUtils.openMainActivity(getContext());
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
				}
			});

			textoAssinaturaMensal = view.findViewById(R.id.textViewAssianturaMensal);

			textoPreco = view.findViewById(R.id.textViewPreco);
			// Adds STRIKE_THRU_TEXT_FLAG to the existing paint flags, so the other flags are kept
			// and the regular price is shown crossed out.
			textoPreco.setPaintFlags(textoPreco.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

			textoPrecoPromocao = view.findViewById(R.id.textViewPrecoPromocao);

			textoValidade = view.findViewById(R.id.textViewValidade);
			SimpleDateFormat formatadorData;

			Locale locale;
			// API 24 and up read the first entry of the system locale list, and older versions
			// read the single locale field. System resources are used rather than the app's, so an
			// in-app language setting does not apply here.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				locale = Resources.getSystem().getConfiguration().getLocales().get(0);
			} else {
				locale = Resources.getSystem().getConfiguration().locale;
			}

			// getDisplayLanguage names the language in the default locale, so this branch is taken
			// only when that name comes out as English; every other case formats the date day
			// first, then month, then year.
			if (locale.getDisplayLanguage().equals("English")) {
				formatadorData = new SimpleDateFormat("yyyy/MM/dd");
			} else {
				formatadorData = new SimpleDateFormat("dd/MM/yyyy");
			}

			textoValidade.setText(String.format(getString(R.string.assinatura_mensal_texto_validade),
					formatadorData.format(AppConfig.getInstance().getWelcomeMessage().getUpdatedAt())));

			botaoFechar = view.findViewById(R.id.buttonClose);
			botaoFechar.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					getDialog().dismiss();

					if (billingManager != null) {
						billingManager.show(getActivity());
					}
				}
			});

			// Runs last because carregarPrecos writes to textoPreco and textoPrecoPromocao, which
			// are only assigned above.
			carregarPrecos();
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
			Dialog dialogPromocao = getDialog();
			if (dialogPromocao != null) {
				dialogPromocao.setCancelable(false);
				dialogPromocao.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
}
