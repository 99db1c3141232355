/*
 * Drives the two filter screens as a user would and checks the studo preferences, the DB and the
 * requests FlyerServer received. FilterActivity holds the city picker and push switch, and
 * Filter2Activity holds the category list. tap clicks a list row, then runs the main looper so
 * posted work finishes before the test reads the list.
 */
package nl.zenrofen.StuDo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import standin.FlyerServer;

public class FilterTest extends ServedApp
{
	String lastRequest()
	{
		// Returns the most recent request; this throws if no request was made.
		return server.requests.get(server.requests.size() - 1);
	}

	static void tap(ListView list, int position)
	{
		shadowOf(list).performItemClick(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void filterScreenStoresCityAndSwitchAndUploads() throws Exception
	{
		HomeActivity home = launch();
		home.findViewById(R.id.toFilter).performClick();
		FilterActivity filter = next(home);
		NumberPicker picker = filter.findViewById(R.id.cityPicker);
		assertEquals(List.of("All", "Amsterdam", "Utrecht"), List.of(picker.getDisplayedValues()));
		// Calls the listener directly, as if the picker moved from index 0 (All) to index 2
		// (Utrecht).
		shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 0, 2);
		assertEquals("Utrecht", prefs.getString("city", null));

		ToggleButton toggle = filter.findViewById(R.id.toggleButton);
		assertTrue(toggle.isChecked());
		String id = prefs.getString("registration_id", null);
		// Turning the switch off stores gcmswitch 0. Turning it on again registers anew, so the id
		// changes and a token request with the new id is sent.
		toggle.performClick();
		assertEquals(0, prefs.getInt("gcmswitch", 1));
		assertFalse(toggle.isChecked());
		toggle.performClick();
		FlyerServer.finishTasks();
		assertEquals(1, prefs.getInt("gcmswitch", 0));
		assertNotEquals(id, prefs.getString("registration_id", null));
		assertTrue(lastRequest().contains("token.php?type=gcm&id=" + prefs.getString("registration_id", null)));

		// Leaving the screen uploads the filter. Both subcategories, 11 and 21, are on, joined by
		// a comma that URL encoding turns into %2C.
		filter.onBackPressed();
		assertEquals("http://www.eventflyers.example/filter.php?uniqueid=" + prefs.getString("uniqueid", null)
				+ "&city=Utrecht&subcategories=11%2C21", lastRequest());
		assertEquals(HomeActivity.class.getName(), shadowOf(filter).getNextStartedActivity().getComponent().getClassName());
		// A freshly built FilterActivity must show the stored city again, at index 2.
		picker = Robolectric.buildActivity(FilterActivity.class).setup().get().findViewById(R.id.cityPicker);
		assertEquals(2, picker.getValue());
	}

	@Test
	public void categoriesScreenOpensAndSwitchesAndUploads() throws Exception
	{
		launch();
		Filter2Activity filter2 = Robolectric.buildActivity(Filter2Activity.class).setup().get();
		ListView list = filter2.findViewById(R.id.catList);
		assertEquals(2, list.getCount());
		// The first tap opens Party, which puts Club at row 1. The second tap turns Club off while
		// Party stays checked.
		tap(list, 0);
		tap(list, 1);
		list = filter2.findViewById(R.id.catList);
		assertEquals(3, list.getCount());
		CheckedTextView club = (CheckedTextView) list.getAdapter().getView(1, null, list);
		assertEquals("Club", club.getText().toString());
		assertFalse(club.isChecked());
		assertTrue(((CheckedTextView) list.getAdapter().getView(0, null, list)).isChecked());

		// With Club off, the upload on leaving lists only subcategory 21.
		filter2.findViewById(R.id.toHome).performClick();
		assertTrue(lastRequest().endsWith("&subcategories=21"));
		// Tapping the open category again closes it, going back to two rows.
		tap(list, 0);
		assertEquals(2, ((ListView) filter2.findViewById(R.id.catList)).getCount());
		assertEquals(List.of(), openCursors());
	}

	@Test
	public void subcategoryRowKeepsItsPlaceOnReturn() throws Exception
	{
		DB db = db();
		db.addCategory(1, "Party");
		// Twenty subcategories make the list long enough to scroll. This lets the test check that
		// first visible row 8 comes back after a tap, a pause and a resume.
		for (int i = 1; i <= 20; i++) db.addSubcategory(100 + i, "Sub " + i, 1);
		db.toggleCat(1);
		ActivityController<Filter2Activity> screen = Robolectric.buildActivity(Filter2Activity.class).setup();
		ListView list = screen.get().findViewById(R.id.catList);
		list.setSelection(8);
		shadowOf(Looper.getMainLooper()).idle();
		list.performItemClick(list.getChildAt(4), 12, 12);
		screen.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(8, list.getFirstVisiblePosition());
	}

	@Test
	public void emptyCategoriesStartUpdateWithWarning() throws Exception
	{
		db();
		Robolectric.buildActivity(Filter2Activity.class).setup();
		// With no categories stored, the screen shows a warning dialog and starts an update that
		// fills in both feed categories.
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		FlyerServer.finishTasks();
		assertEquals(2, db().getCategories().size());
	}

	@Test
	public void onlyOneCategoryIsOpen() throws Exception
	{
		launch();
		DB db = db();
		// Opening category 2 closes category 1, so Theatre is the only subcategory shown.
		db.toggleCat(1);
		db.toggleCat(2);
		List<FilterRow> rows = db.getCategories();
		assertEquals(3, rows.size());
		assertEquals(0, (int) rows.get(0).caton);
		assertEquals("Theatre", rows.get(2).subname);
	}
}
