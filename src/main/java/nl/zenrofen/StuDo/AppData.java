package nl.zenrofen.StuDo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.StrictMode;
import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The one shared data model of the app: the database, the position of the category list, and
 * the upload of the user's filter choices.
 */
public class AppData
{
	/**
	 * Package-visible so ImageCacher can reach the context and the tests can reset it between
	 * runs.
	 */
	static AppData instance;
	Context context;
	DB db;
	int currentFilterPosition = 0;
	int currentFilterOffset = 0;
	
	private AppData(Context context)
	{
		// Holds the application context, so the singleton never keeps an activity alive.
		this.context = context.getApplicationContext();
	}
	
	public static synchronized AppData getInstance(Context context)
	{
		// The first caller creates it; later contexts are ignored.
		if(instance == null) instance = new AppData(context);
		return instance;
	}
	
	public void setDB(Context context)
	{
		// Opened once; later calls keep the first DB.
		if(db == null) db = new DB(context);
	}
	
	/**
	 * Sends the install's uniqueid, the chosen city and the subcategories that are on to the
	 * server.
	 */
	public void uploadChanges(Context context)
	{
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		String charset = "UTF-8";
		SharedPreferences settings = context.getSharedPreferences("studo", Context.MODE_PRIVATE);
		try {
			// Each value is encoded, so subcategories 11 and 21 go out as 11%2C21; a missing city
			// is sent as All.
			String urlFilter = "http://www.eventflyers.example/filter.php?uniqueid="
					+ URLEncoder.encode(settings.getString("uniqueid", ""), charset)
					+ "&city=" + URLEncoder.encode(settings.getString("city", "All"), charset)
					+ "&subcategories=" + URLEncoder.encode(TextUtils.join(",", db.getSubCategories()), charset);
			HttpURLConnection httpConnection = (HttpURLConnection) new URL(urlFilter).openConnection();
			httpConnection.setRequestProperty("Accept-Charset", charset);
			if (httpConnection.getResponseCode() >= 400) //error
			{
				System.out.println("StuDo: not able to upload filter");
			} else System.out.println("StuDo: uploaded filter");
		} catch (IOException e) {e.printStackTrace();}
	}
}
