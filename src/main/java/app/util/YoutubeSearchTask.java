/*
 * Searches YouTube for a song and lets the user pick one of the videos found. onPreExecute, on the
 * UI thread, shows a spinner and loads the results page in an off-screen WebView; when the page
 * finishes, its HTML is pulled out through JavaScript and stored in html. doInBackground waits for
 * that HTML by polling the volatile loading and loadFailed flags, then parses the embedded result
 * data into MediaItemInfo entries, downloading each thumbnail. onPostExecute destroys the WebView
 * and shows an error, empty-result or pick-list dialog. Picking a video posts its id with
 * AppEvent.video_identificador.
 */
package app.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ListView;

import app.cifras.AppEvent;
import org.apache.commons.text.StringEscapeUtils;

import com.gardetix.modelo.MediaItemInfo;
import com.gardetix.modelo.MessageBus;
import com.gardetix.modelo.YoutubeListAdapter;
import com.cydetro.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class YoutubeSearchTask extends AsyncTask<Object, Object, Object> {

    private static final Logger log = Logger.getLogger(YoutubeSearchTask.class);
    private String artist;
    private String title;
    private Activity activity;
    private WebView webView;
    private String html;
    private ProgressDialog progressDialog;
    private AlertDialog dialog;
    private List<MediaItemInfo> videos;
    /**
     * Set true in onPreExecute and cleared by the JavaScript callback once html is stored;
     * loadFailed is set when the main page load reports an error. Both are written on the UI
     * thread and read by the polling background thread, hence volatile.
     */
    private volatile Boolean loading;
    private volatile Boolean loadFailed;

    public YoutubeSearchTask(String artist, String title, Activity activdiade) {
        this.artist = artist;
        this.title = title;
        this.activity = activdiade;
        loading = false;
        loadFailed = false;
        // Posts video_fechar as soon as the task is constructed, before anything is loaded.
        MessageBus.getInstance().notifyEvent(AppEvent.video_fechar);
    }

    @SuppressLint("WrongThread")
    @Override
    protected Object doInBackground(Object... params) {
        try {

            // Polls every 50 ms until the page HTML arrives or the main frame fails. An interrupt
            // is logged and the loop keeps waiting.
            while (loading) {
                if (loadFailed) {
                    break;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    log.error(e.getMessage(), e);
                }
            }

            // On a load failure, videos stays null, so onPostExecute shows the loading-problem
            // message.
            if (loadFailed) {
                progressDialog.dismiss();
                return null;
            }

            // Thumbnail downloads happen inside parseVideos, so they run here, off the UI thread.
            videos = parseVideos(html);
            progressDialog.dismiss();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            progressDialog.dismiss();
            videos = null;
        }

        return null;
    }

    /**
     * Returns null if the page data can't be located or parsed, and an empty list if the extracted
     * text has no videoId. Otherwise it returns one entry per video renderer that parsed fully; an
     * entry that throws is logged and skipped.
     */
    public List<MediaItemInfo> parseVideos(String html) {
        List<MediaItemInfo> videos = null;
        try {
            videos = new ArrayList<>();
            // If the marker is absent, indexOf gives -1 and substring throws, which the outer
            // catch turns into a null result.
            html = html.substring(html.indexOf("var ytInitialData = '"));
            // Keeps the text after the opening quote up to the first ";</script>" that follows the
            // marker, minus one more character, which drops the closing quote. Example: var
            // ytInitialData = '{...}';</script> leaves {...}.
            html = html.substring(new String("var ytInitialData = '").length(), html.indexOf(";</script>") - 1);
            html = html.replaceAll("\\\\x", "\\\\u00");
            html = StringEscapeUtils.unescapeEcmaScript(html);

            // Without any videoId the result is an empty list, which onPostExecute reports as
            // nothing found rather than as an error.
            if (!html.contains("videoId")) {
                return videos;
            }

            JsonObject obj = JsonParser.parseString(html).getAsJsonObject();
            // The path walked is contents.sectionListRenderer.contents[], then each
            // itemSectionRenderer.contents[]. A section lacking itemSectionRenderer or its
            // contents is skipped.
            obj = obj.getAsJsonObject("contents").getAsJsonObject("sectionListRenderer");
            JsonArray arr = obj.getAsJsonArray("contents");

            for (int v = 0; v < arr.size(); v++) {
                JsonObject content = ((JsonObject) arr.get(v)).getAsJsonObject("itemSectionRenderer");
                if (content != null) {
                    JsonArray arrContent = content.getAsJsonArray("contents");
                    if (arrContent != null) {
                        for (int v1 = 0; v1 < arrContent.size(); v1++) {
                            // Each entry is checked for both compactVideoRenderer and
                            // videoWithContextRenderer. They use different keys for the text:
                            // title and longBylineText in one, headline and shortBylineText in the
                            // other.
                            JsonObject c = ((JsonObject) arrContent.get(v1)).getAsJsonObject("compactVideoRenderer");
                            if (c != null) {
                                try {

                                    MediaItemInfo item = new MediaItemInfo();
                                    // toString on a JsonElement yields its JSON text including
                                    // quotes, so the quotes are stripped to get the bare id; the
                                    // text fields use getAsString instead.
                                    item.setName(c.get("videoId").toString().replace("\"", ""));

                                    // thumb
                                    String url = ((JsonObject) c.getAsJsonObject("thumbnail").getAsJsonArray("thumbnails").get(0)).get("url").toString().replace("\"", "");
                                    // Only the first thumbnail URL is fetched, as a blocking
                                    // download. A failed download drops the whole entry through
                                    // the catch below.
                                    try (InputStream input = new URL(url).openConnection().getInputStream()) {
                                        item.setImage(BitmapFactory.decodeStream(input));
                                    }

                                    // titulo e sub
                                    item.setTitle(((JsonObject) c.getAsJsonObject("title").getAsJsonArray("runs").get(0)).get("text").getAsString());
                                    item.setSubtitle(((JsonObject) c.getAsJsonObject("longBylineText").getAsJsonArray("runs").get(0)).get("text").getAsString());

                                    videos.add(item);
                                } catch (Exception e) {
                                    log.error(e.getMessage(), e);
                                }
                            }

                            c = ((JsonObject) arrContent.get(v1)).getAsJsonObject("videoWithContextRenderer");
                            if (c != null) {
                                try {

                                    MediaItemInfo item = new MediaItemInfo();
                                    item.setName(c.get("videoId").toString().replace("\"", ""));

                                    // thumb
                                    String url = ((JsonObject) c.getAsJsonObject("thumbnail").getAsJsonArray("thumbnails").get(0)).get("url").toString().replace("\"", "");
                                    try (InputStream input = new URL(url).openConnection().getInputStream()) {
                                        item.setImage(BitmapFactory.decodeStream(input));
                                    }

                                    // titulo e sub
                                    item.setTitle(((JsonObject) c.getAsJsonObject("headline").getAsJsonArray("runs").get(0)).get("text").getAsString());
                                    item.setSubtitle(((JsonObject) c.getAsJsonObject("shortBylineText").getAsJsonArray("runs").get(0)).get("text").getAsString());

                                    videos.add(item);
                                } catch (Exception e) {
                                    log.error(e.getMessage(), e);
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            videos = null;
        }

        return videos;
    }

    @Override
    protected void onPostExecute(Object result) {
        try {
            // The WebView is destroyed here, on the UI thread, before any dialog is shown.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setIcon(R.drawable.icon48x48);
            builder.setTitle(activity.getString(R.string.associar_video));
            builder.setCancelable(false);

            // Three outcomes: null videos gives the loading-problem message, a non-empty list
            // gives the pick list, and an empty list gives the nothing-found message.
            if (videos == null) {
                builder.setMessage(activity.getString(R.string.problema_carregar_lista_videos_youtube)).setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
            } else {
                if (videos.size() > 0) {
                    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View v = inflater.inflate(R.layout.layout_videos_youtube, null);

                    ListView listView = v.findViewById(R.id.listView);
                    YoutubeListAdapter adapter = new YoutubeListAdapter(activity, R.layout.list, com.facebook.core.R.id.title, videos);
                    listView.setAdapter(adapter);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int which, long l) {
                            // which is the tapped row position. It indexes videos directly because
                            // the adapter is built from that same list.
                            String id = videos.get(which).getName();
                            List<Object> params = new ArrayList<>();
                            params.add(id);
                            MessageBus.getInstance().notifyEventWithList(AppEvent.video_identificador, params);
                            // dialog is the field assigned below before show, so it is set by the
                            // time an item can be tapped.
                            dialog.cancel();
                        }
                    });

                    builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog = builder.create();
                    dialog.setView(v);
                    dialog.show();
                    // Returns early because this branch has already shown its own dialog; falling
                    // through would show the builder a second time.
                    return;

                } else if (videos.size() == 0) {
                    builder.setMessage(activity.getString(R.string.nenhum_item_encontrado)).setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                }
            }
            builder.show();

        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    @Override
    protected void onPreExecute() {
        try {

            loading = true;
            this.progressDialog = new ProgressDialog(activity);
            this.progressDialog.setCancelable(false);
            this.progressDialog.setMessage(activity.getString(R.string.carregando_videos));
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.setProgress(0);
            this.progressDialog.setMax(100);
            this.progressDialog.show();

            webView = new WebView(activity);
            String url = "";
            String title = this.title;
            // Cuts off a " - versão" suffix and everything after it, e.g. "Song - versão 2" is
            // searched as "Song".
            if (title.contains(" - versão")) {
                title = title.substring(0, title.indexOf(" - versão"));
            }
            String query = artist + " " + title;
            // URLEncoder encodes spaces as "+", so artist "A B" and title "C" give
            // search_query=A+B+C.
            query = URLEncoder.encode(query, "UTF-8");
            query = "https://www.youtube.com/results?search_query=" + query;
            url = query;

            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(webView, url);
                    try {

                        // The script returns the document's markup wrapped in html tags.
                        // evaluateJavascript hands the result back as a JSON string literal, which
                        // is why the callback unescapes it.
                        webView.evaluateJavascript("(function() { return ('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>'); })();", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String html) {
                                try {
                                    html = StringEscapeUtils.unescapeEcmaScript(html);
                                    YoutubeSearchTask.this.html = html;
                                    // loading is cleared only after html is assigned, so the
                                    // poller never parses before the text is in place.
                                    loading = false;

                                } catch (Exception ex) {
                                    log.error(ex.getMessage(), ex);
                                }
                            }
                        });

                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }

                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    // Errors for sub-resources such as images are ignored; only a main-frame
                    // failure stops the wait.
                    if (request.isForMainFrame()) {
                        loadFailed = true;
                    }
                }
            });
            webView.loadUrl(url);

        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }
}
