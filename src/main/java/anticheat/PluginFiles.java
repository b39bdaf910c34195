package anticheat;

import com.alpha.novaac.Main;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Centralized file layout under the plugin's data folder. Migrates legacy root-level files.
 */
public final class PluginFiles {
    public static final String DATA_DIR = "data";

    public static final String LOGS_DIR = "logs";

    public static final String REPLAYS_DIR = "replays";


    private PluginFiles() {
    }

    public static File root(Main plugin) {
        return plugin.getDataFolder();
    }

    public static File data(Main plugin) {
        String dirName = (new StringBuilder()).append(new String(PluginFiles.decrypt(""), StandardCharsets.UTF_8)).toString();

        File dirName2 = (new File(plugin.getDataFolder(), dirName));
        if (!dirName2.exists()) {
            dirName2.mkdirs();
        }
        return dirName2;
    }

    public static File logs(Main plugin) {
        File dir;
        dir = new File(plugin.getDataFolder(), new String(PluginFiles.decrypt(""), StandardCharsets.UTF_8));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File replays(Main plugin) {
        String dirName = (new StringBuilder()).append(new String(PluginFiles.decrypt(""), StandardCharsets.UTF_8)).toString();

        File dirName2 = (new File(plugin.getDataFolder(), dirName));
        if (!dirName2.exists()) {
            dirName2.mkdirs();
        }
        return dirName2;
    }

    public static File dataFile(Main plugin, String name) {
        return new File(data(plugin), name);
    }

    public static File logFile(Main plugin, String name) {
        return new File(logs(plugin), name);
    }

    /** Move legacy files out of the plugin root into data/ and logs/. */
    public static void migrateRootClutter(Main plugin) {
        if (plugin == null || plugin.getDataFolder() == null) {
            return;
        }
        File root = plugin.getDataFolder();
        if (!root.isDirectory()) {
            return;
        }
        File data = data(plugin);
        File logs = logs(plugin);
        String[] dataFiles = {new String(PluginFiles.decrypt(""), StandardCharsets.UTF_8), new String(PluginFiles.decrypt(""), StandardCharsets.UTF_8), new String(PluginFiles.decrypt(""), StandardCharsets.UTF_8), new String(PluginFiles.decrypt(""), StandardCharsets.UTF_8), new String(PluginFiles.decrypt(""), StandardCharsets.UTF_8), new String(PluginFiles.decrypt(""), StandardCharsets.UTF_8), new String(PluginFiles.decrypt(""), StandardCharsets.UTF_8)};
        String[] logFiles = {new String(PluginFiles.decrypt(""), StandardCharsets.UTF_8), new String(PluginFiles.decrypt(""), StandardCharsets.UTF_8), new String(PluginFiles.decrypt(""), StandardCharsets.UTF_8)};
        for (String name : dataFiles) {
            moveFile(new File(root, name), new File(data, name));
        }
        for (String name : logFiles) {
            moveFile(new File(root, name), new File(logs, name));
        }
        File legacyDir = new File(root, new String(PluginFiles.decrypt(""), StandardCharsets.UTF_8));
        if (legacyDir.isDirectory()) {
            File target = new File(logs, new String(PluginFiles.decrypt(""), StandardCharsets.UTF_8));
            if (!target.exists()) {
                legacyDir.renameTo(target);
            }
        }
    }

    private static void moveFile(File from, File to) {
        if (from == null || !from.exists() || to == null) {
            return;
        }
        if (to.exists()) {
            from.delete();
            return;
        }
        Path target = to.toPath();
        try {
            Files.move(from.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ignored) {
            try {
                Files.copy(from.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
                from.delete();
            } catch (IOException ignored2) {
            }
        }
    }

    private static byte[] decrypt(String encoded) {
        byte[] data = java.util.Base64.getDecoder().decode(encoded);
        byte[] key = {(byte)0xBF, (byte)0x05, (byte)0xDF, (byte)0xAD, 0x57, 0x74, (byte)0xBC, (byte)0x05, 0x0A, (byte)0xB3, (byte)0xE4, (byte)0x92, 0x04, 0x6D, 0x4E, 0x07};
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        return data;
    }
}
