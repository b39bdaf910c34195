package anticheat;

import com.alpha.novaac.Main;

import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class IntegrityGuard {
   private final Main plugin;
   private final AtomicBoolean tamperFlag = new AtomicBoolean(false);
   private final byte[] key;
   private final SecureRandom random;
   private final AtomicInteger errorCount = new AtomicInteger(0);
   private volatile long checksum = -7046029254386353131L;
   private static final int CHECK_INTERVAL = 100;
   private static final int IV_LENGTH = 12;
   private static final int TAG_LENGTH_BITS = 128;
   private static final String TRANSFORMATION = new String(decodeXor(""), StandardCharsets.UTF_8);
   private static final String PREFIX = new String(decodeXor(""), StandardCharsets.UTF_8);
   private int checkCounter = 0;
   private static final long INITIAL_CHECKSUM = -7046029254386353131L;

   public IntegrityGuard(Main plugin) {
      this.plugin = plugin;
      this.random = new SecureRandom();
      this.key = this.generateKey();
      this.start();
   }

   private byte[] generateKey() {
      byte[] k = new byte[32];
      random.nextBytes(k);
      return k;
   }

   private void start() {
      this.scheduleChecks();
   }

   public String encryptString(String plainText) {
      try {
         byte[] iv = new byte[12];
         this.random.nextBytes(iv);
         Cipher cipher = Cipher.getInstance(TRANSFORMATION);
         SecretKeySpec keySpec = new SecretKeySpec(this.key, new String(decodeXor(""), StandardCharsets.UTF_8));
         cipher.init(1, keySpec, new GCMParameterSpec(128, iv));
         byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
         // Output layout: IV followed by the ciphertext
         byte[] buffer = new byte[iv.length + cipherText.length];
         System.arraycopy(iv, 0, buffer, 0, iv.length);
         System.arraycopy(cipherText, 0, buffer, iv.length, cipherText.length);
         return "gcm:" + Base64.getEncoder().encodeToString(buffer);
      } catch (Exception var7) {
         this.triggerSecurityBreach(new String(decodeXor(""), StandardCharsets.UTF_8));
         return null;
      }
   }

   public String decryptString(String cipherText) {
      try {
         if (cipherText != null && cipherText.startsWith(PREFIX)) {
            byte[] fullMessage = Base64.getDecoder().decode(cipherText.substring(PREFIX.length()));
            if (fullMessage.length <= 12) {
               this.triggerSecurityBreach(new String(decodeXor(""), StandardCharsets.UTF_8));
               return null;
            } else {
               byte[] iv = new byte[12];
               byte[] encrypted = new byte[fullMessage.length - 12];
               System.arraycopy(fullMessage, 0, iv, 0, iv.length);
               System.arraycopy(fullMessage, iv.length, encrypted, 0, encrypted.length);
               Cipher cipher = Cipher.getInstance(TRANSFORMATION);
               SecretKeySpec keySpec = new SecretKeySpec(this.key, new String(decodeXor(""), StandardCharsets.UTF_8));
               cipher.init(2, keySpec, new GCMParameterSpec(128, iv));
               byte[] plain = cipher.doFinal(encrypted);
               return new String(plain, StandardCharsets.UTF_8);
            }
         } else {
            this.triggerSecurityBreach(new String(decodeXor(""), StandardCharsets.UTF_8));
            return null;
         }
      } catch (Exception var7) {
         this.triggerSecurityBreach(new String(decodeXor(""), StandardCharsets.UTF_8));
         return null;
      }
   }

   public void performRuntimeCheck() {
      ++this.checkCounter;
      // Full checks only run on every 100th call
      if (this.checkCounter % 100 != 0) {
         return;
      }
      this.verifyChecksum();
      this.checkDebugAgent();
   }

   private void checkDebugAgent() {
      if (ManagementFactory.getRuntimeMXBean().getInputArguments().toString().contains(new String(decodeXor(""), StandardCharsets.UTF_8))) {
         this.triggerSecurityBreach(new String(decodeXor(""), StandardCharsets.UTF_8));
      }
   }

   public void verifyEnvironment() {
      try {
         String javaVersion = System.getProperty(new String(decodeXor(""), StandardCharsets.UTF_8));
         if (javaVersion == null || javaVersion.isEmpty()) {
            this.triggerSecurityBreach(new String(decodeXor(""), StandardCharsets.UTF_8));
         }

         String osName = System.getProperty(new String(decodeXor(""), StandardCharsets.UTF_8));
         if (osName == null || osName.isEmpty()) {
            this.triggerSecurityBreach(new String(decodeXor(""), StandardCharsets.UTF_8));
         }

         if (System.getProperty(new String(decodeXor(""), StandardCharsets.UTF_8)) == null) {
            this.triggerSecurityBreach(new String(decodeXor(""), StandardCharsets.UTF_8));
         }
      } catch (SecurityException var4) {
         this.triggerSecurityBreach(new String(decodeXor(""), StandardCharsets.UTF_8));
      }
   }

   private void scheduleChecks() {
      FoliaScheduler.runAsyncTimer(this.plugin, () -> {
         try {
            this.performRuntimeCheck();
         } catch (Exception var2) {
            this.recordError();
         }
      }, 20L, 20L);
   }

   private void recordError() {
      this.errorCount.incrementAndGet();
   }

   public void triggerSecurityBreach(String reason) {
      // Only the first breach is reported
      if (this.tamperFlag.compareAndSet(false, true)) {
         this.plugin.getLogger().warning("[NovaAC] Integrity warning: " + this.hashReason(reason));
      }
   }

   // Logs only a hash of the reason, not the reason itself
   private String hashReason(String reason) {
      long h = 1515138075L;
      char[] chars = reason.toCharArray();

      for (char c : chars) {
         h = (h << 5) - h + (long)c;
      }

      return Long.toHexString(h);
   }

   private void flagTampering() {
      this.tamperFlag.set(true);
   }

   public boolean isTamperingDetected() {
      if (this.checksum != INITIAL_CHECKSUM) {
         this.tamperFlag.set(true);
         return true;
      }

      return this.tamperFlag.get();
   }

   private boolean verifyChecksum() {
      long expected = -7046029254386353131L;
      long actual = this.checksum;
      long diff = expected ^ actual;
      if (diff != 0L) {
         this.tamperFlag.set(true);
         return false;
      } else {
         return true;
      }
   }

   public byte[] obfuscateData(byte[] data, long seed) {
      byte[] result = new byte[data.length];
      SecureRandom sr = new SecureRandom(
         new byte[]{
            (byte)(seed >> 56), (byte)(seed >> 48), (byte)(seed >> 40), (byte)(seed >> 32), (byte)(seed >> 24), (byte)(seed >> 16), (byte)(seed >> 8), (byte)seed
         }
      );

      for (int i = 0; i < data.length; i++) {
         result[i] = (byte)(data[i] ^ sr.nextInt(256));
      }

      return result;
   }

   public void verifyCallStack() {
      this.verifyChecksum();
   }

   // Decodes Base64 and XORs it with a fixed 16-byte mask
   private static byte[] decodeXor(String b64) {
      byte[] data = Base64.getDecoder().decode(b64);
      byte[] key = new byte[]{
         -110, -117, 34, -128, 54, -16, -73, 77, 116, 40, 70, 18, 99, 91, 4, 51
      };

      for (int i = 0; i < data.length; i++) {
         data[i] = (byte)(data[i] ^ key[i % key.length]);
      }

      return data;
   }
}
