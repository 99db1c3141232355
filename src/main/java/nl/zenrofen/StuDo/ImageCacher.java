package nl.zenrofen.StuDo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/**
 * Keeps a copy of a flyer image in the app's files folder, named like the flyer's img: the path
 * after /flyers/ with slashes as dashes.
 */
public class ImageCacher
{
	public void get(String url)
	{
		// Adding 8 skips "/flyers/": .../flyers/2030/a.png becomes 2030-a.png.
		String img = url.substring(url.indexOf("/flyers/") + 8).replace("/", "-");
		File file = new File(AppData.instance.context.getFilesDir(), img);
		if(file.exists()) return;
		try {
			InputStream in = new URL(url).openStream();
			try {
				Files.copy(in, file.toPath());
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Removes a partial copy so the next call downloads again.
			file.delete();
		}
	}
}
