/*
 * Lets the reader subscribe an e-mail address. onAbo reads the field into mail and, unless it is
 * empty, starts GrabURL, which posts it as the form field "mail" on a background thread. The
 * server's reply text is shown as a toast on success; any I/O failure cancels the task, so only
 * the failure toast appears.
 */
package jaltadex.news;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class abo extends Activity {
	public String mail;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.abo);
		setTitle("Abonnieren");
	}

	public void onAbo(View view) {
		EditText e1 = (EditText) findViewById(R.id.abomail);
		mail = e1.getText().toString();
		// Only an exactly empty field is refused; a field holding only spaces passes and is sent
		// as it is.
		if (!mail.equals("")) {
			new GrabURL().execute("http://news.example/wp-content/plugins/android-appmaker/appmaker.php?abo=1&p=YOUR_APP_ID");
		} else {
			Toast.makeText(getApplicationContext(), "Bitte fülle alle erforderlichen Felder aus!", Toast.LENGTH_LONG).show();
		}
	}

	private class GrabURL extends AsyncTask<String, Void, Void> {
		private String Content;

		protected Void doInBackground(String... urls) {
			HttpParams httpParameters = new BasicHttpParams();
			HttpProtocolParams.setContentCharset(httpParameters, "UTF-8");
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpPost httppost = new HttpPost(urls[0]);
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				nameValuePairs.add(new BasicNameValuePair("mail", mail));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
				// BasicResponseHandler returns the body as a string for a 2xx answer and throws an
				// exception derived from IOException for status 300 and above, so an error status
				// also ends in the failure toast.
				Content = httpclient.execute(httppost, new BasicResponseHandler());
			} catch (IOException e) {
				// Cancelling from inside doInBackground makes AsyncTask call onCancelled instead
				// of onPostExecute, so Content is never shown while it is still null.
				cancel(true);
			}
			return null;
		}

		protected void onCancelled() {
			Toast.makeText(getApplicationContext(), "Die Anmeldung konnte nicht gesendet werden.", Toast.LENGTH_LONG).show();
		}

		protected void onPostExecute(Void unused) {
			Toast.makeText(getApplicationContext(), Content, Toast.LENGTH_LONG).show();
		}
	}
}
