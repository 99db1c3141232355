/*
 * Checks what the screens show: flyer rows on Home and My events, the checked pushed event,
 * removal on tap, the crash handler and the hourly feed update. Native graphics mode lets
 * BitmapFactory decode the cached images, so a row's ImageView holds an actual bitmap. list idles
 * the main looper before looking up the list. texts builds each row through the adapter to read
 * its city and date line.
 */
package nl.zenrofen.StuDo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest extends ServedApp
{
	static ListView list(Activity screen, int id)
	{
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) screen.findViewById(id);
	}

	static List<String> texts(ListView list)
	{
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.flyerText)).getText().toString());
		return texts;
	}

	@Test
	public void homeShowsChosenCityAndAttends() throws Exception
	{
		prefs.edit().putString("city", "Amsterdam").commit();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Waits for the update that onCreate started, then calls onResume again so the list shows
		// the fetched flyers.
		standin.FlyerServer.finishTasks();
		home.onResume();
		ListView flyers = list(home, R.id.flyerList);
		assertEquals(List.of("Amsterdam\n2030-05-01"), texts(flyers));
		assertNotNull(((BitmapDrawable) ((ImageView) flyers.getChildAt(0).findViewById(R.id.flyerImage)).getDrawable()).getBitmap());
		// Tapping the only row attends flyer 101, which must then appear on My events.
		shadowOf(flyers).performItemClick(0);
		home.findViewById(R.id.toMyEvents).performClick();
		assertEquals(List.of("Amsterdam\n2030-05-01"), texts(list(next(home), R.id.eventList)));
	}

	@Test
	public void myEventsSelectsPushedAndTapRemoves() throws Exception
	{
		launch();
		db().attendEvent(101);
		db().attendEvent(102);
		// myeventsIndex holds flyer id 101, which is at row 1 because My events lists 102 first.
		prefs.edit().putInt("myeventsIndex", 101).commit();
		MyEventsActivity events = Robolectric.buildActivity(MyEventsActivity.class).setup().get();
		ListView list = list(events, R.id.eventList);
		assertEquals(1, list.getCheckedItemPosition());
		shadowOf(list).performItemClick(0);
		assertEquals(List.of("Amsterdam\n2030-05-01"), texts(list(events, R.id.eventList)));
		assertEquals(1, db().getFlyersAttending().size());
		assertEquals(List.of(), openCursors());
	}

	@Test
	public void crashLogWritesTraceAndHandsOn() throws Exception
	{
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> handedOn = new ArrayList<Throwable>();
		// A recording handler becomes the previous default, so the test can see the crash handed
		// on. The finally block puts the original handler back.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
		try {
			CustomExceptionHandler.setup(app);
			Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
			// A second setup must keep the same handler rather than wrap it again.
			CustomExceptionHandler.setup(app);
			assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());
			RuntimeException crash = new RuntimeException("boom");
			handler.uncaughtException(Thread.currentThread(), crash);
			assertEquals(List.of(crash), handedOn);
			File[] logs = app.getFilesDir().listFiles();
			assertEquals(1, logs.length);
			assertTrue(new String(Files.readAllBytes(logs[0].toPath())).startsWith("java.lang.RuntimeException: boom"));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void homeHidesSubcategoriesOffAndUpdatesOnceAnHour() throws Exception
	{
		launch();
		// With subcategory 11 off, the new flyer 103 in subcategory 11 would stay hidden anyway.
		// The second launch falls in the same hour, so it skips the update and two flyers remain.
		db().toggleSub(11);
		serve(FEED.replace("[END]", "103;2030/c.png;Delft;1;11;2030-05-02;0;w\n[END]"));
		HomeActivity home = launch();
		assertEquals(List.of("Utrecht\n2030-06-01"), texts(list(home, R.id.flyerList)));
		assertEquals(2, db().getFlyers().size());
		// Clearing last_updated makes the next launch fetch the feed that contains flyer 103.
		prefs.edit().putString("last_updated", "").commit();
		launch();
		assertEquals(3, db().getFlyers().size());
	}
}
