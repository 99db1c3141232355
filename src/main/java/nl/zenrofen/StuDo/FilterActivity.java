/*
 * Lets the user pick a city and switch push notifications on or off, keeping both choices in the
 * "studo" shared preferences. onCreate fills a NumberPicker with city names from the database,
 * saves every new pick at once under "city", and restores the last saved pick. onResume mirrors
 * the stored "gcmswitch" flag on the toggle button, and toggleGCM flips that flag while
 * registering or unregistering through GCM. Each way out (home button, second filter screen, back)
 * first calls uploadChanges on the shared AppData and then brings the target activity to the
 * front.
 */
package nl.zenrofen.StuDo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.ToggleButton;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.List;

public class FilterActivity extends Activity 
{
	/**
	 * Picker indices and list indices match, so the change listener maps newVal straight back to a
	 * city name.
	 */
	List<String> cities;
	AppData data;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filter);
		CustomExceptionHandler.setup(this);
	    data = AppData.getInstance(getApplicationContext());
	    final NumberPicker np = findViewById(R.id.cityPicker);
	   	
	    // The database is bound to this activity before data.db is read for the city list.
	    data.setDB(this);
	    cities = data.db.getCities();
	    final String[] cityNames = cities.toArray(new String[cities.size()]);
	    // The index range is 0 to length-1, so three cities give 0..2; with wrapping off, the
	    // wheel stops at both ends.
	    np.setMaxValue(cityNames.length-1);
	    np.setMinValue(0);
	    np.setWrapSelectorWheel(false);
		// The picker shows these names in place of the raw indices.
		np.setDisplayedValues(cityNames);
		// Blocks focus on the picker's inner edit field, so the city can only be scrolled, not
		// typed.
		np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		
		//change listener
		np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {  
		    @Override  
		    public void onValueChange(NumberPicker picker, int oldVal, int newVal){
		    	 //save selected city
				SharedPreferences settings = getApplicationContext().getSharedPreferences("studo", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				// commit writes synchronously, so the pick is stored even if the screen closes
				// right after.
				editor.putString("city",cities.get(newVal));
				editor.commit();
		    }
		});
		
		//get last city from data model
		SharedPreferences settings = getApplicationContext().getSharedPreferences("studo", MODE_PRIVATE);
		// "All" is used when nothing is stored, and a stored "Clear" is also read as "All".
		String city = settings.getString("city","All" );
		if("Clear".equals(city)) city="All";
		
		//search in cities, and set numberpicker value
		for(int i=0;i<cityNames.length;i++)
		{
			// The match is exact and case-sensitive; a saved name that is no longer in the list
			// leaves the picker where it is, and if a name repeats, the last match wins.
			if(cityNames[i].equals(city))
				np.setValue(i);
		}
	}
	
	@Override
	 protected void onResume() 
	{
	    super.onResume();
	    // A default of 1 means notifications count as on until the user turns them off.
	    int gcmswitch = getApplicationContext().getSharedPreferences("studo", MODE_PRIVATE).getInt("gcmswitch",1 );
	   	ToggleButton btn = findViewById(R.id.toggleButton);
	   	if(gcmswitch==0)
	   		btn.setChecked(false);
		 else
			 btn.setChecked(true);
	}
	
	/**
	 * Flips the stored flag: 0 registers and then stores 1, anything else unregisters and then
	 * stores 0. The flag and button change even when Play Services is unavailable or the call
	 * throws, because the exception is caught before the write.
	 */
	public void toggleGCM(View v)
	{
		SharedPreferences settings = getApplicationContext().getSharedPreferences("studo", MODE_PRIVATE);
		int gcmswitch = settings.getInt("gcmswitch",1 );
	   	ToggleButton btn = findViewById(R.id.toggleButton);
		
	   	if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD){
		     // permitAll lifts StrictMode on this thread for API levels above Gingerbread, so the
		     // network calls GCM makes from this click handler are not rejected.
		     StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		     StrictMode.setThreadPolicy(policy);
		    }

	   	if(gcmswitch==0)
	   	{
	   		try {
	   		    // Registration is only tried when Play Services reports SUCCESS; any other status
	   		    // skips it without a message.
	   		    int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
	 	        if (ConnectionResult.SUCCESS == status) {
	   		    	GCM gcm = new GCM();
	   		    	gcm.register(getApplicationContext(),this);
	 	    	}
	   		} catch (Exception e) {e.printStackTrace();}
	   		
	   		SharedPreferences.Editor editor = settings.edit();
			editor.putInt("gcmswitch",1);
			editor.commit();
			btn.setChecked(true);
	   		
	   	}
	   	else
	   	{
	   		try {
	   		// check google play service is installed and up-to-date
	   		    int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
	 	        if (ConnectionResult.SUCCESS == status) {
	 	        	GCM gcm = new GCM();
	 	        	gcm.unregister(getApplicationContext(),this);
	 	    		
	 	        }
	   		} catch (Exception e) {e.printStackTrace();}
			
	   		SharedPreferences.Editor editor = settings.edit();
			editor.putInt("gcmswitch",0);
			editor.commit();
			btn.setChecked(false);
	   	}
	}
	
	public void uploadChanges()
	{
		//upload changes
		data.uploadChanges(getApplicationContext());
	}
	
	//capture all menu clicks
	public void toHome(View view) 
	{
		uploadChanges();
		Intent i = new Intent(this, HomeActivity.class);
	    // REORDER_TO_FRONT brings an existing HomeActivity forward instead of creating another
	    // one.
	    i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(i);
	}
	public void toFilter2(View view) 
	{
		uploadChanges();
		Intent i = new Intent(this, Filter2Activity.class);
	    i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(i);
	}
	
	//on back press upload changes and go to home
	@Override 
	public void onBackPressed() 
	{
		// Back does not finish this screen; it uploads and navigates home just like toHome.
		uploadChanges();
		Intent i = new Intent(this, HomeActivity.class);
	    i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(i);
	}
}
