/*
 * Chooses the newest acceptable build from Modrinth version metadata and records its version,
 * lowercase SHA-512, download URI and size. compare orders SemVer strings. select filters each
 * listed version and its primary jar by project, status, channel, game version, loader, hash, size
 * and URI, and keeps the highest version above the current one. trusted limits downloads to HTTPS
 * paths under this project on cdn.modrinth.com.
 */
package fr.brilerio.update;

import java.math.BigInteger;
import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

/** Plan de mise à jour déterministe : version SemVer, channel, loader et artefact vérifié. */
public record UpdatePlan(String version, String sha512, URI uri, long size) {
  public static final String PROJECT = "dyCqCua0";
  /**
   * Matches three numeric parts, an optional dot-separated prerelease in group 4, and build
   * metadata that comparison ignores, so 1.0.0+a equals 1.0.0+b.
   */
  private static final Pattern VERSION = Pattern.compile(
      "^(\\d+)\\.(\\d+)\\.(\\d+)(?:-([0-9A-Za-z.-]+))?(?:\\+[0-9A-Za-z.-]+)?$");

  public static int compare(String left, String right) {
    var a = VERSION.matcher(left);
    var b = VERSION.matcher(right);
    if (!a.matches() || !b.matches()) {
      throw new IllegalArgumentException("Unsupported version format");
    }
    for (int i = 1; i <= 3; i++) {
      // BigInteger keeps numeric parts of any length from overflowing.
      var result = new BigInteger(a.group(i))
          .compareTo(new BigInteger(b.group(i)));
      if (result != 0) {
        return result;
      }
    }
    String x = a.group(4);
    String y = b.group(4);
    if (x == null || y == null) {
      // A release outranks its prerelease: 1.2.0 is greater than 1.2.0-beta.1.
      return x == y ? 0 : (x == null ? 1 : -1);
    }
    var xs = x.split("\\.");
    var ys = y.split("\\.");
    for (int i = 0; i < Math.min(xs.length, ys.length); i++) {
      boolean xn = xs[i].matches("[0-9]+");
      boolean yn = ys[i].matches("[0-9]+");
      // Two numeric identifiers compare by value, so beta.10 beats beta.2; a numeric identifier
      // ranks below an alphanumeric one; two alphanumeric identifiers compare as strings.
      int result = xn && yn ? new BigInteger(xs[i]).compareTo(new BigInteger(ys[i]))
          : xn != yn ? (xn ? -1 : 1) : xs[i].compareTo(ys[i]);
      if (result != 0) {
        return result;
      }
    }
    // When one prerelease is a prefix of the other, the longer one wins: 1.0.0-alpha.1 is greater
    // than 1.0.0-alpha.
    return Integer.compare(xs.length, ys.length);
  }

  public static Optional<UpdatePlan> select(List<?> versions, String current, String mcVersion,
      String loader, Set<String> channels, long maxBytes) {
    UpdatePlan best = null;
    for (var object : versions) {
      if (!(object instanceof Map<?, ?> version)) {
        continue;
      }
      try {
        String number = Objects.toString(version.get("version_number"), "");
        // A version number that is not SemVer makes compare throw, and the catch below skips that
        // entry; a current version that is not SemVer therefore selects nothing.
        if (!PROJECT.equals(version.get("project_id")) || !"listed".equals(version.get("status"))
            || !channels.contains(version.get("version_type")) || compare(number, current) <= 0
            || !(version.get("game_versions") instanceof List<?> games) || !games.contains(mcVersion)
            || !(version.get("loaders") instanceof List<?> loaders) || !loaders.contains(loader)
            || loader.equals("bukkit") && (loaders.contains("folia") || loaders.contains("sponge"))
            || !(version.get("files") instanceof List<?> files)) {
          continue;
        }
        for (var entry : files) {
          if (!(entry instanceof Map<?, ?> file) || !Boolean.TRUE.equals(file.get("primary"))
              || !(file.get("filename") instanceof String name) || !name.endsWith(".jar")
              || !(file.get("hashes") instanceof Map<?, ?> hashes)) {
            continue;
          }
          var hash = Objects.toString(hashes.get("sha512"), "").toLowerCase(Locale.ROOT);
          if (!hash.matches("[a-f0-9]{128}")) {
            continue;
          }
          // A missing size or url, or one of the wrong type, throws NullPointerException or
          // ClassCastException, which skips the whole version.
          long size = ((Number) file.get("size")).longValue();
          if (size <= 0 || size > maxBytes) {
            continue;
          }
          var uri = URI.create((String) file.get("url"));
          // Only a strictly higher version replaces the best so far, so on a tie the first file
          // seen is kept.
          if (trusted(uri) && (best == null || compare(number, best.version()) > 0)) {
            best = new UpdatePlan(number, hash, uri, size);
          }
        }
      } catch (IllegalArgumentException | ClassCastException | NullPointerException ignored) {
      }
    }
    return Optional.ofNullable(best);
  }

  public static boolean trusted(URI uri) {
    // Requires exactly HTTPS on cdn.modrinth.com with no user info, port, query or fragment, and a
    // path under this project's versions directory that ends in .jar and contains no "..".
    return "https".equals(uri.getScheme()) && "cdn.modrinth.com".equals(uri.getHost())
        && uri.getUserInfo() == null && uri.getPort() == -1 && uri.getFragment() == null
        && uri.getQuery() == null && uri.getPath().startsWith("/data/" + PROJECT + "/versions/")
        && !uri.getPath().contains("..") && uri.getPath().endsWith(".jar");
  }
}
