package com.welmebex.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** The jobs as a user runs them. */
class InstallerJobsTest {
    @Test
    void helpPrintsTheUsageAndReturns() {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            Installer.main(new String[] {"--console", "--help"});
        } finally {
            System.setOut(saved);
        }
        assertEquals(Installer.usage(), out.toString(StandardCharsets.UTF_8));
    }
}
