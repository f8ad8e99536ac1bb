/*
 * Runs the launch screen of the light edition: setupAppConfig fixes the current instrument,
 * edition, plan, session and database name, and initDataDelayed waits two seconds on a background
 * thread, obtains the database and then picks the next screen. On Android R and above,
 * startNextScreen may ask to import a user database, either through the session's backup activity
 * (request 1234) or through a file-picker dialog (request 2000). onActivityResult and the
 * MessageBus callback update carry that flow on until the main activity starts and the splash
 * finishes. The observer is registered in onCreate and removed in onDestroy. If getting the
 * database fails, a non-cancelable dialog either ends the process or lets SD-card users reset the
 * data directory.
 */
package com.cydetro;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.gardetix.modelo.CurrentHolder;
import com.gardetix.modelo.AppEdition;
import com.gardetix.modelo.MessageBus;
import com.gardetix.modelo.MethodCallSpec;

import app.util.SettingsStore;
import app.util.AppUtils;
import app.util.SessionHolder;
import app.util.UriDownloadTask;

import app.data.DatabaseProvider;

import app.util.LightSession;

import androidx.documentfile.provider.DocumentFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import app.cifras.AppEvent;
import app.cifras.AccountPlan;
import app.cifras.CopyDestination;
import app.cifras.Edition;
import app.cifras.Instrument;

/**
 * Splash activity that also observes MessageBus, so results of the import task and the picker
 * dialog reach it through update.
 */
public class SplashScreenLight extends com.obnotia.SplashScreenLight implements Observer {

	private final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(SplashScreenLight.class);
	/**
	 * Set to this activity in onCreate; update uses it as the context of the main-activity intent.
	 */
	private Context appContext;

	/**
	 * Runs on the UI thread and only on Android R and above. An import is offered only while the
	 * user-base-imported flag is unset and AppUtils.findLargestUserDb returns a path that
	 * fileExistsOrDelete accepts. Every other case opens the main activity and finishes.
	 */
	private void startNextScreen() {
		try {
			if (!SettingsStore.isUserBaseImported(this)) {
				String pathBackup = AppUtils.findLargestUserDb();
				if (pathBackup != null) {
					Path f = Paths.get(pathBackup);
					if (AppUtils.fileExistsOrDelete(pathBackup, this)) {
						// A readable file goes straight to the backup activity. An unreadable one
						// makes the user pick the file through the picker dialog handled under
						// request 2000.
						if (Files.isReadable(f)) {
							Intent myIntent = new Intent(this,
									SessionHolder.getInstance().getSession().getBackupActivity());
							myIntent.putExtra("pathBackup", pathBackup);
							startActivityForResult(myIntent, 1234);
						} else {
							// The format gets three arguments: the user base name, the found path,
							// and the name again. The cancel event passed here is the one update
							// turns into opening the main activity.
							AppUtils.showImportDialog(String.format(getString(R.string.selecionar_arquivo_user),
									getString(R.string.nome_base_user), pathBackup, getString(R.string.nome_base_user)),
									"*/*", 2000, AppEvent.cancelou_selecionar_base_user,
									this);
						}
						// Returning skips finish(), so the splash stays alive to receive the
						// activity result or the bus event that continues the flow.
						return;
					} else {
						Intent intent = new Intent(this, SessionHolder.getInstance().getSession().getMainActivity());
						startActivity(intent);
					}
				} else {
					Intent intent = new Intent(this, SessionHolder.getInstance().getSession().getMainActivity());
					startActivity(intent);
				}
			} else {
				Intent intent = new Intent(this, SessionHolder.getInstance().getSession().getMainActivity());
				startActivity(intent);
			}
			finish();
		} catch (Exception e) {
			// Failures are only logged, so the splash stays on screen with no next activity
			// started.
			logger.error(e.getMessage(), e);
		}
	}

	@Override
	protected void initDataDelayed() {
		// Only scheduling happens on the UI thread. The delayed task runs 2000 ms later on the
		// executor's own thread, which is why UI work inside it is posted back with runOnUiThread.
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1);
					executorService.schedule(new Runnable() {
						@Override
						public void run() {
							try {
								// Any exception from getting the database skips navigation and
								// falls to the outer catch, which shows the error dialogs.
								DatabaseProvider.getInstance(SplashScreenLight.this);

								try {
									// Below Android R the import check is skipped and the main
									// activity opens directly from the background thread.
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
										SplashScreenLight.this.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												startNextScreen();
											}
										});
									} else {
										Intent intent = new Intent(SplashScreenLight.this,
												SessionHolder.getInstance().getSession().getMainActivity());
										SplashScreenLight.this.startActivity(intent);
										SplashScreenLight.this.finish();
									}
								} catch (Exception e) {
									// Navigation errors are only logged; no dialog is shown for
									// them.
									logger.error(e.getMessage(), e);
								}
							} catch (Exception e) {
								try {
									logger.error(e.getMessage(), e);
									// progressDialog belongs to the base class and may still be
									// showing, so it is closed before the error dialog appears.
									if (progressDialog != null)
										progressDialog.dismiss();

									// When data is not on the SD card, the user is told to review
									// app permissions. When it is, an SD-card error with a Modify
									// option is shown. Both dialogs block until a button is
									// pressed.
									SplashScreenLight.this.runOnUiThread(
											(!SettingsStore.isDataOnSdCard(SplashScreenLight.this))
													? new Runnable() {
														public void run() {
															AlertDialog.Builder builder = new AlertDialog.Builder(
																	SplashScreenLight.this);
															builder.setCancelable(false);
															builder.setMessage(R.string.rever_permissao_acesso_app);
															builder.setPositiveButton(
																	SplashScreenLight.this.getString(R.string.ok),
																	new DialogInterface.OnClickListener() {
																		public void onClick(DialogInterface dialog,
																				int which) {
																			// OK ends the whole process rather than just this
																			// activity, since the app cannot continue without
																			// its database.
																			android.os.Process.killProcess(
																					android.os.Process.myPid());
																		}
																	});
															builder.setIcon(R.drawable.icon48x48);
															builder.setTitle(SplashScreenLight.this
																	.getString(R.string.app_name_default));
															builder.show();
														}
													}
													: new Runnable() {
														public void run() {
															AlertDialog.Builder builder = new AlertDialog.Builder(
																	SplashScreenLight.this);
															builder.setCancelable(false);
															builder.setMessage(R.string.erro_abrir_base_cartao_sd);
															builder.setPositiveButton(
																	SplashScreenLight.this.getString(R.string.ok),
																	new DialogInterface.OnClickListener() {
																		public void onClick(DialogInterface dialog,
																				int which) {
																			android.os.Process.killProcess(
																					android.os.Process.myPid());
																		}
																	});
															builder.setNeutralButton(
																	SplashScreenLight.this
																			.getString(R.string.modificar),
																	new DialogInterface.OnClickListener() {
																		public void onClick(DialogInterface dialog,
																				int which) {
																			// Stores the directory that getDataDirectory returns
																			// and clears the SD-card flag. It then announces
																			// diretorio_modificado on the bus before opening the
																			// main activity. update in this class does not react
																			// to that event.
																			SettingsStore.setDataDirectory(
																					SettingsStore.getDataDirectory(
																							SplashScreenLight.this),
																					SplashScreenLight.this);
																			SettingsStore.setDataOnSdCard(false,
																					SplashScreenLight.this);

																			MessageBus.getInstance().notifyEvent(
																					AppEvent.diretorio_modificado);

																			Intent intent = new Intent(
																					SplashScreenLight.this,
																					SessionHolder.getInstance()
																							.getSession()
																							.getMainActivity());
																			SplashScreenLight.this
																					.startActivity(intent);
																			SplashScreenLight.this.finish();
																		}
																	});

															builder.setIcon(R.drawable.icon48x48);
															builder.setTitle(SplashScreenLight.this
																	.getString(R.string.app_name_default));
															builder.show();
														}
													});
								} catch (Exception ex) {
									logger.error(ex.getMessage(), ex);
								}
							}
						}
					}, 2000, TimeUnit.MILLISECONDS);
					// shutdown() does not cancel the pending delayed task under the default
					// executor policy. The task still runs once, and then the thread ends.
					executorService.shutdown();
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		});
	}

	@Override
	protected String getEncodedPayload() {
		// Supplies the base class with a fixed literal; nothing in this class reads or alters it.
		return "419316984193147gb114131213132611be4:g9d4e57bee2:g288826d3d1:ebe12e12edd9411e171:3b975997g81e12121c16114185421c411:171466151724136664422441221714661519241b54727d7:777g837f7:72422741251714661518241e5e7g867f85727:7f31677:768842254123171466151b241c587g7g787d76315:7f743f4221411f171466151c2418527f75837g7:754221411f17146615142418527f75837g7:75412f281e42494144424:41414143424:6b281e45494144424:41414143424:6b4185421c411:171466151724136664422441221714661519241b54727d7:777g837f7:72422741251714661518241e5e7g867f85727:7f31677:768842254123171466151b241c587g7g787d76315:7f743f4221411f171466151c2418527f75837g7:754221411f17146615142418527f75837g7:7541931333411e171:3b975997g81e12121216111493131g114193131b1393131211:43:b4f262ce1::2c9e882c448ff::d1ed8413e5gg1c21675g79842918d97bc:g4g931cf55gd671121:5e:71743922b1138f7c48c2317f9f:59gcde4971d9e6:fde79:88b7f4db6e:f2643cd:32ff57231g26389ee6e53g593394734bf568b6944819b4fd361f5d15beg5fd97177f8785e94bf3fb8:233:6cgfb8111c5251:::5egdec71gf679fgeg129f1g119b43984bbe273g5446393171cb52cb95c48b9bc4cb4::d55d3339d36fe2d83b2fe87:291586b:cccf147fb4b99943426846333b6e94:d245g:23d7367d183265bdb9928896g4b7e52c7f74:8e6e95d1be45ec7d45e5123ff:g56bfecg1gbg6:62c44467c7:85gb6b8g647:f8e:3c5e8:4442bc4gef5g115cf22cf5c25ec9226b578:181b7f31ge342497e9b4d43c52e79gf5863bg:c8ff23:fed9916c4e58c7eb:55228c3g1:89g2c56g662e54f27942be784d313424:eebeg776b65839de8g6::ge74bbb2f:4c7e:9225g95bf6349186193ec8:g86:f7179c:38821bd2d271g88:f31cd:e7d3fg589:gd435449d6c55:354655e3bf7deg:8f3547ge:f9b:b5g248f::4141cg981:1gdg:3e6f119bdce3694112522g58c6789ggd27g:494g278e2f7ebd66cd5559gf2e1b369e865b838f4cg5:e6e:6gdee62b:g8315g27576:4:d98dec8bdf4f4::53de12bgd:d4g3265c8:cb428f796d377d46b1ebg26222edc4e1935g28:2c4e7bd:7d7:7b:9b29bf261:d5c1314121112b421411f411d1714662e24151641141212gg411e171:3b975997g81e12121c161114931312115e6b4c7159dg8bbbd62e324e36855c7eec5gdbfgf871c:fgb42c44228gcb48637df7:9726527g354185837:1d8934:71fb1e82eb6353b::9ce53f29f1d32b7fe58d3d9def85c492de47d3bdb1b4:1d7d651c6gce8d:2fe2ddgd6g668c62gf8d9d56e6::6fcdfc1dce7:4cb3cfc262g444cf1g91dd75242ccfbce:58d4cc3337:3cfg33f2:9g6cc:e9:b95d37697cbbe2b216e:4b571b9g112f2d4gf51c7gg4f9b25b7ebb267bf7b2:eceg9bg3d589c9e182dec335::651dcf1b13:4:4f976d8ccf819c:2:d3188b5bcd5d7:66dedc3gfe386dcbf8bc3cb32gf:fc54757b11176212gd828:c4f46bc979ce536d58c1:4d:e5c5276g98138b23:91cb9f2b1e48423ecc9de72c18d356de1dd3b21d666f4758efg299f4b385b25g4g8595f3dd18e6d356:b3d8d8:76f7c186ed773bg8538976gdb348e845357c76g94212b9f7dgcd28113913b:9:5:3::c4432535635ebfc3f19b58cf:72:gc97e8b6e9:egddg16c4668b57ccdd55634e5cdd6d29b77g5b13b891242e6e4f2g1399291g4g13472de458ec:4683ef35g789925g18d9383665eeg:236:dcd62b6cbdgc13eg8ede83bbf869d739614e8gg9g86g:4:fd2743455595675939117835f1611f:bgd1c4c:bg44:346f59f23:8e64:gg:eb68e:79:945773gd47fef4:bcc1cc6984e8786449832eg4g5bb2994:7c83df857e8b33c5:73gddb:19b2596431b3644249f422789f";
	}

	@Override
	protected void setupAppConfig() {
		// Falls back to Instrument.violao when none is stored and persists it, so later launches
		// read it from settings.
		if (SettingsStore.getInstrument(this) == null) {
			CurrentHolder.setCurrent(Instrument.violao);
			SettingsStore.setInstrument(Instrument.violao, this);
		} else {
			CurrentHolder.setCurrent(SettingsStore.getInstrument(this));
		}

		AppEdition.getInstance2().setFlavor(AccountPlan.GRATUITA);
		AppEdition.getInstance2().setEdition(Edition.LIGHT);
		SettingsStore.setTablatureDefault(true);
		// The LightSession set here is the session whose getMainActivity and getBackupActivity
		// every navigation step in this class uses.
		SessionHolder.getInstance().setSession(new LightSession());

		SettingsStore.setDatabaseName("light.obb", this);
	}

	@Override
	@SuppressLint("WrongConstant")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 1234 comes from the backup activity. Only RESULT_OK sets the imported flag, so a
		// cancelled import is offered again on the next launch. The main activity opens either
		// way.
		if (requestCode == 1234) {
			try {
				if (resultCode == RESULT_OK) {
					SettingsStore.setUserBaseImported(true, this);
				}
				Intent intent = new Intent(SplashScreenLight.this,
						SessionHolder.getInstance().getSession().getMainActivity());
				SplashScreenLight.this.startActivity(intent);
				SplashScreenLight.this.finish();
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		} else if (requestCode == 2000) {
			try {
				if (resultCode == RESULT_OK) {
					if (data.getData() == null) {
						// With no URI the method returns without navigating, leaving the splash
						// open.
						return;
					}
					DocumentFile uriFileInfo = DocumentFile.fromSingleUri(this,
							data.getData());

					// A file is accepted only if its name equals the nome_base_user string and its
					// URI path contains "/<package name>/". For example, a path ending in
					// "/<package name>/files/" plus that name passes, but the same name under
					// another folder does not.
					if (uriFileInfo.getName().equals(getString(R.string.nome_base_user))
							&& uriFileInfo.getUri().getPath()
									.contains("/" + getApplicationContext().getPackageName() + "/")) {
						// The copy task later raises importar_base_usuario, which update handles
						// by starting the backup activity with the task's first argument as
						// pathBackup.
						new UriDownloadTask(this, CopyDestination.cache, AppEvent.importar_base_usuario)
								.execute(data.getData());
						return;
					} else {
						// A wrong file or a cancelled picker reopens the dialog with the "correct
						// file" message. This repeats until a valid file is chosen or the cancel
						// event arrives.
						AppUtils.showImportDialog(
								String.format(getString(R.string.selecionar_arquivo_user_correto),
										getString(R.string.nome_base_user), AppUtils.findLargestUserDb(),
										getString(R.string.nome_base_user)),
								"*/*", 2000, AppEvent.cancelou_selecionar_base_user,
								this);
					}
				} else {
					AppUtils.showImportDialog(
							String.format(getString(R.string.selecionar_arquivo_user_correto),
									getString(R.string.nome_base_user), AppUtils.findLargestUserDb(),
									getString(R.string.nome_base_user)),
							"*/*", 2000, AppEvent.cancelou_selecionar_base_user, this);
				}

			} catch (Exception e) {
				try {
					logger.error(e.getMessage(), e);
					// Errors while handling the picked file also lead back to the picker dialog,
					// so the user is not left on a dead splash.
					AppUtils.showImportDialog(
							String.format(getString(R.string.selecionar_arquivo_user_correto),
									getString(R.string.nome_base_user), AppUtils.findLargestUserDb(),
									getString(R.string.nome_base_user)),
							"*/*", 2000, AppEvent.cancelou_selecionar_base_user, this);
				} catch (Exception ex) {
					logger.error(ex.getMessage(), ex);
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registration is paired with deleteObserver in onDestroy, so a destroyed splash no longer
		// receives bus events.
		MessageBus.getInstance().addObserver(this);
		appContext = this;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MessageBus.getInstance().deleteObserver(this);
	}

	@Override
	public void update(Observable observable, Object data) {
		try {
			// Events that do not carry a MethodCallSpec throw here, and the catch only logs them.
			MethodCallSpec methodCallSpec = (MethodCallSpec) data;

			if (observable instanceof MessageBus) {
				// Events other than these two directions are ignored.
				if (methodCallSpec.getDirection() == AppEvent.importar_base_usuario) {
					Intent myIntent = new Intent(this, SessionHolder.getInstance().getSession().getBackupActivity());
					myIntent.putExtra("pathBackup", methodCallSpec.getArgs().get(0).toString());
					startActivityForResult(myIntent, 1234);
				} else if (methodCallSpec.getDirection() == AppEvent.cancelou_selecionar_base_user) {
					Intent intent = new Intent(appContext, SessionHolder.getInstance().getSession().getMainActivity());
					startActivity(intent);
					this.finish();
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

}
