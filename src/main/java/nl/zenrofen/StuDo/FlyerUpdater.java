package nl.zenrofen.StuDo;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads the text feed and merges categories, subcategories and flyers into the local db. One
 * instance runs once.
 */
public class FlyerUpdater extends AsyncTask
{
	private AppData data;
	
	public FlyerUpdater()
	{
		
	}
	
	public void startInBackground(AppData myData)
	{
		data = myData;
		
		//execute in background
		execute();
	}
	
	@Override
	protected Object doInBackground(Object... params) 
	{ 
		getFile();
		// nothing to return
		return null;
	}

	@Override 
	protected void onPostExecute(Object b) 
	{
		super.onPostExecute(b); 
	}
	
	public void getFile()
	{
			// get the data feed from the web
		try {
			
		    String charset = "UTF-8";
		    String urlFeed = "http://www.eventflyers.example/feed.php"; //current data
			URLConnection connection = new URL(urlFeed).openConnection();
			connection.setRequestProperty("Accept-Charset", charset);
			InputStream response = connection.getInputStream();
			
			HttpURLConnection httpConnection = (HttpURLConnection)connection;  
			int responseCode = httpConnection.getResponseCode();  
			// Codes up to and including 400 are treated as success.
			if (responseCode <= 400)
			{ 
				BufferedReader r = new BufferedReader(new InputStreamReader(response));
				StringBuilder total = new StringBuilder();
				String line;
				while ((line = r.readLine()) != null) 
				{
				    total.append(line).append('\n');
				}
				r.close();
				
			    String update = total.toString();
			    
			    //cut string in 3 parts
			    Integer catI = update.indexOf("[CATEGORIES]");
			    Integer subI = update.indexOf("[SUBCATEGORIES]");
			    Integer flyI = update.indexOf("[FLYERS]");
			    Integer endI = update.indexOf("[END]");
			    String cats = "";
			    // A section is left empty when markers are missing or out of order; e.g. a missing
			    // [SUBCATEGORIES] gives subI = -1 and cats stays "".
			    if(catI+12<subI&&catI+12<endI)
			    	cats = update.substring((catI+12),subI);
			    String subs = "";
			    if(subI+15<flyI&&subI+15<endI)
			    	subs = update.substring((subI+15),flyI);
			    String flyers = "";
			    if(flyI+8<endI)
			    	flyers = update.substring((flyI+8),endI);
			    
			    //splitlines
			    String[] catsA = cats.split("\n");
			    
			    //categories - always only add, never delete
			    data.db.startUpdate();
			    
			    for(int i=0;i<catsA.length;i++)
			    {
			    	String cat = catsA[i];
			    	String[] fields = cat.split(";");
			    	
			    	// Lines need id;name; shorter lines, including the trailing empty line, are
			    	// skipped. A non-numeric id throws NumberFormatException, which the
			    	// IOException catch does not handle.
			    	if(fields.length>1)
			    	{
			    		//add category in db
			    		data.db.addCategory(Integer.parseInt(fields[0]), fields[1]);
			    	}
			    }
			    
			    //split lines
			    String[] subsA = subs.split("\n");
			    
			    //subcategories - always only add, never delete
			    for(int i=0;i<subsA.length;i++)
			    {
			    	String sub = subsA[i];
			    	String[] fields = sub.split(";");
			    	
			    	if(fields.length>2)
			    	{
			    		//add subcategory in db
			    		data.db.addSubcategory(Integer.parseInt(fields[0]), fields[1], Integer.parseInt(fields[2]));
			    	}
			    }
			    data.db.stopUpdate(); //allow again
			    
				String[] flyersA = flyers.split("\n");
				for(int i=0;i<flyersA.length;i++)
			    {
					String fly = flyersA[i];
			    	String[] fields = fly.split(";");
			    	
			    	// Lines need at least six fields (up to the date); shorter lines are skipped.
			    	if(fields.length>5)
			    	{
			    		Flyer flyer = new Flyer();
		            	int deleted=0;
		            	flyer.fid = Integer.parseInt(fields[0]);
		            	// Slashes become dashes for the local file name, e.g. "2014/a.jpg" -> "2014-a.jpg";
		            	// the image URL below takes the feed's path as it is.
		            	flyer.img = fields[1].replace("/", "-");
		            	flyer.city = fields[2];
		            	flyer.category = Integer.parseInt(fields[3]);
		            	flyer.subcategory = Integer.parseInt(fields[4]);
		            	flyer.date = fields[5];
		            	
		            	if(fields.length>6)
		                {
		            		deleted=Integer.parseInt(fields[6]);
		                	flyer.deleted = deleted;
		                }
		            	if(fields.length>7)
		                {
		                	flyer.website = fields[7];
		                }
		            	
		            	// Field 6 nonzero means removed on the server; without field 6 the flyer
		            	// is kept and deleted stays null.
		            	if(deleted==0)
		            	{
		                	data.db.addFlyer(flyer);
							
		            	} else
							  {
		              				//delete flyer from the local db
		              				data.db.deleteFlyer(flyer.fid);
							     }
		            	
		            	//update the flyer visual to cache
		            	ImageCacher ic = new ImageCacher();
						ic.get("http://www.eventflyers.example/flyers/"+fields[1]);
			    	}
			    }
			}	
		} catch (IOException e) {e.printStackTrace();}
	}
	
}
