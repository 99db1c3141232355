/*
 * Checks the feed path end to end against the FEED written by ServedApp. After launch runs the
 * update, DB queries show which flyers, categories and subcategories were stored. The tests also
 * check which images were cached under dashed names, which old flyers were removed, and how a
 * database at version 6 is upgraded.
 */
package nl.zenrofen.StuDo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import standin.FlyerServer;

public class FeedTest extends ServedApp
{
	static List<Integer> ids(List<Flyer> flyers)
	{
		List<Integer> ids = new ArrayList<Integer>();
		for (Flyer f : flyers) ids.add(f.fid);
		return ids;
	}

	@Test
	public void startUpdatesFeedAndCachesImages() throws Exception
	{
		launch();
		DB db = db();
		assertEquals(List.of(102, 101), ids(db.getFlyersNew()));
		// Opening category 1 inserts its subcategory row right after it. Row 1 becomes Club and
		// Culture moves down to row 2.
		db.toggleCat(1);
		List<FilterRow> rows = db.getCategories();
		assertEquals("Club", rows.get(1).subname);
		assertEquals("Culture", rows.get(2).name);
		// The feed's image 2030/a.png is cached as 2030-a.png, with the slash in its path turned
		// into a dash.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/flyers/2030/club.png")),
				Files.readAllBytes(new File(app.getFilesDir(), "2030-a.png").toPath()));
		assertEquals(List.of(), openCursors());
	}

	@Test
	public void feedSkipsShortLinesAndKeepsDashesInImagePaths() throws Exception
	{
		Files.copy(Paths.get("stubs/server/flyers/2030/club.png"), new File(folder.getRoot(), "flyers/2030/my-a.png").toPath());
		// Adds a flyer line of only four fields, which the update must skip. It also renames image
		// a to my-a.png, so the dash already in the name must survive caching.
		serve(FEED.replace("[FLYERS]\n", "[FLYERS]\n100;2030/c.png;Delft;1\n").replace("2030/a.png", "2030/my-a.png"));
		launch();
		assertEquals(List.of(102, 101), ids(db().getFlyersNew()));
		assertTrue(new File(app.getFilesDir(), "2030-my-a.png").exists());
	}

	@Test
	public void upgradeAddsOnlyMissingColumns() throws Exception
	{
		// Builds a version 6 database by hand with an old flyers table and one row. Opening DB
		// then has to upgrade it in place, and attendEvent must still work on the kept row.
		app.getDatabasePath("studo").getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("studo"), null);
		old.execSQL("CREATE TABLE flyers (id INTEGER PRIMARY KEY,img VARCHAR, city VARCHAR,category INTEGER,subcategory INTEGER,date VARCHAR,deleted INTEGER,website VARCHAR)");
		old.execSQL("INSERT INTO flyers VALUES (101, '2030-a.png', 'Amsterdam', 1, 11, '2030-05-01', 0, 'w')");
		old.setVersion(6);
		old.close();
		db().attendEvent(101);
		assertEquals(List.of(101), ids(db().getFlyersAttending()));
	}

	@Test
	public void startRemovesOldFlyersAndTheirImages() throws Exception
	{
		// Moving flyer 101's date to 2020 makes it past. Launch must then drop the row and its
		// cached image but keep flyer 102 and its image.
		serve(FEED.replace("2030-05-01", "2020-05-01"));
		launch();
		assertEquals(List.of(102), ids(db().getFlyers()));
		assertFalse(new File(app.getFilesDir(), "2030-a.png").exists());
		assertTrue(new File(app.getFilesDir(), "2030-b.png").exists());
	}

	@Test
	public void laterFeedDropsWhatItNoLongerLists() throws Exception
	{
		launch();
		// The second feed drops category 2 and subcategory 21. It also sets flyer 102's field
		// after the date, the deleted column in the old table, to 1, so the update must remove all
		// three.
		serve(FEED.replace("2;Culture\n", "").replace("21;Theatre;2\n", "").replace("2030-06-01;0", "2030-06-01;1"));
		new FlyerUpdater().startInBackground(AppData.getInstance(app));
		FlyerServer.finishTasks();
		DB db = db();
		assertEquals(1, db.getCategories().size());
		assertEquals(List.of(11), db.getSubCategories());
		assertEquals(List.of(101), ids(db.getFlyers()));
	}

	@Test
	public void flyersForCityKeepCityAndSubcategoriesOn() throws Exception
	{
		launch();
		DB db = db();
		assertEquals(List.of(101), ids(db.getFlyersForCity("Amsterdam")));
		assertEquals(List.of(102, 101), ids(db.getFlyersForCity("%")));
		// Switching subcategory 11 off hides flyer 101 even for its own city, Amsterdam.
		db.toggleSub(11);
		assertEquals(List.of(102), ids(db.getFlyersForCity("%")));
		assertEquals(List.of(), ids(db.getFlyersForCity("Amsterdam")));
	}
}
