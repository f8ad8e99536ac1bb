/*
 * Subscription benefits screen that shows a fixed list of three feature descriptions in a
 * RecyclerView and listens for billing results. onCreate fills the feature list, registers with
 * MessageBus, connects SubscriptionManager if needed and requests SKU details. update() handles
 * the bus events directly on the thread that calls it, with no hop to the UI thread. On details it
 * loads the offers and, if the purchase was recently verified, shows the active-subscription
 * dialog. onDestroy unregisters from the bus.
 */
package com.gardetix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gardetix.modelo.MethodCallSpec;
import com.gardetix.modelo.SubscriptionItem;
import com.gardetix.modelo.StringPair;
import com.gardetix.modelo.AdvantageAdapter;
import com.gardetix.modelo.MessageBus;
import com.obnotia.inapp.SkuDetalhe;
import com.cydetro.R;

import app.purchase.SubscriptionManager;
import app.util.AppUtils;
import app.cifras.AppEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

public class ActionBarAssinaturaVantagem extends AppCompatActivity implements Observer {

	protected final Logger logger = Logger.getLogger(ActionBarAssinaturaVantagem.class);

	/**
	 * Null until the first detail event; filled by loadOffers and read only by
	 * showActiveSubscriptionDialog to describe the current plan.
	 */
	private List<SubscriptionItem> offers;

	private RelativeLayout progressLayout;

	protected RecyclerView recyclerView;

	/**
	 * Feature texts are fixed in code rather than resources; on failure the subscription-loading
	 * error toast is shown and the screen stays open.
	 */
	private void loadFeatures() {
		try {
			List<StringPair> stringPairList = new ArrayList<StringPair>();
			stringPairList.add(new StringPair("Repertórios Ilimitados", "Crie quantos repertórios desejar, organizando suas músicas com foco no seu público."));
			stringPairList.add(new StringPair("Favoritos Ilimitados", "Favorite as músicas e artistas que mais gosta de tocar."));
			stringPairList.add(new StringPair("Retirar propagandas", "Remova as propagandas do App."));

			AdvantageAdapter adapter = new AdvantageAdapter(stringPairList);
			recyclerView.setAdapter(adapter);

			LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
			recyclerView.setLayoutManager(manager);

		} catch (Exception e) {
			AppUtils.showToast(getString(R.string.problema_carregar_assinaturas), this);
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Views are looked up and filled only when an offer's SKU matches the purchase's first SKU,
	 * ignoring case; with no match the dialog shows the layout's default text.
	 */
	private void showActiveSubscriptionDialog() {
		try {
			LayoutInflater inflater = getLayoutInflater();
			View convertView = inflater.inflate(R.layout.list_assinatura, null);

			for (SubscriptionItem item : offers) {
				if (item.getSku().equalsIgnoreCase((String) SubscriptionManager.getInstance().getPurchase().getSkus().get(0))) {
					TextView titleView = convertView.findViewById(R.id.titulo);
					TextView descriptionView = convertView.findViewById(R.id.descricao);
					TextView priceView = convertView.findViewById(R.id.preco);

					titleView.setText(item.getTitulo());
					descriptionView.setText(item.getDescricao());
					priceView.setText(item.getPreco());
					break;
				}
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(convertView);
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			builder.setIcon(R.drawable.icon48x48);
			builder.setTitle(getString(R.string.assinatura_ativa));
			builder.setCancelable(false);
			builder.show();

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Each element is cast to SkuDetalhe, so a foreign element throws and the catch closes the
	 * screen. Offers follow getV2Skus order with the first matching detail per SKU; unmatched SKUs
	 * are skipped and no discount label is set. An empty list shows a toast and finishes.
	 */
	private void loadOffers(List<Object> cachedList) {
		try {

			offers = new ArrayList<SubscriptionItem>();
			if (cachedList.size() > 0) {
				List<String> assinaturasSku = SubscriptionManager.getInstance().getV2Skus();
				for (String sku : assinaturasSku) {
					for (Object object : cachedList) {
						SkuDetalhe detail = (SkuDetalhe) object;
						if (sku.equalsIgnoreCase(detail.getSku())) {
							offers.add(new SubscriptionItem(0, detail.getTitulo(), detail.getDescricao(),
									detail.getPreco(), detail.getSku(), null));
							break;
						}
					}
				}

			} else {
				AppUtils.showToast(getString(R.string.assinaturas_nao_encontradas), this);
				finish();
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			AppUtils.showToast(getString(R.string.problema_carregar_assinaturas), this);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {

			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setContentView(R.layout.layout_assinatura_vantagem);

			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setIcon(R.mipmap.logo_48x48);
			getSupportActionBar().setDisplayOptions(15);
			getSupportActionBar().setTitle(getResources().getString(R.string.assinatura));
			getSupportActionBar().setDisplayShowHomeEnabled(true);

			progressLayout = findViewById(R.id.relativeLayoutProgressBar);
			recyclerView = findViewById(R.id.recyclerView);

			// Draws the line_divider drawable between feature rows.
			DividerItemDecoration div = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
			div.setDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.line_divider));
			recyclerView.addItemDecoration(div);

			// Features are shown before billing starts, so the page has content while SKU details
			// load.
			loadFeatures();
			// Registered before querySkuDetails so the observer is present when the result event
			// is published.
			MessageBus.getInstance().addObserver(this);

			if (!SubscriptionManager.getInstance().isConnected())
				SubscriptionManager.getInstance().initialize(this);

			SubscriptionManager.getInstance().querySkuDetails();

			// response code 3: billing unavailable on this device
			if (!SubscriptionManager.getInstance().isConnected() && SubscriptionManager.getInstance().getResponseCode() == 3) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(false);
				builder.setMessage(getString(R.string.atualizar_play_store));
				builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

				builder.setIcon(R.drawable.icon48x48);
				builder.setTitle(getString(R.string.play_store));
				builder.show();
			}

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	@Override
	protected void onDestroy() {
		try {

			// Unregistered before super.onDestroy so no later bus event reaches the destroyed
			// activity.
			MessageBus.getInstance().deleteObserver(this);
			super.onDestroy();

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void update(Observable obs, Object obj) {
		try {

			// The cast precedes the instanceof check, so a non-MethodCallSpec payload throws and
			// is only logged.
			final MethodCallSpec spec = (MethodCallSpec) obj;
			if (obs instanceof MessageBus) {

				if (spec.getDirection() == AppEvent.assinatura_detalhe) {

					progressLayout.setVisibility(View.GONE);
					// Offers must load before the dialog check, because
					// showActiveSubscriptionDialog iterates offers and would throw on null.
					loadOffers((List<Object>) spec.getArgs().get(0));
					if (SubscriptionManager.getInstance().isRecentlyVerified())
						showActiveSubscriptionDialog();

				} else if (spec.getDirection() == AppEvent.assinatura_detalhe_on_error) {

					progressLayout.setVisibility(View.GONE);
					// The error event shows a toast and keeps the screen open with no offers
					// loaded.
					AppUtils.showToast(getString(R.string.problema_carregar_assinaturas), this);

				} else if (spec.getDirection() == AppEvent.assinatura_ativa) {
					// An active-subscription event closes the screen; other directions are
					// ignored.
					finish();
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

}
