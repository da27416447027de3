/*
 * Shows a list of articles read from an XML feed whose address comes from the extra "id" or, for a
 * search intent, is built from the query, which then also becomes the title. GrabURL downloads the
 * feed and parses its item elements off the UI thread. On success onPostExecute appends the rows
 * to data and refreshes the adapter; on any failure onCancelled hides the progress view and shows
 * a toast. Tapping a row opens detail with that row's id.
 */
package jaltadex.news;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class kategorie extends Activity {
	public List<Map<String,String>> data = new ArrayList<Map<String,String>>();
	public SimpleAdapter ada;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Intent intent = getIntent();
		String url = intent.getStringExtra("id");
		String name = intent.getStringExtra("kname");
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			name = intent.getStringExtra(SearchManager.QUERY);
			// URLEncoder.encode turns a space into '+' and '&' into %26, so "Giraffe & Co" is sent
			// as "Giraffe+%26+Co" and can't split the query.
			url = "http://news.example/wp-content/plugins/android-appmaker/appmaker.php?start=1&p=YOUR_APP_ID&search=" + URLEncoder.encode(name);
		}
		setTitle(name);
		ListView lv = (ListView) findViewById(R.id.listView1);
		// The key "date" holds the item's description and fills text2. SimpleAdapter binds only as
		// many keys as there are view ids, so "id" gets no view but stays in the row for the click
		// handler.
		ada = new SimpleAdapter(getApplicationContext(), data,
				R.layout.vlist,
				new String[]{"title","date","ex","id"},
				new int[]{android.R.id.text1, android.R.id.text2, R.id.text3});
		lv.setAdapter(ada);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {
				Intent myIntent = new Intent(getBaseContext(), detail.class);
				// pos indexes data directly, so the list must have no rows ahead of the first
				// article.
				myIntent.putExtra("id", data.get(pos).get("id"));
				startActivity(myIntent);
			}
		});
		new GrabURL().execute(url);
	}

	private class GrabURL extends AsyncTask<String, Void, Void> {
		private final HttpClient Client = new DefaultHttpClient();
		private final List<Map<String,String>> items = new ArrayList<Map<String,String>>();

		protected Void doInBackground(String... urls) {
			try {
				String Content = Client.execute(new HttpGet(urls[0]), new BasicResponseHandler());
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(Content)));
				NodeList nodes = doc.getElementsByTagName("item");
				for (int i = 0; i < nodes.getLength(); i++) {
					Element e = (Element) nodes.item(i);
					Map<String,String> datum = new HashMap<String,String>();
					datum.put("title", MainActivity.getValue(e, "title"));
					datum.put("date", MainActivity.getValue(e, "description"));
					datum.put("ex", "Autor: " + MainActivity.getValue(e, "creator") + " \u00b7 Datum: " + MainActivity.getValue(e, "pubDate"));
					datum.put("id", MainActivity.getValue(e, "id"));
					items.add(datum);
				}
			} catch (Exception e) {
				// Any network or parse error, including a page that is not well-formed XML such as
				// a hotspot sign-in, cancels the task; rows already in items are then dropped,
				// since only onPostExecute copies them into data.
				cancel(true);
			}
			return null;
		}

		protected void onCancelled() {
			findViewById(R.id.mainpro).setVisibility(View.GONE);
			Toast.makeText(getApplicationContext(), "Die Inhalte konnten nicht geladen werden.", Toast.LENGTH_LONG).show();
		}

		protected void onPostExecute(Void unused) {
			// data is changed only here, on the UI thread, right before the adapter is told.
			data.addAll(items);
			ada.notifyDataSetChanged();
			findViewById(R.id.mainpro).setVisibility(View.GONE);
		}
	}
}
