/*
 * Runs whole batch downloads end to end. A JDK HttpServer serves a temporary web folder and
 * answers Range headers with 206 or 416, the downloader writes into a temporary root, and the Game
 * listener records what it is told. Each test enqueues lines and waits on the latch that
 * allTaskEnd releases. It then checks the files, the requests the server saw and the listener's
 * calls. The cases are a normal batch, resuming from a temp file, errors with retries, a short
 * stream, and pause, cancel and onDestroy.
 */
package com.belvaza.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.belvaza.downloader.state.State;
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
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** YsDownload.with() against an HTTP server on 127.0.0.1 that serves a folder and honours Range. */
@RunWith(RobolectricTestRunner.class)
public class YsDownloadTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private File web, root;
    /** Each request as "name range". */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    /** The game's listener: keeps what it was told. */
    static class Game implements DownloadMultiListener {
        /**
         * Copy-on-write lists, because three worker threads report into them at once.
         */
        final List<String> ends = new CopyOnWriteArrayList<>(), progress = new CopyOnWriteArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        volatile String multi, allEnd;
        volatile int allEnds;
        volatile boolean downloadingAtStart;
        /**
         * Runs on the first progress call only, so a pause or cancel lands in the middle of a
         * download.
         */
        volatile Runnable onProgress;

        /**
         * Records whether the batch flag is already set when a line starts.
         */
        public void taskStart(String txtFile) { downloadingAtStart = YsDownload.with().isDownloading(); }
        public void taskEnd(String path, State s, String msg, String md5, String txtFile, long len) { ends.add(txtFile + " " + s + " " + msg); }
        public void progress(String name, long p, long max, String path) {
            progress.add(name + " " + p + "/" + max);
            Runnable r = onProgress;
            // Cleared before it runs, so a progress call made during the Runnable won't run it
            // again.
            onProgress = null;
            if (r != null) r.run();
        }
        public void infoReady(String path, long length) { }
        public void multiProgress(long bytes, int finished, int total, int percent, String speed) { multi = bytes + " " + finished + "/" + total + " " + percent + "%"; }
        public void allTaskEnd(State s, String msg) { allEnd = s + " " + msg; allEnds++; done.countDown(); }
    }

    @Before
    public void setUp() throws IOException {
        // Creating the provider sets YsDownloadProvider.context before any download uses it.
        Robolectric.setupContentProvider(YsDownloadProvider.class); // as Android does at the app's start
        web = tmp.newFolder("web");
        root = tmp.newFolder("root");
        // Port 0 lets the system pick a free port, which is read back for baseUrl.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The URL path maps straight onto the web folder, for example /pack/v2/z.
            File f = new File(web, ex.getRequestURI().getPath());
            String range = ex.getRequestHeaders().getFirst("Range");
            requests.add(f.getName() + " " + range);
            if (!f.isFile()) {
                ex.sendResponseHeaders(404, -1);
            } else {
                byte[] b = Files.readAllBytes(f.toPath());
                // Takes N from "bytes=N-": the text from index 6 up to the dash, so "bytes=3000-"
                // gives 3000.
                int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.indexOf('-')));
                // 200 without a Range header, 206 when the start lies inside the file, 416 when it
                // is at or past the end.
                int code = range == null ? 200 : from < b.length ? 206 : 416;
                if (range != null) ex.getResponseHeaders().add("Content-Range", code == 206 ? "bytes " + from + "-" + (b.length - 1) + "/" + b.length : "bytes */" + b.length);
                // -1 sends no body; otherwise the length is the remaining bytes, for example 7000
                // for bytes=3000- on a 10000-byte file.
                ex.sendResponseHeaders(code, code == 416 ? -1 : b.length - from);
                if (code != 416) ex.getResponseBody().write(b, from, b.length - from);
            }
            ex.close();
        });
        server.start();
        YsDownload.with().setDownloadConfig("baseUrl", "http://127.0.0.1:" + server.getAddress().getPort());
        YsDownload.with().setDownloadConfig("rootPath", root.getPath());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private byte[] serve(String name, int size) throws IOException {
        byte[] b = new byte[size];
        // Seeding with the size makes each file's bytes repeatable.
        new Random(size).nextBytes(b);
        Files.write(new File(web, name).toPath(), b);
        return b;
    }

    private byte[] read(String name) throws IOException {
        return Files.readAllBytes(new File(root, name).toPath());
    }

    private Game run(Runnable onProgress, String... lines) throws InterruptedException {
        Game g = new Game();
        g.onProgress = onProgress;
        YsDownload.with().enqueue(Arrays.asList(lines), g);
        // Twenty seconds bounds the wait; a batch that never calls allTaskEnd fails here.
        assertTrue(g.done.await(20, TimeUnit.SECONDS));
        return g;
    }

    @Test
    public void batchDownloadsEveryLineIntoRootPath() throws Exception {
        new File(web, "pack/v2").mkdirs();
        byte[] a = serve("a", 20000), b = serve("b", 70000), c = serve("c", 5), z = serve("pack/v2/z", 9000);
        assertFalse(YsDownload.with().isDownloading());
        // Lines are name, length and server path; the z line adds a nested path and a fourth
        // field.
        Game g = run(null, "a.bin,20000,a", "b.bin,70000,b", "c.txt,5,c", "z.dat,9000,pack/v2/z,2");
        assertTrue(g.downloadingAtStart);
        assertFalse(YsDownload.with().isDownloading());
        assertArrayEquals(a, read("a.bin"));
        assertArrayEquals(b, read("b.bin"));
        assertArrayEquals(c, read("c.txt"));
        assertArrayEquals(z, read("z.dat"));
        // Only the four finished files remain; no temp file is left beside them.
        assertEquals(4, root.list().length);
        // Ends arrive from three worker threads in any order, so they are sorted. The message is
        // empty on success.
        assertEquals(List.of("a.bin COMPLETED ", "b.bin COMPLETED ", "c.txt COMPLETED ", "z.dat COMPLETED "), g.ends.stream().sorted().toList());
        // Progress names carry the full path under rootPath, and the last report reaches the full
        // length.
        assertTrue(g.progress.contains(root + "/b.bin 70000/70000"));
        // 20000 + 70000 + 5 + 9000 = 99005 bytes, with all four lines finished.
        assertEquals("99005 4/4 100%", g.multi);
        assertEquals("COMPLETED ", g.allEnd);
        assertEquals(1, g.allEnds);
    }

    @Test
    public void resumesTheTempFileWithARangeRequest() throws Exception {
        new File(web, "p").mkdir();
        byte[] r = serve("p/r", 10000);
        // A 3000-byte head saved as name, two underscores, the path with "/" as "_", then ".temp".
        Files.write(new File(root, "r.bin__p_r.temp").toPath(), Arrays.copyOf(r, 3000));
        Game g = run(null, "r.bin,10000,p/r");
        // A single request that starts where the temp file stops.
        assertEquals(List.of("r bytes=3000-"), requests);
        assertArrayEquals(r, read("r.bin"));
        // The temp file is gone once the download completes.
        assertEquals(List.of("r.bin"), Arrays.asList(root.list()));
        assertEquals("10000 1/1 100%", g.multi);
    }

    @Test
    public void failedLinesEndWithTheirErrorAndExceptionsRetryOnAValidatedNetwork() throws Exception {
        serve("w", 100);
        // no such folder: writing the temp file throws
        YsDownload.with().setDownloadConfig("rootPath", root + "/none");
        // The "../" name is refused before any request, the missing file gets 404, and w fails
        // when its temp file is opened.
        Game g = run(null, "../x.bin,5,c", "m.bin,5,missing", "w.bin,100,w");
        // Sorted because the two requests race; x was never requested.
        assertEquals(List.of("missing bytes=0-", "w bytes=0-"), requests.stream().sorted().toList());
        assertEquals(3, g.ends.size());
        assertTrue(g.ends.containsAll(List.of("../x.bin ERROR path is error", "m.bin ERROR responseCode=404")));
        assertTrue(g.ends.contains("w.bin ERROR " + root + "/none/w.bin__w.temp (No such file or directory)"));
        assertTrue(g.allEnd.startsWith("ERROR "));
        // No bytes were counted, so the percent is 0 although all three lines finished.
        assertEquals("0 3/3 0%", g.multi);
        // root/none/../x.bin would be root/x.bin, and the refused line left nothing there.
        assertFalse(new File(root, "x.bin").exists());

        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // With the active network marked validated, a failure that raised an exception is now run
        // again.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), validated);
        requests.clear();
        g = run(null, "w.bin,100,w");
        // One try plus three retries.
        assertEquals(Collections.nCopies(4, "w bytes=0-"), requests);
        // Only the last failure reaches the listener.
        assertEquals(1, g.ends.size());
        assertEquals("0 1/1 0%", g.multi);
    }

    @Test
    public void aStreamEndingShortOfItsLengthEndsTheLineWithAnError() throws Exception {
        // Claims 20 bytes in Content-Range but sends only 10.
        server.createContext("/short", ex -> {
            ex.getResponseHeaders().add("Content-Range", "bytes 0-9/20");
            ex.sendResponseHeaders(206, 10);
            ex.getResponseBody().write(new byte[10]);
            ex.close();
        });
        Game g = run(null, "s.bin,20,short");
        assertEquals(List.of("s.bin ERROR download is incomplete"), g.ends);
        // The 10 received bytes stay in the temp file.
        assertEquals(10, new File(root, "s.bin__short.temp").length());
    }

    @Test
    public void pauseKeepsTheTempFileCancelAndOnDestroyRemoveIt() throws Exception {
        serve("p", 300000);
        File temp = new File(root, "p.bin__p.temp");
        // Pause is requested on the first progress report of a 300000-byte file.
        Game g = run(() -> YsDownload.with().pause(), "p.bin,300000,p");
        assertEquals("PAUSE pause", g.allEnd);
        // Pausing keeps what was written so far.
        assertTrue(temp.length() > 0);
        assertFalse(new File(root, "p.bin").exists());
        // The same file again: cancel removes the temp file kept by the pause.
        g = run(() -> YsDownload.with().cancel(), "p.bin,300000,p");
        assertEquals("CANCELED cancel", g.allEnd);
        assertFalse(temp.exists());
        // onDestroy also cancels, and it shuts down the worker pool.
        g = run(() -> YsDownload.with().onDestroy(), "p.bin,300000,p");
        assertEquals("CANCELED cancel", g.allEnd);
        // Nothing is left in root after the cancel.
        assertEquals(0, root.list().length);
    }
}
