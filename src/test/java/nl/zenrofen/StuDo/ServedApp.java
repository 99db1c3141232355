/*
 * Base of every test class here. Before each test it clears the AppData singleton and the
 * close-guard record, writes FEED and two images into a temporary folder, and starts FlyerServer
 * on that folder. After each test it waits for pending tasks and stops the server. Helpers return
 * the shared DB, launch the home screen and open whichever screen was started last.
 */
package nl.zenrofen.StuDo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.FlyerServer;

/** Each test starts a fresh app, with the server stand-in serving a feed that the test writes. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServedApp
{
	/**
	 * Two categories with one subcategory each, and two flyers. The flyer fields are id, image
	 * path, city, category, subcategory, date, a 0/1 flag and website, matching the upgrade test's
	 * table.
	 */
	static final String FEED = "[CATEGORIES]\n1;Party\n2;Culture\n[SUBCATEGORIES]\n11;Club;1\n21;Theatre;2\n[FLYERS]\n"
			+ "101;2030/a.png;Amsterdam;1;11;2030-05-01;0;w\n102;2030/b.png;Utrecht;2;21;2030-06-01;0;w\n[END]\n";
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	FlyerServer server;
	Application app;
	SharedPreferences prefs;

	@Before
	public void serve() throws Exception
	{
		// Without this reset, the singleton and its DB would carry over from an earlier test.
		AppData.instance = null;
		ShadowCloseGuard.reset();
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("studo", Context.MODE_PRIVATE);
		serve(FEED);
		File images = folder.newFolder("flyers", "2030");
		Files.copy(Paths.get("stubs/server/flyers/2030/club.png"), new File(images, "a.png").toPath());
		Files.copy(Paths.get("stubs/server/flyers/2030/match.png"), new File(images, "b.png").toPath());
		server = new FlyerServer(folder.getRoot());
	}

	void serve(String feed) throws IOException
	{
		// Only rewrites feed.php, so a test can change the feed even after the server has started.
		Files.write(new File(folder.getRoot(), "feed.php").toPath(), feed.getBytes());
	}

	@After
	public void stop() throws Exception
	{
		// Lets background work finish before the server goes away.
		FlyerServer.finishTasks();
		server.stop();
	}

	/** Cursors that DB opened and left open. */
	static List<Throwable> openCursors()
	{
		List<Throwable> open = new ArrayList<Throwable>();
		for (Throwable t : ShadowCloseGuard.getErrors())
			if (t.getMessage().contains("Cursor") && Arrays.toString(t.getStackTrace()).contains(DB.class.getName() + "."))
				open.add(t);
		return open;
	}

	DB db()
	{
		AppData data = AppData.getInstance(app);
		data.setDB(app);
		return data.db;
	}

	/** Starts the app from its launcher and waits for its feed update and registration. */
	HomeActivity launch() throws Exception
	{
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		FlyerServer.finishTasks();
		return home;
	}

	/** Opens the screen that the given screen started last. */
	@SuppressWarnings("unchecked")
	<T extends Activity> T next(Activity from) throws Exception
	{
		Intent intent = shadowOf(from).getNextStartedActivity();
		Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}
}
