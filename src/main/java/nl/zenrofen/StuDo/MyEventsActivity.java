/*
 * Lists the flyers the user attends, drawn through HomeActivity.showFlyers. It checks the row
 * whose fid equals myeventsIndex in the preferences. A tap removes that event and redraws at once,
 * and back always returns to the home screen.
 */
package nl.zenrofen.StuDo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

/**
 * The events the user attends, the one of the last push selected; a tap stops attending it.
 */
public class MyEventsActivity extends Activity
{
	AppData data;
	ListView listview;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myevents);
		CustomExceptionHandler.setup(this);
		data = AppData.getInstance(getApplicationContext());
		data.setDB(this);
		listview = findViewById(R.id.eventList);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
				data.db.removeEvent(((Flyer) parent.getItemAtPosition(position)).fid);
				showEvents();
			}
		});
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		showEvents();
	}
	
	void showEvents()
	{
		List<Flyer> flyers = data.db.getFlyersAttending();
		HomeActivity.showFlyers(this, listview, flyers);
		// The stored value is a flyer id, not a list index. With the default of 0, no row is
		// checked unless some flyer has fid 0.
		int selected = getApplicationContext().getSharedPreferences("studo", MODE_PRIVATE).getInt("myeventsIndex", 0);
		for(int i=0;i<flyers.size();i++)
		{
			if(flyers.get(i).fid == selected) listview.setItemChecked(i, true);
		}
	}
	
	public void toHome(View view)
	{
		Intent i = new Intent(this, HomeActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(i);
	}
	
	@Override
	public void onBackPressed()
	{
		// toHome never reads its view argument, so null is acceptable here.
		toHome(null);
	}
}
