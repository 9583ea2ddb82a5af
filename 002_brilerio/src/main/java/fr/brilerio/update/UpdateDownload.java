/*
 * Streams a planned artifact into a temporary file beside the target, stopping at the declared
 * size or the byte cap. It then checks the exact size, the SHA-512, a plugin.yml entry and a
 * caller validator before hard-linking the file into place. Source and Validator let the caller
 * supply the network stream and the metadata rules.
 */
package fr.brilerio.update;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

/** Complétude, taille, SHA-512, métadonnées plugin et staging sûr. */
public final class UpdateDownload {
  @FunctionalInterface
  public interface Source {
    /**
     * Called once per stage; closing the returned stream must release whatever it opened.
     */
    InputStream open() throws IOException;
  }

  @FunctionalInterface
  public interface Validator {
    void validate(Path jar) throws IOException;
  }

  /**
   * Hashes the whole file in 32 KiB chunks and returns 128 lowercase hex digits, the same form
   * select normalizes to.
   */
  public static String sha512(Path jar) throws IOException {
    try (var input = Files.newInputStream(jar)) {
      var digest = MessageDigest.getInstance("SHA-512");
      var buffer = new byte[32_768];
      for (int read; (read = input.read(buffer)) != -1; ) {
        digest.update(buffer, 0, read);
      }
      return HexFormat.of().formatHex(digest.digest());
    } catch (NoSuchAlgorithmException impossible) {
      throw new AssertionError(impossible);
    }
  }

  public static void stage(UpdatePlan plan, Path target, long maxBytes, Source source,
      Validator validator, BooleanSupplier cancelled) throws IOException {
    // Repeats the URI and size checks from select, so a plan built elsewhere gets the same limits.
    if (!UpdatePlan.trusted(plan.uri()) || plan.size() <= 0 || plan.size() > maxBytes) {
      throw new IOException("Invalid download plan");
    }
    Files.createDirectories(target.toAbsolutePath().getParent());
    // The temporary file sits in the target's own directory because createLink needs both paths on
    // the same filesystem.
    var partial = Files.createTempFile(target.toAbsolutePath().getParent(),
        ".brilerio-update-", ".part");
    try {
      long bytes = 0;
      try (var input = source.open(); var output = Files.newOutputStream(partial)) {
        var buffer = new byte[32_768];
        for (int read;;) {
          read = input.read(buffer);
          if (read == -1) {
            break;
          }
          if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted()) {
            throw new IOException("Update cancelled");
          }
          bytes += read;
          // Stops before writing the first excess chunk, e.g. a declared 1000 bytes fails as soon
          // as the running total passes 1000.
          if (bytes > maxBytes || bytes > plan.size()) {
            throw new IOException("Download exceeds declared size");
          }
          output.write(buffer, 0, read);
        }
      }
      // A download that ends short passes the loop, but the exact-size comparison catches it here.
      if (bytes != plan.size() || !sha512(partial).equals(plan.sha512())) {
        throw new IOException("Update checksum/size mismatch");
      }
      try (var archive = new ZipFile(partial.toFile())) {
        if (archive.getEntry("plugin.yml") == null) {
          throw new IOException("Missing plugin metadata");
        }
      }
      validator.validate(partial);
      if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted()) {
        throw new IOException("Update cancelled");
      }
      // createLink throws if the target exists, so an existing file is never overwritten; the
      // finally block drops only the temporary name, and the data stays reachable at the target.
      Files.createLink(target.toAbsolutePath(), partial);
    } finally {
      Files.deleteIfExists(partial);
    }
  }
}
