/*
 * Shows categories and subcategories as a tappable filter list built from getCategories. A tap on
 * a subcategory switches it on or off, and a tap on a category row selects or deselects it. Either
 * way the list and adapter are then rebuilt, and the scroll place is restored from the position
 * and offset kept in the shared AppData. When the loaded list looks unfilled, it starts a
 * background refresh and warns the user. Leaving through toHome, toFilter or back uploads the
 * changes first.
 */
package nl.zenrofen.StuDo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class Filter2Activity extends Activity {
	
	AppData data;
	CategoryAdapter adapter;
	List<FilterRow> list;
	ListView listview;
	/**
	 * Lets the anonymous click listener pass this Activity to CategoryAdapter, since this inside
	 * the listener means the listener.
	 */
	Activity thisActivity = this;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter2);
		CustomExceptionHandler.setup(this);
		data = AppData.getInstance(getApplicationContext());
        listview = findViewById(R.id.catList);
    }
    
	@Override
	public void onResume(){
		 super.onResume();
		 list = data.db.getCategories(); 
		 adapter = new CategoryAdapter(this, list, getApplicationContext(), listview);
		 listview.setAdapter(adapter);
		 listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
		 {
       @Override
       public void onItemClick(final AdapterView<?> parent, final View line, final int position, final long id)
       {
			 // The tapped row's top edge is saved so the rebuilt list can reopen at the same
			 // place.
			 data.currentFilterOffset = line.getTop(); //Storing offset
             
			 // The row is looked up with the adapter's item id used as an index into list.
			 FilterRow f = list.get((int) id);
			 System.out.println("clicked row "+id);
			 System.out.println("subid "+f.subid);
          // Subcategory rows carry subid > 0. Category and header rows go to toggleCat and reset
          // the position to the top, because selecting a category changes which subcategory rows
          // exist.
          if(f.subid > 0) {
              data.currentFilterPosition = position;
              data.db.toggleSub(f.subid);
          } else {
              data.currentFilterPosition = 0;
              data.db.toggleCat(f.cid);
          }
          // Reloaded because a toggle changes which rows getCategories returns.
          list = data.db.getCategories();
          adapter = new CategoryAdapter(thisActivity, list, getApplicationContext(), listview);
          listview.setAdapter(adapter);
          adapter.refreshData(list);
         
       }
		 });
		 listview.setSelectionFromTop(data.currentFilterPosition, data.currentFilterOffset); //Restoring offset
		 
		int subsOk = 0;
		int count = 0;
		for (FilterRow f : list) {
			if(f.subid > 0) subsOk = 1;
			count++;
		}
		// subsOk becomes 1 when any row has a subcategory or the list has more than one row. So
		// only an empty list, or a single category row with no subcategories, starts update and
		// the warning.
		if(count > 1) subsOk = 1;
		if(subsOk == 0) {
			update();
			new AlertDialog.Builder(this)
			.setTitle("StuDo Warning")
			.setMessage("Momentje, nog niet alle subcategorien zijn geladen.")
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) { 
		    }
			 }).show();
		}
	}
    
	public void update() {
		SharedPreferences settings = getApplicationContext().getSharedPreferences("studo", MODE_PRIVATE);
		
		// Hour resolution, so a run at 14:30 writes a value like yyyyMMdd_14.
		SimpleDateFormat sdf = new SimpleDateFormat ("yyyyMMdd_HH");
		String now = sdf.format (new Date ());
	
		AppData data = AppData.getInstance(getApplicationContext());
		data.setDB(getApplicationContext());
		
		FlyerUpdater updater = new FlyerUpdater();
		// The updater and remover start in the background, and last_updated is written right after
		// they start, without waiting for them to finish.
		updater.startInBackground(data);
		
		FlyerRemover remover = new FlyerRemover();
		remover.startInBackground(data);
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("last_updated", now);
		editor.commit();
	}

	
    public void uploadChanges() {
		data.uploadChanges(getApplicationContext());
    }
    
	public void toHome(View view){
		uploadChanges();
		Intent i = new Intent(this, HomeActivity.class);
		// REORDER_TO_FRONT brings a running instance of the screen forward instead of stacking a
		// new one.
		i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(i);
	}	

	public void toFilter(View view){
		uploadChanges();
		Intent i = new Intent(this, FilterActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(i);
	}
	
	@Override
    public void onBackPressed() {
		// Back goes to FilterActivity, not to the previous screen, after uploading the filter
		// changes.
		uploadChanges();
		Intent i = new Intent(this, FilterActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(i);
		return;
    }
}
