package nl.zenrofen.StuDo;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Writes the stack trace of every uncaught exception to a file in the app's files folder, then
 * hands the crash on to the handler it replaced.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler
{
	private final Context context;
	private final Thread.UncaughtExceptionHandler previous;
	
	private CustomExceptionHandler(Context context, Thread.UncaughtExceptionHandler previous)
	{
		this.context = context;
		this.previous = previous;
	}
	
	/**
	 * Installs the handler once; the context is only used when a crash is written, so a service
	 * may call this from its constructor.
	 */
	public static synchronized void setup(Context context)
	{
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Checked so repeated calls from every screen don't wrap it again and log each crash
		// twice.
		if(!(current instanceof CustomExceptionHandler))
			Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(context, current));
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable e)
	{
		try {
			// The millisecond time gives each crash its own file.
			File log = new File(context.getFilesDir(), "crash_" + System.currentTimeMillis() + ".txt");
			PrintWriter writer = new PrintWriter(new FileWriter(log));
			e.printStackTrace(writer);
			writer.close();
		} catch (Exception ex) {ex.printStackTrace();}
		// Reached even when the write fails; previous is null when no default handler was set.
		if(previous != null) previous.uncaughtException(thread, e);
	}
}
