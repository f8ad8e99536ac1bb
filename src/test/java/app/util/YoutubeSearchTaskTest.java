package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;

import com.cydetro.R;
import com.gardetix.modelo.ItemViewHolder;
import com.gardetix.modelo.MediaItemInfo;
import com.gardetix.modelo.YoutubeListAdapter;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The videos a YouTube results page offers, read from the ytInitialData it embeds as an escaped
 * script string: both kinds of video entry, each with its id, title, channel and thumbnail.
 */
@RunWith(RobolectricTestRunner.class)
public class YoutubeSearchTaskTest {

	private static String video(String kind, String id, String thumbnail, String titleKey, String title, String bylineKey, String byline) {
		return "{\"" + kind + "\":{\"videoId\":\"" + id + "\",\"thumbnail\":{\"thumbnails\":[{\"url\":\"" + thumbnail
				+ "\"}]},\"" + titleKey + "\":{\"runs\":[{\"text\":\"" + title + "\"}]},\"" + bylineKey
				+ "\":{\"runs\":[{\"text\":\"" + byline + "\"}]}}}";
	}

	/** A results page as YouTube sends it: the JSON's quotes and braces escaped as \xNN. */
	private static String page(String... videos) {
		String data = "{\"contents\":{\"sectionListRenderer\":{\"contents\":[{\"itemSectionRenderer\":{\"contents\":["
				+ String.join(",", videos) + "]}}]}}}";
		data = data.replace("\"", "\\x22").replace("{", "\\x7b").replace("}", "\\x7d");
		return "<html><script>var ytInitialData = '" + data + "';</script></html>";
	}

	private static String row(YoutubeListAdapter rows, int position, Activity activity) {
		ItemViewHolder row = new ItemViewHolder(rows.getView(position, null, new FrameLayout(activity)));
		return row.getTitleView().getText() + "|" + row.getDetailView().getText() + "|" + row.getIdView().getText();
	}

	@Test
	public void readsTheVideosOfAResultsPage() throws Exception {
		File thumbnail = File.createTempFile("thumb", ".png");
		Files.write(thumbnail.toPath(), new byte[] {1, 2, 3});
		String image = thumbnail.toURI().toString();
		YoutubeSearchTask search = new YoutubeSearchTask("Noel Rosa", "Com que roupa", null);

		List<MediaItemInfo> videos = search.parseVideos(page(
				video("compactVideoRenderer", "aB3", image, "title", "Com que roupa", "longBylineText", "Noel Rosa"),
				video("videoWithContextRenderer", "cD4", image, "headline", "Com que roupa (ao vivo)", "shortBylineText", "Canal"),
				// a video whose thumbnail can't be fetched is left out
				video("compactVideoRenderer", "eF5", image + ".missing", "title", "Outra", "longBylineText", "Outro")));

		// as the picker lists them
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		YoutubeListAdapter rows = new YoutubeListAdapter(activity, R.layout.list, com.facebook.core.R.id.title, videos);
		assertEquals(2, rows.getCount());
		assertEquals("Com que roupa|Noel Rosa|aB3", row(rows, 0, activity));
		assertEquals("Com que roupa (ao vivo)|Canal|cD4", row(rows, 1, activity));

		// a page without videos gives none; a page without the data can't be read
		assertTrue(search.parseVideos(page()).isEmpty());
		assertNull(search.parseVideos("<html>no results</html>"));
	}
}
