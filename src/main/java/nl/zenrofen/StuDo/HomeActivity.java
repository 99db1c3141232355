/*
 * Start screen that lists flyers for the city saved under "city" in the studo preferences.
 * onCreate installs the crash handler and gets the shared AppData and its DB. It starts
 * FlyerUpdater and FlyerRemover at most once per clock hour, and may register for GCM. onResume
 * reloads the list each time the screen returns, and tapping a row marks that flyer's event as
 * attended through the DB. showFlyers is static so MyEventsActivity draws its rows the same way.
 */
package nl.zenrofen.StuDo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * The start screen: the flyers of the chosen city and of the subcategories that are on; a tap
 * attends the event.
 */
public class HomeActivity extends Activity
{
	AppData data;
	ListView listview;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		CustomExceptionHandler.setup(this);
		data = AppData.getInstance(getApplicationContext());
		// setDB must run before data.db is used, both here and in onResume. It builds the DB only
		// while AppData has none, so repeated calls keep the first one.
		data.setDB(this);
		listview = findViewById(R.id.flyerList);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
				data.db.attendEvent(((Flyer) parent.getItemAtPosition(position)).fid);
			}
		});
		
		//update the feed at most once an hour
		SharedPreferences settings = getApplicationContext().getSharedPreferences("studo", MODE_PRIVATE);
		// The key has only hour precision. Launches at 14:05 and 14:55 on the same day give the
		// same string and skip the update, while 15:00 gives a new one.
		String now = new SimpleDateFormat("yyyyMMdd_HH").format(new Date());
		if(!now.equals(settings.getString("last_updated", "")))
		{
			new FlyerUpdater().startInBackground(data);
			new FlyerRemover().startInBackground(data);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("last_updated", now);
			editor.commit();
		}
		
		// gcmswitch defaults to 1, so registration runs unless the user turned the switch off or
		// Play services are unavailable.
		if(settings.getInt("gcmswitch", 1) == 1
				&& GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext()) == ConnectionResult.SUCCESS)
			new GCM().register(getApplicationContext(), this);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		String city = getApplicationContext().getSharedPreferences("studo", MODE_PRIVATE).getString("city", "All");
		// All and Clear both become %, which getFlyersForCity matches against every city.
		if("All".equals(city) || "Clear".equals(city)) city = "%";
		showFlyers(this, listview, data.db.getFlyersForCity(city));
	}
	
	/**
	 * Fills a list with flyer rows: the cached image, the city and the date.
	 */
	static void showFlyers(final Activity activity, ListView listview, List<Flyer> flyers)
	{
		listview.setAdapter(new ArrayAdapter<Flyer>(activity, R.layout.flyer_row, flyers) {
			@Override
			public View getView(int position, View row, ViewGroup parent) {
				if(row == null) row = activity.getLayoutInflater().inflate(R.layout.flyer_row, parent, false);
				Flyer f = getItem(position);
				((ImageView) row.findViewById(R.id.flyerImage)).setImageBitmap(
						BitmapFactory.decodeFile(activity.getFilesDir() + "/" + f.img));
				((TextView) row.findViewById(R.id.flyerText)).setText(f.city + "\n" + f.date);
				return row;
			}
		});
	}
	
	public void toFilter(View view)
	{
		Intent i = new Intent(this, FilterActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(i);
	}
	
	public void toMyEvents(View view)
	{
		Intent i = new Intent(this, MyEventsActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(i);
	}
}
