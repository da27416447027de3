/*
 * Shows one article fetched from the server, lets the reader bookmark it in a local SQLite table,
 * share its title and link, and post a comment. onCreate reads the article id from the launching
 * intent and starts GrabURL, which downloads an XML reply off the main thread. Its onPostExecute
 * parses that reply, fills the title and byline views and two WebViews, and stores titel, extra,
 * html and url in fields. saveIt writes those fields to the "artikel" table and the share item
 * sends them, so both use the empty defaults until a download has succeeded. Comments go out
 * through PostComment, and the article is then fetched again so the comment list is shown anew.
 */
package jaltadex.news;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class detail extends Activity { 
	private Menu menu;
	/**
	 * Form values that onComment copies from the four edit fields; PostComment reads them on its
	 * background thread, so they must be set before that task is started.
	 */
	public String comment;
	public String author;
	public String mail;
	public String website;
	/**
	 * Database and table shared with favdetail and favoriten; rows are matched by the idwp column,
	 * which holds the article id.
	 */
	static final String MY_DATABASE_NAME = "readerid";
	static final String MY_DATABASE_TABLE = "artikel";
	SQLiteDatabase myDB = null;
	/**
	 * Article data filled in by GrabURL.onPostExecute and read by saveIt and the share item; each
	 * stays "" until a download succeeds.
	 */
	public String titel = "";
	public String extra = "";
	public String html = "";
	public String url = "";
	/**
	 * Article id from the launching intent's "id" extra; it is appended to the fetch address, sent
	 * as postid and used as the idwp key.
	 */
	public String id = "";

	/**
	 * Parses the whole reply string through a StringReader, so no byte decoding happens here; a
	 * parser setup, structure or read failure is printed and turned into null, which GrabURL
	 * treats like a failed download.
	 */
	public Document XMLfromString(String xml){
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();		
		try {		
			DocumentBuilder db = dbf.newDocumentBuilder();			
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xml));
			doc = db.parse(is); 			
			} catch (ParserConfigurationException e) {
				System.out.println("XML parse error: " + e.getMessage());
				return null;
				} catch (SAXException e) {
					System.out.println("Wrong XML file structure: " + e.getMessage());
					return null;
					} catch (IOException e) {
						System.out.println("I/O exeption: " + e.getMessage());
						return null;
						}
		return doc;
	}

	/**
	 * Finds the first element with the given tag at any depth under item and returns its text; a
	 * missing tag makes n.item(0) null, which yields "" rather than an exception.
	 */
	public static String getValue(Element item, String str) {		
		NodeList n = item.getElementsByTagName(str);		
		return getElementValue(n.item(0));
	}

	/**
	 * Returns only the first direct text child, so <title>a<b/>c</title> gives "a"; a node whose
	 * only child is CDATA also gives "", because CDATA has a different node type. Null, childless
	 * or text-less nodes all give "".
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
	 * Hands plain text to any app that accepts ACTION_SEND through the system chooser; sub becomes
	 * the subject and txt the body.
	 */
	private void shareIt(String sub, String txt) {	   
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, sub);
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, txt);
		startActivity(Intent.createChooser(sharingIntent, "Artikel weiterempfehlen"));
	}

	/**
	 * Toggles the bookmark: if a row with this id exists it is deleted and the icon set to c,
	 * otherwise the current fields are inserted and the icon set to b, so repeated taps alternate.
	 * It needs menu from onCreateOptionsMenu and assumes the artikel table already has titel,
	 * extra, html and idwp columns.
	 */
	private void saveIt() {  
		MenuItem item = menu.findItem(R.id.menu_2);				
		myDB =   openOrCreateDatabase(MY_DATABASE_NAME, MODE_PRIVATE, null);
		// The id is bound as a parameter, not concatenated, so quotes in it cannot alter the
		// statement; only the row count is used.
		Cursor c = myDB.rawQuery("SELECT * FROM " + MY_DATABASE_TABLE + " WHERE idwp=?;", new String[] {String.valueOf(id)});
		if (c.getCount() > 0)
		{
			item.setIcon(R.drawable.c);
			try {
				myDB.execSQL("DELETE FROM " + MY_DATABASE_TABLE + " WHERE idwp=?", new Object[] {String.valueOf(id)});
			} finally
			{
				if (myDB != null)
				{
					myDB.close();
				}
			}
		} else
		{
			item.setIcon(R.drawable.b);
			try {
				// Storing the HTML body lets favdetail show the article offline together with its
				// title and byline.
				myDB.execSQL("INSERT INTO " + MY_DATABASE_TABLE + " (titel, extra, html, idwp) VALUES (?, ?, ?, ?);",
						new Object[] {titel, extra, html, String.valueOf(id)});
			} finally
			{
				if (myDB != null)
				{
					myDB.close();
				}
			}
		}
		c.close();
	}

	/**
	 * Copies the four form fields into the shared fields and requires comment, name and mail to be
	 * non-empty; the website may be left blank. When the check passes it starts the post and a
	 * fresh fetch of the article, which reloads the comment list.
	 */
	public void onComment(View view) {
		final EditText e1 = (EditText)findViewById(R.id.editText1);
		final EditText e2 = (EditText)findViewById(R.id.editText2);
		final EditText e3 = (EditText)findViewById(R.id.editText3);
		final EditText e4 = (EditText)findViewById(R.id.editText4);
		comment = e1.getText().toString();
		author = e2.getText().toString();
		mail = e3.getText().toString();
		website = e4.getText().toString();
		if (!comment.equals("") && !author.equals("") && !mail.equals(""))
		{
			// PostComment ignores this argument and builds its request from the fields.
			new PostComment().execute(  "" );
			setProgressBarIndeterminateVisibility(true);
			new GrabURL().execute( "http://www.newsportal.example/news/wp-content/plugins/android-appmaker/appmaker.php?artikel=1&p=YOUR_APP_KEY&pid=" + id );
		}
		else
		{
			Toast.makeText(getApplicationContext(), "Bitte fülle alle erforderlichen Felder aus!",  Toast.LENGTH_LONG).show();
		}
	}  

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The progress feature has to be requested before setContentView; Android rejects feature
		// requests once content has been added.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);  
		setContentView(R.layout.detail);
		// The spinner stays until GrabURL finishes or is cancelled.
		setProgressBarIndeterminateVisibility(true);
		setTitle("Artikelansicht");
		Intent intent = getIntent();
		id = intent.getStringExtra("id");        
		new GrabURL().execute( "http://www.newsportal.example/news/wp-content/plugins/android-appmaker/appmaker.php?artikel=1&p=YOUR_APP_KEY&pid=" + id);        
		SharedPreferences pr = getSharedPreferences("myPrefs", MODE_PRIVATE);
		// The setting defaults to "off"; contains is used, so a value holding both markers turns
		// on both banner branches.
		String adslot2 = pr.getString("adslot2", "off");
		if(adslot2.contains("admob"))
		{
			RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );


			// Converts 50 scaled pixels to device pixels (for example, 50 × scaledDensity 2.0 =
			// 100 px); the content layout gets that much top margin.
			int hpx = (int) TypedValue.applyDimension( 
					TypedValue.COMPLEX_UNIT_SP, 50, getResources().getDisplayMetrics()
					);
			params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			SharedPreferences prefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
			String admobidg = prefs.getString("adid", null);
			AdView adView = new AdView(this);
			adView.setAdUnitId(admobidg);
			// SMART_BANNER sizes the banner to the screen width; the unit id comes from the "adid"
			// preference.
			adView.setAdSize(AdSize.SMART_BANNER);

			RelativeLayout content = (RelativeLayout) findViewById(R.id.rl2d);
			RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params2.setMargins(0, hpx, 0, 0);
			content.setLayoutParams(params2);
			RelativeLayout layout = (RelativeLayout) findViewById(R.id.rl3d);
			layout.addView(adView, params1);

			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);


		} 
		if(adslot2.contains("adwol"))
		{
			// The second banner source is only added while a network is connected or connecting;
			// it loads a JavaScript page into a WebView at the bottom of rl3d and gives rl2d the
			// same 50 sp top margin.
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);	 
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnectedOrConnecting())  
			{  
				RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
				int hpx = (int) TypedValue.applyDimension( 
						TypedValue.COMPLEX_UNIT_SP, 50, getResources().getDisplayMetrics()
						);
				params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				SharedPreferences pref2 = getSharedPreferences("myPrefs", MODE_PRIVATE);
				String adwolid2 = pref2.getString("adwolid", null);
				WebView webView = new WebView(this);
				webView.getSettings().setJavaScriptEnabled(true);
				webView.setHorizontalScrollBarEnabled(false); 
				webView.setVerticalScrollBarEnabled(false); 
				webView.loadUrl("http://adwol.com/a/f?p=" + adwolid2 + "&s=6&android=1&name=" + this.getApplicationContext().getPackageName() + "&z=android");
				RelativeLayout content = (RelativeLayout) findViewById(R.id.rl2d);
				RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params2.setMargins(0, hpx, 0, 0);
				content.setLayoutParams(params2);
				RelativeLayout layout = (RelativeLayout) findViewById(R.id.rl3d);
				layout.addView(webView, params1);
			} 
		} 		
	}
	/**
	 * Keeps the menu for saveIt and shows icon b when the article is already bookmarked, so the
	 * icon reflects the stored state on first display; otherwise the inflated default remains.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.detail_menu, menu);		
		MenuItem item = menu.findItem(R.id.menu_2);
		myDB =   openOrCreateDatabase(MY_DATABASE_NAME, MODE_PRIVATE, null);
		Cursor c = myDB.rawQuery("SELECT * FROM " + MY_DATABASE_TABLE + " WHERE idwp=?;", new String[] {String.valueOf(id)});
		if (c.getCount() > 0)
		{
			item.setIcon(R.drawable.b);
		} 
		c.close();
		myDB.close();
		return true;
	}
	/**
	 * Every selection is reported as handled; unknown ids fall through the switch, and share uses
	 * the title and url from the last successful load.
	 */
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {            
		switch (item.getItemId()) {        
		case R.id.menu_exit:        	
			finish();        
			break;
		case R.id.menu_1:        
			shareIt("Empfehlung eines Artikels", titel + " - " + url);        
			break; 
		case R.id.menu_2:        
			saveIt();        
			break;
		}        
		return true;
	}

	/**
	 * Fetches one address with a GET and keeps the body as a string. On a protocol or I/O error it
	 * records the message and cancels itself, so onCancelled runs instead of onPostExecute: the
	 * spinner stops and a toast reports the failure. Each instance has its own client and, as an
	 * AsyncTask, can be executed only once.
	 */
	private class GrabURL extends AsyncTask<String, Void, Void> {
		private final HttpClient Client = new DefaultHttpClient();
		private String Content;
		private String Error = null;

		protected Void doInBackground(String... urls) {
			try {
				HttpGet httpget = new HttpGet(urls[0]);
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				// BasicResponseHandler returns the body for 2xx replies and throws a
				// ClientProtocolException subtype for status 300 and above, which lands in the
				// first catch.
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
			setProgressBarIndeterminateVisibility(false);
			Toast.makeText(getApplicationContext(), "Der Artikel konnte nicht geladen werden.",  Toast.LENGTH_LONG).show();
		}
		protected void onPostExecute(Void unused) {
			// Error paths normally do not get here, because cancel(true) routes them to
			// onCancelled.
			if (Error != null) {
			} else {
				Document doc;
				Element e;
				doc = XMLfromString(Content);   
				// An unparseable reply reuses the failure path: the spinner stops and the error
				// toast is shown.
				if (doc == null) { onCancelled(); return; }
				NodeList nl = doc.getElementsByTagName("con");                
				// Only the first con element is read.
				e = (Element)nl.item(0);
				TextView t1 = (TextView)findViewById(R.id.textView1);
				t1.setText(getValue(e, "title")); 
				TextView t2 = (TextView)findViewById(R.id.text3);
				t2.setText("Autor: " + getValue(e, "author"   ) + " · Datum: " + getValue(e, "date"));
				titel = getValue(e, "title");
				url = getValue(e, "url");
				extra = "Autor: " + getValue(e, "author"   ) + " · Datum: " + getValue(e, "date");
				// The post body is cut from the raw reply text between the literal CDATA markers,
				// because getElementValue skips CDATA children; substringBetween returns null when
				// either marker is absent.
				String posthtml = StringUtils.substringBetween(Content, "<post><![CDATA[", "]]></post>");
				html = posthtml;
				WebView wv = (WebView) findViewById(R.id.webView1);
				try {
					// loadData expects percent-encoded data; URLEncoder turns spaces into "+", so
					// each "+" is turned back into a space, while a literal "+" was already
					// encoded as %2B. For example, "a b+c" becomes "a+b%2Bc" and then "a b%2Bc".
					wv.loadData(URLEncoder.encode(posthtml, "utf-8").replaceAll("\\+", " "), "text/html; charset=UTF-8", null);
				} catch (UnsupportedEncodingException d) {
					d.printStackTrace();
				}
				wv.getSettings().setDefaultTextEncodingName("utf-8");
				wv.setBackgroundColor(Color.WHITE);					
				wv.getSettings().setJavaScriptEnabled(true);
				wv.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);            	
				// The comments HTML is extracted the same way and shown in a second WebView with
				// JavaScript off.
				String kommentarehtml = StringUtils.substringBetween(Content, "<comments><![CDATA[", "]]></comments>");
				WebView wvv = (WebView) findViewById(R.id.webView2);
				try {
					wvv.loadData(URLEncoder.encode(kommentarehtml, "utf-8").replaceAll("\\+", " "), "text/html; charset=UTF-8", null);
				} catch (UnsupportedEncodingException d) {
					d.printStackTrace();
				}				
				wvv.setBackgroundColor(Color.WHITE);
				wvv.getSettings().setDefaultTextEncodingName("utf-8");	
				wvv.getSettings().setJavaScriptEnabled(false);
				wvv.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
				ScrollView sv = (ScrollView) findViewById(R.id.scrollmain);
				// The main scroll view is revealed only after both WebViews have been given
				// content.
				sv.setVisibility(View.VISIBLE);
				setProgressBarIndeterminateVisibility(false);				
			} 
		}

	}	
	/**
	 * Posts id, author, mail, website and comment as a UTF-8 form. The response status and body
	 * are never read, so only a thrown exception counts as failure. On success only the comment
	 * text is cleared, and name, mail and website stay filled for the next comment.
	 */
	private class PostComment extends AsyncTask<String, Void, Void> {		    	
		private String Error = null;
		@SuppressWarnings("deprecation")
		protected Void doInBackground(String... urls) {
			HttpParams httpParameters = new BasicHttpParams();
			// The UTF-8 settings on the params and on the form entity make non-ASCII characters in
			// names or comments go out as UTF-8 bytes.
			HttpProtocolParams.setContentCharset(httpParameters, "UTF-8");
			HttpProtocolParams.setHttpElementCharset(httpParameters, "UTF-8");
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			httpclient.getParams().setParameter("http.protocol.content-charset", "UTF-8");
			HttpPost httppost = new HttpPost("http://www.newsportal.example/news/wp-content/plugins/android-appmaker/appmaker.php?publishcomment=1&p=YOUR_APP_KEY");   
			try {
				// The capacity of 2 is only a starting size; the list grows to five pairs.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("postid", id));
				nameValuePairs.add(new BasicNameValuePair("autor", author));
				nameValuePairs.add(new BasicNameValuePair("mail", mail));
				nameValuePairs.add(new BasicNameValuePair("url", website));
				nameValuePairs.add(new BasicNameValuePair("comment", comment));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));        
				httpclient.execute(httppost);    
			} catch (ClientProtocolException e) { 
				Error = e.getMessage();
			} catch (IOException e) { 
				Error = e.getMessage();
			} 
			return null;
		}
		protected void onPostExecute(Void unused) {
			if (Error == null) {
				Toast.makeText(getApplicationContext(), "Dein Kommentar wurde veröffentlicht!",  Toast.LENGTH_LONG).show();
				((EditText)findViewById(R.id.editText1)).setText("");
			} else {
				Toast.makeText(getApplicationContext(), "Dein Kommentar konnte nicht gesendet werden!",  Toast.LENGTH_LONG).show();
			}
		}
	}
}
