/*
 * Drives BackgroundDownloader end to end under Robolectric, with a real local HTTP server and the
 * download service fetching over it. Each test writes seeded random bytes into a temporary folder,
 * which UnityHostExample.serve publishes. The listener records every call as a string in events.
 * Its calls are delivered through the main looper, so waitFor polls a condition while idling that
 * looper. The tests then check the downloader's getters, the files written under the activity's
 * external files dir, the service's queue as counted by queued, and the ACTION_DOWNLOAD_COMPLETE
 * receivers on the application.
 */
package ru.sollebex.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import unityhost.UnityHostExample;

@RunWith(RobolectricTestRunner.class)
public class BackgroundDownloaderTest {
    /** Served in 20 parts, 50 ms apart: runs for about a second. */
    private static final int LONG = 20 * 16384;

    /**
     * A fresh folder for each test; its root is what the server publishes, so a file written there
     * is reachable at url(name).
     */
    @Rule
    public TemporaryFolder served = new TemporaryFolder();

    /**
     * Entries read like "completed URL PATH" or "error URL REASON"; they are added only while the
     * main looper is idled, on this thread.
     */
    private final List<String> events = new ArrayList<>();
    private HttpServer server;
    private Activity activity;
    private BackgroundDownloader downloader;

    @Before
    public void setUp() throws Exception {
        // A new server on a free port for each test, stopped again in tearDown.
        server = UnityHostExample.serve(served.getRoot());
        // setup() takes the activity through create, start and resume, unlike the only-started
        // activity of startRightAfterInitOnTheGameThreadDoesNothing.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        downloader = init(activity);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Shared by every downloader the tests create, including the one on another thread, so all
     * their calls land in events.
     */
    private final BackgroundDownloader.IBackgroundDownloaderListener listener = new BackgroundDownloader.IBackgroundDownloaderListener() {
        @Override
        public void OnProgress(String url, float progress) {
            events.add("progress " + url + " " + progress);
        }

        @Override
        public void OnCompleted(String url, String localpath) {
            events.add("completed " + url + " " + localpath);
        }

        @Override
        public void OnError(String url, String error) {
            events.add("error " + url + " " + error);
        }
    };

    private BackgroundDownloader init(Activity activity) {
        BackgroundDownloader downloader = new BackgroundDownloader();
        downloader.Init(activity, listener);
        // The fragment and receiver that initAddsFragmentRegistersReceiverAndBindsListener checks
        // are asserted only after this idle.
        idle();
        return downloader;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Checks the condition first, then fails with "timed out" after 20 s; otherwise it idles
        // the main looper so pending broadcasts and listener calls run, and sleeps 20 ms.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    private byte[] serve(String name, int size) throws Exception {
        byte[] body = new byte[size];
        // Seeding with the size makes the bytes reproducible; the returned array is what
        // downloaded files are compared against.
        new Random(size).nextBytes(body);
        Files.write(new File(served.getRoot(), name).toPath(), body);
        return body;
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private String start(String name, String localPath) {
        String url = url(name);
        // AddDownload has to come first: SetLocalPath on a URL that was never added is ignored, as
        // unknownUrlsAnswerErrors shows.
        downloader.AddDownload(url);
        downloader.SetLocalPath(url, localPath);
        downloader.Start(url);
        return url;
    }

    private boolean ended(String url) {
        for (String event : events) {
            // The trailing space keeps a URL from matching a longer one that begins with it, such
            // as .../a.bin against .../a.bin2.
            if (event.startsWith("completed " + url + " ") || event.startsWith("error " + url + " ")) return true;
        }
        return false;
    }

    private File external(String localPath) {
        // Local paths given to SetLocalPath are relative to this directory; OnCompleted reports
        // the resulting absolute path.
        return new File(activity.getExternalFilesDir(null), localPath);
    }

    private DownloadManager service() {
        return (DownloadManager) activity.getSystemService(Activity.DOWNLOAD_SERVICE);
    }

    private int queued(String url) {
        int count = 0;
        // An unfiltered query lists every row of the service's table; rows are matched on the
        // exact URI string.
        try (Cursor cursor = service().query(new DownloadManager.Query())) {
            while (cursor.moveToNext()) {
                if (url.equals(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI)))) count++;
            }
        }
        return count;
    }

    private int downloadCompleteReceivers() {
        // Receivers registered on the application for ACTION_DOWNLOAD_COMPLETE: one after Init,
        // and each Resume adds one more.
        return shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).size();
    }

    @Test
    public void initAddsFragmentRegistersReceiverAndBindsListener() throws Exception {
        // The fragment is looked up with its canonical class name as tag.
        BackgroundFragment fragment = (BackgroundFragment) activity.getFragmentManager()
                .findFragmentByTag(BackgroundFragment.class.getCanonicalName());
        assertNotNull(fragment);
        assertTrue(fragment.inited);
        assertEquals(1, downloadCompleteReceivers());

        // A null URL reaches the listener as "Unknown", and only once the main looper has run.
        MessageSender.SendError(null, "reason");
        idle();
        assertEquals("error Unknown reason", events.get(0));
    }

    @Test
    public void describesADownload() {
        String url = url("a.bin");
        downloader.AddDownload(url);
        downloader.SetLocalPath(url, "packs/a.bin");
        downloader.SetDescription(url, "first pack");

        assertEquals("packs/a.bin", downloader.GetLocalPath(url));
        // A title that was never set reads "Default title"; the state stays NotStarted until
        // Start.
        assertEquals("Default title", downloader.GetTitle(url));
        assertEquals("first pack", downloader.GetDescription(url));
        assertEquals("NotStarted", downloader.GetDownloadState(url));
    }

    @Test
    public void unknownUrlsAnswerErrors() {
        String url = url("unknown.bin");
        // Setters on an unknown URL change nothing; afterwards every text getter answers "error",
        // and GetError names the URL.
        downloader.SetLocalPath(url, "x");
        downloader.SetDescription(url, "x");

        assertEquals("NotStarted", downloader.GetDownloadState(url));
        assertEquals("not find url=" + url, downloader.GetError(url));
        assertEquals("error", downloader.GetLocalPath(url));
        assertEquals("error", downloader.GetTitle(url));
        assertEquals("error", downloader.GetDescription(url));
    }

    @Test
    public void findsEntriesByPathAndQueryNotHost() {
        downloader.AddDownload(url("a.bin?v=2"));

        assertNotNull(downloader.GetDownloadFileInfo("https://cdn.example:8443/a.bin?v=2"));
        assertNull(downloader.GetDownloadFileInfo(url("a.bin?v=3")));
    }

    @Test
    public void startDownloadsIntoExternalFilesDirAndCompletes() throws Exception {
        byte[] body = serve("a.bin", 40000);
        String url = start("a.bin", "packs/a.bin");
        // The state is already Downloading right after Start, before any byte has arrived.
        assertEquals("Downloading", downloader.GetDownloadState(url));

        String path = external("packs/a.bin").getPath();
        waitFor(() -> ended(url));
        assertTrue(events.contains("completed " + url + " " + path));
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
        assertEquals("Succeeded", downloader.GetDownloadState(url));
    }

    @Test
    public void failuresAreNamedByReason() throws Exception {
        String missing = start("missing.bin", "missing.bin");
        waitFor(() -> ended(missing));
        // A 404 from serve reaches the listener as the reason's constant name, while GetError
        // answers a message of its own.
        assertTrue(events.contains("error " + missing + " ERROR_UNHANDLED_HTTP_CODE"));
        assertEquals("Failed", downloader.GetDownloadState(missing));
        assertEquals("Error download url - 1", downloader.GetError(missing));

        serve("b.bin", 1000);
        // A plain file named blocked occupies the place where the directory must be made, so the
        // destination can't be created and the service reports ERROR_FILE_ERROR.
        assertTrue(external("blocked").createNewFile());
        String unwritable = start("b.bin", "blocked/b.bin");
        waitFor(() -> ended(unwritable));
        assertTrue(events.contains("error " + unwritable + " ERROR_FILE_ERROR"));
        assertEquals("Failed", downloader.GetDownloadState(unwritable));
    }

    @Test
    public void progressReachesTheListenerBeforeCompletion() throws Exception {
        serve("a.bin", LONG);
        String url = start("a.bin", "a.bin");
        waitFor(() -> ended(url));

        List<Float> progress = new ArrayList<>();
        for (String event : events) {
            // The progress value is the event's last space-separated token.
            if (event.startsWith("progress " + url + " ")) progress.add(Float.parseFloat(event.substring(event.lastIndexOf(' ') + 1)));
        }
        assertFalse(progress.isEmpty());
        for (float value : progress) assertTrue(value >= 0 && value <= 1);
        // The completion is the last event, so no progress is reported after it.
        assertTrue(events.get(events.size() - 1).startsWith("completed " + url));
    }

    @Test
    public void overlappingDownloadsLeaveNoProgressTaskRunning() throws Exception {
        serve("a.bin", LONG);
        serve("b.bin", LONG);
        String first = start("a.bin", "a.bin");
        // The fragment's task as it is after the first Start; once both downloads end, this task
        // must reach FINISHED and the field must be null.
        AsyncTask<?, ?, ?> firstTask = downloader.fragment.progressTask;
        String second = start("b.bin", "b.bin");
        waitFor(() -> ended(first) && ended(second));
        waitFor(() -> firstTask.getStatus() == AsyncTask.Status.FINISHED);
        assertNull(downloader.fragment.progressTask);
    }

    @Test
    public void progressQueriesAnswerForARunningDownload() throws Exception {
        serve("a.bin", LONG);
        String url = start("a.bin", "a.bin");
        // Waits for the first bytes, so the queries below see the transfer midway.
        waitFor(() -> downloader.GetDownloadByte(url) > 0);
        // The total comes from the Content-Length that serve sends: 327,680.
        assertEquals(LONG, downloader.GetTotalByte(url), 0);
        float progress = downloader.GetDownloadProgress(url);
        assertTrue(progress > 0 && progress <= 1);

        waitFor(() -> ended(url));
        // After the end, progress, bytes and total all answer 0, not their final values.
        assertEquals(0, downloader.GetDownloadProgress(url), 0);
        assertEquals(0, downloader.GetDownloadByte(url), 0);
        assertEquals(0, downloader.GetTotalByte(url), 0);
    }

    @Test
    public void removeDownloadStopsItAndDropsTheEntry() throws Exception {
        serve("a.bin", LONG);
        String url = start("a.bin", "a.bin");
        waitFor(() -> downloader.GetDownloadByte(url) > 0);

        downloader.RemoveDownload(url);
        // The row leaves the service's queue at once, without any idling.
        assertEquals(0, queued(url));
        // 1.5 s outlasts the roughly 1 s transfer, so a late completion or a written file would
        // show up here.
        Thread.sleep(1500);
        idle();
        assertFalse(ended(url));
        assertFalse(external("a.bin").exists());
        assertEquals("NotStarted", downloader.GetDownloadState(url));
        assertEquals("error", downloader.GetLocalPath(url));

        String other = url("b.bin");
        downloader.AddDownload(other);
        // RemoveFileInfo drops an entry that was never started.
        downloader.RemoveFileInfo(other);
        assertEquals("error", downloader.GetLocalPath(other));
    }

    @Test
    public void pauseLogsAndResumeRegistersTheReceiverAgain() {
        String url = url("a.bin");
        downloader.Pause(url);
        downloader.Resume(url);

        // Pause only writes a log line under the downloader's tag; Resume registers another
        // receiver, making two.
        assertTrue(ShadowLog.getLogsForTag(BackgroundDownloader.Tag).stream().anyMatch(log -> log.msg.equals("PauseDownload " + url)));
        assertEquals(2, downloadCompleteReceivers());
    }

    /** A download the service runs from before the game started, re-attached as the game does after a restart. */
    private String reattach(String name) throws Exception {
        serve(name, LONG);
        // Enqueued straight into the service rather than through the downloader, so the downloader
        // learns of it only through GetTotalUrls.
        long id = service().enqueue(new DownloadManager.Request(Uri.parse(url(name)))
                .setDestinationInExternalFilesDir(activity, null, name)
                .setTitle("pack").setDescription("all levels"));
        // GetTotalUrls is asked only after the service reports this download as running.
        waitFor(() -> {
            try (Cursor cursor = service().query(new DownloadManager.Query().setFilterById(id)
                    .setFilterByStatus(DownloadManager.STATUS_RUNNING))) {
                return cursor.getCount() == 1;
            }
        });
        // Asked twice: a repeated call must still count this download once.
        assertEquals(1, downloader.GetTotalUrls(activity));
        assertEquals(1, downloader.GetTotalUrls(activity));
        return downloader.GetDownloadUrls(0);
    }

    @Test
    public void reattachedDownloadTakesItsDetailsFromTheServiceAndCompletes() throws Exception {
        String url = reattach("a.bin");
        String path = external("a.bin").getPath();
        // The entry is keyed by the URI that the service holds, and its path, title and
        // description come from the service's row.
        assertEquals(url("a.bin"), url);
        assertEquals(path, downloader.GetLocalPath(url));
        assertEquals("pack", downloader.GetTitle(url));
        assertEquals("all levels", downloader.GetDescription(url));
        assertEquals("Downloading", downloader.GetDownloadState(url));

        waitFor(() -> ended(url));
        assertTrue(events.contains("completed " + url + " " + path));
        assertEquals("Succeeded", downloader.GetDownloadState(url));
        // A finished download is no longer counted.
        assertEquals(0, downloader.GetTotalUrls(activity));
    }

    @Test
    public void stopOfADownloadThisFragmentDidNotStartCancelsItInTheQueue() throws Exception {
        String url = reattach("a.bin");
        // right after a progress pass, so that the next pass can't mark it Downloading again
        waitFor(() -> events.stream().anyMatch(event -> event.startsWith("progress " + url + " ")));

        downloader.Stop(url);
        assertEquals(0, queued(url));
        assertEquals("Failed", downloader.GetDownloadState(url));
        assertEquals("Canceled download", downloader.GetError(url));
    }

    @Test
    public void startRightAfterInitOnTheGameThreadDoesNothing() throws Exception {
        // Created and started but never resumed.
        Activity started = Robolectric.buildActivity(Activity.class).create().start().get();
        BackgroundDownloader early = new BackgroundDownloader();
        serve("a.bin", 1000);
        String url = url("a.bin");
        // Init, AddDownload and Start all run on another thread before the main looper is idled,
        // as a game calling from its own thread would.
        Executors.newSingleThreadExecutor().submit(() -> {
            early.Init(started, listener);
            early.AddDownload(url);
            early.Start(url);
            return null;
        }).get();
        idle();

        // Start then has no effect: nothing is queued and the state stays NotStarted.
        assertEquals("NotStarted", early.GetDownloadState(url));
        assertEquals(0, queued(url));
    }
}
