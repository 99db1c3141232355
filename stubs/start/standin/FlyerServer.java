// Stand-in for the app's server, http://www.eventflyers.example/ (it can't be had here): serves
// the files of a folder (feed.php, flyers/...) and records every token.php and filter.php request.
// The app's host name stays: http.proxyHost and http.proxyPort point its requests at this server.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class FlyerServer {
    /** The token.php and filter.php requests received, as the app sent them. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public FlyerServer(File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File(folder, path);
            byte[] body = new byte[0];
            int code = 200;
            if (path.equals("/token.php") || path.equals("/filter.php")) {
                System.out.println("server received " + exchange.getRequestURI());
                requests.add(exchange.getRequestURI().toString());
            } else if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            } else {
                code = 404;
            }
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
    }

    /** Waits until the app's background tasks (feed update, registration) are done. */
    public static void finishTasks() throws Exception {
        FutureTask<Object> done = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        done.get(60, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
