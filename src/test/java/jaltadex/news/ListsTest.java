/*
 * Tests the lists shown by kategorie and its subclass tag: a category and a tag picked from the
 * main menu's dialogs, a search delivered as a search intent, and the subscription screen abo with
 * its replies. The server's filters fix the expected ids: odd articles are in Politik, multiples
 * of three are tagged Drei, and only article 5 holds Zebra. Failure paths stop the server and
 * check the toasts.
 */
package jaltadex.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ListsTest extends AppTest {

	/** Opens the dialog of that menu item and picks the entry with that name. */
	private static <T extends kategorie> T pick(int menu, String name, Class<T> type) {
		MainActivity main = start();
		shadowOf(main).clickMenuItem(menu);
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = dialog.findViewById(R.id.alert_list);
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Dialog entries read like "Politik (6)", so the name is matched as a prefix, and
			// every matching row is clicked.
			if (((TextView) row.findViewById(android.R.id.text1)).getText().toString().startsWith(name)) {
				list.performItemClick(row, i, i);
			}
		}
		return next(main, type);
	}

	private static List<String> ids(kategorie list) {
		List<String> ids = new ArrayList<>();
		for (Map<String, String> row : list.data) {
			ids.add(row.get("id"));
		}
		return ids;
	}

	/** The list that the search for that query shows, as the search dialog delivers it. */
	private static kategorie search(String query) {
		// Built straight from a search intent carrying only the query, which kategorie turns into
		// both title and feed address.
		kategorie found = Robolectric.buildActivity(kategorie.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)).setup().get();
		idle();
		return found;
	}

	@Test
	public void categoryListsItsArticlesAndOpensOne() {
		kategorie politics = pick(R.id.menu_c, "Politik", kategorie.class);
		assertEquals("Politik", politics.getTitle());
		// Newest first, since the server sorts by date descending.
		assertEquals(List.of("11", "9", "7", "5", "3", "1"), ids(politics));
		assertEquals("Autor: Autor 11 · Datum: 2026-12-11", ((TextView) ((ListView) politics.findViewById(R.id.listView1))
				.getAdapter().getView(0, null, null).findViewById(R.id.text3)).getText().toString());
		((ListView) politics.findViewById(R.id.listView1)).performItemClick(null, 1, 1);
		// This list has no offset: position 1 is data index 1, article 9.
		assertEquals("9", next(politics, detail.class).id);
		online(false);
		MainActivity main = start();
		shadowOf(main).clickMenuItem(R.id.menu_c);
		assertEquals("Internetverbindung erforderlich", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tagListsItsArticles() {
		tag three = pick(R.id.menu_tag, "Drei", tag.class);
		assertEquals("Drei", three.getTitle());
		assertEquals(List.of("12", "9", "6", "3"), ids(three));
	}

	@Test
	public void searchFindsTheArticlesThatHoldTheWord() {
		MainActivity main = start();
		shadowOf(main).clickMenuItem(R.id.menu_a);
		// The server matches case-insensitively, so zebra finds the Zebra in article 5's body.
		kategorie found = search("zebra");
		assertEquals("zebra", found.getTitle());
		assertEquals(List.of("5"), ids(found));
		kategorie none = search("Giraffe & Co");
		assertTrue(none.data.isEmpty());
		// The '&' arrives encoded as %26; sent unencoded, it would split the query.
		assertEquals(1, sent("search=Giraffe+%26+Co").size());
		server.stop();
		kategorie failed = search("zebra");
		assertEquals("Die Inhalte konnten nicht geladen werden.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, failed.findViewById(R.id.mainpro).getVisibility());
	}

	@Test
	public void subscriptionTellsNewFromRepeatedAddresses() {
		MainActivity main = start();
		shadowOf(main).clickMenuItem(R.id.menu_abo);
		abo subscribe = next(main, abo.class);
		EditText mail = subscribe.findViewById(R.id.abomail);
		// The subscribe button is the second child of the field's parent.
		View button = ((android.view.ViewGroup) mail.getParent()).getChildAt(1);
		button.performClick();
		assertEquals("Bitte fülle alle erforderlichen Felder aus!", ShadowToast.getTextOfLatestToast());
		assertTrue(sent("abo=1").isEmpty());
		for (String address : new String[] {"a@example.org", "b@example.org"}) {
			mail.setText(address);
			button.performClick();
			idle();
			assertEquals("Die Adresse " + address + " wurde angemeldet.", ShadowToast.getTextOfLatestToast());
		}
		mail.setText("a@example.org");
		button.performClick();
		idle();
		// The server remembers addresses, so a repeated one gets the other reply, which is shown
		// as received.
		assertEquals("Die Adresse a@example.org ist bereits angemeldet.", ShadowToast.getTextOfLatestToast());
		server.stop();
		// The field is unchanged; with the server stopped the post fails, the task is cancelled
		// and the failure toast shows.
		button.performClick();
		idle();
		assertEquals("Die Anmeldung konnte nicht gesendet werden.", ShadowToast.getTextOfLatestToast());
	}
}
