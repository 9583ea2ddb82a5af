/*
 * Checks the Modrinth version API on a schedule for a newer build of the running plugin that
 * matches this server's Minecraft version and loader. When downloads are allowed, it stages that
 * build in the server update folder for the next restart. reload rewrites updates.yml, clamps the
 * settings and starts one daemon worker that runs check with a fresh generation flag. close sets
 * that flag and interrupts the worker, so a check left over from an earlier reload stops quietly.
 * check picks a plan through UpdatePlan.select, optionally backs up the current jar, and leaves
 * download and verification to UpdateDownload.stage.
 */
package fr.brilerio.update;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipFile;

import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class AutoUpdater implements AutoCloseable {
  private final JavaPlugin plugin;
  private final Path currentJar;
  private final String loader;
  private ScheduledExecutorService worker;
  /**
   * Points at the flag of the generation scheduled most recently, so close always cancels the live
   * worker; the initial object belongs to no worker.
   */
  private AtomicBoolean cancelled = new AtomicBoolean(true);

  public AutoUpdater(JavaPlugin plugin, File currentJar, String loader) {
    this.plugin = plugin;
    this.currentJar = currentJar.toPath().toAbsolutePath();
    this.loader = loader;
    // Construction starts the worker at once, so the data folder and server must already be usable
    // here.
    reload();
  }

  public void reload() {
    // Closing first guarantees at most one worker and flags the previous generation before a new
    // flag exists; an early return below leaves updates off.
    close();
    try {
      var file = new File(plugin.getDataFolder(), "updates.yml");
      var config = YamlConfiguration.loadConfiguration(file);
      config.options().header("""
        BrileRio automatic updates from its official Modrinth project only.
        A matching Minecraft version AND edition are required. SHA-512 and JAR metadata are checked.
        Updates are staged in the server update folder and installed on NEXT server restart.
        The server is never automatically restarted. Existing configurations are preserved.
        FR: auto-download: false = informer seulement ; enabled: false = tout désactiver.
        Bukkit: /bh reload applies changes. Folia: restart after changing this file.
        An already staged update remains staged when disabling: remove it from plugins/update/ if unwanted.""");
      config.addDefault("enabled", true);
      config.addDefault("auto-download", true);
      config.addDefault("check-on-startup", true);
      config.addDefault("startup-delay-seconds", 60);
      config.addDefault("interval-minutes", 360);
      config.addDefault("allowed-channels", loader.equals("folia") ? List.of("alpha")
          : List.of("release", "beta"));
      config.addDefault("backup-current-jar", true);
      config.addDefault("max-backups", 3);
      config.addDefault("max-download-mib", 32);
      // Writes missing keys back without touching values already set, so the file on disk lists
      // every option after the first run.
      config.options().copyDefaults(true);
      config.save(file);
      if (!config.getBoolean("enabled"))
        return;
      // Unknown names are dropped rather than rejected, e.g. [release, nightly] becomes {release}.
      var channels = new HashSet<>(config.getStringList("allowed-channels"));
      channels.retainAll(Set.of("release", "beta", "alpha"));
      if (channels.isEmpty()) {
        plugin.getLogger().warning("Update checks disabled: allowed-channels is empty or invalid.");
        return;
      }
      // The interval is at least 15 minutes and the startup delay at least 10 seconds; with
      // check-on-startup false, the first check waits a full interval (e.g. 900 s for a configured
      // 5 minutes).
      var minutes = Math.max(15L, config.getLong("interval-minutes", 360L));
      var delay = config.getBoolean("check-on-startup")
          ? Math.max(10L, config.getLong("startup-delay-seconds", 60L))
          : TimeUnit.MINUTES.toSeconds(minutes);
      // The MiB value is clamped to 1..128, then shifted by 20 into bytes: 32 gives 33,554,432 and
      // 500 gives 128 MiB.
      var maxBytes = Math.max(1L, Math.min(128L, config.getLong("max-download-mib", 32L))) << 20;
      var automatic = config.getBoolean("auto-download", true);
      var immediateBackup = config.getBoolean("backup-current-jar", true);
      var retainedBackups = Math.max(1, Math.min(20, config.getInt("max-backups", 3)));
      // Keeps only the part before the first dash, e.g. 1.20.4-R0.1-SNAPSHOT gives 1.20.4.
      var minecraft = Bukkit.getBukkitVersion().split("-")[0];
      var current = plugin.getDescription().getVersion();
      var staging = plugin.getServer().getUpdateFolderFile().toPath().toAbsolutePath().normalize();
      // The staged file takes the running jar's exact file name, because the server's update
      // folder replaces plugins by matching name.
      var staged = staging.resolve(currentJar.getFileName()).normalize();
      // Rejects a name that leaves the update folder or a staged path equal to the running jar;
      // the exception lands in the catch below and leaves updates off.
      if (!staged.getParent().equals(staging) || staged.equals(currentJar.normalize()))
        throw new IOException("Invalid server update directory");
      // Each scheduled task captures its own flag, so a later reload cancels it without affecting
      // the new generation.
      var generation = new AtomicBoolean(false);
      cancelled = generation;
      worker = Executors.newSingleThreadScheduledExecutor(task -> {
        var thread = new Thread(task, "BrileRio-updates");
        thread.setDaemon(true);
        return thread;
      });
      // With a fixed delay, the next run is timed from the end of the previous one, so a slow
      // download never overlaps another check.
      worker.scheduleWithFixedDelay(() -> check(current, minecraft, channels, maxBytes, automatic,
          immediateBackup, retainedBackups, staged, generation), delay,
          TimeUnit.MINUTES.toSeconds(minutes),
          TimeUnit.SECONDS);
      plugin.getLogger()
          .info("Update checks enabled for Minecraft " + minecraft + "/" + loader + "; download="
              + automatic + "; installation at next restart.");
    } catch (Exception ex) {
      plugin.getLogger()
          .warning("Updater unavailable; gameplay continues: " + ex.getMessage());
    }
  }

  /**
   * Redirects are not followed, so any response other than a direct 200 fails instead of reaching
   * another host.
   */
  private static HttpURLConnection connect(URI uri) throws IOException {
    var connection = (HttpURLConnection) uri.toURL().openConnection();
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(10_000);
    connection.setReadTimeout(20_000);
    connection.setRequestProperty("User-Agent", "BrileRio/automatic-update (maintainer.example)");
    return connection;
  }

  /**
   * Runs on the worker thread. Settings arrive as arguments, so a reload never changes them for a
   * task already scheduled.
   */
  private void check(String current, String minecraft, Set<String> channels,
      long maxBytes, boolean automatic, boolean immediateBackup, int retainedBackups, Path staged,
      AtomicBoolean generation) {
    if (generation.get())
      return;
    try {
      // Modrinth expects these filters as URL-encoded JSON arrays such as ["1.20.4"].
      var games = URLEncoder.encode("[\"" + minecraft + "\"]", StandardCharsets.UTF_8);
      var loaders = URLEncoder.encode("[\"" + loader + "\"]", StandardCharsets.UTF_8);
      var uri = URI.create("https://api.modrinth.com/v2/project/" + UpdatePlan.PROJECT
          + "/version?game_versions=" + games + "&loaders=" + loaders);
      var connection = connect(uri);
      String body;
      try {
        if (connection.getResponseCode() != 200)
          throw new IOException("Modrinth HTTP " + connection.getResponseCode());
        try (var input = connection.getInputStream()) {
          // Reading one byte beyond 4 MiB tells a body exactly at the limit apart from a larger
          // one.
          var bytes = input.readNBytes((1 << 22) + 1);
          if (bytes.length > 1 << 22)
            throw new IOException("Update metadata too large");
          body = new String(bytes, StandardCharsets.UTF_8);
        }
      } finally {
        connection.disconnect();
      }
      var yaml = new YamlConfiguration();
      // The JSON array is parsed as YAML flow syntax under a key, which turns it into a list of
      // maps for select.
      yaml.loadFromString("versions: " + body);
      var values = yaml.getMapList("versions");
      var candidate = UpdatePlan.select(values, current, minecraft, loader, channels, maxBytes);
      // Checks the flag again after the network call, so a reload during the request logs nothing.
      if (candidate.isEmpty() || generation.get())
        return;
      var plan = candidate.get();
      plugin.getLogger().info("BrileRio update available: " + plan.version() + " (" + minecraft
          + "/" + loader + ").");
      if (!automatic)
        return;
      // The same verified build is already staged, so the check ends without downloading again.
      if (Files.isRegularFile(staged) && UpdateDownload.sha512(staged).equals(plan.sha512()))
        return;
      // Another file in the staged slot is never replaced; an admin has to remove it.
      if (Files.exists(staged)) {
        plugin.getLogger()
            .warning("A different update is already staged; leaving it untouched: " + staged);
        return;
      }
      // The backup runs before each download attempt, while the running jar is still the current
      // version.
      if (immediateBackup)
        backupCurrent(retainedBackups);
      // The source opens a new connection for each download. Its wrapper disconnects when the
      // stream closes, and generation::get lets stage abort mid-transfer.
      UpdateDownload.stage(plan, staged, maxBytes, () -> {
        var planned = connect(plan.uri());
        if (planned.getResponseCode() != 200) {
          planned.disconnect();
          throw new IOException("Download failed");
        }
        return new FilterInputStream(planned.getInputStream()) {
          @Override
          public void close() throws IOException {
            try {
              super.close();
            } finally {
              planned.disconnect();
            }
          }
        };
      }, downloaded -> validateJar(downloaded, plan), generation::get);
      plugin.getLogger().info("Verified BrileRio update staged: " + plan.version()
          + ". It will install on the next server restart.");
    } catch (Exception ex) {
      // After close, interrupted reads and cancellation errors are expected, so only failures of
      // the live generation are logged.
      if (!generation.get())
        plugin.getLogger().warning("Update check/download failed; current plugin kept: "
            + ex.getMessage());
    }
  }

  /**
   * Accepts the jar only if its plugin.yml has this plugin's name and main class and a version
   * equal to the plan's under SemVer comparison.
   */
  private void validateJar(Path jar, UpdatePlan plan) throws IOException {
    try (var archive = new ZipFile(jar.toFile())) {
      var metadata = archive.getEntry("plugin.yml");
      // getSize can be -1 when the size is unknown, so the capped read below enforces the limit as
      // well.
      if (metadata == null || metadata.getSize() > 65_536)
        throw new IOException("Invalid plugin.yml");
      try (var input = archive.getInputStream(metadata)) {
        var bytes = input.readNBytes(65_537);
        if (bytes.length > 65_536)
          throw new IOException("Plugin metadata too large");
        var config = new YamlConfiguration();
        config.loadFromString(new String(bytes, StandardCharsets.UTF_8));
        // A version that is not SemVer makes compare throw IllegalArgumentException, which is
        // rewrapped below as invalid metadata.
        if (!plugin.getName().equals(config.getString("name"))
            || !plugin.getDescription().getMain().equals(config.getString("main"))
            || UpdatePlan.compare(config.getString("version", ""), plan.version()) != 0)
          throw new IOException("Update plugin/edition/version mismatch");
      } catch (InvalidConfigurationException | IllegalArgumentException ex) {
        throw new IOException("Invalid update metadata", ex);
      }
    }
  }

  /**
   * Names each backup after the first 16 hex digits of the jar's SHA-512, so an unchanged jar is
   * copied only once.
   */
  private void backupCurrent(int retainedBackups) throws IOException {
    var directory = plugin.getDataFolder().toPath().resolve("update-backups");
    Files.createDirectories(directory);
    var checksum = UpdateDownload.sha512(currentJar).substring(0, 16);
    var backup = directory.resolve("BrileRio-" + checksum + ".jar");
    if (!Files.exists(backup))
      Files.copy(currentJar, backup);
    // Keeps the newest retainedBackups files by modification time and touches only names matching
    // the backup pattern; with 3 kept and 5 present, the two oldest go.
    try (var files = Files.list(directory)) {
      var backups = files
          .filter(path -> path.getFileName().toString().matches("BrileRio-[a-f0-9]{16}\\.jar"))
          .sorted(Comparator
              .comparingLong((Path path) -> path.toFile().lastModified()).reversed())
          .toList();
      for (var index = retainedBackups; index < backups.size(); index++)
        Files.delete(backups.get(index));
    }
  }

  @Override
  public void close() {
    // shutdownNow interrupts a running check, and stage tests for that interrupt after every chunk
    // it reads.
    cancelled.set(true);
    if (worker != null) {
      worker.shutdownNow();
      worker = null;
    }
  }
}
