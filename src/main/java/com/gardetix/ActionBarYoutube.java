/*
 * Loads a fixed search results page into a WebView and pulls a list of videos out of the rendered
 * page. When the page finishes loading, a script returns the page markup, and the callback
 * rewrites its escape sequences before handing it to parseVideos. parseVideos cuts the JSON
 * assigned to ytInitialData out of a script block and walks a fixed path into it. Each entry that
 * has a compactVideoRenderer becomes a MediaItemInfo with the video id as name, the first title
 * run as title and the first byline run as subtitle. A failing entry is logged and skipped, and a
 * failure of the overall parse returns null.
 */
package com.gardetix;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.gardetix.modelo.MediaItemInfo;
import com.cydetro.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;

import org.apache.log4j.Logger;

public class ActionBarYoutube extends AppCompatActivity {

    /**
     * Set in the page-finished callback to the unescaped markup, which is then passed straight to
     * parseVideos.
     */
    private String pageHtml;
    private WebView webView;
    private final Logger logger = Logger.getLogger(ActionBarYoutube.class);

    /**
     * Returns the parsed entries in page order, an empty list when the section holds no usable
     * videos, or null when the marker, the JSON or the fixed path is missing.
     */
    public List<MediaItemInfo> parseVideos(String html) {
        try {
            List<MediaItemInfo> mediaItemInfos = new ArrayList<>();

            // When the marker is absent, indexOf gives -1 and substring throws, so the outer catch
            // logs the error and the method returns null.
            String header = html.substring(html.indexOf("var ytInitialData = '"));
            // The start skips the 21-character marker, and the end stops one character before
            // ";</script>" to drop the closing quote; for "var ytInitialData = '{}';</script>"
            // this leaves "{}".
            String jsonText = header.substring(new String("var ytInitialData = '").length(),
                    header.indexOf(";</script>") - 1);
            jsonText = StringEscapeUtils.unescapeEcmaScript(jsonText);

            com.google.gson.JsonObject json = JsonParser.parseString(jsonText).getAsJsonObject();

            // Only the second element of sectionListRenderer.contents is read, so the video list
            // must sit at index 1.
            com.google.gson.JsonArray videos = ((JsonObject) json.getAsJsonObject("contents")
                    .getAsJsonObject("sectionListRenderer")
                    .getAsJsonArray("contents")
                    .get(1))
                    .getAsJsonObject("itemSectionRenderer")
                    .getAsJsonArray("contents");

            for (int i = 0; i < videos.size(); i++){
                // getAsJsonObject yields null for entries without this key, which are skipped; an
                // entry that is not an object throws here, outside the inner try, and ends the
                // whole parse with null.
                com.google.gson.JsonObject video = ((JsonObject) videos.get(i)).getAsJsonObject("compactVideoRenderer");
                if (video == null) continue;
                MediaItemInfo mediaItemInfo = null;
                try {
                    mediaItemInfo = new MediaItemInfo();

                    // toString returns the JSON text with its quotes, for example "abc" in quotes,
                    // unlike getAsString used for the title and subtitle.
                    String videoId = video.get("videoId").toString();
                    // Every double quote is removed, not only the surrounding ones.
                    videoId = videoId.replace("\"", "");
                    mediaItemInfo.setName(videoId);

                    com.google.gson.JsonObject tn = video.getAsJsonObject("thumbnail");
                    String thumbnails = ((JsonObject) tn.getAsJsonArray("thumbnails").get(0)).get("url").toString();
                    thumbnails = thumbnails.replace("\"", "");

                    JsonObject title = video.getAsJsonObject("title");
                    // getAsString returns the text without quotes, and only the first run is kept,
                    // so a title split over several runs is cut short.
                    String info = ((JsonObject) title.getAsJsonArray("runs").get(0)).get("text").getAsString();
                    mediaItemInfo.setTitle(info);

                    JsonObject description = video.getAsJsonObject("longBylineText");
                    info = ((JsonObject) description.getAsJsonArray("runs").get(0)).get("text").getAsString();
                    mediaItemInfo.setSubtitle(info);

                    mediaItemInfos.add(mediaItemInfo);
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }
            return mediaItemInfos;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return null;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same value is passed as flags and as mask, so only that bit is switched on and no
        // other window flag changes.
        getWindow().setFlags(1024, 1024);

        setContentView(R.layout.layout_youtube);

        // Showing the home-as-up control lets onOptionsItemSelected receive android.R.id.home,
        // which closes the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.sobre));
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        try {
            webView = findViewById(R.id.webviewYoutube);

            webView.getSettings().setJavaScriptEnabled(true); // enable javascript

            webView.setWebViewClient(new WebViewClient() {
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(webView, url);
                    // Wraps the inner markup of the root element in html tags; evaluateJavascript
                    // delivers the result as a JSON string literal, which is why it is unescaped
                    // afterwards.
                    String script = "(function() { return ('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>'); })();";
                    webView.evaluateJavascript(script, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String html) {
                            try {
                                html = html.replaceAll("\\\\x", "\\\\u00");
                                pageHtml = StringEscapeUtils.unescapeEcmaScript(html);
                                List<MediaItemInfo> mediaItemInfos = parseVideos(pageHtml);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                }
            });
            webView.loadUrl("https://www.youtube.com/results?search_query=nando+reis+all+star");

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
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
}
