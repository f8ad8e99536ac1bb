/*
 * Handles sign-in through Facebook or Google and moves on to the main activity once the server
 * connection reports back. onCreate registers the activity on MessageBus, resets the login type,
 * and with network tries the last Google account, then the current Facebook profile, and otherwise
 * shows the login buttons. Without network, a timer checks every five seconds on the main thread
 * and, once online, takes the Facebook-profile or button path. Every successful path stores a
 * Usuario, the provider and a picture URL in SessionState and calls ConnectionManager.connect. The
 * reply arrives in update, which stores the token or clears the session and opens the main
 * activity.
 */
package com.gardetix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.gardetix.modelo.MethodCallSpec;
import com.gardetix.modelo.token.Auth;
import com.gardetix.modelo.token.TokenUsuario;
import com.gardetix.modelo.volley.Usuario;
import com.gardetix.modelo.MessageBus;
import com.cydetro.R;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.firebase.auth.FirebaseAuth;

import app.util.AppUtils;
import app.util.ConnectionManager;
import app.util.SessionHolder;
import app.util.SessionState;

import app.purchase.SpinnerUtils;

import app.cifras.AppEvent;
import app.cifras.ConnectionState;
import app.cifras.LoginProvider;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class ActivityLogin extends AppCompatActivity implements Observer {
    /**
     * Set to this activity in onCreate; the Facebook callbacks use it for toasts and dialogs.
     */
    private Context context;
    private ProgressDialog progressDialog;
    /**
     * Created only in setupLoginButtons, so it stays null when a silent login path is taken;
     * onActivityResult checks for that.
     */
    private CallbackManager callbackManager;
    private LoginButton facebookLoginButton;
    private GoogleSignInAccount googleAccount;
    private GoogleSignInClient googleSignInClient;
    private GoogleSignInOptions signInOptions;
    private SignInButton googleSignInButton;
    private FirebaseAuth firebaseAuth;
    /**
     * Non-null only while the offline retry loop runs; it is cancelled and cleared when the
     * network returns or the activity is destroyed.
     */
    private Timer retryTimer;
    private Button offlineButton;
    private String packageName;
    /**
     * Kept in step with onPause and onResume so the retry loop does not show toasts while the
     * activity is in the background.
     */
    private boolean paused;
    private final Logger logger = Logger.getLogger(ActivityLogin.class);


    /**
     * Wires both login buttons; Facebook results come back through callbackManager, and Google
     * results come back through onActivityResult under request code 9001.
     */
    private void setupLoginButtons() {
        callbackManager = CallbackManager.Factory.create();
        facebookLoginButton = findViewById(R.id.buttonLogoutFacebook);
        // Asking for the email permission is needed because the Graph callback reads the email
        // field and treats its absence as a failed login.
        facebookLoginButton.setPermissions(Arrays.asList("email"));
        facebookLoginButton.registerCallback(callbackManager, facebookCallback());

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .build();


        // Build a GoogleSignInClient with the options specified.
        googleSignInClient = GoogleSignIn.getClient(this, signInOptions);
        googleSignInButton = findViewById(R.id.sign_in_button);
        googleSignInButton.setSize(SignInButton.SIZE_WIDE);
        googleSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Network is checked again at click time because the buttons can be shown after
                // the connection has dropped.
                if (AppUtils.isNetworkAvailable(ActivityLogin.this)) {
                    Intent signInIntent = googleSignInClient.getSignInIntent();
                    // The request code must match the value checked in onActivityResult, otherwise
                    // the result is forwarded to the Facebook callback manager instead.
                    startActivityForResult(signInIntent, 9001);
                } else {
                    AppUtils.showToast(getString(R.string.verifique_conexao_google), ActivityLogin.this);
                }
            }
        });
    }

    /**
     * Builds the callback used by the Facebook button; success triggers a Graph request for the
     * user's details, and errors end in facebookLogout.
     */
    private FacebookCallback<LoginResult> facebookCallback() {
            return new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(
                                            JSONObject object,
                                            GraphResponse response) {
                                        try {
                                            // A Graph error after a successful login still revokes
                                            // the Facebook session, so the next attempt starts
                                            // fresh.
                                            if (response.getError() != null) {
                                                AppUtils.showToast(getString(R.string.problema_conectar_facebook), context);
                                                // tratar erro
                                                facebookLogout();
                                            } else {
                                                // org.json getString throws when the key is missing,
                                                // so a user without an email, name, first_name or
                                                // last_name ends in the catch below, which shows a
                                                // toast and logs out.
                                                String email = object.getString("email");
                                                if (email != null) {
                                                    String id = (String) object.get("id");
                                                    Usuario usuario = new Usuario();
                                                    usuario.setEmail(email);
                                                    usuario.setRedeSocial(SpinnerUtils.getFacebookNetwork());
                                                    usuario.setNome(object.getString("name"));
                                                    usuario.setPrimeiroNome(object.getString("first_name"));
                                                    usuario.setUltimoNome(object.getString("last_name"));
                                                    usuario.setId(id);

                                                    // The login type, user and session key are stored
                                                    // before connect so the connection and update can
                                                    // read them from SessionState.
                                                    SessionState.getInstance().setLoginType(LoginProvider.facebook);
                                                    SessionState.getInstance().setUser(usuario);
                                                    SessionState.getInstance().setSessionKey
                                                            ("https://graph.facebook.com/v15.0/" + object.get("id") + "/picture?type=large");
                                                    // The result of this call is delivered
                                                    // asynchronously through MessageBus to update.
                                                    ConnectionManager.getInstance().connect(ActivityLogin.this);
                                                } else {
                                                    // The Graph callback may run off the main thread, so
                                                    // the dialog is built and shown on the UI thread.
                                                    runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                                                builder.setMessage(getString(R.string.facebook_sem_email))
                                                                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(DialogInterface dialog, int id) {
                                                                                dialog.dismiss();
                                                                                facebookLogout();
                                                                            }
                                                                        });
                                                                builder.setIcon(R.drawable.icon48x48);
                                                                builder.setTitle(getString(R.string.facebook));
                                                                builder.setCancelable(false);
                                                                builder.show();
                                                            }
                                                        });
                                                    }
                                            }
                                        } catch (Exception e) {
                                            logger.error(e.getMessage(), e);
                                            AppUtils.showToast(getString(R.string.problema_conectar_facebook), context);
                                            facebookLogout();
                                        }
                                    }
                                });
                        // The fields parameter decides what the Graph callback can read; all
                        // fields read above must be in this list.
                        Bundle parameters = new Bundle();
                        parameters.putString(
                                "fields",
                                "id,name,first_name,last_name,email,link,birthday,picture"
                        );
                        request.setParameters(parameters);
                        request.executeAsync();
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onError(FacebookException exception) {
                    // Without network, two toasts are shown: the connection hint first and the
                    // generic Facebook problem after it.
                    try {
                        if (!AppUtils.isNetworkAvailable(ActivityLogin.this)) {
                            AppUtils.showToast(getString(R.string.verifique_conexao_facebook), ActivityLogin.this);
                        }
                        AppUtils.showToast(getString(R.string.problema_conectar_facebook), ActivityLogin.this);
                        logger.error(exception.getMessage(), exception);
                        facebookLogout();
                    } catch (Exception ex) {
                        logger.error(ex.getMessage(), ex);
                    }
                }
            };
    }

    /**
     * Fills a Usuario from the Google account and starts the server connection; a null account
     * only shows a toast and leaves the login screen as it is.
     */
    private void handleGoogleAccount(GoogleSignInAccount account) {
        if (account != null) {
            Usuario usuario = new Usuario();
            usuario.setRedeSocial(SpinnerUtils.getGoogleNetwork());
            usuario.setNome(account.getDisplayName());
            usuario.setPrimeiroNome(account.getGivenName());
            usuario.setUltimoNome(account.getFamilyName());
            usuario.setId(account.getId());
            usuario.setEmail(account.getEmail());

            SessionState.getInstance().setLoginType(LoginProvider.google);
            SessionState.getInstance().setUser(usuario);
            // With no photo URL the session key keeps whatever value it held before.
            if (account.getPhotoUrl() != null) {
                SessionState.getInstance().setSessionKey(account.getPhotoUrl().toString());
            }
            ConnectionManager.getInstance().connect(this);
        } else {
            AppUtils.showToast(getString(R.string.nao_autenticado_google), this);
        }
    }

    /**
     * Sends a DELETE to me/permissions for the current access token, then logs out of the Facebook
     * SDK when the request fails or the reply carries success true.
     */
    private void facebookLogout() {
        try {
            GraphRequest.Callback callback = new GraphRequest.Callback() {
                public void onCompleted(GraphResponse response) {
                    try {
                        if (response.getError() != null) {
                            // handle error
                            AppUtils.showToast(getString(R.string.problema_desconectar_facebook), ActivityLogin.this);
                            logger.error(response.getError().getErrorMessage());
                            // The local logout also happens on a server error so the SDK does not
                            // keep a token the app has given up on.
                            LoginManager.getInstance().logOut();
                        } else {
                            // A reply with success false leaves the local Facebook session in
                            // place.
                            if (response.getJSONObject().getBoolean("success")) {
                                LoginManager.getInstance().logOut();
                            }
                        }
                    } catch (Exception ex) {
                        AppUtils.showToast(getString(R.string.problema_desconectar_facebook), ActivityLogin.this);
                        logger.error(ex.getMessage(), ex);
                    }
                }
            };

            new GraphRequest(AccessToken.getCurrentAccessToken(),
                    "me/permissions", new Bundle(), HttpMethod.DELETE, callback).executeAsync();
        } catch (Exception ex) {
            AppUtils.showToast(getString(R.string.problema_desconectar_facebook), ActivityLogin.this);
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Signs the Google client out; the completion listener does nothing, so the result of the
     * sign-out is ignored.
     */
    private void googleLogout() {
        try {
            //Disconnecting and signing out the account
            Task<Void> disconnectResult = googleSignInClient.signOut();
            disconnectResult.addOnCompleteListener(this, new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                }
            });
        } catch (Exception ex) {
            AppUtils.showToast(getString(R.string.problema_desconectar_google), ActivityLogin.this);
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Silent Facebook login for a user whose profile the SDK already holds; it does nothing when
     * there is no current profile.
     */
    private void loginWithFacebookProfile() {
        Profile profile = Profile.getCurrentProfile();

        if (profile != null) {
            // The progress dialog is dismissed on every completion path below, before connecting,
            // before the no-email dialog and in the catch.
            progressDialog = ProgressDialog.show(this, getString(R.string.aguarde), getString(R.string.buscar_dados_facebook), false);

            // Name and id come from the cached Profile, so the Graph request below only has to
            // provide the email.
            final Usuario usuario = new Usuario();
            usuario.setRedeSocial(SpinnerUtils.getFacebookNetwork());
            usuario.setNome(profile.getName());
            usuario.setPrimeiroNome(profile.getFirstName());
            usuario.setUltimoNome(profile.getLastName());
            usuario.setId(profile.getId());

            GraphRequest request = GraphRequest.newMeRequest(
                    AccessToken.getCurrentAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(final JSONObject object, GraphResponse response) {
                            try {
                                // As in the button flow, a missing email key throws and leads to
                                // the catch, which logs the received object and logs out of
                                // Facebook.
                                String email = object.getString("email");

                                if (email != null) {
                                    usuario.setEmail(email);
                                    SessionState.getInstance().setLoginType(LoginProvider.facebook);
                                    SessionState.getInstance().setUser(usuario);
                                    // A failure while setting the picture URL is only logged so
                                    // that the login still goes on to connect.
                                    try {
                                        SessionState.getInstance().setSessionKey
                                                ("https://graph.facebook.com/v15.0/" + profile.getId() + "/picture?type=large");
                                    } catch (Exception ex) {
                                        logger.error(ex.getMessage(), ex);
                                    }
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }

                                    ConnectionManager.getInstance().connect(ActivityLogin.this);
                                } else {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }

                                    runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                                builder.setMessage(getString(R.string.facebook_sem_email))
                                                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                dialog.dismiss();
                                                                facebookLogout();
                                                            }
                                                        });
                                                builder.setIcon(R.drawable.icon48x48);
                                                builder.setTitle(getString(R.string.facebook));
                                                builder.setCancelable(false);
                                                builder.show();
                                            }
                                        });
                                }
                            } catch (Exception ex) {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                if (object != null) {
                                    logger.error("GraphRequest.GraphJSONObjectCallback: " + object.toString());
                                } else {
                                    logger.error("GraphRequest.GraphJSONObjectCallback: object null");
                                }
                                logger.error(ex.getMessage(), ex);
                                AppUtils.showToast(getString(R.string.problema_conectar_facebook), context);
                                facebookLogout();
                            }
                        }
                    });

            Bundle parameters = new Bundle();
            parameters.putString("fields", "id,name,email,link,birthday,picture");
            request.setParameters(parameters);
            request.executeAsync();
        }
    }

    /**
     * Google sign-in results are recognised by request code 9001; any other code is passed to the
     * Facebook callback manager.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == 9001) {
                try {
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                    // getResult throws ApiException when sign-in failed or was cancelled, which
                    // shows a toast and signs the Google client out.
                    googleAccount = task.getResult(com.google.android.gms.common.api.ApiException.class);
                    handleGoogleAccount(googleAccount);
                } catch (Exception ex) {
                    AppUtils.showToast(getString(R.string.problema_conectar_google), ActivityLogin.this);
                    logger.error(ex.getMessage(), ex);
                    googleLogout();
                }
            } else {
                try {
                    // callbackManager is null when the login buttons were never set up, and the
                    // result is then dropped.
                    if (callbackManager != null) {
                        callbackManager.onActivityResult(requestCode, resultCode, data);
                    }
                } catch(Exception ex) {
                    AppUtils.showToast(getString(R.string.problema_conectar_facebook), ActivityLogin.this);
                    logger.error(ex.getMessage(), ex);
                    facebookLogout();
                }
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
   }

    @Override
    /** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Stored before anything else so callbacks that run later can use it for toasts and
            // dialogs.
            context = this;

            // Registered before any login path calls connect so that the connection result reaches
            // update.
            MessageBus.getInstance().addObserver(this);
             {
                getSupportActionBar().hide();
                getWindow().setFlags(1024, 1024);

                setContentView(R.layout.layout_login);

                packageName = getApplicationContext().getPackageName();
                paused = false;

                offlineButton = findViewById(R.id.buttonEntrarOffline);
                offlineButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The offline path skips login and the server; the state is set directly
                        // and the main activity is opened.
                        ConnectionManager.getInstance().setState(ConnectionState.modo_offline);

                        Intent oIntent = new Intent(ActivityLogin.this,
                                SessionHolder.getInstance().getSession().getMainActivityClass());

                        startActivity(oIntent);
                        finish();
                    }
                });

                firebaseAuth = FirebaseAuth.getInstance();

                // Reset to nenhum first, so only a completed Google or Facebook login leaves a
                // provider set.
                SessionState.getInstance().setLoginType(LoginProvider.nenhum);
                if (AppUtils.isNetworkAvailable(this)) {
                    // A Google account from an earlier session is tried before the Facebook
                    // profile.
                    googleAccount = GoogleSignIn.getLastSignedInAccount(this);

                    if (googleAccount != null) {
                        handleGoogleAccount(googleAccount);
                    } else {
                        if (Profile.getCurrentProfile() != null) {
                            loginWithFacebookProfile();
                        } else {
                            setupLoginButtons();
                        }
                    }
                } else {
                    // The first check runs immediately (delay 0) and then every 5000 ms until the
                    // network is found.
                    retryTimer = new Timer();

                    // tenta novamente a cada 5 segundos até haver conexão
                    retryTimer.scheduleAtFixedRate(new TimerTask() {
                        // The Handler is created when the TimerTask is built inside onCreate, so
                        // it is bound to the main thread; run posts to it from the timer thread so
                        // login and toast work happens on the main thread.
                        private Handler

                                handler = new Handler() {
                            @Override
                            public void dispatchMessage(Message msg) {
                                super.dispatchMessage(msg);

                                try {
                                    if (AppUtils.isNetworkAvailable(ActivityLogin.this)) {
                                        // Cancelling first ensures the login path below runs once;
                                        // the Google last-account check is not repeated here.
                                        retryTimer.cancel();
                                        retryTimer.purge();
                                        retryTimer = null;

                                        if (Profile.getCurrentProfile() != null) {
                                            loginWithFacebookProfile();
                                        } else {
                                            setupLoginButtons();
                                        }
                                    } else {
                                        // While paused, the check keeps running but shows no
                                        // toast.
                                        if (!paused) {
                                            AppUtils.showToast(getString(R.string.verifique_conexao), ActivityLogin.this);
                                        }
                                    }
                                } catch (Exception ex) {
                                    logger.error(ex.getMessage(), ex);
                                }
                            }
                        };

                        @Override
                        public void run() {
                            try {
                                handler.sendEmptyMessage(0);
                            } catch (Exception ex) {
                                logger.error(ex.getMessage(), ex);
                            }
                        }
                    }, 0, 5000);
                }
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // Removing the observer and stopping the timer keep MessageBus and the retry loop from
            // calling into this destroyed activity.
            MessageBus.getInstance().deleteObserver(this);
            if (retryTimer != null) {
                retryTimer.cancel();
                retryTimer.purge();
                retryTimer = null;
            }
            super.onDestroy();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    /**
     * Reacts only to MessageBus events whose direction is conectado_servidor or modo_offline;
     * other directions are ignored.
     */
    @Override
    public void update(Observable observable, Object data) { // trata o resultado da conexão com o servidor
        try {
            // The cast runs before the instanceof check, so data of another type throws and is
            // only logged.
            MethodCallSpec spec = (MethodCallSpec) data;

            if (observable instanceof MessageBus) {
                if (spec.getDirection() == AppEvent.conectado_servidor) {
                    ConnectionManager.getInstance().setState(ConnectionState.conectado);
                    // The first argument must be the TokenUsuario returned by the server.
                    TokenUsuario tokenUsuario = (TokenUsuario) spec.getArgs().get(0);
                    Auth.getInstance().setTokenUsuario(tokenUsuario);
                    // Needs the user stored in SessionState by the login path; if it is null the
                    // exception is logged and the main activity is not opened.
                    SessionState.getInstance().getUser().setCodigo(tokenUsuario.getUsuario());
                    Intent oIntent = new Intent(ActivityLogin.this,
                            SessionHolder.getInstance().getSession().getMainActivityClass());
                    startActivity(oIntent);
                    finish();
                } else if (spec.getDirection() == AppEvent.modo_offline) {
                    ConnectionManager.getInstance().setState(ConnectionState.modo_offline);
                    // Offline mode clears the stored user and token so the main activity runs
                    // without a session.
                    SessionState.getInstance().setUser(null);
                    Auth.getInstance().setTokenUsuario(null);
                    Intent oIntent = new Intent(ActivityLogin.this,
                            SessionHolder.getInstance().getSession().getMainActivityClass());

                    startActivity(oIntent);
                    finish();
                }
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }
}
