/*
 * Gives each Robolectric test a fresh server and site. startServer writes twelve articles and a
 * settings answer into a temporary folder and starts ReplacementServer on them, and stopServer
 * shuts it down. AsyncTasks run inline on the calling thread, but their results are still posted
 * to the main looper, so every step that starts a task must be followed by idle() before its
 * effects can be asserted. The helpers start activities, follow started intents, switch the
 * network off and on, and read recorded requests, texts and WebView content.
 */
package jaltadex.news;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.ReplacementServer;

/** Runs the app against the replacement server with a site of twelve articles that the test makes itself. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/** What a hotspot answers to every request before its sign-in, in place of the site's XML. */
	protected static final String LOGIN_PAGE = "<html><body>Bitte im WLAN anmelden<br></body></html>";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	protected ReplacementServer server;
	private NetworkInfo connected;

	@Before
	public void startServer() throws Exception {
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", folder.newFile("pic.png"));
		StringBuilder site = new StringBuilder("<site>");
		// Article i is in Sport when even and in Politik when odd, and is tagged Eins,Drei when a
		// multiple of 3. It is dated on day i, so the server lists 12 first. Only article 5 holds
		// the word Zebra.
		for (int i = 1; i <= 12; i++) {
			site.append(String.format("<article id='%d' date='2026-12-%02d' author='Autor %d' category='%s' tags='%s' pic='http://news.example/pic.png'>"
					+ "<title>Artikel %d</title><excerpt>Kurz %d</excerpt><body>&lt;p&gt;Text %d%s&lt;/p&gt;</body></article>",
					i, i, i, i % 2 == 0 ? "Sport" : "Politik", i % 3 == 0 ? "Eins,Drei" : "Eins", i, i, i, i == 5 ? " Zebra" : ""));
		}
		Files.writeString(folder.newFile("site.xml").toPath(), site + "</site>");
		// The server reads settings.xml on each registration, so a test may call settings again
		// before it starts the app.
		settings("<id>ca-app-pub-9/9</id><ad1>1</ad1><ad2>1</ad2><start>1</start>");
		server = new ReplacementServer(new File(folder.getRoot(), "site.xml"), new File(folder.getRoot(), "settings.xml")).start();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** What the registration server answers from now on, after the info text and the adwol id. */
	protected void settings(String rest) throws Exception {
		Files.writeString(new File(folder.getRoot(), "settings.xml").toPath(), "<info>Hallo Leser</info><id2>77</id2>" + rest);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static MainActivity start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return activity;
	}

	/** The activity that from started last, created from its intent. */
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	protected void online(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The first call keeps the real network info, so online(true) after online(false) restores
		// it instead of leaving null.
		connected = connected == null ? cm.getActiveNetworkInfo() : connected;
		shadowOf(cm).setActiveNetworkInfo(online ? connected : null);
	}

	protected List<String> sent(String part) {
		return server.requests.stream().filter(request -> request.contains(part)).collect(Collectors.toList());
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static String loaded(View webView) {
		// URL-decodes the last loadData content, so percent-escapes become characters and '+'
		// becomes a space.
		return URLDecoder.decode(shadowOf((WebView) webView).getLastLoadData().data);
	}
}
