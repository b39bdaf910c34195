package anticheat;

import com.alpha.novaac.Main;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Test helper: one stand-in server per test JVM, started with the plug-in from the class path and
 * driven by console lines fed to its standard input; everything it prints is kept for the tests.
 */
final class StaffTestServer {

    /**
     * Synchronized list: await and run also lock it while they scan or copy, because the server
     * thread adds lines meanwhile.
     */
    private static final List<String> OUT = Collections.synchronizedList(new ArrayList<>());
    private static final LineFeed IN = new LineFeed();
    /**
     * Every test calls start; only the first call starts the server, and later calls only restore
     * the plug-in instance.
     */
    private static boolean started;
    private static Main plugin;
    private static int marks;

    private StaffTestServer() {
    }

    static synchronized void start() throws InterruptedException {
        if (started) {
            restoreInstance();
            return;
        }
        started = true;
        // Kept so every byte still reaches the real console.
        PrintStream real = System.out;
        // Set before the server thread starts, so its console reads the queued lines.
        System.setIn(IN);
        System.setOut(new PrintStream(new OutputStream() {
            private final StringBuilder line = new StringBuilder();

            @Override
            public synchronized void write(int b) {
                real.write(b);
                if (b == '\n') {
                    // Each byte was kept as one char from 0 to 255, so decoding again as UTF-8
                    // joins multibyte characters: the bytes C3 A9 become one "é".
                    OUT.add(new String(line.toString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                    line.setLength(0);
                } else {
                    line.append((char) (b & 0xFF));
                }
            }
        }, true, StandardCharsets.UTF_8));
        // Daemon thread, so the test JVM can exit without stopping the server.
        Thread server = new Thread(() -> standin.StandInServer.main(new String[0]), "stand-in server");
        server.setDaemon(true);
        server.start();
        await(0, l -> l.startsWith("[server] ready"), 60_000L);
        plugin = (Main) Bukkit.getPluginManager().getPlugin("NovaAC");
        // The PacketEvents bind at enable drops the online players' data 10 ticks later: let that pass first.
        run("wait 20");
    }

    /**
     * Makes the loaded plug-in {@link Main#getInstance()} again: a test {@link Main} made in this JVM
     * (see {@link CheckHarness.RecordingMain}) took that place when it was constructed.
     */
    private static void restoreInstance() {
        try {
            Field instance = Main.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, plugin);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the console lines at the next ticks and returns what was printed while they ran. */
    static synchronized List<String> run(String... lines) throws InterruptedException {
        restoreInstance();
        // Lines printed before this call are left out of the result.
        int from = OUT.size();
        // A wait of no ticks echoes this line once the lines before it ran.
        String mark = "wait 0 mark-" + (++marks);
        for (String l : lines) IN.send(l);
        IN.send(mark);
        // Fails with an AssertionError if the mark is not echoed within 20 s.
        await(from, l -> l.equals("> " + mark), 20_000L);
        synchronized (OUT) {
            return new ArrayList<>(OUT.subList(from, OUT.size()));
        }
    }

    /** Waits for a printed line from index {@code from} on that passes the test. */
    static String await(int from, java.util.function.Predicate<String> test, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            synchronized (OUT) {
                // Each round scans again from the start index, so a matching line printed before
                // the call also counts.
                for (int i = from; i < OUT.size(); i++) if (test.test(OUT.get(i))) return OUT.get(i);
            }
            Thread.sleep(20L);
        }
        throw new AssertionError("no such line printed within " + timeoutMs + " ms");
    }

    /** The plug-in the server loaded. */
    static Main plugin() {
        return plugin;
    }

    static Player player(String name) {
        return Bukkit.getPlayer(name);
    }

    static boolean printed(List<String> out, String text) {
        return out.stream().anyMatch(l -> l.contains(text));
    }

    /** Standard input made of queued lines; a read returns what one line holds, never waiting for more. */
    private static final class LineFeed extends InputStream {
        private final BlockingQueue<byte[]> lines = new LinkedBlockingQueue<>();
        private byte[] current = new byte[0];
        private int pos;

        void send(String line) {
            lines.add((line + "\n").getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public int read() {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) {
            // A zero-length read returns at once, as InputStream requires.
            if (len == 0) return 0;
            try {
                if (pos >= current.length) {
                    // Blocks until a line is sent; an interrupt ends the stream with -1.
                    current = lines.take();
                    pos = 0;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -1;
            }
            // Never reads past the end of the current line, so one read returns at most one line.
            int n = Math.min(len, current.length - pos);
            System.arraycopy(current, pos, b, off, n);
            pos += n;
            return n;
        }
    }
}
