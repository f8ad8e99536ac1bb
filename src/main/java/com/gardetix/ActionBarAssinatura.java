/*
 * Subscription screen that lists purchasable plans and starts the billing purchase flow when a row
 * is tapped. onCreate builds the UI, registers with MessageBus, connects SubscriptionManager if
 * needed and requests SKU details. The result comes back through update(), which hands the work to
 * the UI thread. There it hides the progress layout, fills the list and may show the
 * active-subscription and promotional dialogs. onDestroy unregisters from MessageBus so the shared
 * bus stops notifying the finished activity.
 */
package com.gardetix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardetix.modelo.ActionBarListActivity;
import com.gardetix.modelo.MethodCallSpec;
import com.gardetix.modelo.SubscriptionItem;
import com.gardetix.modelo.SignatureAdapter;
import com.gardetix.modelo.ProductViewHolder;
import com.gardetix.modelo.MessageBus;
import com.obnotia.inapp.SkuDetalhe;
import com.cydetro.R;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;

import app.purchase.SubscriptionManager;
import app.util.AppUtils;
import app.util.EventLogger;
import app.util.AppConfig;
import app.cifras.AnalyticsEvent;
import app.cifras.AppEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

public class ActionBarAssinatura extends ActionBarListActivity implements Observer {

	protected final Logger logger = Logger.getLogger(ActionBarAssinatura.class);

	/**
	 * Rebuilt from scratch on every SKU-detail event and backs the list adapter.
	 */
	private List<SubscriptionItem> offers;
	/**
	 * Set to this in onCreate so anonymous listeners, where this means the listener, can pass the
	 * activity to billing and analytics calls.
	 */
	private Activity activity;

	private RelativeLayout progressLayout;
	private TextView cancelView;

	/**
	 * Fills the dialog from the cached SKU detail whose SKU equals, ignoring case, the first SKU
	 * of the current purchase; if none matches, the layout's own text is shown; any exception is
	 * logged and no dialog appears.
	 */
	private void showActiveSubscriptionDialog() {
		try {
			LayoutInflater inflater = getLayoutInflater();
			View convertView = inflater.inflate(R.layout.list_assinatura, null);
			TextView titleView = convertView.findViewById(R.id.titulo);
			TextView descriptionView = convertView.findViewById(R.id.descricao);
			TextView priceView = convertView.findViewById(R.id.preco);

			List<SkuDetalhe> cachedList = SubscriptionManager.getInstance().getSkuDetails();
			for (SkuDetalhe detail : cachedList) {
				if (detail.getSku().equalsIgnoreCase((String) SubscriptionManager.getInstance().getPurchase().getSkus().get(0))) {
					titleView.setText(detail.getTitulo());
					descriptionView.setText(detail.getDescricao());
					priceView.setText(detail.getPreco());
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
	 * Returns without showing anything when no SKU details are cached; the promo SKU id comes from
	 * a string resource, so the dialog only shows data if that SKU is among the cached details.
	 */
	private void showPromoDialog() {
		try {
			LayoutInflater inflater = getLayoutInflater();
			View convertView = inflater.inflate(R.layout.list_assinatura, null);
			TextView titleView = convertView.findViewById(R.id.titulo);
			TextView descriptionView = convertView.findViewById(R.id.descricao);
			TextView priceView = convertView.findViewById(R.id.preco);

			List<SkuDetalhe> cachedList = SubscriptionManager.getInstance().getSkuDetails();
			if (cachedList == null)
				return;

			for (SkuDetalhe detail : cachedList) {
				if (detail.getSku().equalsIgnoreCase(getString(R.string.assinatura_mensal_promocao))) {
					titleView.setText(detail.getTitulo());
					descriptionView.setText(detail.getDescricao());
					priceView.setText(detail.getPreco());
					break;
				}
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(convertView);
			builder.setPositiveButton(getString(R.string.assinar), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					try {

						String sku = getString(R.string.assinatura_mensal_promocao);
						// Uses the activity field because inside this listener this refers to the
						// listener, not the screen.
						SubscriptionManager.getInstance().launchPurchaseFlow(sku, activity);

						EventLogger.getInstance().logEvent(AnalyticsEvent.visualizar_compra_asinatura, sku);
						// This local AppEventsLogger exists only inside the try block, so the
						// catch below still reaches the log4j field.
						AppEventsLogger logger = AppEventsLogger.newLogger(activity);
						logger.logEvent(AppEventsConstants.EVENT_NAME_SUBSCRIBE);
					} catch (Exception ex) {
						logger.error(ex.getMessage(), ex);
					}
				}

			});
			builder.setNegativeButton(getString(R.string.mais_tarde), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});

			builder.setIcon(R.drawable.icon48x48);
			builder.setTitle(getString(R.string.assinatura_promocional));
			builder.setCancelable(false);
			builder.show();

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Walks getV2Skus in order and picks the first cached detail with the same SKU, so list order
	 * follows getV2Skus and SKUs without a detail are skipped. Title and description come from
	 * buildSkuDetails, while price and SKU come from the live detail. An empty list, or any
	 * exception, shows a toast and closes the screen.
	 */
	private void loadSubscriptionList(List<SkuDetalhe> cachedList) {
		try {

			String desconto = null;
			offers = new ArrayList<SubscriptionItem>();
			if (cachedList.size() > 0) {
				List<String> assinaturasSku = SubscriptionManager.getInstance().getV2Skus();
				for (String sku : assinaturasSku) {
					for (SkuDetalhe detail : cachedList) {
						if (sku.equalsIgnoreCase(detail.getSku())) {
							// Reset for each match so a label from an earlier plan does not carry
							// over to one whose SKU names neither period.
							desconto = null;
							// For example a SKU containing "Anual" lowercases to contain "anual"
							// and gets the 32% label; the anual test runs first, so a SKU
							// containing both words gets that label.
							if (detail.getSku().toLowerCase().contains("anual")) {
								desconto = "32% de desconto";
							} else if (detail.getSku().toLowerCase().contains("semestral")) {
								desconto = "17% de desconto";
							}
							// If findSkuDetail yields null, the dereference below throws and the
							// catch closes the screen.
							SkuDetalhe menor = AppUtils.findSkuDetail(sku, SubscriptionManager.getInstance().buildSkuDetails());
							offers.add(new SubscriptionItem(0, menor.getTitulo(), menor.getDescricao(), detail.getPreco(), detail.getSku(), desconto));
							break;
						}
					}
				}
				SignatureAdapter adapter = new SignatureAdapter(this, R.layout.list_assinatura, com.facebook.core.R.id.title, offers);
				setListAdapter(adapter);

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
	protected int getListViewId() {

		return R.id.entryList;
	}

	/**
	 * The SKU is read back from the tapped row's view text, so the row layout must keep the SKU in
	 * the view ProductViewHolder exposes.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		try {

			ProductViewHolder holder = new ProductViewHolder(v);

			String sku = holder.getSkuView().getText().toString();

			Integer response = SubscriptionManager.getInstance().launchPurchaseFlow(sku, this);
			// Unboxing the Integer throws if the flow returns null, which the catch logs; both
			// branches print the code and analytics logging follows either way.
			if (response == 0)
				System.out.println(response);
			else
				System.out.println(response);

			EventLogger.getInstance().logEvent(AnalyticsEvent.visualizar_compra_asinatura, sku);
			// Local variable scoped to the try block; the catch below refers to the log4j field.
			AppEventsLogger logger = AppEventsLogger.newLogger(this);
			logger.logEvent(AppEventsConstants.EVENT_NAME_SUBSCRIBE);

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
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
			setContentView(R.layout.layout_assinatura);

			// Captured before the listeners are created so they can reach the activity.
			activity = this;

			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setIcon(R.mipmap.logo_48x48);
			getSupportActionBar().setDisplayOptions(15);
			getSupportActionBar().setTitle(getResources().getString(R.string.assinatura));
			getSupportActionBar().setDisplayShowHomeEnabled(true);

			progressLayout = findViewById(R.id.relativeLayoutProgressBar);
			cancelView = findViewById(R.id.textViewCancelarAssinatura);

			getListView().setTextFilterEnabled(true);
			// Registered before querySkuDetails so the observer is already on the bus when the
			// result event is published.
			MessageBus.getInstance().addObserver(this);

			// Initialises billing only when not already connected, so reopening the screen reuses
			// the existing connection.
			if (!SubscriptionManager.getInstance().isConnected())
				SubscriptionManager.getInstance().initialize(this);

			SubscriptionManager.getInstance().querySkuDetails();

			// response code 3: billing unavailable on this device
			if (!SubscriptionManager.getInstance().isConnected() && SubscriptionManager.getInstance().getResponseCode() == 3) {
				// Informational only: the screen stays open, leaving the progress layout in place
				// until an event arrives.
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

			// The cancel link only shows instructions; this code performs no cancellation.
			cancelView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setCancelable(false);
					builder.setMessage(getString(R.string.passos_cancelar_assinatura));
					builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});

					builder.setIcon(R.drawable.icon48x48);
					builder.setTitle(getString(R.string.cancelar_assinatura));
					builder.show();

				}
			});

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	@Override
	protected void onDestroy() {
		try {

			// Unregistered before super.onDestroy so no later bus event reaches the destroyed
			// activity's views.
			MessageBus.getInstance().deleteObserver(this);
			super.onDestroy();

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The action bar's home/up button simply closes this screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void update(Observable obs, Object obj) {
		try {

			final MethodCallSpec spec = (MethodCallSpec) obj;
			if (obs instanceof MessageBus) {

				Runnable runnable = null;

				if (spec.getDirection() == AppEvent.assinatura_detalhe) {

					runnable = new Runnable() {

						@Override
						public void run() {
							try {

								progressLayout.setVisibility(View.GONE);
								@SuppressWarnings("unchecked")
								List<SkuDetalhe> skuList = (List<SkuDetalhe>) spec.getArgs().get(0);
								loadSubscriptionList(skuList);

								// Both dialogs may appear one after the other: the
								// active-subscription dialog when the purchase was recently
								// verified, then the promo dialog.
								if (SubscriptionManager.getInstance().isRecentlyVerified())
									showActiveSubscriptionDialog();
								// The promo appears only when the welcome message is a favorite,
								// has an update date, and daysBetween of now and that date returns
								// zero or more.
								if (AppConfig.getInstance().getWelcomeMessage().isFavorite() && AppConfig.getInstance().getWelcomeMessage().getUpdatedAt() != null)
									if (AppUtils.daysBetween(new Date(), AppConfig.getInstance().getWelcomeMessage().getUpdatedAt()) >= 0)
										showPromoDialog();

							} catch (Exception e) {
								logger.error(e.getMessage(), e);
							}
						}
					};

				} else if (spec.getDirection() == AppEvent.assinatura_detalhe_on_error) {

					runnable = new Runnable() {

						@Override
						public void run() {
							try {

								progressLayout.setVisibility(View.GONE);
								// Shows the toast with the base context; the list stays empty and
								// the screen stays open.
								AppUtils.showToast(getString(R.string.problema_carregar_assinaturas), getBaseContext());

							} catch (Exception e) {
								logger.error(e.getMessage(), e);
							}
						}
					};

				} else {
					// An active-subscription event closes the screen; every other direction is
					// ignored.
					if (spec.getDirection() == AppEvent.assinatura_ativa) {
						finish();
					}
					// Returning here skips runOnUiThread, which would otherwise receive a null
					// runnable.
					return;
				}

				runOnUiThread(runnable);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

}
