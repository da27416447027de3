/*
 * Shows a bookmarked article from the local "artikel" table without network access. onCreate finds
 * the row whose idwp matches the intent's "id" extra and fills the title, byline and WebView from
 * it, keeping the database open until onDestroy closes it. A single options item opens the live
 * detail screen for the same id, but only while a connection is up.
 */
package jaltadex.news;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class favdetail extends Activity {  
	static final String MY_DATABASE_NAME = "readerid";
	static final String MY_DATABASE_TABLE = "artikel";
	SQLiteDatabase myDB = null;
	
	/**
	 * onOptionsItemSelected never checks this id, because the menu has only this one item.
	 */
	private static final int NEW_MENU_ID = Menu.FIRST + 1;  
	/**
	 * Requires an established connection; connecting alone is not enough, unlike the check in
	 * detail.
	 */
	public boolean isOnline() {
		ConnectivityManager cm =
				(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}
	
	public String titel = "";
	public String extra = "";
	public String html = "";
	public String url = "";
	public String id = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favdetail);
		setTitle("gespeicherter Artikel");
		Intent intent = getIntent();
		id = intent.getStringExtra("id");
				
		
		myDB =   openOrCreateDatabase(MY_DATABASE_NAME, MODE_PRIVATE, null);
		Cursor c = myDB.rawQuery("SELECT idwp, titel, extra, html FROM " + MY_DATABASE_TABLE + " WHERE idwp=?;", new String[] {String.valueOf(id)});
		int titelc = c.getColumnIndex("titel");
		int extrac = c.getColumnIndex("extra");
		int htmlc = c.getColumnIndex("html");
		// The activity closes a managed cursor with its own lifecycle, so it is not closed here.
		startManagingCursor(c);
		c.moveToFirst();
		// saveIt inserts only when no row matches, so there is normally one row; if several exist,
		// each overwrites the same views and the last one is shown. An empty result leaves the
		// views untouched because isFirst is false.
		if (c != null) {
			if  (c.isFirst()) {
				do {
					String titels = c.getString(titelc);
					String extras = c.getString(extrac);
					String htmls = c.getString(htmlc);
					TextView t11 = (TextView)findViewById(R.id.favtextView1);
					t11.setText(titels); 
					TextView t2 = (TextView)findViewById(R.id.favtext3);
					t2.setText(extras);
					// Removes iframe opening tags, matching non-greedily up to the first ">", so
					// "<iframe src=x>" becomes "" and no frame is loaded; closing tags remain.
					htmls = htmls.replaceAll("\\<iframe.*?\\>","");
					WebView wv = (WebView) findViewById(R.id.webView1);
					try {
						// Same encoding as in detail: spaces come back from "+", and a literal "+"
						// stays %2B.
						wv.loadData(URLEncoder.encode(htmls, "utf-8").replaceAll("\\+", " "), "text/html; charset=UTF-8", null);
					} catch (UnsupportedEncodingException d) {
						d.printStackTrace();
					}
					wv.setBackgroundColor(Color.WHITE);
					wv.getSettings().setDefaultTextEncodingName("utf-8");					
					wv.getSettings().setJavaScriptEnabled(true);
					wv.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
				} while (c.moveToNext());
			}
		}
	}

	/**
	 * Closes the database that onCreate opened and kept open.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		myDB.close();
	}

	@Override  
	public boolean onCreateOptionsMenu(Menu menu) {  
		super.onCreateOptionsMenu(menu);  
		menu.add(0, NEW_MENU_ID, 0, "Artikel aufrufen");  
		return true;  
	}   

	@Override  
	public boolean onOptionsItemSelected(MenuItem item) {  
		if  (isOnline() == true){
			this.detailpage(id);            		
			} else {
			Toast.makeText(getApplicationContext(), "Internetverbindung erforderlich",  Toast.LENGTH_SHORT).show();    				
			}
		return true;  
	}
	
	/**
	 * The parameter carries the article id and is passed as the "id" extra that detail reads.
	 */
	public void detailpage(String url) {
		Intent myIntent = new Intent(getBaseContext(), detail.class);
		myIntent.putExtra("id", url);  
		startActivity(myIntent);    
	}
}
