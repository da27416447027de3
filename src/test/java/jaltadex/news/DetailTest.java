/*
 * Tests the article screen, detail: its texts and web views filled from the server's article XML,
 * the ad slot that the registration answer selects, posting a comment, sharing, and the favourite
 * toggle. Favourites are then read offline through favoriten and favdetail, and one is removed
 * through the context menu. Each open starts the app afresh, so favourites carry over only through
 * the app's storage.
 */
package jaltadex.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DetailTest extends AppTest {

	/** Starts the app and taps the article at that place in the list. */
	private static detail open(int position) {
		// The click position is one past the list place, so place 0 opens the newest article, 12.
		MainActivity main = start();
		((ListView) main.findViewById(R.id.listView1)).performItemClick(null, position + 1, 0);
		return next(main, detail.class);
	}

	/** The favourite icon as the action bar shows it. */
	private static int icon(detail article) {
		TextView star = article.getWindow().getDecorView().findViewById(R.id.menu_2);
		// The action bar draws the menu item as a TextView whose left compound drawable is the
		// icon; its resource id tells the favourite state.
		return shadowOf(star.getCompoundDrawables()[0]).getCreatedFromResId();
	}

	@Test
	public void tapOpensTheArticleWithItsAdSlot() {
		detail article = open(0);
		assertEquals("12", article.id);
		assertEquals("Artikel 12", text(article, R.id.textView1));
		assertEquals("Autor: Autor 12 · Datum: 2026-12-12", text(article, R.id.text3));
		assertEquals("<p>Text 12</p>", loaded(article.findViewById(R.id.webView1)));
		assertEquals("<p>Noch keine Kommentare.</p>", loaded(article.findViewById(R.id.webView2)));
		assertEquals(View.VISIBLE, article.findViewById(R.id.scrollmain).getVisibility());
		RelativeLayout layout = article.findViewById(R.id.rl3d);
		assertTrue(layout.getChildAt(layout.getChildCount() - 1) instanceof AdView);
		MainActivity main = start();
		// From here on every request gets the sign-in page, which is not article XML, so the load
		// fails, a toast appears and the content stays invisible.
		server.portal = LOGIN_PAGE;
		((ListView) main.findViewById(R.id.listView1)).performItemClick(null, 1, 0);
		detail hotspot = next(main, detail.class);
		assertEquals("Der Artikel konnte nicht geladen werden.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, hotspot.findViewById(R.id.scrollmain).getVisibility());
	}

	@Test
	public void adwolSlotInTheArticle() throws Exception {
		// Without the settings file the registration request is answered with an error status, yet
		// the article still opens.
		assertTrue(new File(folder.getRoot(), "settings.xml").delete());
		assertEquals("Artikel 12", text(open(0), R.id.textView1));
		// With no admob id, ad1 0 and ad2 2, the article's last view is an adwol WebView whose p
		// is the id2 value 77.
		settings("<id></id><ad1>0</ad1><ad2>2</ad2><start>1</start>");
		RelativeLayout layout = open(0).findViewById(R.id.rl3d);
		WebView ad = (WebView) layout.getChildAt(layout.getChildCount() - 1);
		assertTrue(shadowOf(ad).getLastLoadedUrl().startsWith("http://adwol.com/a/f?p=77&"));
	}

	@Test
	public void commentNeedsItsFieldsAndShowsAfterTheReload() {
		detail article = open(1);
		EditText website = article.findViewById(R.id.editText4);
		// The send button is the view right after the website field in the same parent.
		View send = ((ViewGroup) website.getParent()).getChildAt(((ViewGroup) website.getParent()).indexOfChild(website) + 1);
		((EditText) article.findViewById(R.id.editText2)).setText("Eva");
		((EditText) article.findViewById(R.id.editText3)).setText("eva@example.org");
		send.performClick();
		assertEquals("Bitte fülle alle erforderlichen Felder aus!", ShadowToast.getTextOfLatestToast());
		assertTrue(sent("publishcomment").isEmpty());
		((EditText) article.findViewById(R.id.editText1)).setText("Gut geschrieben & klar");
		send.performClick();
		idle();
		assertEquals("Dein Kommentar wurde veröffentlicht!", ShadowToast.getTextOfLatestToast());
		assertEquals(1, sent("POST www.newsportal.example /news/wp-content/plugins/android-appmaker/appmaker.php?publishcomment=1").size());
		// The server escapes the comment, so & becomes &amp;. The reloaded comment view shows it,
		// and the field is cleared after success.
		assertEquals("<p><b>Eva</b><br/>Gut geschrieben &amp; klar</p>", loaded(article.findViewById(R.id.webView2)));
		assertEquals("", text(article, R.id.editText1));
		// With the server stopped, both the post and the reload fail. showedToast checks the
		// earlier toast because the reload's toast is the latest, and the unsent text stays in the
		// field.
		server.stop();
		((EditText) article.findViewById(R.id.editText1)).setText("Noch ein Gedanke");
		send.performClick();
		idle();
		assertTrue(ShadowToast.showedToast("Dein Kommentar konnte nicht gesendet werden!"));
		assertEquals("Der Artikel konnte nicht geladen werden.", ShadowToast.getTextOfLatestToast());
		assertEquals("Noch ein Gedanke", text(article, R.id.editText1));
	}

	@Test
	public void shareAndExit() {
		detail article = open(0);
		shadowOf(article).clickMenuItem(R.id.menu_1);
		// Sharing starts a chooser; the actual send intent is its EXTRA_INTENT.
		Intent send = shadowOf(article).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Empfehlung eines Artikels", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Artikel 12 - http://www.newsportal.example/?p=12", send.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(article).clickMenuItem(R.id.menu_exit);
		assertTrue(article.isFinishing());
	}

	@Test
	public void favouriteIsSavedAndRemovedWithItsIcon() {
		detail article = open(0);
		// Drawable c marks an article that is not a favourite, and b one that is.
		assertEquals(R.drawable.c, icon(article));
		shadowOf(article).clickMenuItem(R.id.menu_2);
		assertEquals(R.drawable.b, icon(article));
		detail again = open(0);
		assertEquals(R.drawable.b, icon(again));
		shadowOf(again).clickMenuItem(R.id.menu_2);
		assertEquals(R.drawable.c, icon(again));
		assertEquals(R.drawable.c, icon(open(0)));
	}

	@Test
	public void favouritesReadOfflineAndRemoved() {
		shadowOf(open(0)).clickMenuItem(R.id.menu_2);
		shadowOf(open(1)).clickMenuItem(R.id.menu_2);
		online(false);
		MainActivity main = start();
		shadowOf(main).clickMenuItem(R.id.menu_b);
		favoriten favourites = next(main, favoriten.class);
		ListView list = favourites.findViewById(R.id.listView1);
		assertEquals(2, list.getCount());
		list.performItemClick(null, 1, 0);
		favdetail saved = next(favourites, favdetail.class);
		assertEquals("Artikel 11", text(saved, R.id.favtextView1));
		assertEquals("Autor: Autor 11 · Datum: 2026-12-11", text(saved, R.id.favtext3));
		assertEquals("<p>Text 11</p>", loaded(saved.findViewById(R.id.webView1)));
		// The item Menu.FIRST + 1 opens the online article and is refused while offline.
		shadowOf(saved).clickMenuItem(Menu.FIRST + 1);
		assertEquals("Internetverbindung erforderlich", ShadowToast.getTextOfLatestToast());
		online(true);
		shadowOf(saved).clickMenuItem(Menu.FIRST + 1);
		assertEquals("11", next(saved, detail.class).id);
		list.showContextMenuForChild(list.getChildAt(0));
		// The first context item removes the touched row, article 12, which leaves 11.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(1, list.getCount());
		assertEquals("11", favourites.data.get(0).get("idwp"));
	}
}
