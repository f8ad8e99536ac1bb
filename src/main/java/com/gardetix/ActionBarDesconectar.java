/*
 * Shows the signed-in user's name and provider icon and signs them out of Google or Facebook,
 * chosen by comparing the session user's getRedeSocial() code with the codes from SpinnerUtils. On
 * start the activity registers on MessageBus and has Picasso load a profile photo into
 * ProfilePhotoTarget. That target writes the bitmap to a JPEG on a background thread, stores the
 * file path with SessionState.setToken and posts foto_perfil_baixada. update() then decodes that
 * path into the image view. A successful disconnect opens ActivityLogin, posts
 * AppEvent.desconectar and finishes this activity.
 */
package com.gardetix;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.cifras.AppEvent;
import app.cifras.SocialProvider;
import app.purchase.SpinnerUtils;
import app.util.AppUtils;
import app.util.SessionState;
import app.util.SettingsStore;

import com.gardetix.modelo.MessageBus;
import com.gardetix.modelo.MethodCallSpec;
import com.gardetix.modelo.volley.Usuario;
import com.cydetro.R;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener for the disconnect button and its own MessageBus
 * observer; onConnectionFailed only shows the Google error toast.
 */
public class ActionBarDesconectar extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener, View.OnClickListener, Observer {
    private final Logger logger = Logger.getLogger(ActionBarDesconectar.class);

    /**
     * Built in onStart, so it is null until the first onStart; a click before then makes
     * disconnectGoogle throw, which its catch turns into the Google error toast.
     */
    private GoogleSignInClient googleSignInClient;

    private GoogleSignInOptions googleSignInOptions;
    /**
     * Held in a field because Picasso keeps targets only by weak reference, and an unreferenced
     * target could be collected before the bitmap arrives; stays null when the provider code
     * matches neither network.
     */
    private ProfilePhotoTarget photoTarget;

    private ImageView photoView;

    private TextView userNameView;
    private TextView disconnectButton;

    /**
     * Picks the provider folder for the target from the session user's network code; when neither
     * code matches, nothing is loaded and the static provider icon set in onCreate stays.
     */
    private void loadProfilePhoto() {
        Usuario u = SessionState.getInstance().getUser();

        if (SessionState.getInstance().getUser().getRedeSocial().getCodigo() == SpinnerUtils.getFacebookNetwork().getCodigo()) {
            photoTarget = new ProfilePhotoTarget(u, SocialProvider.facebook);
        } else if (SessionState.getInstance().getUser().getRedeSocial().getCodigo() == SpinnerUtils.getGoogleNetwork().getCodigo()) {
            photoTarget = new ProfilePhotoTarget(u, SocialProvider.google);
        }

        // The image address passed to Picasso is whatever SessionState holds as its session key.
        String photoUrl = SessionState.getInstance().getSessionKey();

        if (photoTarget != null) {
            Picasso.with(ActionBarDesconectar.this).load(photoUrl).into(photoTarget);
        }
    }

    private void disconnectFacebook() {
        try {
            // Runs after the Graph call finishes; an error response only shows a toast, and a
            // response whose success flag is false leaves the user on this screen with no message.
            GraphRequest.Callback graphCallback = new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse graphResponse) {
                    try {
                        if (graphResponse.getError() != null) {
                            AppUtils.showToast(ActionBarDesconectar.this.getString(R.string.problema_desconectar_facebook), ActionBarDesconectar.this);
                        } else {
                            JSONObject jsonResults = graphResponse.getJSONObject();
                            // getBoolean throws JSONException when the key is missing, which is
                            // only logged below.
                            boolean success = jsonResults.getBoolean("success");
                            if (success) {
                                // Clears the SDK's local login before leaving, then notifies
                                // listeners of the disconnect and finishes so Back cannot return
                                // here.
                                LoginManager.getInstance().logOut();
                                Intent intent = new Intent(ActionBarDesconectar.this, ActivityLogin.class);
                                startActivity(intent);

                                MessageBus.getInstance().notifyEvent(AppEvent.desconectar);

                                ActionBarDesconectar.this.finish();
                            }

                        }
                    } catch (JSONException e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            };
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            // A DELETE on me/permissions with the current token revokes the app's permissions for
            // that user; the reply carries the success flag read above.
            GraphRequest delPermRequest = new GraphRequest(accessToken, "me/permissions", new Bundle(), HttpMethod.DELETE, graphCallback);
            delPermRequest.executeAsync();
        } catch (Exception e) {
            // Covers failures raised while building or sending the request, not errors reported in
            // the Graph response.
            AppUtils.showToast(getString(R.string.problema_desconectar_facebook), ActionBarDesconectar.this);
            logger.error(e.getMessage(), e);
        }
    }

    private void disconnectGoogle() {
        try {
            // The listener is scoped to this activity, and onComplete does not read the task's
            // result, so login is opened whenever sign-out completes.
            googleSignInClient.signOut().addOnCompleteListener(ActionBarDesconectar.this,
                    new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            try {
                                Intent intent = new Intent(ActionBarDesconectar.this, ActivityLogin.class);
                                startActivity(intent);

                                MessageBus.getInstance().notifyEvent(AppEvent.desconectar);

                                ActionBarDesconectar.this.finish();
                            } catch (Exception e) {
                                logger.error(e.getMessage(), e);
                            }
                        }
                    });
        } catch (Exception e) {
            AppUtils.showToast(getString(R.string.problema_desconectar_google), ActionBarDesconectar.this);
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        AppUtils.showToast(getString(R.string.problema_desconectar_google), ActionBarDesconectar.this);
    }

    @Override
    public void onClick(View view) {
        // Only the disconnect view is wired to this listener; if the user's network code matches
        // neither provider, the click does nothing.
        if (view.getId() == R.id.textViewDesconectar) {
            if (SessionState.getInstance().getUser().getRedeSocial().getCodigo() == SpinnerUtils.getGoogleNetwork().getCodigo()) {
                disconnectGoogle();
            } else if (SessionState.getInstance().getUser().getRedeSocial().getCodigo() == SpinnerUtils.getFacebookNetwork().getCodigo()) {
                disconnectFacebook();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {

            // Window flags are set before setContentView so the layout is first drawn fullscreen.
            super.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            setContentView(R.layout.layout_desconectar);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.desconectar);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

            userNameView = findViewById(R.id.textViewUsuario);
            photoView = findViewById(R.id.imageViewUsuario);

            // Shows the provider's icon as a placeholder until the downloaded photo replaces it in
            // update().
            if (SessionState.getInstance().getUser().getRedeSocial().getCodigo() == SpinnerUtils.getGoogleNetwork().getCodigo()) {
                photoView.setImageResource(R.mipmap.google);
            } else if (SessionState.getInstance().getUser().getRedeSocial().getCodigo() == SpinnerUtils.getFacebookNetwork().getCodigo()) {
                photoView.setImageResource(R.mipmap.facebook);
            }

            disconnectButton = findViewById(R.id.textViewDesconectar);
            disconnectButton.setOnClickListener(ActionBarDesconectar.this);

            // A failure reading the user's name is logged on its own, leaving the name view empty.
            try {
                userNameView.setText(SessionState.getInstance().getUser().getNome());
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // Unregisters so the MessageBus stops holding and calling a destroyed activity.
            MessageBus.getInstance().deleteObserver(this);
            super.onDestroy();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate just closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        try {
            // Registering before the photo load starts means the foto_perfil_baixada event from
            // the download thread cannot arrive before this observer is listening.
            MessageBus.getInstance().addObserver(this);
            loadProfilePhoto();

            // Options only request email; the client is needed solely for signOut in
            // disconnectGoogle.
            googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();

            googleSignInClient = GoogleSignIn.getClient(this, googleSignInOptions);
            super.onStart();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void update(Observable observable, Object o) {
        try {
            // The cast runs before the type check, so a payload of another type throws
            // ClassCastException, which is logged.
            MethodCallSpec methodCallSpec = (MethodCallSpec) o;
            if (observable instanceof MessageBus) {
                if (methodCallSpec.getDirection() == AppEvent.foto_perfil_baixada) {
                    // Events from ProfilePhotoTarget are posted on its worker thread, so view
                    // changes are moved to the UI thread.
                    ActionBarDesconectar.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            photoView.setImageDrawable(null);
                            // The token holds the JPEG path saved by ProfilePhotoTarget;
                            // decodeFile returns null for an unreadable file, which leaves the
                            // view blank after the clear above.
                            photoView.setImageBitmap(BitmapFactory.decodeFile(SessionState.getInstance().getToken()));
                        }
                    });
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    // Stores the downloaded profile photo per provider and notifies observers
    class ProfilePhotoTarget implements Target {
        /**
         * Supplies the id used as the photo's file name.
         */
        private Usuario user;

        /**
         * Its string form names the sub-folder under the data directory.
         */
        private SocialProvider provider;

        public ProfilePhotoTarget(final Usuario user, final SocialProvider provider) {
            this.user = user;

            this.provider = provider;
        }

        /**
         * A failed load leaves the provider icon shown and posts no event.
         */
        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
        }

        @Override
        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
            // Compression and file writing go to a new thread so they stay off the thread that
            // delivered the bitmap.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The data directory is joined directly to the provider name, so it must
                        // end with a separator; with data dir "/d/", provider google and user id
                        // 7, the photo path is "/d/google/7.jpg".
                        File provDir = new File(SettingsStore.getDataDirectory(getApplicationContext()) + provider.toString() + "/");

                        if (!provDir.exists()) {
                            provDir.mkdirs();
                        }

                        String s = SettingsStore.getDataDirectory(getApplicationContext()) + provider.toString() + "/" + user.getId() + ".jpg";
                        File photoFile = new File(s);
                        // createNewFile returns false for an existing file, which is then
                        // overwritten because FileOutputStream truncates it.
                        photoFile.createNewFile();
                        FileOutputStream ostream = new FileOutputStream(photoFile);
                        try {
                            // JPEG at quality 100; the stream is closed in finally even if
                            // compression throws.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
                            ostream.flush();
                        } finally {
                            ostream.close();
                        }
                        // The path is stored before the event is posted, because update() reads it
                        // back from SessionState.
                        SessionState.getInstance().setToken(s);

                        MessageBus.getInstance().notifyEvent(AppEvent.foto_perfil_baixada);
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            }).start();
        }

        /**
         * No placeholder is applied here; the icon from onCreate serves as one.
         */
        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    }

}
