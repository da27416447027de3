/*
 * Tests MainActivity. It covers the registration at start and how its answer sets the ads or
 * closes the app, the paged list of latest articles with thumbnails, the thumbnail setting, the
 * offline and hotspot paths, and the about and exit items. The answer comes from the settings file
 * that AppTest writes, which a test may rewrite before start.
 */
package jaltadex.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.preference.SwitchPreference;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {

	private static View lastChild(MainActivity activity) {
		RelativeLayout layout = activity.findViewById(R.id.rlmain);
		return layout.getChildAt(layout.getChildCount() - 1);
	}

	@Test
	public void startRegistersAndAppliesTheAnswer() {
		MainActivity first = start();
		// The query throws if the database lacks the table artikel or one of these columns, so it
		// checks the schema that start creates.
		first.openOrCreateDatabase("readerid", 0, null).rawQuery("SELECT idwp, titel, extra, html FROM artikel", null).close();
		assertEquals("Hallo Leser", ShadowToast.getTextOfLatestToast());
		SharedPreferences prefs = first.getSharedPreferences("myPrefs", 0);
		assertEquals("77", prefs.getString("adwolid", null));
		assertEquals("ca-app-pub-9/9", prefs.getString("adid", null));
		// With both ad slots at 1 and an admob id in the answer, adslot2 is stored as "admob", and
		// the AdView added last carries that id.
		assertEquals("admob", prefs.getString("adslot2", null));
		assertEquals("ca-app-pub-9/9", ((AdView) lastChild(first)).getAdUnitId());
		String regid = GCMRegistrar.getRegistrationId(first);
		assertTrue(regid.startsWith("APA"));
		start();
		// The first start registers with an empty id because none is stored yet; the second sends
		// the id the first one stored.
		assertEquals(Arrays.asList("", regid), server.registrations);
	}

	@Test
	public void answerChoosesAdwolOrNoAdsOrEnd() throws Exception {
		settings("<id></id><ad1>2</ad1><ad2>2</ad2><start>1</start>");
		MainActivity adwol = start();
		assertTrue(shadowOf((WebView) lastChild(adwol)).getLastLoadedUrl().startsWith("http://adwol.com/a/f?p=77&"));
		SharedPreferences prefs = adwol.getSharedPreferences("myPrefs", 0);
		// With an empty id in the answer, the stored adid equals the activity's own admobid.
		assertEquals(adwol.admobid, prefs.getString("adid", null));
		assertEquals("adwol", prefs.getString("adslot2", null));
		assertFalse(adwol.isFinishing());
		// start 0 finishes the app. Ad slots at 0 add no ad view, so the ListView stays last and
		// adslot2 becomes "off".
		settings("<id></id><ad1>0</ad1><ad2>0</ad2><start>0</start>");
		MainActivity closed = start();
		assertTrue(lastChild(closed) instanceof ListView);
		assertEquals("off", prefs.getString("adslot2", null));
		assertTrue(closed.isFinishing());
	}

	@Test
	public void latestArticlesWithThumbnailsPageByPage() throws Exception {
		File old = new File(RuntimeEnvironment.getApplication().getFilesDir(), "f1old.temp");
		assertTrue(old.createNewFile());
		MainActivity activity = start();
		assertFalse(old.exists());
		ListView list = activity.findViewById(R.id.listView1);
		assertEquals(12, list.getCount());
		assertEquals("Artikel 12", activity.data.get(0).get("title"));
		// The picture is 40 pixels wide, so a width of 100 shows the stored thumbnail was scaled.
		assertEquals(100, BitmapFactory.decodeFile(activity.data.get(0).get("pic")).getWidth());
		server.stop();
		activity.more.performClick();
		idle();
		assertEquals("Die Inhalte konnten nicht geladen werden.", ShadowToast.getTextOfLatestToast());
		// The failed click used up no page: after the restart the same click brings data to all
		// twelve and the count from 12 to 14, and a third click adds nothing and disables more.
		server.start();
		activity.more.performClick();
		idle();
		assertEquals(14, list.getCount());
		assertEquals("Artikel 1", activity.data.get(11).get("title"));
		assertTrue(activity.more.isEnabled());
		activity.more.performClick();
		idle();
		assertEquals(14, list.getCount());
		assertFalse(activity.more.isEnabled());
	}

	@Test
	public void thumbnailsSwitchedOffInSettings() {
		MainActivity first = start();
		shadowOf(first).clickMenuItem(R.id.menu_settings);
		settings screen = next(first, settings.class);
		((SwitchPreference) screen.findPreference("displayimage")).setChecked(false);
		MainActivity activity = start();
		assertEquals("0", activity.displayimage);
		// With displayimage "0", rows get no pic and no thumbnail file is written.
		assertNull(activity.data.get(0).get("pic"));
		assertEquals(0, activity.getFilesDir().list().length);
		activity.more.performClick();
		idle();
		assertEquals(12, activity.data.size());
	}

	@Test
	public void offlineShowsTheMessage() {
		online(false);
		MainActivity activity = start();
		assertTrue(activity.tv.getText().toString().startsWith("Es ist keine Internetverbindung"));
		assertEquals(View.GONE, activity.findViewById(R.id.mainpro).getVisibility());
		// Offline, no list request is sent at all.
		assertTrue(sent("start=1").isEmpty());
		online(true);
		server.portal = LOGIN_PAGE;
		MainActivity hotspot = start();
		assertEquals("Die Inhalte konnten nicht geladen werden.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, hotspot.findViewById(R.id.mainpro).getVisibility());
	}

	@Test
	public void aboutAndExit() {
		MainActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.menu_about);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		WebView page = (WebView) shadowOf(about).getView();
		assertEquals(activity.getString(R.string.about_html), shadowOf(page).getLastLoadDataWithBaseURL().data);
		shadowOf(activity).clickMenuItem(R.id.menu_exit);
		assertTrue(activity.isFinishing());
	}
}
