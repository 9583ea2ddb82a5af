package fr.brilerio;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs the edition's jar in the stand-in server (stubs/) with console lines, as a user would. */
public final class StandIn {
    private StandIn() {}

    /** A fresh server folder under target/test-runs with the plug-in jar in plugins/. */
    public static Path fresh(String name) throws IOException {
        Path dir = Path.of(System.getProperty("work.dir"), name);
        if (Files.exists(dir)) {
            try (var paths = Files.walk(dir)) {
                paths.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        Path jar = Path.of(System.getProperty("plugin.jar"));
        Files.createDirectories(dir.resolve("plugins"));
        Files.copy(jar, dir.resolve("plugins").resolve(jar.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        return dir;
    }

    /** Starts the server in dir, types the lines, then stop; returns everything it printed. */
    public static String run(Path dir, List<String> jvmOptions, String... lines) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of("java"));
        command.addAll(jvmOptions);
        command.addAll(List.of("-jar", System.getProperty("standin.jar")));
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        process.getOutputStream().write((String.join("\n", lines) + "\nstop\n").getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(120, TimeUnit.SECONDS)) process.destroyForcibly();
        return output;
    }

    public static String run(Path dir, String... lines) throws IOException, InterruptedException {
        return run(dir, List.of(), lines);
    }
}
