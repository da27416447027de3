/*
 * Runs the main screen of a news reader: on start it prepares a local table, clears the app's
 * files directory, registers for push messages and asks a server for app settings, then loads the
 * article feed page by page into a list. Each network call is an AsyncTask whose doInBackground
 * fetches text over HTTP and whose onPostExecute, on the UI thread, parses it with XMLfromString
 * and getValue and updates views. GrabURL and GrabURLimg share numstart, data, ada, more and
 * firststart, so the first completed load builds the adapter and footer button and later loads
 * only append rows. Menu entries open other activities or the tag and category dialogs, most only
 * when isOnline reports a connection.
 */
package jaltadex.news;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MainActivity extends Activity {

	/**
	 * Database file name passed to openOrCreateDatabase; MY_DATABASE_TABLE below names the table
	 * created in it.
	 */
	static final String MY_DATABASE_NAME = "readerid";
	static final String MY_DATABASE_TABLE = "artikel";
	SQLiteDatabase myDB = null;
	public TextView tv;
	/**
	 * Holds "no" until the first completed feed load has built the footer button and adapter, then
	 * "yes"; it is only ever set to these two literals.
	 */
	public String firststart = "no";
	/**
	 * Last feed page requested. doInBackground increments it before building the URL, so the first
	 * request asks for page 1, and onCancelled steps it back so a retry asks for the same page
	 * again.
	 */
	public int numstart = 0;
	/**
	 * Rows of the article list; each map holds title, date (the feed description), ex, id and, in
	 * image mode, pic. The adapter ada wraps this same list object, so appended rows appear after
	 * notifyDataSetChanged.
	 */
	public List<Map<String,String>> data = new ArrayList<Map<String,String>>();
	public SimpleAdapter ada;
	public Button more;
	/**
	 * Default ad unit id, stored under "adid" when the server reply carries no usable id and
	 * replaced by the reply's id otherwise.
	 */
	public String admobid = "ca-app-pub-0000000000000000/0000000000";
	public String latestpost;
	/**
	 * "1" selects the image list and GrabURLimg, "0" the text list and GrabURL; set in onCreate
	 * from the displayimage preference.
	 */
	public String displayimage = "1";
	public String REGID;
	public Bitmap ops;
	/**
	 * Category dialog list kept as a field so its click listener can read rows back from it.
	 */
	ListView list_alertP;

	/**
	 * Parses feed text into a DOM document, printing the message and returning null on any
	 * configuration, structure or I/O failure; every caller checks for null and treats it like a
	 * failed download.
	 */
	public Document XMLfromString(String xml) {
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// keep external entities out of the parsed feed where the parser allows it
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException ex) {
			// feature not supported by this parser
		}
		// Entity references stay as reference nodes instead of being replaced by their text.
		dbf.setExpandEntityReferences(false);
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			// The string is read as a character stream, so no byte encoding detection is involved.
			is.setCharacterStream(new StringReader(xml));
			doc = db.parse(is);
		} catch (ParserConfigurationException ex) {
			System.out.println("XML parse error: " + ex.getMessage());

		} catch (SAXException ex) {
			System.out.println("Wrong XML file structure: " + ex.getMessage());


		} catch (IOException ex) {
			System.out.println("I/O exeption: " + ex.getMessage());

		}

		return doc;

	}

	/**
	 * Reads the URL's whole body into memory and only then writes it to fileName, replacing any
	 * existing file. An exception from the connection or the read propagates before the output
	 * file is opened, so a failed download writes no file.
	 */
	public static void DownloadFile(String imageURL, String fileName) throws IOException {
		URL url = new URL(imageURL);
		File file = new File(fileName);
	 
		long startTime = System.currentTimeMillis();
		Log.d("DownloadFile", "Begin Download URL: "+url+" Filename: "+fileName);
	 
		URLConnection ucon = url.openConnection();
	 
		InputStream is = ucon.getInputStream();
		BufferedInputStream bis = new BufferedInputStream(is);
	 
		// Starts with 50 bytes of capacity and grows as bytes are appended one at a time from the
		// buffered stream.
		ByteArrayBuffer baf = new ByteArrayBuffer(50);
		int current = 0;
		try {
			while ((current = bis.read()) != -1) {
				baf.append((byte) current);
			}
		} finally {
			// Closing in finally releases the connection stream even when the read loop throws.
			bis.close();
		}
	 
		FileOutputStream fos = new FileOutputStream(file);
		try {
			fos.write(baf.toByteArray());
		} finally {
			fos.close();
		}
		// Integer division, so downloads under one second log 0s.
		Log.d("DownloadFile", "File was downloaded in: "+ (System.currentTimeMillis() - startTime)/1000 + "s");
	}
	/**
	 * Deletes a file or a whole tree. Each child gets one delete attempt first, which succeeds
	 * only for files and empty directories; the recursive call then empties a non-empty directory
	 * and its closing delete removes it.
	 */
	private void DeleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles()) {
                child.delete();
                DeleteRecursive(child);
            }
        fileOrDirectory.delete();
	}
	/**
	 * Returns the text of the first element named str anywhere below item, in document order, or
	 * "" when there is none; an item containing <title>Hello</title> gives "Hello".
	 */
	public static String getValue(Element item, String str) {
        NodeList n = item.getElementsByTagName(str);
        return getElementValue(n.item(0));
    }

    /**
     * Returns the value of the first direct child of type TEXT_NODE, skipping other kinds of
     * child; a null element or one with no text child gives "", so callers never receive null from
     * here.
     */
    public final static String getElementValue( Node elem ) {
        Node kid;
        if( elem != null){
            if (elem.hasChildNodes()){
                for( kid = elem.getFirstChild(); kid != null; kid = kid.getNextSibling() ){
                    if( kid.getNodeType() == Node.TEXT_NODE  ){
                        return kid.getNodeValue();
                    }
                }
            }
        }
        return "";
    }
	/**
	 * Opens or creates the private database, creates the article table if it is absent, and closes
	 * it again, so myDB is left closed after this call.
	 */
	private void onCreateDBAndDBTable () {
		myDB = openOrCreateDatabase(MY_DATABASE_NAME, MODE_PRIVATE, null);
		myDB.execSQL(
				"CREATE TABLE IF NOT EXISTS " + 
						MY_DATABASE_TABLE + 
						" (id integer AUTO_INCREMENT PRIMARY KEY, idwp text, titel text, extra text, html longtext);");
		
		

		myDB.close();
	}

public void message(String con){
	Toast.makeText(getBaseContext(), con, Toast.LENGTH_LONG).show();}
/**
 * Ends this activity; GrabURLreg calls it when the server's start value contains a 0.
 */
public void beenden(){this.finish();}
/**
 * True only when there is an active network and it is connected; a network that is still
 * connecting counts as offline here.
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
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Allows every operation on the UI thread, including network and disk access; GrabURLimg
        // relies on this because it downloads thumbnails inside onPostExecute.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
		 // Window features must be requested before setContentView, which follows below.
		 requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);  
		
		
		onCreateDBAndDBTable();
		// Images are on when the preference was never set.
		displayimage = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("displayimage", true) ? "1" : "0";
		// Removes everything under the app's files directory, including thumbnail files GrabURLimg
		// wrote there in earlier runs.
		DeleteRecursive(getFilesDir());
		setContentView(R.layout.activity_main);
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		 REGID = GCMRegistrar.getRegistrationId(this);
		// An empty id means the device is not registered yet, so registration is started; the code
		// does not wait for its result.
		if (REGID.equals("")) {
		GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
		}
		
		// Sent with the id read above, so when it was empty the request carries an empty id; the
		// reply configures ads and may close the activity.
		new GrabURLreg().execute("http://appmaker.example/pro/reg?d=1&an=YOUR_APP_ID&id=" + REGID);
		if (isOnline()) {
			// Both loaders receive the base URL without a page number and append numstart + 1
			// themselves.
			if (displayimage=="1" ){						
		new GrabURLimg().execute("http://news.example/wp-content/plugins/android-appmaker/appmaker.php?start=1&p=YOUR_APP_ID&num=10");
		} 
			else { new GrabURL().execute("http://news.example/wp-content/plugins/android-appmaker/appmaker.php?start=1&p=YOUR_APP_ID&num=10");}
		} else {
			((ProgressBar)this.findViewById(R.id.mainpro)).setVisibility(View.GONE); 
			// Offline, both progress indicators are hidden and a centered notice replaces the
			// feed.
			setProgressBarIndeterminateVisibility(false);  
		//no internet
	 tv = new TextView(this);
			tv.setText("Es ist keine Internetverbindung verf\u00fcgbar. Die Funtion \"Favoriten\" steht auch offline zur Verf\u00fcgung!");
			tv.setGravity(Gravity.CENTER);
			RelativeLayout layout = (RelativeLayout) findViewById(R.id.rlmain);
        	layout.setGravity(Gravity.CENTER);
			layout.addView(tv);
			
		}
		ListView lvv=(ListView) findViewById(R.id.listView1);
		LayoutInflater inflaterh = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View headerView1 = inflaterh.inflate(R.layout.custom_add, null, false);
		// Added here, before any loader calls setAdapter, because their onPostExecute runs on the
		// UI thread only after onCreate returns; the header is not selectable and counts as
		// position 0 in click callbacks.
		lvv.addHeaderView(headerView1, null, false);
				
	} 

	/** This is a override method implemented for custom Menu option creation */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.activity_main, menu);
		return true;
	}

	public void noint(){Toast.makeText(getApplicationContext(), "Internetverbindung erforderlich", Toast.LENGTH_SHORT).show();}

	/**
	 * This is a override method implemented for custom Menu option selection
	 * handling
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.menu_about:							
		/**
		 * The ABOUT option
		 */
			final String stringab = getString(R.string.about_html);
			final WebView wv = new WebView(this);
			// The about text is a string resource rendered as HTML; the base URL only gives the
			// page an origin for resolving relative references.
			wv.loadDataWithBaseURL("fake://fake.de", stringab, "text/html", "UTF-8", null);
			wv.setBackgroundColor(Color.WHITE);
			WebSettings webSettings = wv.getSettings();
			webSettings.setDefaultTextEncodingName("utf-8");
			final AlertDialog ad = new AlertDialog.Builder(this).create();
			ad.setCancelable(true);
			ad.setTitle("\u00dcber");
			ad.setView(wv);
			ad.setButton("zur\u00fcck", new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			        dialog.dismiss();
			    }
			});
			
			ad.show();

			break;
				
		case R.id.menu_settings:
			/**
			 * The SETTINGS option
			 */
			Intent myIntent = new Intent (getBaseContext(), settings.class); 
			myIntent.putExtra("id", "bbb" );	  
			startActivity(myIntent);
			break;

		case R.id.menu_exit:
			/**
			 * The "Exit Application" option
			 */
			finish();
			break;

		case R.id.menu_a:
			// Search, categories, tags and subscriptions need the network; offline they show a
			// short toast from noint instead.
			if (isOnline()==true) { 
			onSearchRequested();
			} else {noint();}
			break;
		case R.id.menu_b:
			     Intent myIntent2 = new Intent(getBaseContext(), favoriten.class);
			     startActivity(myIntent2);
			    break; 
		case R.id.menu_c:
			if (isOnline()==true) { 
			// The category dialog is built when the download completes, in
			// GrabURLcat.onPostExecute.
			new GrabURLcat().execute("http://news.example/wp-content/plugins/android-appmaker/appmaker.php?categories=1&p=YOUR_APP_ID");
			
			} else {noint();}
			break;
		case R.id.menu_tag:
			if (isOnline()==true) { 
			new GrabURLtag().execute("http://news.example/wp-content/plugins/android-appmaker/appmaker.php?tags=1&p=YOUR_APP_ID");
			} else {noint();}
			break;
		case R.id.menu_abo:
			/**
			 * The ABO option
			 */
			if (isOnline() == true) {
				Intent myIntentA = new Intent (getBaseContext(), abo.class); 
				startActivity(myIntentA);
			} else { noint(); }
			break;
		

		}		
		// Returned for every item, including ids not handled above, so the event always counts as
		// consumed.
		return true;
	}

/**
 * Opens the detail screen with the article id from the tapped row under the extra "id".
 */
public void detailpage(String url){
     Intent myIntent = new Intent(getBaseContext(), detail.class);
     myIntent.putExtra("id", url );
     startActivity(myIntent);
    } 

/**
 * Opens the tag screen with the tag's link under "id" and its display name under "kname";
 * detailkategorie below does the same for categories.
 */
public void detailtag(String url, String name){
    Intent myIntent = new Intent(getBaseContext(), tag.class);
    myIntent.putExtra("id", url);
    myIntent.putExtra("kname", name);
    startActivity(myIntent);
   } 
public void detailkategorie(String url, String name){
    Intent myIntent = new Intent(getBaseContext(), kategorie.class);
    myIntent.putExtra("id", url);
    myIntent.putExtra("kname", name);
    startActivity(myIntent);
   } 
	/**
	 * Loads one page of the text feed into data. An HTTP or I/O failure calls cancel(true), so
	 * AsyncTask runs onCancelled instead of onPostExecute.
	 */
	private class GrabURL extends AsyncTask<String, Void, Void> {
    private String Content;
    private String Error = null;
    private final HttpClient Client = new DefaultHttpClient();



    protected Void doInBackground(String... urls) {
       try {
    	   // Runs on the worker thread; the page number is used up before the request, so
    	   // consecutive loads ask for pages 1, 2, 3 and so on.
    	   numstart = numstart + 1; 
    	   String uurl = urls[0] + "&page=" + numstart;
      
        HttpGet httpget = new HttpGet(uurl);
        ResponseHandler<String> responseHandler = new BasicResponseHandler();
        // BasicResponseHandler returns the body as a string and throws for status 300 or above,
        // which ends in the catch blocks below.
        Content = Client.execute(httpget, responseHandler);
        
      } catch (ClientProtocolException e) {
        Error = e.getMessage();
        cancel(true);
      } catch (IOException e) {
        Error = e.getMessage();
 
        cancel(true);
        
      } 
		return null;
    }
    


    /**
     * Steps numstart back so the next press of the footer button retries the failed page, and
     * hides both progress indicators. onPostExecute also calls it directly when the reply is not
     * valid XML.
     */
    protected void onCancelled() {
      numstart = numstart - 1;
      ((ProgressBar)findViewById(R.id.mainpro)).setVisibility(View.GONE);
      setProgressBarIndeterminateVisibility(false);
      message("Die Inhalte konnten nicht geladen werden.");
    }

    protected void onPostExecute(Void unused) {
      // NOTE: You can call UI Element here.
      if (Error == null) {
    
    	  Element e = null; 
        Document doc = XMLfromString(Content);
        if (doc == null) { onCancelled(); return; }
        // Each item element becomes one row; missing child elements give empty strings.
        NodeList nodes = doc.getElementsByTagName("item");
		for (int i = 0; i < nodes.getLength(); i++) {
			
			
			 e = (Element) nodes.item(i);
			Map<String,String> datum = new HashMap<String,String>(2);
			datum.put("title", getValue(e, "title"));
			datum.put("date", getValue(e, "description"));
			// Creator X and pubDate Y give "Autor: X · Datum: Y".
			datum.put("ex", "Autor: " + getValue(e, "creator") + " \u00b7 Datum: " + getValue(e, "pubDate"));
			datum.put("id", getValue(e, "id"));
			
			data.add(datum);
			
		}
		 // An empty page means no more articles, so the footer button is disabled; on the very
		 // first load more is still null and this does nothing.
		 if (nodes.getLength()==0 && more != null) {more.setEnabled(false); }
		
		
		final ListView lv = (ListView) findViewById(R.id.listView1);
		
		// Only the first completed load creates the footer and adapter; later loads already share
		// data with ada and just refresh.
		if (firststart=="no") {
		more = new Button(getApplicationContext());
		more.setText("weitere Artikel laden");
		more.setOnClickListener(new OnClickListener(){
		public void onClick(View arg0) {
			setProgressBarIndeterminateVisibility(true); 
			// Passes the base URL again; doInBackground appends the following page number.
			new GrabURL().execute("http://news.example/wp-content/plugins/android-appmaker/appmaker.php?start=1&p=YOUR_APP_ID&num=10");
		  }
		});
		// The footer is added before setAdapter, in the same way the header was added in onCreate.
		lv.addFooterView(more);
		   firststart = "yes";
		
		    if (displayimage=="1") {
			// Keys are bound to view ids in order; the fourth key, id, has no view, so it stays in
			// the row map for the click listener without being shown.
			ada = new SimpleAdapter(getApplicationContext(),data,
					R.layout.vlistimage,
					new String[]{"pic","title","date","id"},
					new int[]{R.id.flag, R.id.txt,R.id.desc4});
		    } else {
				ada = new SimpleAdapter(getApplicationContext(),data,
						R.layout.vlist,
						new String[]{"title","date","ex","id"},
						new int[]{android.R.id.text1, android.R.id.text2, R.id.text3});	
		    	
		    }

			
			
		lv.setAdapter(ada);
		} else {
			// data already holds the new rows, so only the views need refreshing.
			ada.notifyDataSetChanged();
		}
		
		//Item Click Listener for the listview
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
		// getItemAtPosition goes through the header-aware wrapper, so pos already accounts for the
		// header row.
		public void onItemClick(AdapterView<?> arg0,android.view.View arg1,int pos,long id) {
		// the article id is read from the row map
		detailpage(((Map<String,String>) lv.getItemAtPosition(pos)).get("id"));
		}
		});
		lv.setEnabled(true);
		setProgressBarIndeterminateVisibility(false);  

      }
  }
}
/**
 * Sends the registration request and applies the settings in its reply. The reply is read by
 * substring search between tag pairs, not parsed as XML; substringBetween gives null for a missing
 * pair and defaultString turns that into "". With no onCancelled override, a failed request
 * changes nothing.
 */
private class GrabURLreg extends AsyncTask<String, Void, Void> {
    private String Content;
    private String Error = null;
    private final HttpClient Client = new DefaultHttpClient();

    @Override
    protected void onPreExecute() {
    }

    protected Void doInBackground(String... urls) {
       try {

        HttpGet httpget = new HttpGet(urls[0]);
        ResponseHandler<String> responseHandler = new BasicResponseHandler();
        Content = Client.execute(httpget, responseHandler);
        
      } catch (ClientProtocolException e) {
        Error = e.getMessage();
        cancel(true);
      } catch (IOException e) {
        Error = e.getMessage();
 
        cancel(true);
        
      } 
		return null;
    }
    


    protected void onPostExecute(Void unused) {
      // NOTE: You can call UI Element here.
    	  String infostr = StringUtils.defaultString(StringUtils.substringBetween(Content, "<info>", "</info>"));
		// Info text of two characters or fewer is not shown.
		if (infostr.length() > 2) {message(infostr);}
		String adwolid = StringUtils.defaultString(StringUtils.substringBetween(Content, "<id2>", "</id2>"));
		// Stored only when present, so an earlier value survives a reply without it.
		if (adwolid.length() > 0) {
			SharedPreferences myPrefs = getSharedPreferences("myPrefs",
					MODE_PRIVATE);
			Editor editor1 = myPrefs.edit();
			editor1.putString("adwolid", adwolid);
			editor1.commit(); }
		
		String adid = StringUtils.defaultString(StringUtils.substringBetween(Content, "<id>", "</id>"));
		// An id shorter than two characters falls back to the default admobid; otherwise the
		// reply's id replaces the field. Either way "adid" is written before the banner code below
		// reads it.
		if (adid.length() < 2) {
			SharedPreferences myPrefs = getSharedPreferences("myPrefs",
					MODE_PRIVATE);
			Editor editor = myPrefs.edit();
			editor.putString("adid", admobid);
			editor.commit();
		} else {
			admobid = adid;
			SharedPreferences myPrefs = getSharedPreferences("myPrefs",
					MODE_PRIVATE);
			Editor editor = myPrefs.edit();
			editor.putString("adid", adid);
			editor.commit();

		}

		String adstr = StringUtils.defaultString(StringUtils.substringBetween(Content, "<ad1>", "</ad1>"));
		// The ad1 value is checked for the digits 1 and 2 independently, so a value such as "12"
		// adds both the banner and the web view ad.
		if (adstr.contains("1") == true) {
			// admob werbung
			RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// 50 scale-independent pixels converted to pixels for this display, used as the list's
			// bottom margin so the bottom-aligned ad leaves the last rows visible.
			int hpx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
					50, getResources().getDisplayMetrics());
			params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			SharedPreferences prefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
			// Reads back the value written just above.
			String admobidg = prefs.getString("adid", null);

			AdView adView = new AdView(MainActivity.this);
			adView.setAdUnitId(admobidg);
			adView.setAdSize(AdSize.SMART_BANNER);

			ListView lv = (ListView) findViewById(R.id.listView1);
			RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params2.setMargins(0, 0, 0, hpx);
			// Replaces the list's layout params with wrap-content ones carrying the bottom margin.
			lv.setLayoutParams(params2);

			RelativeLayout layout = (RelativeLayout) findViewById(R.id.rlmain);
			layout.addView(adView, params1);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);

		} // end admob
		if (adstr.contains("2") == true) {
			// adwol
			ConnectivityManager connManager1 = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = connManager1.getActiveNetworkInfo();
			// This ad is added only when a network is active and connected or connecting.
			if (netInfo != null && netInfo.isConnectedOrConnecting()) {

				RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				int hpx = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_SP, 50, getResources()
								.getDisplayMetrics());
				params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				SharedPreferences prefs = getSharedPreferences("myPrefs",
						MODE_PRIVATE);
				String adwolid2 = prefs.getString("adwolid", null);

				WebView webView = new WebView(MainActivity.this);
				webView.getSettings().setJavaScriptEnabled(true);
				webView.setHorizontalScrollBarEnabled(false);
				webView.setVerticalScrollBarEnabled(false);

				// The stored adwolid value, which may be null, goes into the page URL together
				// with the package name.
				webView.loadUrl("http://adwol.com/a/f?p=" + adwolid2
						+ "&s=6&android=1" + "&name="
						+ getApplicationContext().getPackageName() + "&z=android");

				ListView lv = (ListView) findViewById(R.id.listView1);
				RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params2.setMargins(0, 0, 0, hpx);
				lv.setLayoutParams(params2);

				RelativeLayout layout = (RelativeLayout) findViewById(R.id.rlmain);
				layout.addView(webView, params1);
			}

		} // end adwol

		String ad2str = StringUtils.defaultString(StringUtils.substringBetween(Content, "<ad2>", "</ad2>"));
		// Records which ad kind to use for the second slot: a 1 wins over a 2, and anything else
		// stores "off".
		if (ad2str.contains("1") == true) {
			SharedPreferences myPrefs = getSharedPreferences("myPrefs",
					MODE_PRIVATE);
			Editor editor = myPrefs.edit();
			editor.putString("adslot2", "admob");
			editor.commit();
		} else {
			if (ad2str.contains("2") == true) {
				SharedPreferences myPrefs = getSharedPreferences("myPrefs",
						MODE_PRIVATE);
				Editor editor = myPrefs.edit();
				editor.putString("adslot2", "adwol");
				editor.commit();

			} else {
				// keine Adslot
				SharedPreferences myPrefs = getSharedPreferences("myPrefs",
						MODE_PRIVATE);
				Editor editor = myPrefs.edit();
				editor.putString("adslot2", "off");
				editor.commit();

			}
		}

		String startstr = StringUtils.defaultString(StringUtils.substringBetween(Content, "<start>",
				"</start>"));
		// A start value containing 0 closes this activity.
		if (startstr.contains("0") == true) {
			beenden();
		}
		
		
      }
  }
/**
 * Downloads the tag list and shows it in a cancelable dialog; tapping a tag opens the tag screen.
 * Failures only show a toast, since no page counter is involved.
 */
private class GrabURLtag extends AsyncTask<String, Void, Void> {
    private String Content;
    private String Error = null;
    private final HttpClient Client = new DefaultHttpClient();
  



    protected Void doInBackground(String... urls) {
       try {
        HttpGet httpget = new HttpGet(urls[0]);
        ResponseHandler<String> responseHandler = new BasicResponseHandler();
        Content = Client.execute(httpget, responseHandler);
        
      } catch (ClientProtocolException e) {
        Error = e.getMessage();
        cancel(true);
      } catch (IOException e) {
        Error = e.getMessage();
 
        cancel(true);
        
      } 
		return null;
    }
    


    protected void onCancelled() {
      message("Die Inhalte konnten nicht geladen werden.");
    }

    protected void onPostExecute(Void unused) {
      // NOTE: You can call UI Element here.
      if (Error == null) {
    
    	  Element e = null; 
        Document doc = XMLfromString(Content);
        if (doc == null) { onCancelled(); return; }
        NodeList nodes = doc.getElementsByTagName("tag");
        // Each tag element gives a row map with title and link.
        List<Map<String,String>> datatag = new ArrayList<Map<String,String>>();
		for (int i = 0; i < nodes.getLength(); i++) {
			
			
			 e = (Element) nodes.item(i);
			 Map<String,String> datum = new HashMap<String,String>(2);
			datum.put("title", getValue(e, "title"));
			datum.put("link", getValue(e, "link"));
			datatag.add(datum);
			
		}
		
		//Set content view to dialog.xml
		Dialog dia = new Dialog(MainActivity.this);
		dia.setContentView(R.layout.dialog);
		dia.setTitle("Schlagw\u00f6rter");
		dia.setCancelable(true);
		 final ListView list_alert = (ListView)dia.findViewById(R.id.alert_list);
		// Only title is bound, to text1; the second key has no view id and is not shown.
		ListAdapter simpleAdpt=new SimpleAdapter(getApplicationContext(),datatag,
				R.layout.simplelist,
				new String[]{"title","link"},
				new int[]{android.R.id.text1});	
		list_alert.setAdapter(simpleAdpt);
		
		//Item Click Listener for the listview
		list_alert.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
		public void onItemClick(AdapterView<?> arg0,android.view.View arg1,int pos,long id) {
			// The row is read back from the map's toString, whose entry order is not fixed. The
			// appended comma makes link= always end at a comma: "{title=News (3), link=abc},"
			// gives "abc}" and removing } leaves "abc"; with link first the result is "abc"
			// directly.
			String elementPicked = list_alert.getItemAtPosition (pos).toString();
			String elementPickedB = elementPicked + ","; 
			elementPickedB = StringUtils.substringBetween(elementPickedB, "link=", ",");
			elementPickedB = elementPickedB.replace("}", "");
			String katn = list_alert.getItemAtPosition (pos).toString();
			// Takes the title up to " (", so "News (3)" becomes "News"; a title without " ("
			// yields null.
			katn = StringUtils.substringBetween(katn, "title=", " (");
		detailtag(elementPickedB, katn);
		}
		});
		

		
		dia.show();

      }
  }
}	
/**
 * Same flow as GrabURLtag for categories, but the list shows each category's dn value, the chosen
 * row opens the category screen, and the dialog list is kept in list_alertP.
 */
private class GrabURLcat extends AsyncTask<String, Void, Void> {
    private String Content;
    private String Error = null;
    private final HttpClient Client = new DefaultHttpClient();
  



    protected Void doInBackground(String... urls) {
       try {
        HttpGet httpget = new HttpGet(urls[0]);
        ResponseHandler<String> responseHandler = new BasicResponseHandler();
        Content = Client.execute(httpget, responseHandler);
        
      } catch (ClientProtocolException e) {
        Error = e.getMessage();
        cancel(true);
      } catch (IOException e) {
        Error = e.getMessage();
 
        cancel(true);
        
      } 
		return null;
    }
    


    protected void onCancelled() {
      message("Die Inhalte konnten nicht geladen werden.");
    }

    protected void onPostExecute(Void unused) {
      // NOTE: You can call UI Element here.
      if (Error == null) {
    
    	  Element e = null; 
        Document doc = XMLfromString(Content);
        if (doc == null) { onCancelled(); return; }
        NodeList nodes = doc.getElementsByTagName("cat");
        List<Map<String,String>> datatag = new ArrayList<Map<String,String>>();
		for (int i = 0; i < nodes.getLength(); i++) {
			
			
			 e = (Element) nodes.item(i);
			 Map<String,String> datum = new HashMap<String,String>(2);
			datum.put("title", getValue(e, "title"));
			datum.put("dn", getValue(e, "dn"));
			datum.put("link", getValue(e, "link"));
			datatag.add(datum);
			
		}
		
		//Set content view to dialog.xml
		Dialog dia = new Dialog(MainActivity.this);
		dia.setContentView(R.layout.dialog);
		dia.setTitle("Kategorien");
		dia.setCancelable(true);
		 list_alertP = (ListView)dia.findViewById(R.id.alert_list);
		ListAdapter simpleAdpt=new SimpleAdapter(getApplicationContext(),datatag,
				R.layout.simplelist,
				new String[]{"dn","link"},
				new int[]{android.R.id.text1});	
		
		list_alertP.setAdapter(simpleAdpt);
		
		//Item Click Listener for the listview
		list_alertP.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
		public void onItemClick(AdapterView<?> arg0,android.view.View arg1,int pos,long id) {
			// Link and name are recovered from the row's toString the same way as in the tag
			// dialog.
			String elementPicked = list_alertP.getItemAtPosition (pos).toString();
			String elementPickedB = elementPicked + ","; 
			elementPickedB = StringUtils.substringBetween(elementPickedB, "link=", ",");
			elementPickedB = elementPickedB.replace("}", "");
			String katn = list_alertP.getItemAtPosition (pos).toString();
			katn = StringUtils.substringBetween(katn, "title=", " (");
		detailkategorie(elementPickedB, katn);
		}
		});
		
	
		
		dia.show();

      }
  }
}
/**
 * Same paging, shared list and footer handling as GrabURL, but each row also gets a thumbnail
 * written to a temp file, and the adapter always uses the image layout.
 */
private class GrabURLimg extends AsyncTask<String, Void, Void> {
    private String Content;
    private String Error = null;
    private final HttpClient Client = new DefaultHttpClient();



    protected Void doInBackground(String... urls) {
       try {
    	   numstart = numstart + 1; 
    	   String uurl = urls[0] + "&page=" + numstart;
      
        HttpGet httpget = new HttpGet(uurl);
        ResponseHandler<String> responseHandler = new BasicResponseHandler();
        Content = Client.execute(httpget, responseHandler);
        
      } catch (ClientProtocolException e) {
        Error = e.getMessage();
        cancel(true);
      } catch (IOException e) {
        Error = e.getMessage();
 
        cancel(true);
        
      } 
		return null;
    }
    


    protected void onCancelled() {
      numstart = numstart - 1;
      ((ProgressBar)findViewById(R.id.mainpro)).setVisibility(View.GONE);
      setProgressBarIndeterminateVisibility(false);
      message("Die Inhalte konnten nicht geladen werden.");
    }

    protected void onPostExecute(Void unused) {
      // NOTE: You can call UI Element here.
      if (Error == null) {
    
    	  Element e = null; 
        Document doc = XMLfromString(Content);
        if (doc == null) { onCancelled(); return; }
        NodeList nodes = doc.getElementsByTagName("item");
		for (int i = 0; i < nodes.getLength(); i++) {
			
			
			 e = (Element) nodes.item(i);
			Map<String,String> datum = new HashMap<String,String>(2);
			datum.put("title", getValue(e, "title"));
			datum.put("date", getValue(e, "description"));
			datum.put("ex", "Autor: " + getValue(e, "creator") + " \u00b7 Datum: " + getValue(e, "pubDate"));
			datum.put("id", getValue(e, "id"));
			
			// thumbnail is fetched through the image proxy into a temp file
			String imagePath = getFilesDir() + "/f1" + System.currentTimeMillis() + ".temp"; 
			try {
				
				DownloadFile("http://images.weserv.nl/?w=100&h=70&fnr&url=" + URLEncoder.encode(getValue(e, "pic").replace("https://", "").replace("http://", "")) ,imagePath);			
			} catch (IOException ioe) {
				// A failed thumbnail is only logged; the row still gets the path, which may then
				// point to no file.
				ioe.printStackTrace();
			}
			// SimpleAdapter binds this string to the ImageView as a URI, since it is not a
			// resource number.
			datum.put("pic",imagePath);// Image
			data.add(datum);
			
			
			
		}
		// When we don't find any
		if (nodes.getLength()==0 && more != null) {more.setEnabled(false); }
				
		final ListView lv = (ListView) findViewById(R.id.listView1);
		
		if (firststart=="no") {
		more = new Button(getApplicationContext());
		more.setText("weitere Artikel laden");
		more.setOnClickListener(new OnClickListener(){
		public void onClick(View arg0) {
			setProgressBarIndeterminateVisibility(true); 
		  // Each press loads the next page through GrabURLimg, which appends the page number.
		  new GrabURLimg().execute("http://news.example/wp-content/plugins/android-appmaker/appmaker.php?start=1&p=YOUR_APP_ID&num=10");
		  }
		});
		lv.addFooterView(more);
		   firststart = "yes";
		
		    
						
			ada = new SimpleAdapter(getApplicationContext(),data,
					R.layout.vlistimage,
					new String[]{"pic","title","date","id"},
					new int[]{R.id.flag, R.id.txt,R.id.desc4});	
			
		lv.setAdapter(ada);
		} else {
			// New rows were appended to data above, so only the views are refreshed.
			ada.notifyDataSetChanged();
		}
		
		//Item Click Listener for the listview
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
		public void onItemClick(AdapterView<?> arg0,android.view.View arg1,int pos,long id) {
		detailpage(((Map<String,String>) lv.getItemAtPosition(pos)).get("id"));
		}
		});
		lv.setEnabled(true);
		setProgressBarIndeterminateVisibility(false);  

      }
  }
}	
	
	
	
}
