/*
 * Downloads a per-platform bootstrap script, checks it against a SHA-256 manifest, runs it in a
 * child process, and reports its output either to the terminal or to a Swing window. Both front
 * ends go through the same path: parse fills Options, install detects the platform, validates the
 * base address, downloads and verifies the script, writes it to a temporary directory and runs the
 * command built by command. install streams each output line to a Listener and returns a Result.
 * It reports every failure it expects as an InstallerException carrying an exit code. The window
 * keeps its own running flag so that only one install runs at a time, on a daemon worker thread.
 */
package com.welmebex.installer;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Cross-platform WelmeBex Launcher installer and updater.
 *
 * <p>Downloads a small per-platform bootstrap script ({@code install.sh} on macOS and Linux,
 * {@code install.ps1} on Windows), verifies it against a SHA-256 manifest and runs it. Works as a
 * window or, with {@code --console} or when no display is available, in the terminal.
 */
public final class Installer {
    /**
     * Sent in the User-Agent header and printed in the usage text and the first log line.
     */
    static final String VERSION = "1.0.0";
    /**
     * Used when WELMEBEX_BASE is unset or blank; base strips trailing slashes from it and checks
     * it against BASE_PATTERN like any override.
     */
    static final String DEFAULT_BASE = "https://launcherhost.example/assets/launcher";
    /**
     * Size cap in bytes for each download (2 * 1024 * 1024 = 2097152); download stops with
     * EXIT_DOWNLOAD once the buffered body grows past it.
     */
    static final int MAX_DOWNLOAD = 2 * 1024 * 1024;

    /**
     * Matches only an https address on the fixed host or a subdomain of it, optionally followed by
     * a path of letters, digits and . _ ~ / -; ports, queries and fragments do not match because
     * matches() needs the whole string.
     */
    private static final Pattern BASE_PATTERN = Pattern.compile(
            "https://([a-z0-9-]+\\.)*launcherhost\\.example(/[A-Za-z0-9._~/-]*)?");

    // Process exit codes.
    static final int EXIT_OK = 0;
    /**
     * Used for option and configuration errors.
     */
    static final int EXIT_USAGE = 2;
    /**
     * Raised by detect when the OS or CPU cannot be mapped to a manifest name.
     */
    static final int EXIT_UNSUPPORTED = 3;
    /**
     * Covers every network, checksum, script-shape, process-start and interrupt failure during
     * install.
     */
    static final int EXIT_DOWNLOAD = 4;

    /**
     * Only static members are used, so no instance is ever created.
     */
    private Installer() {}

    /** Parsed command line. Defaults mean "what a double-click wants". */
    static final class Options {
        /**
         * Set by --console or -c; main also switches to the console when the JVM is headless.
         */
        boolean console;
        /**
         * Passed on as -DryRun or --dry-run; it also changes the final message and locks the
         * window's start checkbox off.
         */
        boolean dryRun;
        /**
         * Passed on as -NoStart or --no-start; the window ignores this field after setup and takes
         * the value from its checkbox instead.
         */
        boolean noStart;
        /**
         * When set, main prints the usage text and exits 0 without installing, whatever other
         * options were given.
         */
        boolean help;
        /**
         * Null unless --prefix was given; command turns it into an absolute path, and it is
         * rejected on Windows.
         */
        String prefix;
    }

    /**
     * Walks the arguments once from left to right, so a repeated flag is harmless and a later
     * --prefix replaces an earlier one; any unknown argument throws with code 2 before anything is
     * downloaded.
     */
    static Options parse(String[] args) {
        Options o = new Options();
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.equals("--console") || arg.equals("-c")) {
                o.console = true;
            } else if (arg.equals("--dry-run")) {
                o.dryRun = true;
            } else if (arg.equals("--no-start")) {
                o.noStart = true;
            } else if (arg.equals("--help") || arg.equals("-h") || arg.equals("/?")) {
                o.help = true;
            } else if (arg.equals("--prefix")) {
                // Rejects a trailing --prefix and a following empty argument, so prefix can never
                // be set to an empty string.
                if (i + 1 >= args.length || args[i + 1].isEmpty()) {
                    throw new InstallerException("--prefix needs a directory", EXIT_USAGE);
                }
                // The pre-increment consumes the directory as well, so the loop does not check it
                // as an option; "--prefix --dry-run" therefore sets prefix to "--dry-run".
                o.prefix = args[++i];
            } else if (arg.startsWith("--prefix=") && arg.length() > "--prefix=".length()) {
                o.prefix = arg.substring("--prefix=".length());
            } else if (arg.startsWith("-psn_")) {
                // macOS may pass -psn_* when an app is launched from Finder; ignore it.
            } else {
                // Example: "--dryrun" ends here and the process exits with code 2.
                throw new InstallerException("unknown option: " + arg + " (try --help)", EXIT_USAGE);
            }
        }
        return o;
    }

    /**
     * Printed only by --help, on standard output; the text documents the same flags that parse
     * accepts.
     */
    static String usage() {
        return "WelmeBex Launcher installer " + VERSION + " (Windows, macOS, Linux)\n"
                + "  java -jar WelmeBex-Installer.jar            opens the installer window\n"
                + "  java -jar WelmeBex-Installer.jar --console  installs in the terminal\n"
                + "Options:\n"
                + "  --console      no window, print progress to the terminal (automatic without a display)\n"
                + "  --dry-run      download and verify only, change nothing\n"
                + "  --no-start     install but do not start the launcher\n"
                + "  --prefix DIR   macOS/Linux only: install below DIR instead of your home (for tests)\n"
                + "Your profiles, worlds and account in ~/.welmebex are never touched.\n";
    }

    /**
     * Fails the run with a stable exit code ({@link #EXIT_USAGE}, {@link #EXIT_UNSUPPORTED} or
     * {@link #EXIT_DOWNLOAD}).
     */
    static final class InstallerException extends RuntimeException {
        /**
         * Becomes the process exit code in main and runConsole; the window shows only the message.
         */
        final int code;

        InstallerException(String message, int code) {
            super(message);
            this.code = code;
        }
    }

    /** What this computer runs, in manifest naming. */
    static final class Platform {
        /**
         * Always one of the three values that mapOs returns, because detect is the only place that
         * builds a Platform.
         */
        final String os;   // windows | macos | linux
        final String arch; // x64 | arm64

        Platform(String os, String arch) {
            this.os = os;
            this.arch = arch;
        }

        boolean windows() {
            return os.equals("windows");
        }

        /**
         * Combines os and arch with a dash, for example "macos-arm64".
         */
        String id() {
            return os + "-" + arch;
        }

        /** Human-facing name used in the window and the logs. */
        String label() {
            // Any os other than windows or macos is shown as Linux, and any arch other than x64 as
            // arm64, which is enough because detect only produces those values.
            String osName = os.equals("windows") ? "Windows" : os.equals("macos") ? "macOS" : "Linux";
            String archName = arch.equals("x64") ? "x64" : "arm64";
            return osName + " " + archName;
        }

        /**
         * Selects both the asset name fetched from the base and the file name written to the
         * temporary directory.
         */
        String scriptName() {
            return windows() ? "install.ps1" : "install.sh";
        }
    }

    /** Canonical arch from any reasonable spelling, or null when unsupported. */
    static String mapArch(String value) {
        // A null probe, for example a missing environment variable or a failed uname, maps to null
        // so that detect can try the next source.
        if (value == null) {
            return null;
        }
        // Trimming and lower-casing make "AMD64\n" map to "x64" and "ARM64" map to "arm64"; 32-bit
        // names such as "x86" or "i386" fall to the default and yield null.
        switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "amd64", "x86_64", "x64", "em64t" -> {
                return "x64";
            }
            case "aarch64", "arm64" -> {
                return "arm64";
            }
            default -> {
                return null;
            }
        }
    }

    /** Canonical OS from a java {@code os.name}, or null when unsupported. */
    static String mapOs(String value) {
        // A null name becomes an empty string and so ends as null; the prefix checks mean "Mac OS
        // X" gives "macos" and "Windows 11" gives "windows".
        String low = value == null ? "" : value.toLowerCase(Locale.ROOT);
        if (low.startsWith("windows")) {
            return "windows";
        }
        // Both "mac" and "darwin" prefixes map to macos.
        if (low.startsWith("mac") || low.startsWith("darwin")) {
            return "macos";
        }
        if (low.startsWith("linux")) {
            return "linux";
        }
        return null;
    }

    /**
     * Detect the platform. The probed architecture wins over the Java {@code os.arch} view, which
     * is only used when the probe gives nothing usable.
     */
    static Platform detect(String osProperty, String archProperty, String probedArch) {
        // Throws EXIT_UNSUPPORTED for an unknown OS before looking at the CPU at all.
        String os = mapOs(osProperty);
        if (os == null) {
            throw new InstallerException("Unsupported system '" + osProperty
                    + "'. WelmeBex Launcher runs on Windows 10/11, macOS 12+ and Linux.",
                    EXIT_UNSUPPORTED);
        }
        // Example: probe "ARM64" with os.arch "amd64" gives arm64; probe null with os.arch "amd64"
        // falls back and gives x64.
        String arch = mapArch(probedArch);
        if (arch == null) {
            arch = mapArch(archProperty);
        }
        if (arch == null) {
            // The error names the probed value when it is non-blank and otherwise the os.arch
            // value, so the user sees the value the check actually looked at.
            String shown = probedArch == null || probedArch.trim().isEmpty() ? archProperty : probedArch.trim();
            String need = os.equals("windows")
                    ? "64-bit Windows (x64 or ARM64)"
                    : "an x86_64 or arm64 CPU";
            throw new InstallerException("Unsupported CPU '" + shown
                    + "'. WelmeBex Launcher needs " + need + ".", EXIT_UNSUPPORTED);
        }
        return new Platform(os, arch);
    }

    /**
     * Collects the OS name, the JVM's os.arch and a native architecture probe from the running
     * system, then hands them to detect.
     */
    static Platform detectHere() {
        String os = System.getProperty("os.name", "");
        String arch = System.getProperty("os.arch", "");
        String probe;
        // Windows sets PROCESSOR_ARCHITEW6432 only for a 32-bit process on 64-bit Windows, where
        // it names the native architecture; otherwise PROCESSOR_ARCHITECTURE is read.
        if ("windows".equals(mapOs(os))) {
            probe = System.getenv("PROCESSOR_ARCHITEW6432");
            if (probe == null || probe.isEmpty()) {
                probe = System.getenv("PROCESSOR_ARCHITECTURE");
            }
        } else {
            // uname -m is run only when os.arch is not a supported name, so the usual case starts
            // no process; when both fail, detect reports the unsupported CPU.
            probe = mapArch(arch) != null ? arch : capture("uname", "-m");
        }
        return detect(os, arch, probe);
    }

    /** The artifact base; an override must stay on the official https host. */
    static String base(String override) {
        // Falls back to DEFAULT_BASE when the override is null or only whitespace; a non-blank
        // override is trimmed before it is checked.
        String value = override == null || override.trim().isEmpty() ? DEFAULT_BASE : override.trim();
        // Strips any number of trailing slashes so that callers can always append "/" plus a file
        // name; the default base with "///" appended comes back unchanged.
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        // Rejects any ".." outright, even though the pattern's path characters would allow it, so
        // that a path cannot climb above the base directory.
        if (!BASE_PATTERN.matcher(value).matches() || value.contains("..")) {
            throw new InstallerException(
                    "WELMEBEX_BASE must be an https://launcherhost.example address, got '" + override + "'", EXIT_USAGE);
        }
        return value;
    }

    /**
     * Find Windows PowerShell below {@code %SystemRoot%} instead of trusting PATH; falls back to
     * a plain {@code powershell.exe}.
     */
    static String windowsPowerShell(String systemRoot) {
        // Returns the full path only when the file exists under SystemRoot; a null or empty
        // SystemRoot, or a missing file, gives the bare name, which the process start then looks
        // up.
        if (systemRoot != null && !systemRoot.isEmpty()) {
            File exe = new File(systemRoot, "System32\\WindowsPowerShell\\v1.0\\powershell.exe");
            if (exe.isFile()) {
                return exe.getPath();
            }
        }
        return "powershell.exe";
    }

    /**
     * The exact command for the bootstrap script, translating the options into each script's own
     * argument style.
     */
    static List<String> command(Platform platform, String script, Options options, String powershell) {
        // Returns a new list of arguments, without any shell quoting, for ProcessBuilder; the
        // script path stays a single argument even when it contains spaces.
        List<String> cmd = new ArrayList<>();
        if (platform.windows()) {
            // Repeats the Windows check from install and the window, so that command also refuses
            // a prefix when it is called directly.
            if (options.prefix != null) {
                throw new InstallerException("--prefix is only supported on macOS and Linux", EXIT_USAGE);
            }
            // -ExecutionPolicy Bypass affects only this one command, never the machine policy.
            cmd.addAll(Arrays.asList(powershell, "-NoProfile", "-ExecutionPolicy", "Bypass", "-File", script));
            // The switches are appended after -File script, so PowerShell passes them as
            // parameters to the script.
            if (options.dryRun) {
                cmd.add("-DryRun");
            }
            if (options.noStart) {
                cmd.add("-NoStart");
            }
            return cmd;
        }

        // The script is run through /bin/sh with the file as an argument, so it needs no execute
        // permission in the temporary directory.
        cmd.add("/bin/sh");
        cmd.add(script);
        if (options.dryRun) {
            cmd.add("--dry-run");
        }
        if (options.noStart) {
            cmd.add("--no-start");
        }
        if (options.prefix != null) {
            cmd.add("--prefix");
            // The prefix is resolved against this JVM's working directory, which the child process
            // also inherits, so a relative DIR like "out" becomes a full path such as
            // "/home/u/out".
            cmd.add(new File(options.prefix).getAbsolutePath());
        }
        return cmd;
    }

    /** Minimal sanity check so a truncated or HTML download can never reach the shell. */
    static void checkScript(Platform platform, byte[] bytes) {
        // Decodes the bytes as UTF-8 and, for the shell script, needs the shebang at the very
        // start; a byte-order mark or an HTML error page therefore fails the check.
        String text = new String(bytes, StandardCharsets.UTF_8);
        // The PowerShell script is recognised by the marker text plus a param( block, and the
        // shell script by the shebang plus the same marker text.
        boolean ok = platform.windows()
                ? text.contains("WelmeBex Launcher installer") && text.contains("param(")
                : text.startsWith("#!/bin/sh") && text.contains("WelmeBex Launcher installer");
        if (!ok) {
            throw new InstallerException(
                    "The downloaded " + platform.scriptName() + " does not look like the WelmeBex install script",
                    EXIT_DOWNLOAD);
        }
    }

    /**
     * The manifest checksum for our exact asset: a line of a 64-digit hex sum and the file name,
     * separated by whitespace.
     */
    static String expectedSum(String manifest, String asset) {
        // Splits on newline only; the trim below removes a trailing carriage return, so CRLF
        // manifests work too.
        for (String line : manifest.split("\n")) {
            // A line such as "ab12... install.sh" splits into the sum and the name; a leading "*"
            // (binary mode) would be kept in the name and so would not match the asset.
            String[] parts = line.trim().split("\\s+");
            // The first line with an exact name match and a 64-digit hex sum wins; lines with a
            // malformed sum are skipped, and an asset with no such line gives null.
            if (parts.length >= 2 && parts[1].equals(asset) && parts[0].matches("[0-9a-fA-F]{64}")) {
                return parts[0].toLowerCase(Locale.ROOT);
            }
        }
        return null;
    }

    /**
     * Returns 64 lowercase hex characters, the same form that expectedSum produces, so the two can
     * be compared with equals.
     */
    static String sha256(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            StringBuilder out = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns a negative byte such as -1 into 255, so it formats as
                // "ff" and not as a sign-extended value.
                out.append(String.format("%02x", b & 0xff));
            }
            return out.toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Fetches one https URL into memory and returns the whole body only for status 200; every
     * expected failure is turned into an InstallerException with EXIT_DOWNLOAD.
     */
    static byte[] download(String url) {
        try {
            URLConnection raw = new URL(url).openConnection();
            // Only an https URL yields an HttpsURLConnection, so http or file URLs are refused
            // here before any connection is made.
            if (!(raw instanceof HttpsURLConnection)) {
                throw new InstallerException("Refusing non-HTTPS download: " + url, EXIT_DOWNLOAD);
            }
            HttpURLConnection connection = (HttpURLConnection) raw;
            // With redirects off, a 301 or 302 reaches the status check below as a non-200 code
            // and fails the download.
            connection.setInstanceFollowRedirects(false); // redirects must not lead off-origin
            connection.setConnectTimeout(20_000);
            connection.setReadTimeout(60_000);
            connection.setRequestProperty("User-Agent", "WelmeBex-Installer/" + VERSION
                    + " Java/" + System.getProperty("java.version"));
            connection.setRequestProperty("Cache-Control", "no-cache");
            // getResponseCode sends the request; a connection or TLS failure here lands in the
            // IOException or SSLException handlers below.
            int status = connection.getResponseCode();
            if (status != 200) {
                throw new InstallerException("Could not download " + url + " (HTTP " + status + ")", EXIT_DOWNLOAD);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                // read returns -1 at end of stream, which ends the loop; the buffer is never
                // empty, so a 0 return does not occur.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                    // Checked after each chunk, so no more than MAX_DOWNLOAD bytes are ever
                    // returned; a body of MAX_DOWNLOAD + 1 bytes fails.
                    if (out.size() > MAX_DOWNLOAD) {
                        throw new InstallerException("Download too large: " + url, EXIT_DOWNLOAD);
                    }
                }
                return out.toByteArray();
            }
        } catch (InstallerException error) {
            // Rethrown unchanged so that the handlers below, which would otherwise match nothing
            // here, never replace the refusal, status or size messages.
            throw error;
        } catch (SSLException error) {
            // A stale Java means missing root certificates - say how to fix it instead of
            // surfacing an unreadable handshake exception.
            throw new InstallerException(
                    "Secure connection to launcherhost.example failed (" + error.getMessage()
                            + "). Your Java may be too old to know today's certificates - update Java"
                            + " or use the install command from launcherhost.example/downloads.",
                    EXIT_DOWNLOAD);
        } catch (IOException error) {
            // SSLException is itself an IOException, so its handler must come before this one to
            // be reached.
            throw new InstallerException("Could not download " + url + ": " + error, EXIT_DOWNLOAD);
        }
    }

    /** First line of a small command's output, or null. Used for system probes. */
    static String capture(String... cmd) {
        // Runs a short command with stderr merged into stdout and returns its first trimmed line;
        // any failure, including a missing program, gives null.
        try {
            Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            // Closing stdin at once means a command that reads input sees end-of-file instead of
            // waiting.
            process.getOutputStream().close();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            String first = reader.readLine();
            // Reading to end of stream leaves the pipe empty, so the child cannot block on output
            // that no one reads.
            while (reader.readLine() != null) {
                // drain so the child can never block on a full pipe
            }
            // The wait is capped at 5 seconds and its result is ignored; the value already read is
            // returned either way.
            process.waitFor(5, TimeUnit.SECONDS);
            return first == null ? null : first.trim();
        } catch (Exception error) {
            return null;
        }
    }

    /** Outcome of one install, independent of the console and GUI presentations. */
    static final class Result {
        /**
         * The script's own exit status; install does not change it, and 0 is the only value that
         * counts as success.
         */
        final int exitCode;
        /**
         * True only when the script printed a start line and did not report a missing graphical
         * session.
         */
        final boolean started;
        /**
         * Set when the script printed "No graphical session"; finalMessage then tells the user how
         * to start the launcher later.
         */
        final boolean noDisplay;

        Result(int exitCode, boolean started, boolean noDisplay) {
            this.exitCode = exitCode;
            this.started = started;
            this.noDisplay = noDisplay;
        }
    }

    /**
     * Turn one bootstrap log line into a percentage, or -1 when it says nothing about progress.
     * The window clamps with Math.max so its bar never goes back.
     */
    static int progressFor(String line) {
        // Receives trimmed script lines; the percentages are fixed checkpoints, so "Checksum OK"
        // after "Downloading" moves the bar from 25 to 65.
        if (line.startsWith("WelmeBex Launcher for")) {
            return 15;
        }
        if (line.startsWith("Downloading")) {
            return 25;
        }
        if (line.startsWith("Checksum OK")) {
            return 65;
        }
        if (line.startsWith("Dry run finished")) {
            return 100;
        }
        // Both the closing step and "Installing" map to 75; "Installed" is tested separately, and
        // neither prefix contains the other.
        if (line.startsWith("Closing the running launcher") || line.startsWith("Installing")) {
            return 75;
        }
        if (line.startsWith("Installed")) {
            return 90;
        }
        if (line.startsWith("Starting WelmeBex") || line.startsWith("Started WelmeBex")) {
            return 100;
        }
        return -1;
    }

    /** Receives progress while {@link #install} runs; both callbacks may come from other threads. */
    interface Listener {
        /**
         * Called once per log line, both for install's own messages and for each line of script
         * output, in order.
         */
        void line(String text);

        /**
         * Receives a percentage from 0 to 100 with a short status text; it is not guaranteed to
         * rise, which is why the window clamps.
         */
        void step(int percent, String text);
    }

    /**
     * Run the whole install: detect, fetch and verify the bootstrap script, execute it, stream
     * every line to the listener. Shared by both presentations, because they differ only in
     * rendering.
     */
    static Result install(Options options, Listener listener) {
        // Detection and the base check run first, so an unsupported system or a bad WELMEBEX_BASE
        // fails before any network traffic.
        Platform platform = detectHere();
        String base = base(System.getenv("WELMEBEX_BASE"));
        String asset = platform.scriptName();

        // Repeated here so that a Windows run with --prefix fails before downloading anything, and
        // not only later in command.
        if (platform.windows() && options.prefix != null) {
            throw new InstallerException("--prefix is only supported on macOS and Linux", EXIT_USAGE);
        }

        listener.step(3, "Getting the installer for " + platform.label() + " ...");
        listener.line("WelmeBex installer " + VERSION + " on " + platform.label()
                + ", Java " + System.getProperty("java.version"));
        listener.line("Fetching " + base + "/" + asset);
        // The manifest is fetched before the script, and both are held in memory; nothing is
        // written to disk until both checks below pass.
        byte[] sumsBytes = download(base + "/SHA256SUMS.txt");
        byte[] scriptBytes = download(base + "/" + asset);
        // The sum is looked up by the asset's exact file name, so a manifest listing only the
        // other platform's script ends in the "No checksum" error.
        String expected = expectedSum(new String(sumsBytes, StandardCharsets.UTF_8), asset);
        if (expected == null) {
            throw new InstallerException("No checksum for " + asset + " in SHA256SUMS.txt", EXIT_DOWNLOAD);
        }
        // Compares the lowercase hex of the downloaded bytes with the lowercased manifest sum; any
        // difference stops the run with EXIT_DOWNLOAD.
        String actual = sha256(scriptBytes);
        if (!actual.equals(expected)) {
            throw new InstallerException("Checksum mismatch for " + asset
                    + " (expected " + expected + ", got " + actual + ") - nothing was changed", EXIT_DOWNLOAD);
        }
        // Runs after the checksum match as a second gate on the content; expected is 64 characters
        // long, so the substring below cannot fail.
        checkScript(platform, scriptBytes);
        listener.line(asset + " verified (" + expected.substring(0, 16) + "...)");
        listener.step(10, "Downloading WelmeBex Launcher ...");

        // Kept outside the try so the finally block can remove the directory even when writing the
        // file or starting the process fails.
        Path temp = null;
        try {
            // A fresh directory with a random suffix, so concurrent runs each get their own copy
            // of the script.
            temp = Files.createTempDirectory("welmebex-installer");
            Path scriptFile = temp.resolve(asset);
            Files.write(scriptFile, scriptBytes);
            List<String> command = command(platform, scriptFile.toString(), options,
                    windowsPowerShell(System.getenv("SystemRoot")));
            ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
            Map<String, String> env = builder.environment();

            // Apple Silicon running an x64 JVM under Rosetta detects os.arch=x86_64: install the
            // arm64 launcher instead. An explicit WELMEBEX_ARCH always wins.
            if (platform.os.equals("macos") && platform.arch.equals("x64")
                    && env.get("WELMEBEX_ARCH") == null
                    && "1".equals(capture("/usr/sbin/sysctl", "-n", "sysctl.proc_translated"))) {
                // Changes only the child's environment; the check runs only for macOS with an x64
                // JVM and no WELMEBEX_ARCH already set, and only when sysctl prints exactly "1".
                env.put("WELMEBEX_ARCH", "arm64");
                listener.line("Apple Silicon detected (Java runs under Rosetta): installing the arm64 launcher");
            }

            // Errors from starting the process, such as a missing PowerShell, become the "Could
            // not run" InstallerException below.
            Process process = builder.start();
            // The script gets end-of-file on stdin, so any prompt in it cannot hang the install.
            process.getOutputStream().close();
            // The script's output is read in the default charset on Windows, as UTF-8 elsewhere.
            Charset scriptCharset = platform.windows()
                    ? Charset.defaultCharset()
                    : StandardCharsets.UTF_8;
            // stderr was merged into stdout, so this one reader sees every line the script prints,
            // in order.
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), scriptCharset));

            int exitCode;
            boolean started = false;
            boolean noDisplay = false;
            String line;
            // Read on the calling thread until the script closes its output; only after that does
            // waitFor collect the exit status.
            while ((line = reader.readLine()) != null) {
                listener.line(line);
                // Prefix checks use the trimmed line, so indented script output still counts,
                // while the listener gets the original line.
                String trimmed = line.trim();
                if (trimmed.startsWith("Starting WelmeBex") || trimmed.startsWith("Started WelmeBex")) {
                    started = true;
                }
                if (trimmed.startsWith("No graphical session")) {
                    noDisplay = true;
                }
                // Only lines with a known prefix move the progress; others are just logged.
                int percent = progressFor(trimmed);
                if (percent >= 0) {
                    listener.step(percent, statusFor(trimmed));
                }
            }
            // A non-zero status is returned in the Result, not thrown, so the log stays visible
            // with a failure message.
            exitCode = process.waitFor();
            // Example: a start line followed by "No graphical session" gives started false and
            // noDisplay true.
            return new Result(exitCode, started && !noDisplay, noDisplay);
        } catch (IOException error) {
            throw new InstallerException("Could not run " + asset
                    + (platform.windows() ? " (is Windows PowerShell available?)" : "")
                    + ": " + error.getMessage(), EXIT_DOWNLOAD);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw new InstallerException("Interrupted", EXIT_DOWNLOAD);
        } finally {
            // Runs on success and on every failure; deleteTree ignores a null temp when the
            // directory was never created.
            deleteTree(temp);
        }
    }

    /** Short human status for a progress line, shown in the window's status line. */
    static String statusFor(String line) {
        // Maps the same prefixes as progressFor to short texts; a prefix with a percentage but no
        // entry here, such as "WelmeBex Launcher for", falls through to "Preparing ...".
        if (line.startsWith("Downloading")) {
            return "Downloading WelmeBex Launcher ...";
        }
        if (line.startsWith("Checksum OK")) {
            return "Download verified, installing ...";
        }
        if (line.startsWith("Dry run finished")) {
            return "Dry run OK: download verified, nothing installed";
        }
        if (line.startsWith("Closing")) {
            return "Closing the running launcher ...";
        }
        if (line.startsWith("Installing")) {
            return "Installing ...";
        }
        if (line.startsWith("Installed")) {
            return "Installed";
        }
        if (line.startsWith("Starting") || line.startsWith("Started")) {
            return "Starting WelmeBex Launcher ...";
        }
        return "Preparing ...";
    }

    /** Wording of the result, shared by the console exit message and the window status line. */
    static String finalMessage(Options options, Result result) {
        // A non-zero exit wins over every other flag, so a failed dry run still reads as a
        // failure.
        if (result.exitCode != 0) {
            return "Installation failed (exit code " + result.exitCode + ") - see the log below";
        }
        // Checked before started, so a dry run reports the dry-run text even if it printed a start
        // line.
        if (options.dryRun) {
            return "Dry run OK: download verified, nothing installed";
        }
        if (result.started) {
            return "Launcher started";
        }
        if (result.noDisplay) {
            return "Installed - start it later with: welmebex-launcher";
        }
        return "WelmeBex Launcher installed";
    }

    /**
     * Deletes the direct children and then the directory itself, ignoring each delete result; the
     * directory only ever holds the single script file.
     */
    private static void deleteTree(Path dir) {
        if (dir == null) {
            return;
        }
        // listFiles gives null when the directory is gone or unreadable, in which case only the
        // final delete is attempted.
        File[] children = dir.toFile().listFiles();
        if (children != null) {
            for (File child : children) {
                child.delete();
            }
        }
        dir.toFile().delete();
    }

    /** Plain terminal run: stream everything, return the process-style exit code. */
    static int runConsole(Options options) {
        // Progress lines go to standard output and the error message to standard error, so a
        // redirected log keeps the two apart.
        final PrintStream out = System.out;
        try {
            // Only InstallerException is caught here; any other RuntimeException from install
            // propagates out of runConsole and main.
            Result result = install(options, new Listener() {
                @Override
                public void line(String text) {
                    out.println(text);
                    out.flush();
                }

                @Override
                public void step(int percent, String text) {
                    // the console already streams the script's own log lines
                }
            });
            // The summary is printed after all script lines because install returns only once the
            // script has exited.
            out.println(finalMessage(options, result));
            return result.exitCode;
        } catch (InstallerException error) {
            System.err.println("WelmeBex installer: " + error.getMessage());
            // The code from the exception, for example 3 for an unsupported CPU or 4 for a
            // checksum mismatch, becomes the process exit code in main.
            return error.code;
        }
    }

    // --- window -----------------------------------------------------------------------------

    // The WelmeBex palette: near-black, ember accent, calm status colors.
    static final Color BG = new Color(7, 7, 9);
    /**
     * Background of the central card that holds the status, progress bar and log.
     */
    static final Color CARD = new Color(16, 16, 20);
    static final Color LINE = new Color(38, 38, 44);
    static final Color TEXT = new Color(244, 244, 245);
    static final Color MUTED = new Color(161, 161, 170);
    static final Color SOFT = new Color(113, 113, 122);
    static final Color EMBER = new Color(255, 122, 0);
    static final Color OK = new Color(74, 222, 128);
    static final Color BAD = new Color(248, 113, 113);

    /**
     * Button that paints its own rounded background, filled orange for the primary action and dark
     * with an outline otherwise.
     */
    static final class FlatButton extends JButton {
        private final boolean primary;

        /**
         * The default fill and border painting are switched off so that only paintComponent below
         * draws the background.
         */
        FlatButton(String label, boolean primary) {
            super(label);
            this.primary = primary;
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setOpaque(false);
            setForeground(primary ? Color.BLACK : TEXT);
            setFont(getFont().deriveFont(Font.BOLD, 13f));
            setBorder(javax.swing.BorderFactory.createEmptyBorder(9, 20, 9, 20));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            // Drawing on a copy means the antialias hint and stroke do not leak into the label
            // text painted by super.
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Color fill;
            // The primary fill is lighter under the pointer and a dim brown when disabled; the
            // secondary button shows rollover only while enabled.
            if (primary) {
                fill = isEnabled()
                        ? (getModel().isRollover() ? new Color(255, 147, 46) : EMBER)
                        : new Color(90, 58, 28);
            } else {
                fill = (getModel().isRollover() && isEnabled()) ? new Color(34, 34, 40) : new Color(24, 24, 29);
            }
            g.setColor(fill);
            // Width and height minus one keep the rounded outline inside the component bounds.
            g.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 12, 12);
            if (!primary) {
                g.setColor(LINE);
                g.setStroke(new BasicStroke(1f));
                g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 12, 12);
            }
            g.dispose();
            // Runs last so the label text is painted over the background just drawn.
            super.paintComponent(graphics);
        }
    }

    static final class Window {
        /**
         * The options from the command line; start copies the relevant ones into a fresh Options
         * for each run.
         */
        final Options options;
        final JFrame frame = new JFrame("WelmeBex Installer");
        final JLabel status = new JLabel(" ");
        final JProgressBar bar = new JProgressBar(0, 100);
        final JTextArea log = new JTextArea();
        final FlatButton install = new FlatButton("Install", true);
        final FlatButton close = new FlatButton("Close", false);
        final JCheckBox startBox = new JCheckBox("Start the launcher when done");
        /**
         * Set on the event thread by start and cleared by finish; while true, tryClose refuses to
         * exit and start ignores extra clicks.
         */
        volatile boolean running;
        /**
         * Set once in show when detection succeeds and left null when it throws.
         */
        Platform platform;

        Window(Options options) {
            this.options = options;
        }

        void show() {
            // The logo is optional; a missing resource or an unreadable image leaves icon null,
            // and both the frame icon and the header image are skipped.
            java.awt.Image icon = null;
            try {
                InputStream logo = Installer.class.getResourceAsStream("/logo.png");
                if (logo != null) {
                    icon = javax.imageio.ImageIO.read(logo);
                    logo.close();
                }
            } catch (IOException ignored) {
                // the window still works without the logo
            }
            if (icon != null) {
                frame.setIconImage(icon);
            }

            // The frame is laid out as header at the top, card in the center and footer at the
            // bottom, with 16 pixels between them.
            JPanel root = new JPanel(new BorderLayout(0, 16));
            root.setBackground(BG);
            root.setBorder(javax.swing.BorderFactory.createEmptyBorder(22, 24, 20, 24));

            // Header: logo, name, detected platform.
            JPanel header = new JPanel(new BorderLayout(14, 0));
            header.setOpaque(false);
            if (icon != null) {
                // The logo is scaled to 52 by 52 pixels for the header, whatever size the resource
                // has.
                header.add(new JLabel(new ImageIcon(icon.getScaledInstance(52, 52, java.awt.Image.SCALE_SMOOTH))), BorderLayout.WEST);
            }
            JPanel titles = new JPanel();
            titles.setOpaque(false);
            titles.setLayout(new BoxLayout(titles, BoxLayout.Y_AXIS));
            JLabel title = new JLabel("WelmeBex Launcher");
            title.setForeground(TEXT);
            title.setFont(title.getFont().deriveFont(Font.BOLD, 22f));
            JLabel subtitle = new JLabel();
            subtitle.setForeground(MUTED);
            subtitle.setFont(subtitle.getFont().deriveFont(Font.PLAIN, 13f));
            titles.add(Box.createVerticalStrut(4));
            titles.add(title);
            titles.add(Box.createVerticalStrut(3));
            titles.add(subtitle);
            header.add(titles, BorderLayout.CENTER);
            root.add(header, BorderLayout.NORTH);

            // Center card: status line + progress + log.
            JPanel card = new JPanel(new BorderLayout(0, 10));
            card.setBackground(CARD);
            card.setBorder(javax.swing.BorderFactory.createCompoundBorder(
                    javax.swing.BorderFactory.createLineBorder(LINE),
                    javax.swing.BorderFactory.createEmptyBorder(14, 14, 14, 14)));

            JPanel statusBox = new JPanel(new BorderLayout(0, 8));
            statusBox.setOpaque(false);
            status.setForeground(TEXT);
            status.setFont(status.getFont().deriveFont(Font.BOLD, 14f));
            statusBox.add(status, BorderLayout.NORTH);
            // The basic UI is set so the bar uses the foreground and background colors set here,
            // which finish later changes to green or red.
            bar.setUI(new javax.swing.plaf.basic.BasicProgressBarUI());
            bar.setBorderPainted(false);
            bar.setForeground(EMBER);
            bar.setBackground(new Color(28, 28, 34));
            bar.setPreferredSize(new java.awt.Dimension(10, 6));
            statusBox.add(bar, BorderLayout.SOUTH);
            card.add(statusBox, BorderLayout.NORTH);

            log.setEditable(false);
            log.setLineWrap(true);
            log.setWrapStyleWord(true);
            log.setBackground(new Color(10, 10, 13));
            log.setForeground(MUTED);
            log.setCaretColor(MUTED);
            log.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
            log.setBorder(javax.swing.BorderFactory.createEmptyBorder(8, 10, 8, 10));
            JScrollPane scroll = new JScrollPane(log);
            scroll.setBorder(javax.swing.BorderFactory.createLineBorder(LINE));
            scroll.getViewport().setBackground(log.getBackground());
            card.add(scroll, BorderLayout.CENTER);
            root.add(card, BorderLayout.CENTER);

            // Footer: options on the left, actions right.
            JPanel footer = new JPanel(new BorderLayout());
            footer.setOpaque(false);
            startBox.setOpaque(false);
            startBox.setForeground(MUTED);
            startBox.setFocusPainted(false);
            // The box starts ticked unless --no-start or --dry-run was given, and start reads it
            // to decide whether the launcher is started.
            startBox.setSelected(!options.noStart && !options.dryRun);
            // A dry run never starts the launcher, so the box is locked in that mode.
            startBox.setEnabled(!options.dryRun);
            footer.add(startBox, BorderLayout.WEST);
            JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
            actions.setOpaque(false);
            actions.add(close);
            actions.add(install);
            footer.add(actions, BorderLayout.EAST);
            root.add(footer, BorderLayout.SOUTH);

            // Detection and the base check run when the window opens, so an unsupported system
            // shows its error with the Install button disabled instead of failing on click.
            try {
                platform = detectHere();
                subtitle.setText("Installer for Windows, macOS and Linux  \u00b7  this PC: " + platform.label());
                if (platform.windows() && options.prefix != null) {
                    throw new InstallerException("--prefix is only supported on macOS and Linux", EXIT_USAGE);
                }
                // Reject a bad WELMEBEX_BASE before the button ever looks enabled.
                base(System.getenv("WELMEBEX_BASE"));
                setStatus(options.dryRun
                        ? "Ready (dry run: download and verify only)" : "Ready to install", TEXT);
                log.setText("Installs or updates WelmeBex Launcher for your user (no admin rights needed).\n"
                        + "Your profiles, worlds and account are kept.\n"
                        + "Downloads come only from launcherhost.example and are checked with SHA-256.\n");
            } catch (InstallerException error) {
                // The subtitle drops the platform part because detection may be what failed.
                subtitle.setText("Installer for Windows, macOS and Linux");
                setStatus(error.getMessage(), BAD);
                log.setText(error.getMessage() + "\n");
                install.setEnabled(false);
                startBox.setEnabled(false);
            }

            // Both actions run on the event thread; start hands the work to a background thread so
            // the window stays responsive.
            install.addActionListener(event -> start());
            close.addActionListener(event -> tryClose());
            // Closing with the window button goes through tryClose, so the frame cannot be closed
            // while an install is running.
            frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            frame.addWindowListener(new java.awt.event.WindowAdapter() {
                @Override
                public void windowClosing(java.awt.event.WindowEvent event) {
                    tryClose();
                }
            });
            frame.setContentPane(root);
            // Pressing Enter triggers Install; finish makes Close the default button after a
            // success.
            frame.getRootPane().setDefaultButton(install);
            frame.setSize(600, 440);
            frame.setMinimumSize(new java.awt.Dimension(480, 360));
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
            install.requestFocusInWindow();
        }

        /**
         * Refuses while running and shows a notice instead; otherwise it disposes the frame and
         * ends the JVM with status 0, whatever the result of the install.
         */
        void tryClose() {
            if (running) {
                setStatus("Please wait, the installation is still running ...", EMBER);
                return;
            }
            frame.dispose();
            System.exit(0);
        }

        /**
         * Sets the status label's text and color together, so a message and its color always
         * change as a pair.
         */
        void setStatus(String text, Color color) {
            status.setText(text);
            status.setForeground(color);
        }

        /**
         * Moving the caret to the end scrolls the log to the newest line.
         */
        void append(String line) {
            log.append(line + "\n");
            log.setCaretPosition(log.getDocument().getLength());
        }

        /**
         * Must run on the event thread because it reads the checkbox and changes components before
         * starting the worker.
         */
        void start() {
            if (running) {
                return;
            }
            // Set before any component changes, so a second click arriving during setup returns at
            // the check above.
            running = true;
            install.setEnabled(false);
            close.setEnabled(false);
            startBox.setEnabled(false);
            log.setText("");
            bar.setValue(0);
            bar.setForeground(EMBER);
            setStatus("Starting ...", TEXT);

            // A fresh Options per run copies dryRun and prefix and takes noStart from the
            // checkbox, so a retry uses whatever the user chose at that time.
            Options run = new Options();
            run.dryRun = options.dryRun;
            // Example: unticking the box makes this run pass -NoStart or --no-start to the script.
            run.noStart = !startBox.isSelected();
            run.prefix = options.prefix;

            // The worker calls install, which blocks until the script exits; every listener
            // callback re-posts to the event thread because Swing components are touched only
            // there.
            Thread worker = new Thread(() -> {
                boolean ok;
                String message;
                Color color;
                try {
                    Result result = install(run, new Listener() {
                        @Override
                        public void line(String text) {
                            // invokeLater keeps lines in the order they were posted, so the log
                            // matches the script's output order.
                            SwingUtilities.invokeLater(() -> append(text));
                        }

                        @Override
                        public void step(int percent, String text) {
                            // Math.max keeps the bar from moving back, for example when a 100 from
                            // a start line is followed by a line that maps to a lower value.
                            SwingUtilities.invokeLater(() -> {
                                // The bar only ever moves forward.
                                bar.setValue(Math.max(bar.getValue(), percent));
                                setStatus(text, TEXT);
                            });
                        }
                    });
                    // Only exit code 0 counts as success; finalMessage supplies the matching text
                    // for either outcome.
                    ok = result.exitCode == 0;
                    message = finalMessage(run, result);
                    color = ok ? OK : BAD;
                } catch (InstallerException error) {
                    ok = false;
                    message = error.getMessage();
                    color = BAD;
                } catch (RuntimeException error) {
                    ok = false;
                    message = "Unexpected error: " + error;
                    color = BAD;
                }
                final boolean finalOk = ok;
                final String finalMessage = message;
                final Color finalColor = color;
                // finish runs on the event thread after every line and step posted earlier,
                // because invokeLater keeps order.
                SwingUtilities.invokeLater(() -> finish(finalOk, finalMessage, finalColor));
            }, "welmebex-install");
            // As a daemon the worker cannot keep the JVM alive on its own once the window has
            // gone.
            worker.setDaemon(true);
            worker.start();
        }

        /**
         * Clears running first so Close works again, then sets the bar, status and buttons for the
         * outcome.
         */
        void finish(boolean ok, String message, Color color) {
            running = false;
            // A failure message longer than 56 characters is replaced in the status line by a
            // short pointer, while the full text still goes into the log below.
            setStatus(ok || message.length() <= 56 ? message : "Installation failed - see the details below", color);
            if (ok) {
                bar.setValue(100);
                bar.setForeground(OK);
                append("");
                append(message);
                install.setText("Done");
                install.setEnabled(false);
                frame.getRootPane().setDefaultButton(close);
            } else {
                bar.setForeground(BAD);
                append("");
                append("ERROR: " + message);
                append("Need help? Copy this log and ask in the WelmeBex Discord: launcherhost.example/discord");
                install.setText("Try again");
                install.setEnabled(true);
                // Re-enabled for a retry unless this is a dry run, matching the state set up in
                // show.
                startBox.setEnabled(!options.dryRun);
            }
            close.setEnabled(true);
        }
    }

    /**
     * Parses options first and exits with the parse error's code, then chooses help, console or
     * window mode.
     */
    public static void main(String[] args) {
        Options options;
        try {
            options = parse(args);
        } catch (InstallerException error) {
            System.err.println("WelmeBex installer: " + error.getMessage());
            // Exits with code 2, the only code parse uses.
            System.exit(error.code);
            return;
        }
        // Help is handled before any mode choice, so --help prints the usage text even together
        // with --console.
        if (options.help) {
            System.out.print(usage());
            return;
        }

        // Window mode unless --console was given or no display is available.
        if (options.console || GraphicsEnvironment.isHeadless()) {
            // Headless JVMs, or an explicit --console, use the terminal path and exit with its
            // code.
            System.exit(runConsole(options));
            return;
        }

        try {
            try {
                // The cross-platform look and feel gives the same base styling on every OS; if it
                // cannot be set, the system default stays.
                UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
            } catch (Exception ignored) {
                // keep the default look and feel
            }
            // invokeAndWait builds the window on the event thread and returns once show has
            // finished; main then ends while the frame keeps the JVM running.
            SwingUtilities.invokeAndWait(() -> new Window(options).show());
        } catch (Throwable error) {
            // Without a usable window, fall back to the console mode.
            System.err.println("WelmeBex installer: no window available (" + error + "), continuing in the terminal");
            // Any Throwable while building the window, including a missing display, falls back to
            // a terminal install whose exit code ends the process.
            System.exit(runConsole(options));
        }
    }
}
