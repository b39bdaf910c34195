package anticheat;

import com.alpha.novaac.Main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class UpdateChecker {
    private static final String versionUrl = new String(decode(""), StandardCharsets.UTF_8);
    private static final String downloadUrl = new String(decode(""), StandardCharsets.UTF_8);
    private static final Pattern versionPattern = Pattern.compile(new String(decode(""), StandardCharsets.UTF_8));
    private final Main plugin;
    private volatile boolean updateAvailable;
    private volatile boolean checkFinished;
    private volatile String latestVersion = Main.VERSION;

    public UpdateChecker(Main plugin) {
        this.plugin = plugin;
    }

    public boolean isUpdateAvailable() {
        return this.updateAvailable;
    }

    public boolean isCheckFinished() {
        return this.checkFinished;
    }

    public String getLatestVersion() {
        return this.latestVersion;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void start() {
        // check once on startup
        this.runCheck();
        // then re-check periodically
        FoliaScheduler.runAsyncTimer(this.plugin, this::fetchLatestVersion, 432000L, 432000L);
    }

    public void runCheck() {
        FoliaScheduler.runAsync(this.plugin, this::fetchLatestVersion);
    }

    private void fetchLatestVersion() {
        try {
            String versionData = this.fetchRawVersion();
            String fetchedVersion = this.parseVersion(versionData);

            if (fetchedVersion == null || fetchedVersion.isEmpty()) {
                this.checkFinished = true;
                return;
            }

            this.latestVersion = fetchedVersion;
            this.updateAvailable = this.compareVersions(fetchedVersion, Main.VERSION) > 0;
            this.checkFinished = true;

            if (this.updateAvailable) {
                this.plugin.getLogger().info("A new NovaAC version is available: " + this.latestVersion + " (current " + Main.VERSION + ")");
                this.notifyOnlinePlayers();
            }
        } catch (Exception e) {
            this.checkFinished = true;
            this.plugin.getLogger().warning("Unable to check for NovaAC updates: " + e.getMessage());
        }
    }

    public void notifyIfNeeded(Player player) {
        if (player.isOnline() && (player.isOp() || player.hasPermission(new String(decode(""), StandardCharsets.UTF_8)))) {
            if (this.checkFinished && this.updateAvailable) {
                String divider = new String(decode(""), StandardCharsets.UTF_8);
                String title = new String(decode(""), StandardCharsets.UTF_8);
                String subtitle = "§7Version §f" + this.latestVersion + " §7is available";
                player.sendTitle(title, subtitle, 10, 80, 20);
                player.sendMessage(new String(decode(""), StandardCharsets.UTF_8));
                player.sendMessage(divider);
                player.sendMessage(this.plugin.getGradientPrefix() + " §8» §cNew version available: §f" + this.latestVersion + " §7(current " + Main.VERSION + ")");

                TextComponent message = new TextComponent(this.plugin.getGradientPrefix() + " §8» §eClick here to download the latest version");
                message.setColor(ChatColor.YELLOW);
                message.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, this.getDownloadUrl()));
                message.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Content[]{new Text(new String(decode(""), StandardCharsets.UTF_8))}));
                player.spigot().sendMessage(message);

                player.sendMessage(divider);
                player.sendMessage(new String(decode(""), StandardCharsets.UTF_8));
                this.plugin.playNotificationSound(player);
            }
        }
    }

    private void notifyOnlinePlayers() {
        FoliaScheduler.run(this.plugin, () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                this.notifyIfNeeded(player);
            }
        });
    }

    private String fetchRawVersion() throws Exception {
        HttpURLConnection connection = (HttpURLConnection)new URL(versionUrl).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        connection.setRequestMethod(new String(decode(""), StandardCharsets.UTF_8));
        connection.setRequestProperty(new String(decode(""), StandardCharsets.UTF_8), "NovaAC/" + Main.VERSION);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder content = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line.trim());
            }
            String string = content.toString();
            return string;
        } finally {
            connection.disconnect();
        }
    }

    private String parseVersion(String data) {
        Matcher matcher = versionPattern.matcher(data);
        return matcher.find() ? matcher.group(1) : null;
    }

    private int compareVersions(String remote, String local) {
        int[] remoteParts = this.parseVersionParts(remote);
        int[] localParts = this.parseVersionParts(local);
        int length = Math.max(remoteParts.length, localParts.length);

        for (int i = 0; i < length; ++i) {
            int remotePart = i < remoteParts.length ? remoteParts[i] : 0;
            int localPart = i < localParts.length ? localParts[i] : 0;
            if (remotePart != localPart) {
                return Integer.compare(remotePart, localPart);
            }
        }

        return 0;
    }

    private int[] parseVersionParts(String version) {
        String normalized = version.replaceAll(new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8));
        String[] tokens = normalized.split(new String(decode(""), StandardCharsets.UTF_8));
        int[] parts = new int[tokens.length];

        for (int i = 0; i < tokens.length; ++i) {
            try {
                int index = i;
                parts[index] = Integer.parseInt(tokens[i]);
                continue;
            } catch (NumberFormatException ignored) {
                int idx = i;
                parts[idx] = 0;
            }
        }

        return parts;
    }

    private static byte[] decode(String s) {
        byte[] b = Base64.getDecoder().decode(s);
        byte[] k = new byte[] { 69, (byte) 214, (byte) 215, 57, (byte) 196, (byte) 229, (byte) 251, 111, 65, 112, (byte) 218, 81, 52, (byte) 209, (byte) 130, 89 };
        for (int i = 0; i < b.length; i++) b[i] ^= k[i % k.length];
        return b;
    }
}
