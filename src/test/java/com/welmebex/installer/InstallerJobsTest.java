/*
 * Drives the installer's user-facing entry points from start to finish. The usage text from main
 * is captured by swapping System.out. Console runs go into a temporary prefix, once as a dry run
 * and once as a real install. download is shown refusing a missing file and a plain-HTTP address.
 * The Swing window is clicked on the event thread and polled until its worker finishes.
 */
package com.welmebex.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs as a user runs them, against the stand-in download host (stubs/launcherhost), which the
 * README's test command starts; the test JVM reaches it through stubs/launcherhost/jvm.args.
 */
class InstallerJobsTest {
    /**
     * Base of the served assets; appending a file name gives a download address, and install.exe
     * is not among the served files, so it answers 404.
     */
    static final String ASSETS = "https://launcherhost.example/assets/launcher/";

    @Test
    void helpPrintsTheUsageAndReturns() {
        // The real stream is kept so the finally block restores it even if main throws; otherwise
        // later tests would print into this buffer.
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush and UTF-8 make the captured bytes decode back to exactly what usage() returns.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            Installer.main(new String[] {"--console", "--help"});
        } finally {
            System.setOut(saved);
        }
        // Equality with the whole buffer means --help prints the usage and nothing else, with or
        // without --console.
        assertEquals(Installer.usage(), out.toString(StandardCharsets.UTF_8));
    }

    @Test
    void consoleInstallRunsTheScriptFromTheHost(@TempDir Path dir) {
        // A dry run must exit 0 and leave the prefix directory empty, so nothing may be written
        // there.
        assertEquals(0, Installer.runConsole(Installer.parse(new String[] {"--console", "--dry-run", "--prefix", dir.toString()})));
        assertEquals(0, dir.toFile().list().length);

        // The second run uses the joined --prefix=value form, and --no-start keeps the installed
        // launcher from being run.
        assertEquals(0, Installer.runConsole(Installer.parse(new String[] {"--console", "--no-start", "--prefix=" + dir})));
        assertTrue(new File(dir.toFile(), ".local/bin/welmebex-launcher").isFile());
    }

    @Test
    void downloadRefusesMissingFilesAndPlainHttp() {
        Installer.InstallerException missing = assertThrows(Installer.InstallerException.class,
                () -> Installer.download(ASSETS + "install.exe"));
        // Both refusals use exit code 4, the download-failure code.
        assertEquals(4, missing.code);
        assertTrue(missing.getMessage().contains("(HTTP 404)"), missing.getMessage());

        Installer.InstallerException http = assertThrows(Installer.InstallerException.class,
                () -> Installer.download("http://launcherhost.example/assets/launcher/install.sh"));
        assertEquals(4, http.code);
        assertTrue(http.getMessage().startsWith("Refusing non-HTTPS"), http.getMessage());
    }

    @Test
    void windowInstallsOnAWorkerAndEndsDone() throws Exception {
        // Without --console the options drive the window instead of the console path.
        Installer.Options options = Installer.parse(new String[] {"--dry-run"});
        Installer.Window window = new Installer.Window(options);
        SwingUtilities.invokeAndWait(window::show);
        try {
            // The click must happen on the event thread; the install itself then runs on a worker,
            // and the test thread watches running.
            SwingUtilities.invokeAndWait(window.install::doClick);
            // Polls for at most 600 × 100 ms = 60 s, leaving early once running turns false.
            for (int i = 0; i < 600 && window.running; i++) {
                Thread.sleep(100);
            }
            SwingUtilities.invokeAndWait(() -> { }); // lets finish run
            assertEquals("Dry run OK: download verified, nothing installed", window.status.getText());
            assertTrue(window.log.getText().contains("install.sh verified"), window.log.getText());
            assertEquals("Done", window.install.getText());
            assertEquals(100, window.bar.getValue());
        } finally {
            // Disposing in finally closes the frame even when an assertion above fails.
            SwingUtilities.invokeAndWait(window.frame::dispose);
        }
    }
}
