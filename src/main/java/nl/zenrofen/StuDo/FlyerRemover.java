/*
 * Deletes cached flyer images off the UI thread. startInBackground stores the AppData and its
 * context and then runs the task, whose worker calls checkRemoveFiles. That method asks the
 * database for old flyers and removes each flyer's image file. startInBackground has to be the
 * entry point, since both fields are only set there.
 */
package nl.zenrofen.StuDo;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class FlyerRemover extends AsyncTask
{
	private AppData data;
	private Context context;
	
	public FlyerRemover()
	{
		
	}
	
	public void startInBackground(AppData myData)
	{
		data = myData;
		context = data.context;
		
		// An AsyncTask can execute only once; a second start on the same object throws, and the
		// catch just prints it.
		try 
		{
			//execute in background
			execute();
		}
		catch (Exception e) {e.printStackTrace();}
	}
	
	@Override
	protected Object doInBackground(Object... params) 
	{ 
		checkRemoveFiles();
		// nothing to return
		return null;
	}

	@Override 
	protected void onPostExecute(Object b) 
	{
		super.onPostExecute(b); 
	}
	
	public void checkRemoveFiles()
	{
		//remove unused files
		try
		{
			// A failure anywhere in the loop ends it, leaving the remaining files in place.
			List<Flyer> flyers = data.db.getOldFlyers();
		    Iterator<Flyer> iter = flyers.iterator();
		    while (iter.hasNext()) {
		      Flyer element = iter.next();
		      deleteImg(element.img);
		    }
		}
		catch (Exception e) {e.printStackTrace();}
	}
	
	public void deleteImg(String filename)
	{
		//delete the cached image file if it exists
		try {
			// The name is resolved against getFilesDir(); a missing file is skipped, and a delete
			// that fails is not reported.
			File file = new File(context.getFilesDir(), filename);
		    if (file.exists())
		    file.delete();
		    
		} catch (Exception e) {e.printStackTrace();}
	}
}
