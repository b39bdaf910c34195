/*
 * Starts the shared test server with an op named Admin and a player named Steve, then runs an HTTP
 * listener on a free local port that records the path and body of each request it receives. Each
 * test points the plugin's staff and bans webhook settings at paths on that listener through
 * setUrls, makes the Discord manager send, and waits on the queue for what arrived. The queue and
 * URLs are static and shared, so each test clears the queue and sets both URLs itself before
 * sending.
 */
package anticheat;

import static anticheat.StaffTestServer.player;
import static anticheat.StaffTestServer.plugin;
import static anticheat.StaffTestServer.run;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Webhook posts reach a listener on this machine with the fields they carry. */
class DiscordAlertSenderTest {

    /**
     * The listener's handler adds entries and the test thread polls them, so a blocking queue
     * carries them across; each entry is "<path> <body>".
     */
    private static final BlockingQueue<String> BODIES = new LinkedBlockingQueue<>();
    private static HttpServer listener;
    /**
     * Has no trailing slash, so tests append paths such as "/alerts" and "/bans".
     */
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        StaffTestServer.start();
        // These names are what player(...) looks up in the tests below.
        run("join Admin op", "join Steve");
        // Port 0 lets the system choose a free port; a backlog of 0 takes the system default.
        listener = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context at "/" receives every path, so alert and ban posts land here alike and are
        // told apart only by the recorded path.
        listener.createContext("/", exchange -> {
            // Path and UTF-8 body are joined by one space, which is the shape the startsWith
            // assertions match.
            BODIES.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends 204 with no response body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        listener.start();
        // The real port is only known once the server is bound, so it is read back here.
        base = "http://127.0.0.1:" + listener.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        listener.stop(0);
        // Blanks both URLs so the plugin is left with no webhook set once this class is done.
        setUrls("", "");
    }

    /**
     * Writes both keys into the live config and then reloads the manager so it reads the new
     * values; an empty string means no webhook for that channel.
     */
    private static void setUrls(String staff, String bans) {
        plugin().getConfig().set("discord.channels.staff_webhook_url", staff);
        plugin().getConfig().set("discord.channels.staff_bans_webhook_url", bans);
        plugin().getDiscordManager().reload();
    }

    @Test
    void alertCarriesItsFields() throws Exception {
        BODIES.clear();
        setUrls(base + "/alerts", "");
        // The reason holds double quotes so the test can check that they are escaped in the JSON
        // body.
        plugin().getDiscordManager().sendAlert(player("Steve"), "Speed", "moved \"too\" fast", 7, 0.85);
        // Waits up to ten seconds for a post; on timeout poll returns null, which assertNotNull
        // catches.
        String body = BODIES.poll(10, TimeUnit.SECONDS);
        assertNotNull(body);
        assertTrue(body.startsWith("/alerts {"), body);
        // The numbers are expected as quoted strings ("7", "0.85"), and the last part is the text
        // moved \"too\" fast, with the inner quotes backslash-escaped.
        for (String part : new String[] {"\"Steve\"", "\"Speed\"", "\"7\"", "\"0.85\"", "moved \\\"too\\\" fast"}) {
            assertTrue(body.contains(part), part + " in " + body);
        }
    }

    @Test
    void staffBanLogGoesToTheBansWebhook() throws Exception {
        BODIES.clear();
        setUrls(base + "/alerts", base + "/bans");
        // The last argument, 168, is expected to appear in the body as "168h".
        plugin().getDiscordManager().sendStaffBanLog(player("Admin"), "Steve", "TEMPBAN", "KillAura", 168);
        String body = BODIES.poll(10, TimeUnit.SECONDS);
        assertNotNull(body);
        // The "/bans" path shows the ban log used the bans URL even though the staff URL was also
        // set.
        assertTrue(body.startsWith("/bans {") && body.contains("\"Admin\"") && body.contains("\"KillAura\"")
                && body.contains("\"168h\""), body);
    }

    @Test
    void emptyUrlSendsNothing() throws Exception {
        BODIES.clear();
        setUrls("", "");
        plugin().getDiscordManager().sendAlert(player("Steve"), "Speed", "x", 1, 0.5);
        plugin().getDiscordManager().sendStaffBanLog(player("Admin"), "Steve", "KICK", "x", 0);
        // Neither call may post anything within 1.5 s; an empty queue then returns null.
        assertNull(BODIES.poll(1500, TimeUnit.MILLISECONDS));
    }
}
