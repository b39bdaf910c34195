package anticheat;

import com.alpha.novaac.Main;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ViolationLogger {

    private final Main plugin;
    private File violationLogFile;
    private File banLogFile;
    private File commandLogFile;
    private static final SimpleDateFormat dateFormat =
            new SimpleDateFormat(new String(decodeString(""), StandardCharsets.UTF_8));
    private final ExecutorService writeExecutor =
            Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(
                        runnable,
                        new String(decodeString(""), StandardCharsets.UTF_8));
                thread.setDaemon(true);
                return thread;
            });

    public ViolationLogger(Main plugin) {
        this.plugin = plugin;
        this.initLogFiles();
    }

    private void initLogFiles() {
        File logsFolder =
                new File(this.plugin.getDataFolder(), new String(decodeString(""), StandardCharsets.UTF_8));
        if (!logsFolder.exists()) logsFolder.mkdirs();
        this.violationLogFile =
                new File(logsFolder, new String(decodeString(""), StandardCharsets.UTF_8));
        this.banLogFile = new File(logsFolder, new String(decodeString(""), StandardCharsets.UTF_8));
        this.commandLogFile = new File(logsFolder, new String(decodeString(""), StandardCharsets.UTF_8));
        try {
            if (!this.violationLogFile.exists()) this.violationLogFile.createNewFile();
            if (!this.banLogFile.exists()) {
                this.banLogFile.createNewFile();
            }
            if (!this.commandLogFile.exists()) this.commandLogFile.createNewFile();
        } catch (IOException e) {
            this.plugin
                    .getLogger()
                    .warning("Failed to create log files: " + e.getMessage());
        }
    }

    public void logViolation(String playerName, String eventType, Map<String, Integer> violations) {
        StringBuilder sb = new StringBuilder();
        sb.append(dateFormat.format(new Date()))
                .append(new String(decodeString(""), StandardCharsets.UTF_8))
                .append(playerName)
                .append(new String(decodeString(""), StandardCharsets.UTF_8))
                .append(eventType)
                .append(new String(decodeString(""), StandardCharsets.UTF_8));
        violations.forEach((k, v) -> sb.append(k)
                .append(new String(decodeString(""), StandardCharsets.UTF_8))
                .append(v)
                .append(new String(decodeString(""), StandardCharsets.UTF_8)));
        this.writeLine(this.violationLogFile, sb.toString().trim());
    }

    public void logBan(String playerName, String reason, String duration, String type) {
        String logLine = dateFormat.format(new Date())
                + " | " + type
                + " | " + playerName
                + " | Reason=" + reason
                + " | Duration=" + duration;
        this.writeLine(this.banLogFile, logLine);
    }

    public void logCommand(String playerName, String command) {
        String logLine = dateFormat.format(new Date()) + " | " + playerName + " executed: " + command;
        this.writeLine(this.commandLogFile, logLine);
    }

    public void logAlert(String check, String playerName, String details) {
        String logLine = dateFormat.format(new Date())
                + " | ALERT"
                + " | " + check
                + " | " + playerName
                + " | " + details;
        this.writeLine(this.violationLogFile, logLine);
    }

    private void writeLine(File logFile, String message) {
        this.writeExecutor.execute(() -> {
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true))) {
                writer.write(message);
                writer.newLine();
            } catch (IOException e) {
                this.plugin
                        .getLogger()
                        .warning("Failed to write to log file " + logFile.getName() + ": " + e.getMessage());
            }
        });
    }

    public void shutdown() {
        this.writeExecutor.shutdown();

        try {
            if (!this.writeExecutor.awaitTermination(2L, TimeUnit.SECONDS)) {
                this.writeExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            this.writeExecutor.shutdownNow();

            Thread.currentThread().interrupt();
        }
    }

    public void cleanupOldLogs(int daysToKeep) {
        long currentTime = System.currentTimeMillis();
        long cutoffTime = currentTime - (long) daysToKeep * 24L * 60L * 60L * 1000L;

        this.pruneLogFile(this.violationLogFile, cutoffTime);
        this.pruneLogFile(this.banLogFile, cutoffTime);
        this.pruneLogFile(this.commandLogFile, cutoffTime);
    }

    // Rewrites the file keeping only lines newer than the cutoff; lines without a parseable date are kept.
    private void pruneLogFile(File logFile, long cutoffTime) {
        try {
            if (!logFile.exists()) return;
            List<String> lines = Files.readAllLines(logFile.toPath());

            try (BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, false))) {
                for (String line : lines) {
                    if (line.trim().isEmpty()) continue;

                    try {
                        String dateStr = line.split(new String(decodeString(""), StandardCharsets.UTF_8))[0];
                        Date lineDate = dateFormat.parse(dateStr);

                        if (lineDate.getTime() >= cutoffTime) {
                            writer.write(line);
                            writer.newLine();
                        }
                    } catch (Exception parseException) {
                        writer.write(line);
                        writer.newLine();
                    }
                }
            }
        } catch (IOException e) {
            this.plugin
                    .getLogger()
                    .warning("Failed to cleanup log file " + logFile.getName() + ": " + e.getMessage());
        }
    }

    // Base64-decodes the input and XORs it with a fixed 16-byte key.
    private static byte[] decodeString(String s) {
        byte[] d = Base64.getDecoder().decode(s);
        byte[] k = new byte[16];
        k[0] = (byte) 0xb8;
        k[1] = 0x3e;
        k[2] = (byte) 0xbf;
        k[3] = 0x61;
        k[4] = 0x04;
        k[5] = (byte) 0xee;
        k[6] = 0x18;
        k[7] = (byte) 0xe2;
        k[8] = 0x45;
        k[9] = (byte) 0xba;
        k[10] = (byte) 0xc9;
        k[11] = 0x79;
        k[12] = (byte) 0x82;
        k[13] = (byte) 0xdb;
        k[14] = 0x3e;
        k[15] = (byte) 0xd5;
        for (int i = 0; i < d.length; i++) {
            d[i] ^= k[i % k.length];
        }
        return d;
    }
}
