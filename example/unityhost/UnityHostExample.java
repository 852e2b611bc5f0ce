/*
 * The example: plays the Unity game's part under Robolectric, since Unity can't run here. It serves
 * the files of -Ddir from 127.0.0.1 (the game's content server), calls BackgroundDownloader.Init on
 * a resumed activity, downloads each name of -Dfiles and prints what the listener hears, the end
 * states and the free space. Run it with
 *   mvn -q test -Dtest=UnityHostExample -Ddir=FOLDER -Dfiles=a.bin,b.bin,missing.bin
 */
package unityhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import com.quavotia.dti.unityplugin.DiskUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

import ru.sollebex.loader.BackgroundDownloader;

/**
 * Runs as a JUnit test so that Robolectric supplies the Android framework; serve is also what
 * BackgroundDownloaderTest uses for its server.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    /** Serves the folder's files from 127.0.0.1 in parts of 16 KiB, 50 ms apart, as a network would; 404 for others. */
    public static HttpServer serve(final File folder) throws IOException {
        // Port 0 lets the system pick a free port; callers read it back through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request path, such as /a.bin, is resolved under the folder; getPath excludes the
            // query, so /a.bin?v=2 also serves a.bin.
            File file = new File(folder, exchange.getRequestURI().getPath());
            if (!file.isFile()) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // A 40000-byte file goes out as 16384, 16384 and 7232 bytes, with a 50 ms pause
                // after each, about 150 ms in all.
                for (int i = 0; i < body.length; i += 16384) {
                    out.write(body, i, Math.min(16384, body.length - i));
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the thread that runs the exchange.
                Thread.currentThread().interrupt();
            }
        });
        // Without an executor, exchanges run one at a time on the server's own thread; the cached
        // pool serves several downloads at once.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    @Test
    public void run() throws Exception {
        HttpServer server = serve(new File(System.getProperty("dir")));
        // setup() brings the activity to resumed before Init is called on it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // URLs that ended either way; the listener fills it only while the main looper is idled on
        // this thread.
        final Set<String> ended = new HashSet<>();
        BackgroundDownloader downloader = new BackgroundDownloader();
        downloader.Init(activity, new BackgroundDownloader.IBackgroundDownloaderListener() {
            @Override
            public void OnProgress(String url, float progress) {
                System.out.println("OnProgress " + url + " " + progress);
            }

            @Override
            public void OnCompleted(String url, String localpath) {
                System.out.println("OnCompleted " + url + " " + localpath + " (" + new File(localpath).length() + " bytes)");
                ended.add(url);
            }

            @Override
            public void OnError(String url, String error) {
                System.out.println("OnError " + url + " " + error);
                ended.add(url);
            }
        });
        // Runs what Init left on the main looper before any download is added.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> urls = new ArrayList<>();
        for (String name : System.getProperty("files").split(",")) {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
            // The entry must exist before SetLocalPath, whose name is resolved under the
            // activity's external files dir; Start then queues it.
            downloader.AddDownload(url);
            downloader.SetLocalPath(url, name);
            downloader.Start(url);
            urls.add(url);
        }
        // Up to 120 s, idling every 20 ms, because broadcasts and listener calls only run when the
        // main looper is idled; a missing name ends through OnError.
        for (long end = System.currentTimeMillis() + 120000; !ended.containsAll(urls) && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (String url : urls) {
            // The end state, such as Succeeded or Failed, and GetError's text.
            System.out.println(url + ": " + downloader.GetDownloadState(url) + ", " + downloader.GetError(url));
        }
        server.stop(0);

        // The device's part: StatFs answers this machine's free space for both paths.
        int blocks = (int) Math.min(Integer.MAX_VALUE, new File("/").getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
        for (File path : new File[]{Environment.getExternalStorageDirectory(), Environment.getDataDirectory()}) {
            ShadowStatFs.registerStats(path, blocks, blocks, blocks);
        }
        // true reads the external storage directory and false the data directory, as DiskUtilsTest
        // shows with different counts for each.
        System.out.println("FreeSpace external: " + DiskUtils.FreeSpace(true) + " MiB, internal: " + DiskUtils.FreeSpace(false) + " MiB");
    }
}
