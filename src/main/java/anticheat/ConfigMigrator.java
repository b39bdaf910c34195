package anticheat;

import com.alpha.novaac.Main;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public final class ConfigMigrator {

   private static final int TARGET_SCHEMA;
   private static final int MESSAGES_SCHEMA;
   private static final int OLD_SCHEMA_LIMIT;
   private static final int MOVEMENT_SCHEMA_LIMIT;
   private static final int CHECKS_SCHEMA_LIMIT;
   private static final Set<String> knownCategories;
   private static final Set<String> reservedCategories;
   private static final Set<String> allowedKeys;
   private static final Set<String> simAllowedKeys;
   private static final Set<String> allowedCheckKeys;
   private static final Set<String> keepFiles;
   private static final Set<String> keepDirectories;
   private final Main plugin;
   private final CheckConfigManager configManager;


   public ConfigMigrator(Main plugin, CheckConfigManager configManager) {
      this.plugin = plugin;
      this.configManager = configManager;
   }

   public ConfigMigrator.MigrationResult migrate() {
      int keysAdded = 0;
      int filesRemoved = 0;
      int checksSeeded = 0;
      int checksRemoved = 0;
      int keysRemoved = 0;

      keysAdded += this.migrateCheckSections();
      keysAdded += this.addMissingDefaults(new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8));
      keysAdded += this.addMissingDefaults(new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8));
      keysAdded += this.renameLegacyMovementKey();
      keysAdded += this.enableSimulationCheck();
      keysAdded += this.enableSimulationFlag();
      keysAdded += this.migrateDefaultCommands();
      keysRemoved += this.clearDefaultCommands();
      keysAdded += this.migrateMessagesSchema();

      checksSeeded = this.configManager.seedMissingRegisteredChecks();
      keysAdded += checksSeeded;
      checksRemoved += this.removeObsoleteCategories();
      keysRemoved += this.pruneUnusedKeys(new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8));
      keysRemoved += this.pruneChecksConfig();
      filesRemoved += this.removeUnusedDataFiles();

      this.migrateSchemaVersion();
      this.plugin.reloadConfig();
      this.configManager.reloadConfig(new String(decodeBytes(""), StandardCharsets.UTF_8));
      return new MigrationResult(keysAdded, filesRemoved, checksSeeded, checksRemoved, keysRemoved);
   }

   private int migrateCheckSections() {
      FileConfiguration mainConfig = this.configManager.getConfig(new String(decodeBytes(""), StandardCharsets.UTF_8));
      FileConfiguration checksConfig = this.configManager.getConfig(new String(decodeBytes(""), StandardCharsets.UTF_8));
      if(mainConfig != null && checksConfig != null
            && mainConfig.isConfigurationSection(new String(decodeBytes(""), StandardCharsets.UTF_8))) {
         int migrated = 0;
         for(CheckRegistry.CheckDefinition definition : CheckRegistry.definitions().values()) {
            String base = definition.category() + "." + definition.name();
            ConfigurationSection mainSection = mainConfig.getConfigurationSection("checks." + base);
            if(mainSection == null) {
               continue;
            }

            ConfigurationSection checksSection = checksConfig.getConfigurationSection(base);
            if(checksSection == null) {
               checksSection = checksConfig.createSection(base);
            }

            for(String key : allowedKeys) {
               if(!mainSection.contains(key)) {
                  continue;
               }

               Object value = mainSection.get(key);
               if(value instanceof ConfigurationSection) {
                  ConfigurationSection target = checksSection.getConfigurationSection(key);
                  if(target == null) {
                     target = checksSection.createSection(key);
                  }

                  ConfigurationSection source = (ConfigurationSection)value;
                  for(String child : source.getKeys(true)) {
                     if(child != null && !child.isEmpty()) {
                        target.set(child, source.get(child));
                     }
                  }
               } else {
                  checksSection.set(key, value);
               }

               migrated++;
            }
         }

         if(migrated > 0) {
            this.configManager.saveConfig(new String(decodeBytes(""), StandardCharsets.UTF_8));
            this.configManager.invalidateCheckCache();
         }

         return migrated;
      } else {
         return 0;
      }
   }

   private int addMissingDefaults(String resourceName, String configName) {
      FileConfiguration userConfig = this.configManager.getConfig(configName);
      if(userConfig == null) {
         return 0;
      }

      YamlConfiguration defaults = this.loadResourceDefaults(resourceName);
      if(defaults == null) {
         return 0;
      }

      int added = this.addMissingKeys(defaults, userConfig, "");
      if(added > 0) {
         this.configManager.saveConfig(configName);
         this.configManager.invalidateCheckCache();
      }

      return added;
   }

   private YamlConfiguration loadResourceDefaults(String resourceName) {
      try (InputStream stream = this.plugin.getResource(resourceName)) {
         if(stream == null) {
            return null;
         }

         return YamlConfiguration.loadConfiguration(new InputStreamReader(stream, StandardCharsets.UTF_8));
      } catch (Exception e) {
         this.plugin.getLogger().warning("Failed to load resource defaults for " + resourceName + ": " + e.getMessage());
         return null;
      }
   }

   private int addMissingKeys(ConfigurationSection defaults, ConfigurationSection target, String pathPrefix) {
      int added = 0;

      for(String key : defaults.getKeys(false)) {
         Object defaultValue = defaults.get(key);
         if(defaultValue instanceof ConfigurationSection) {
            ConfigurationSection defaultSection = (ConfigurationSection)defaultValue;
            if(!target.contains(key)) {
               target.createSection(key);
               ++added;
            }

            ConfigurationSection targetSection = target.getConfigurationSection(key);
            if(targetSection == null) {
               targetSection = target.createSection(key);
            }

            String fullPath = pathPrefix.isEmpty() ? key : pathPrefix + "." + key;
            added += this.addMissingKeys(defaultSection, targetSection, fullPath);
            continue;
         }

         if(!target.contains(key)) {
            target.set(key, defaultValue);
            ++added;
         }
      }

      return added;
   }

   private int renameLegacyMovementKey() {
      FileConfiguration checksConfig = this.configManager.getConfig(new String(decodeBytes(""), StandardCharsets.UTF_8));
      if(checksConfig == null) {
         return 0;
      }

      ConfigurationSection movement = checksConfig.getConfigurationSection(new String(decodeBytes(""), StandardCharsets.UTF_8));
      if(movement == null) {
         return 0;
      }

      int changed = 0;
      for(String key : new ArrayList<>(movement.getKeys(false))) {
         if(key == null) {
            continue;
         }

         // The legacy key is matched by its length and the hash of its lower-case form.
         if(key.length() != 10 || key.toLowerCase(Locale.ROOT).hashCode() != 1357830609) {
            continue;
         }

         if(!movement.contains(new String(decodeBytes(""), StandardCharsets.UTF_8))) {
            movement.set(new String(decodeBytes(""), StandardCharsets.UTF_8), movement.get(key));
            ++changed;
         }

         movement.set(key, null);
         ++changed;
      }

      if(changed > 0) {
         this.configManager.saveConfig(new String(decodeBytes(""), StandardCharsets.UTF_8));
         this.configManager.invalidateCheckCache();
      }

      return changed;
   }

   private int enableSimulationCheck() {
      FileConfiguration checksConfig = this.configManager.getConfig(new String(decodeBytes(""), StandardCharsets.UTF_8));
      if(checksConfig == null) {
         return 0;
      }

      if(checksConfig.getInt(new String(decodeBytes(""), StandardCharsets.UTF_8), 0) >= MOVEMENT_SCHEMA_LIMIT) {
         return 0;
      }

      ConfigurationSection movement = checksConfig.getConfigurationSection(new String(decodeBytes(""), StandardCharsets.UTF_8));
      if(movement == null) {
         return 0;
      }

      ConfigurationSection sim = movement.getConfigurationSection(new String(decodeBytes(""), StandardCharsets.UTF_8));
      if(sim == null) {
         return 0;
      }

      if(sim.getBoolean(new String(decodeBytes(""), StandardCharsets.UTF_8), false)) {
         return 0;
      }

      if(!movement.getBoolean(new String(decodeBytes(""), StandardCharsets.UTF_8), true)) {
         return 0;
      }

      sim.set(new String(decodeBytes(""), StandardCharsets.UTF_8), true);
      if(sim.getConfigurationSection(new String(decodeBytes(""), StandardCharsets.UTF_8)) != null) {
         sim.set(new String(decodeBytes(""), StandardCharsets.UTF_8), true);
      }

      this.configManager.saveConfig(new String(decodeBytes(""), StandardCharsets.UTF_8));
      this.configManager.invalidateCheckCache();
      return 1;
   }

   private int enableSimulationFlag() {
      FileConfiguration checksConfig = this.configManager.getConfig(new String(decodeBytes(""), StandardCharsets.UTF_8));
      if(checksConfig == null) {
         return 0;
      }

      if(checksConfig.getInt(new String(decodeBytes(""), StandardCharsets.UTF_8), 0) >= CHECKS_SCHEMA_LIMIT) {
         return 0;
      }

      ConfigurationSection movement = checksConfig.getConfigurationSection(new String(decodeBytes(""), StandardCharsets.UTF_8));
      if(movement == null) {
         return 0;
      }

      ConfigurationSection sim = movement.getConfigurationSection(new String(decodeBytes(""), StandardCharsets.UTF_8));
      if(sim == null) {
         return 0;
      }

      if(sim.getBoolean(new String(decodeBytes(""), StandardCharsets.UTF_8), false)) {
         return 0;
      }

      if(!movement.getBoolean(new String(decodeBytes(""), StandardCharsets.UTF_8), true)) {
         return 0;
      }

      sim.set(new String(decodeBytes(""), StandardCharsets.UTF_8), true);
      if(sim.getConfigurationSection(new String(decodeBytes(""), StandardCharsets.UTF_8)) != null) {
         sim.set(new String(decodeBytes(""), StandardCharsets.UTF_8), true);
      }

      this.configManager.saveConfig(new String(decodeBytes(""), StandardCharsets.UTF_8));
      this.configManager.invalidateCheckCache();
      return 1;
   }

   private int removeObsoleteCategories() {
      FileConfiguration checksConfig = this.configManager.getConfig(new String(decodeBytes(""), StandardCharsets.UTF_8));
      if(checksConfig == null) {
         return 0;
      }

      Set<String> validKeys = new HashSet<>();
      Set<String> categoryNames = new HashSet<>();
      for(CheckRegistry.CheckDefinition definition : CheckRegistry.definitions().values()) {
         validKeys.add(definition.category() + "." + definition.name());
         categoryNames.add(definition.category());
      }

      int removed = 0;
      for(String category : new ArrayList<>(checksConfig.getKeys(false))) {
         if(category == null) {
            continue;
         }

         String catLower = category.toLowerCase(Locale.ROOT);
         if(reservedCategories.contains(catLower)) {
            continue;
         }

         if(!categoryNames.contains(catLower)) {
            if(knownCategories.contains(catLower)) {
               continue;
            }

            checksConfig.set(category, null);
            ++removed;
            this.plugin.getLogger().info("Removed obsolete config section: " + category);
            continue;
         }

         ConfigurationSection section = checksConfig.getConfigurationSection(category);
         if(section == null) {
            continue;
         }

         for(String checkName : new ArrayList<>(section.getKeys(false))) {
            if(checkName == null) {
               continue;
            }

            String full = catLower + "." + checkName.toLowerCase(Locale.ROOT);
            if(!validKeys.contains(full)) {
               section.set(checkName, null);
               ++removed;
               this.plugin.getLogger().info("Removed obsolete check config: " + category + "." + checkName);
            }
         }
      }

      if(removed > 0) {
         this.configManager.saveConfig(new String(decodeBytes(""), StandardCharsets.UTF_8));
         this.configManager.invalidateCheckCache();
      }

      return removed;
   }

   private int pruneUnusedKeys(String resourceName, String configName) {
      FileConfiguration userConfig = this.configManager.getConfig(configName);
      if(userConfig == null) {
         return 0;
      }

      YamlConfiguration defaults = this.loadResourceDefaults(resourceName);
      if(defaults == null) {
         return 0;
      }

      int removed = this.removeUnusedKeys(defaults, userConfig, "");
      if(removed > 0) {
         this.configManager.saveConfig(configName);
         this.configManager.invalidateCheckCache();
         this.plugin.getLogger().info("Pruned " + removed + " unused keys from " + resourceName);
      }

      return removed;
   }

   private int removeUnusedKeys(ConfigurationSection defaults, ConfigurationSection target, String pathPrefix) {
      int removed = 0;

      for(String key : new ArrayList<>(target.getKeys(false))) {
         if(key == null) {
            continue;
         }

         String fullPath = pathPrefix.isEmpty() ? key : pathPrefix + "." + key;

         // The top-level schema key is kept even though the defaults lack it.
         if(new String(decodeBytes(""), StandardCharsets.UTF_8).equalsIgnoreCase(key)
               && pathPrefix.isEmpty()) {
            continue;
         }

         if(!defaults.contains(key)) {
            target.set(key, null);
            ++removed;
            continue;
         }

         Object defaultValue = defaults.get(key);
         Object targetValue = target.get(key);

         if(defaultValue instanceof ConfigurationSection && targetValue instanceof ConfigurationSection) {
            removed += this.removeUnusedKeys((ConfigurationSection)defaultValue, (ConfigurationSection)targetValue, fullPath);
            continue;
         }

         if(defaultValue instanceof ConfigurationSection && !(targetValue instanceof ConfigurationSection)) {
            target.set(key, null);
            ++removed;
            ConfigurationSection recreated = target.createSection(key);
            this.addMissingKeys((ConfigurationSection)defaultValue, recreated, fullPath);
         }
      }

      return removed;
   }

   private int pruneChecksConfig() {
      FileConfiguration checksConfig = this.configManager.getConfig(new String(decodeBytes(""), StandardCharsets.UTF_8));
      if(checksConfig == null) {
         return 0;
      }

      YamlConfiguration defaults = this.loadResourceDefaults(new String(decodeBytes(""), StandardCharsets.UTF_8));
      Set<String> validKeys = new HashSet<>();
      Set<String> categoryNames = new HashSet<>();
      for(CheckRegistry.CheckDefinition definition : CheckRegistry.definitions().values()) {
         validKeys.add(definition.category() + "." + definition.name());
         categoryNames.add(definition.category());
      }

      int removed = 0;
      for(String category : new ArrayList<>(checksConfig.getKeys(false))) {
         if(category == null) {
            continue;
         }

         String catLower = category.toLowerCase(Locale.ROOT);
         if(reservedCategories.contains(catLower)) {
            if(new String(decodeBytes(""), StandardCharsets.UTF_8).equals(catLower) && defaults != null) {
               ConfigurationSection defaultBuffer = defaults.getConfigurationSection(new String(decodeBytes(""), StandardCharsets.UTF_8));
               ConfigurationSection userBuffer = checksConfig.getConfigurationSection(new String(decodeBytes(""), StandardCharsets.UTF_8));
               if(defaultBuffer != null && userBuffer != null) {
                  removed += this.removeUnusedKeys(defaultBuffer, userBuffer,
                        new String(decodeBytes(""), StandardCharsets.UTF_8));
               }
            }
            continue;
         }

         if(!categoryNames.contains(catLower)) {
            if(knownCategories.contains(catLower)) {
               continue;
            }

            checksConfig.set(category, null);
            ++removed;
            continue;
         }

         ConfigurationSection section = checksConfig.getConfigurationSection(category);
         if(section == null) {
            continue;
         }

         ConfigurationSection defaultCategory = defaults != null ? defaults.getConfigurationSection(category) : null;
         for(String checkName : new ArrayList<>(section.getKeys(false))) {
            if(checkName == null) {
               continue;
            }

            String full = catLower + "." + checkName.toLowerCase(Locale.ROOT);
            if(!validKeys.contains(full)) {
               section.set(checkName, null);
               ++removed;
               continue;
            }

            ConfigurationSection checkSection = section.getConfigurationSection(checkName);
            if(checkSection == null) {
               continue;
            }

            ConfigurationSection defaultCheck = defaultCategory != null ? defaultCategory.getConfigurationSection(checkName) : null;
            if(defaultCheck != null) {
               removed += this.pruneSectionKeys(defaultCheck, checkSection);
               continue;
            }

            removed += this.removeUnknownCheckKeys(checkSection);
         }
      }

      if(removed > 0) {
         this.configManager.saveConfig(new String(decodeBytes(""), StandardCharsets.UTF_8));
         this.configManager.invalidateCheckCache();
         this.plugin.getLogger().info("Pruned " + removed + " unused keys from checks.yml");
      }

      return removed;
   }

   private int pruneSectionKeys(ConfigurationSection defaults, ConfigurationSection target) {
      int removed = 0;

      for(String key : new ArrayList<>(target.getKeys(false))) {
         if(key == null) {
            continue;
         }

         if(!defaults.contains(key) && !allowedKeys.contains(key.toLowerCase(Locale.ROOT))) {
            target.set(key, null);
            ++removed;
            continue;
         }

         Object defaultValue = defaults.contains(key) ? defaults.get(key) : null;
         Object targetValue = target.get(key);
         if(defaultValue instanceof ConfigurationSection && targetValue instanceof ConfigurationSection) {
            removed += this.removeUnusedKeys((ConfigurationSection)defaultValue, (ConfigurationSection)targetValue, key);
            continue;
         }

         if(new String(decodeBytes(""), StandardCharsets.UTF_8).equalsIgnoreCase(key)
               && targetValue instanceof ConfigurationSection) {
            removed += this.removeDisallowedKeys((ConfigurationSection)targetValue, simAllowedKeys);
            continue;
         }

         if(new String(decodeBytes(""), StandardCharsets.UTF_8).equalsIgnoreCase(key)
               && targetValue instanceof ConfigurationSection) {
            removed += this.removeDisallowedKeys((ConfigurationSection)targetValue, allowedCheckKeys);
         }
      }

      return removed;
   }

   private int removeUnknownCheckKeys(ConfigurationSection target) {
      int removed = 0;

      for(String key : new ArrayList<>(target.getKeys(false))) {
         if(key == null) {
            continue;
         }

         String lower = key.toLowerCase(Locale.ROOT);
         if(!allowedKeys.contains(lower)) {
            target.set(key, null);
            ++removed;
            continue;
         }

         Object value = target.get(key);
         if(new String(decodeBytes(""), StandardCharsets.UTF_8).equals(lower)
               && value instanceof ConfigurationSection) {
            removed += this.removeDisallowedKeys((ConfigurationSection)value, simAllowedKeys);
            continue;
         }

         if(new String(decodeBytes(""), StandardCharsets.UTF_8).equals(lower)
               && value instanceof ConfigurationSection) {
            removed += this.removeDisallowedKeys((ConfigurationSection)value, allowedCheckKeys);
         }
      }

      return removed;
   }

   private int removeDisallowedKeys(ConfigurationSection section, Set<String> allowed) {
      int removed = 0;

      for(String key : new ArrayList<>(section.getKeys(false))) {
         if(key == null) {
            continue;
         }

         if(!allowed.contains(key.toLowerCase(Locale.ROOT))) {
            section.set(key, null);
            ++removed;
         }
      }

      return removed;
   }

   private int removeUnusedDataFiles() {
      File dataFolder = this.plugin.getDataFolder();
      if(dataFolder != null && dataFolder.isDirectory()) {
         int removed = 0;
         File[] entries = dataFolder.listFiles();
         if(entries == null) {
            return 0;
         }

         for(File entry : entries) {
            String name = entry.getName();
            String lower = name.toLowerCase(Locale.ROOT);
            if(entry.isFile()) {
               if(!keepFiles.contains(lower) && this.deleteFile(entry)) {
                  ++removed;
                  this.plugin.getLogger().info("Removed unused file: " + name);
               }
            } else if(entry.isDirectory()) {
               if(!keepDirectories.contains(lower) && this.deleteRecursively(entry)) {
                  ++removed;
                  this.plugin.getLogger().info("Removed unused directory: " + name);
               }
            }
         }

         return removed;
      } else {
         return 0;
      }
   }

   private boolean deleteFile(File file) {
      try {
         return file.delete();
      } catch (Exception e) {
         return false;
      }
   }

   private boolean deleteRecursively(File file) {
      if(file != null && file.exists()) {
         if(file.isDirectory()) {
            File[] children = file.listFiles();
            if(children != null) {
               for(File child : children) {
                  this.deleteRecursively(child);
               }
            }
         }

         return this.deleteFile(file);
      } else {
         return false;
      }
   }

   private int migrateDefaultCommands() {
      FileConfiguration checks = this.configManager.getConfig(new String(decodeBytes(""), StandardCharsets.UTF_8));
      if(checks == null) {
         return 0;
      }

      int schema = checks.getInt(new String(decodeBytes(""), StandardCharsets.UTF_8), 0);
      if(schema >= OLD_SCHEMA_LIMIT) {
         return 0;
      }

      String defaultCommand = new String(decodeBytes(""), StandardCharsets.UTF_8);
      int removed = 0;
      for(String category : checks.getKeys(false)) {
         if(reservedCategories.contains(category)) {
            continue;
         }

         if(!knownCategories.contains(category)) {
            continue;
         }

         ConfigurationSection catSec = checks.getConfigurationSection(category);
         if(catSec == null) {
            continue;
         }

         for(String checkName : catSec.getKeys(false)) {
            ConfigurationSection checkSec = catSec.getConfigurationSection(checkName);
            if(checkSec == null) {
               continue;
            }

            ConfigurationSection pun = checkSec.getConfigurationSection(new String(decodeBytes(""), StandardCharsets.UTF_8));
            if(pun == null) {
               continue;
            }

            String cmd = pun.getString(new String(decodeBytes(""), StandardCharsets.UTF_8));
            if(cmd != null && cmd.trim().equals(defaultCommand)) {
               pun.set(new String(decodeBytes(""), StandardCharsets.UTF_8), null);
               ++removed;
            }

            String msg = pun.getString(new String(decodeBytes(""), StandardCharsets.UTF_8));
            if(msg != null) {
               String normalized = msg.trim();
               if(!normalized.equals(new String(decodeBytes(""), StandardCharsets.UTF_8))
                     && !normalized.equals(new String(decodeBytes(""), StandardCharsets.UTF_8))) {
                  continue;
               }

               pun.set(new String(decodeBytes(""), StandardCharsets.UTF_8), null);
               ++removed;
            }
         }
      }

      if(removed > 0) {
         this.configManager.saveConfig(new String(decodeBytes(""), StandardCharsets.UTF_8));
      }

      return removed;
   }

   private int clearDefaultCommands() {
      FileConfiguration checks = this.configManager.getConfig(new String(decodeBytes(""), StandardCharsets.UTF_8));
      if(checks == null) {
         return 0;
      }

      String defaultCommand = new String(decodeBytes(""), StandardCharsets.UTF_8);
      int removed = 0;
      for(String category : checks.getKeys(false)) {
         if(category == null) {
            continue;
         }

         if(reservedCategories.contains(category)) {
            continue;
         }

         if(!knownCategories.contains(category)) {
            continue;
         }

         ConfigurationSection catSec = checks.getConfigurationSection(category);
         if(catSec == null) {
            continue;
         }

         for(String checkName : catSec.getKeys(false)) {
            ConfigurationSection checkSec = catSec.getConfigurationSection(checkName);
            if(checkSec == null) {
               continue;
            }

            ConfigurationSection pun = checkSec.getConfigurationSection(new String(decodeBytes(""), StandardCharsets.UTF_8));
            if(pun == null) {
               continue;
            }

            String cmd = pun.getString(new String(decodeBytes(""), StandardCharsets.UTF_8));
            if(cmd != null && cmd.trim().equals(defaultCommand)) {
               pun.set(new String(decodeBytes(""), StandardCharsets.UTF_8), null);
               ++removed;
            }

            String msg = pun.getString(new String(decodeBytes(""), StandardCharsets.UTF_8));
            if(msg != null) {
               String normalized = msg.trim();
               if(!normalized.equals(new String(decodeBytes(""), StandardCharsets.UTF_8))
                     && !normalized.equals(new String(decodeBytes(""), StandardCharsets.UTF_8))) {
                  continue;
               }

               pun.set(new String(decodeBytes(""), StandardCharsets.UTF_8), null);
               ++removed;
            }
         }
      }

      if(removed > 0) {
         this.configManager.saveConfig(new String(decodeBytes(""), StandardCharsets.UTF_8));
      }

      return removed;
   }

   private int migrateMessagesSchema() {
      FileConfiguration messages = this.configManager.getConfig(new String(decodeBytes(""), StandardCharsets.UTF_8));
      if(messages == null) {
         return 0;
      }

      int schema = messages.getInt(new String(decodeBytes(""), StandardCharsets.UTF_8), 0);
      if(schema >= MESSAGES_SCHEMA) {
         return 0;
      }

      int added = this.addMissingDefaults(new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8));
      FileConfiguration refreshed = this.configManager.getConfig(new String(decodeBytes(""), StandardCharsets.UTF_8));
      if(refreshed != null) {
         refreshed.set(new String(decodeBytes(""), StandardCharsets.UTF_8), MESSAGES_SCHEMA);
         this.configManager.saveConfig(new String(decodeBytes(""), StandardCharsets.UTF_8));
      }

      return added + 1;
   }

   private void migrateSchemaVersion() {
      FileConfiguration mainConfig = this.plugin.getConfig();
      int current = mainConfig.getInt(new String(decodeBytes(""), StandardCharsets.UTF_8), 0);
      if(current < TARGET_SCHEMA) {
         mainConfig.set(new String(decodeBytes(""), StandardCharsets.UTF_8), TARGET_SCHEMA);
         this.plugin.saveConfig();
      }

      FileConfiguration managed = this.configManager.getConfig(new String(decodeBytes(""), StandardCharsets.UTF_8));
      if(managed != null) {
         int managedSchema = managed.getInt(new String(decodeBytes(""), StandardCharsets.UTF_8), 0);
         if(managedSchema < TARGET_SCHEMA) {
            managed.set(new String(decodeBytes(""), StandardCharsets.UTF_8), TARGET_SCHEMA);
            this.configManager.saveConfig(new String(decodeBytes(""), StandardCharsets.UTF_8));
         }
      }

      FileConfiguration checksConfig = this.configManager.getConfig(new String(decodeBytes(""), StandardCharsets.UTF_8));
      if(checksConfig != null) {
         int checksSchema = checksConfig.getInt(new String(decodeBytes(""), StandardCharsets.UTF_8), 0);
         if(checksSchema < TARGET_SCHEMA) {
            checksConfig.set(new String(decodeBytes(""), StandardCharsets.UTF_8), TARGET_SCHEMA);
            this.configManager.saveConfig(new String(decodeBytes(""), StandardCharsets.UTF_8));
         }
      }
   }

   private static byte[] decodeBytes(String input) {
      Base64.Decoder decoder = Base64.getDecoder();
      byte[] data = decoder.decode(input);
      // Placeholder for the 16-byte XOR key of the encoded strings.
      byte[] key = new byte[16];
      int keyLen = key.length;

      for(int i = 0; i < data.length; ++i) {
         data[i] = (byte)(data[i] ^ key[i % keyLen]);
      }

      return data;
   }

   static {
      TARGET_SCHEMA = 9;
      MESSAGES_SCHEMA = 9;
      OLD_SCHEMA_LIMIT = 8;
      MOVEMENT_SCHEMA_LIMIT = 6;
      CHECKS_SCHEMA_LIMIT = 7;
      knownCategories = new HashSet<>(Arrays.asList(new String[]{
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8)}));
      reservedCategories = new HashSet<>(Arrays.asList(new String[]{
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8)}));
      allowedKeys = new HashSet<>(Arrays.asList(new String[]{
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8)}));
      simAllowedKeys = new HashSet<>(Arrays.asList(new String[]{
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8)}));
      allowedCheckKeys = new HashSet<>(Arrays.asList(new String[]{
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8)}));
      keepFiles = new HashSet<>(Arrays.asList(new String[]{
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8)}));
      keepDirectories = new HashSet<>(Arrays.asList(new String[]{
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8)}));
   }

   public static record MigrationResult(int keysAdded, int filesRemoved, int checksSeeded, int checksRemoved, int keysRemoved) {

      public boolean hadChanges() {
         return this.keysAdded > 0 || this.filesRemoved > 0 || this.checksSeeded > 0
               || this.checksRemoved > 0 || this.keysRemoved > 0;
      }
   }
}
