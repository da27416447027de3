/*
 * Lists every bookmarked article from the "artikel" table and lets the reader open or delete one.
 * Each row becomes a map with title, extra and idwp; the adapter shows title and extra, and the id
 * is taken back from the row map's string form. A tap opens favdetail with that id. A long press
 * offers removal, after which the row is deleted and the list is rebuilt from the database.
 */
package jaltadex.news;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class favoriten extends Activity { 
	static final String MY_DATABASE_NAME = "readerid";
	static final String MY_DATABASE_TABLE = "artikel";
	SQLiteDatabase myDB = null;
	public SimpleAdapter ada;
	/**
	 * Backing list for ada; it is cleared and refilled after each delete.
	 */
	public List<Map<String, String>> data = new ArrayList<Map<String, String>>();
	public String idcon = "";
	
	public void detailpage(String url) {    	
		Intent myIntent = new Intent(getBaseContext(), favdetail.class);
		myIntent.putExtra("id", url);  
		startActivity(myIntent);  
	}
   
	
	@Override  
	public void onCreateContextMenu(ContextMenu menu, View v,  
										   ContextMenu.ContextMenuInfo menuInfo) {  
		if (v.getId() == R.id.listView1) {  
			AdapterView.AdapterContextMenuInfo info =
					(AdapterView.AdapterContextMenuInfo)  menuInfo;
			menu.setHeaderTitle("Optionen");  

			// The item id is the row position, but onContextItemSelected reads the position from
			// the menu info instead.
			menu.add(0, info.position, 0, "Artikel entfernen");  
		}  
	}  

	/**
	 * Deletes the long-pressed article, then rereads the whole table into data, builds a new
	 * adapter and reattaches the click listener, repeating the setup from onCreate.
	 */
	public boolean onContextItemSelected(MenuItem item) {  
		final ListView lv = (ListView) findViewById(R.id.listView1);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();		
		// The id is the text after "idwp=" up to the next comma in the row map's string form, so
		// "{idwp=42, title=T, extra=E}" gives "42".
		String artid = StringUtils.substringBetween(lv.getItemAtPosition(info.position).toString(), "idwp=", ",");
		myDB =   openOrCreateDatabase(MY_DATABASE_NAME, MODE_PRIVATE, null);
		myDB.execSQL("DELETE FROM " + MY_DATABASE_TABLE + " WHERE idwp=?", new Object[] {String.valueOf(artid)});
		// The old rows are emptied and the adapter notified before the table is read again, so
		// deleted entries do not remain.
		data.clear();
		ada.notifyDataSetChanged();
		myDB.close();

		myDB =   openOrCreateDatabase(MY_DATABASE_NAME, MODE_PRIVATE, null);
		Cursor c = myDB.rawQuery("SELECT idwp, titel, extra, html FROM " + MY_DATABASE_TABLE + ";", null);
		int idwpc = c.getColumnIndex("idwp");
		int titelc = c.getColumnIndex("titel");
		int extrac = c.getColumnIndex("extra");
		startManagingCursor(c);
		c.moveToFirst();
		if (c != null) {
			if  (c.isFirst()) {
				do {
					String titels = c.getString(titelc);
					String extras = c.getString(extrac);
					String idwp = c.getString(idwpc);					
					Map<String,String> datum = new HashMap<String,String>(2);
					datum.put("title", titels);
					datum.put("extra", extras);
					datum.put("idwp", idwp);
					data.add(datum);
				} while (c.moveToNext());
			}
		}		
		// Three keys but only two view ids: SimpleAdapter binds as many keys as there are ids, so
		// idwp is kept in the map but not displayed.
		ada = new SimpleAdapter(getApplicationContext(), data, R.layout.vlistfav,
									   new String[] {"title", "extra", "idwp"}, new int[] {android.R.id.text1, R.id.text3});
		lv.setAdapter(ada);

		registerForContextMenu(lv);			
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
				String artid = StringUtils.substringBetween(lv.getItemAtPosition(position).toString(), "idwp=", ",");
				favoriten.this.detailpage(artid);
			}			
		});
		return true;  
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setTitle("Gespeicherte Favoriten");
		final ListView lv = (ListView) findViewById(R.id.listView1);     			
		myDB =   openOrCreateDatabase(MY_DATABASE_NAME, MODE_PRIVATE, null);
		// All rows are read synchronously on the main thread, so the progress bar is hidden right
		// after this read.
		Cursor c = myDB.rawQuery("SELECT idwp, titel, extra, html FROM " + MY_DATABASE_TABLE + ";", null);
		int idwpc = c.getColumnIndex("idwp");
		int titelc = c.getColumnIndex("titel");
		int extrac = c.getColumnIndex("extra");
		startManagingCursor(c);
		c.moveToFirst();
		if (c != null) {
			// An empty table makes isFirst false, so data stays empty and the list shows nothing.
			if  (c.isFirst()) {
				do {
					String titels = c.getString(titelc);
					String extras = c.getString(extrac);
					String idwp = c.getString(idwpc);					
					Map<String,String> datum = new HashMap<String,String>(2);
					datum.put("title", titels);
					datum.put("extra", extras);
					datum.put("idwp", idwp);
					data.add(datum);
				} while (c.moveToNext());
			}
		}
		
		ProgressBar mainpro = (ProgressBar)findViewById(R.id.mainpro);
		mainpro.setVisibility(View.GONE);			
		ada = new SimpleAdapter(getApplicationContext(), data, R.layout.vlistfav,
									   new String[] {"title", "extra", "idwp"}, new int[] {android.R.id.text1, R.id.text3});
		lv.setAdapter(ada);

		registerForContextMenu(lv);			
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
				// Same string extraction as in onContextItemSelected; the result is passed to
				// favdetail as its "id" extra.
				String artid = StringUtils.substringBetween(lv.getItemAtPosition(position).toString(), "idwp=", ",");
				favoriten.this.detailpage(artid);
			}			
		});
	}
}
