/*
 * Checks Installer's pure helpers one rule at a time, with no network or child process. It covers
 * option parsing, platform detection, base-address checks, building the script command line,
 * recognising a script's shape, and looking up the manifest checksum. It also covers how script
 * output lines become progress and status text. Failures are compared by exit code through
 * assertCode: 2 for bad options or base, 3 for unsupported systems, 4 for bad downloads. The fixed
 * Platform values keep results independent of the machine running the tests.
 */
package com.welmebex.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** The rules the install jobs rest on: options, platform, base address, command, checks, wording. */
class InstallerTest {
    static final Installer.Platform LINUX = new Installer.Platform("linux", "x64");
    static final Installer.Platform WINDOWS = new Installer.Platform("windows", "arm64");

    /**
     * Asserts both that the call throws InstallerException and that it carries the given exit
     * code.
     */
    static void assertCode(int code, Executable call) {
        assertEquals(code, assertThrows(Installer.InstallerException.class, call).code);
    }

    static Installer.Options options(String... args) {
        return Installer.parse(args);
    }

    @Test
    void parseReadsEachOptionAndRefusesWhatItDoesNotKnow() {
        // A repeated --prefix keeps the last value ("a" then "b" gives "b"), and a -psn_ argument
        // is accepted without setting anything.
        Installer.Options o = options("-c", "--dry-run", "--no-start", "--prefix", "a", "--prefix=b", "-psn_0_1");
        assertTrue(o.console && o.dryRun && o.noStart && !o.help);
        assertEquals("b", o.prefix);
        // --prefix takes the next argument as its value even when that argument looks like an
        // option.
        assertEquals("--dry-run", options("--prefix", "--dry-run").prefix);
        assertTrue(options("--console", "/?").help && options("-h").help && options("--help").help);

        // Unknown options, a missing prefix value and an empty prefix value in either form all
        // give code 2.
        assertCode(2, () -> options("--dryrun"));
        assertCode(2, () -> options("--prefix"));
        assertCode(2, () -> options("--prefix", ""));
        assertCode(2, () -> options("--prefix="));
    }

    @Test
    void detectPrefersTheProbeAndRefusesUnknownSystems() {
        // The probe (third argument) outranks the reported arch: "amd64" is ignored and "ARM64\n"
        // is trimmed and case-folded to arm64, giving id "os-cpu".
        assertEquals("windows-arm64", Installer.detect("Windows 11", "amd64", "ARM64\n").id());
        // A null probe falls back to the arch, so x86_64 maps to x64.
        assertEquals("macos-x64", Installer.detect("Mac OS X", "x86_64", null).id());
        assertEquals("linux-arm64", Installer.detect("Linux", "i386", "aarch64").id());
        // An empty probe also falls back to the arch; label gives the readable form, e.g. "Linux
        // x64".
        assertEquals("Linux x64", Installer.detect("Linux", "amd64", "").label());

        assertCode(3, () -> Installer.detect("FreeBSD", "amd64", "amd64"));
        // The message quotes the trimmed probe value, 'i686', not the arch argument.
        Installer.InstallerException cpu = assertThrows(Installer.InstallerException.class,
                () -> Installer.detect("Linux", "x86", " i686 "));
        assertEquals(3, cpu.code);
        assertTrue(cpu.getMessage().contains("'i686'"), cpu.getMessage());
    }

    @Test
    void baseStaysOnTheHttpsHost() {
        // Null or blank input gives the default; surrounding spaces and trailing slashes are
        // stripped before comparing.
        assertEquals(Installer.DEFAULT_BASE, Installer.base(null));
        assertEquals(Installer.DEFAULT_BASE, Installer.base("  "));
        assertEquals(Installer.DEFAULT_BASE, Installer.base(" " + Installer.DEFAULT_BASE + "///"));
        assertEquals("https://cdn.launcherhost.example/beta", Installer.base("https://cdn.launcherhost.example/beta/"));

        // Each address is refused with code 2: plain http, a longer look-alike host name, an
        // explicit port, a query string, and a dot-dot path segment.
        for (String bad : new String[] {"http://launcherhost.example/assets", "https://launcherhost.example.evil/x",
                "https://launcherhost.example:8443/x", "https://launcherhost.example/x?y=1",
                "https://launcherhost.example/assets/../x"}) {
            assertCode(2, () -> Installer.base(bad));
        }
    }

    @Test
    void commandTranslatesOptionsForEachScript() {
        Installer.Options o = options("--dry-run", "--no-start", "--prefix", "out");
        // On Linux the script runs under /bin/sh, each option maps to a flag, and the prefix is
        // made absolute against the working directory.
        assertEquals(List.of("/bin/sh", "/t/install.sh", "--dry-run", "--no-start", "--prefix",
                new File("out").getAbsolutePath()), Installer.command(LINUX, "/t/install.sh", o, "ps"));
        // With no options only the shell and script path remain; the PowerShell argument is unused
        // here.
        assertEquals(List.of("/bin/sh", "/t/install.sh"), Installer.command(LINUX, "/t/install.sh", options(), "ps"));

        // On Windows the given PowerShell runs the script without a profile and with the execution
        // policy bypassed; the options become -DryRun and -NoStart.
        assertEquals(List.of("ps", "-NoProfile", "-ExecutionPolicy", "Bypass", "-File", "C:\\t\\install.ps1",
                "-DryRun", "-NoStart"), Installer.command(WINDOWS, "C:\\t\\install.ps1", options("--dry-run", "--no-start"), "ps"));
        // A prefix cannot be passed to the Windows script, so it is refused with code 2.
        assertCode(2, () -> Installer.command(WINDOWS, "s", options("--prefix", "x"), "ps"));
        assertEquals("powershell.exe", Installer.windowsPowerShell(null));
    }

    @Test
    void checkScriptAcceptsOnlyTheInstallScriptsShape() {
        // Accepted shapes: the shell script starts with its shebang and has the installer marker
        // line; the PowerShell script has the marker and a param( block.
        Installer.checkScript(LINUX, "#!/bin/sh\n# WelmeBex Launcher installer\n".getBytes(StandardCharsets.UTF_8));
        Installer.checkScript(WINDOWS, "# WelmeBex Launcher installer\nparam(\n)".getBytes(StandardCharsets.UTF_8));

        // The check works on raw bytes, so a byte-order mark before the shebang fails, as do an
        // HTML page, a missing marker, and a PowerShell script without param(.
        assertCode(4, () -> Installer.checkScript(LINUX, "\uFEFF#!/bin/sh\nWelmeBex Launcher installer".getBytes(StandardCharsets.UTF_8)));
        assertCode(4, () -> Installer.checkScript(LINUX, "<html>WelmeBex Launcher installer</html>".getBytes(StandardCharsets.UTF_8)));
        assertCode(4, () -> Installer.checkScript(LINUX, "#!/bin/sh\necho hi\n".getBytes(StandardCharsets.UTF_8)));
        assertCode(4, () -> Installer.checkScript(WINDOWS, "# WelmeBex Launcher installer\n".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void expectedSumFindsTheAssetsLineAndMatchesSha256() {
        // sha256 returns lowercase hex; for "abc" this is the SHA-256 value expected below.
        String sum = Installer.sha256("abc".getBytes(StandardCharsets.UTF_8));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", sum);
        // CRLF endings, uppercase hex, a .bak look-alike name and malformed entries check that the
        // result is the full hash from the line naming exactly install.sh, lowercased.
        String manifest = "zz  install.sh\r\n"
                + sum.toUpperCase() + "  install.sh.bak\r\n"
                + "0123  install.sh\r\n"
                + sum.toUpperCase() + "  install.sh\r\n";
        assertEquals(sum, Installer.expectedSum(manifest, "install.sh"));
        assertNull(Installer.expectedSum(manifest, "install.ps1"));
        // A "sum *name" line with one space and a star before the name is not read as an entry, so
        // nothing is found.
        assertNull(Installer.expectedSum(sum + " *install.ps1\n", "install.ps1"));
    }

    @Test
    void progressStatusAndFinalMessageFollowTheScript() {
        // Each known script line maps to a fixed percentage, rising from 15 to 100; a line
        // matching no step gives -1.
        assertEquals(15, Installer.progressFor("WelmeBex Launcher for linux-x64"));
        assertEquals(25, Installer.progressFor("Downloading x"));
        assertEquals(65, Installer.progressFor("Checksum OK"));
        assertEquals(75, Installer.progressFor("Installing to /x"));
        assertEquals(90, Installer.progressFor("Installed /x"));
        assertEquals(100, Installer.progressFor("Started WelmeBex Launcher"));
        assertEquals(-1, Installer.progressFor("hello"));
        assertEquals("Preparing ...", Installer.statusFor("WelmeBex Launcher for linux-x64"));
        assertEquals("Download verified, installing ...", Installer.statusFor("Checksum OK"));
        assertEquals("Closing the running launcher ...", Installer.statusFor("Closing the running launcher"));

        Installer.Options dry = options("--dry-run");
        // A nonzero exit outranks every other case, and its code appears in the message.
        assertEquals("Installation failed (exit code 5) - see the log below",
                Installer.finalMessage(dry, new Installer.Result(5, true, false)));
        assertEquals("Dry run OK: download verified, nothing installed",
                Installer.finalMessage(dry, new Installer.Result(0, true, false)));
        // With exit 0 and no dry run the two flags choose the wording: first set gives "Launcher
        // started", only the second set gives the start-later hint, neither gives the plain
        // installed message.
        assertEquals("Launcher started", Installer.finalMessage(options(), new Installer.Result(0, true, false)));
        assertEquals("Installed - start it later with: welmebex-launcher",
                Installer.finalMessage(options(), new Installer.Result(0, false, true)));
        assertEquals("WelmeBex Launcher installed", Installer.finalMessage(options(), new Installer.Result(0, false, false)));
    }
}
