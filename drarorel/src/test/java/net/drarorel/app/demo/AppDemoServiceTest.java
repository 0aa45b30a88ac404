/*
 * Runs AppDemoService.main against a server loaded with kbase-demo.sql and checks what it prints.
 * System.out is swapped for a UTF-8 buffer, and the finally block restores it and stops the server
 * even when main fails.
 */
package net.drarorel.app.demo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import kbase.KBaseServer;

import org.h2.tools.Server;
import org.junit.jupiter.api.Test;

class AppDemoServiceTest {

    @Test
    void demoFindsTheRecordWithInlineValueAndWithParameter() throws Exception {
        Server server = KBaseServer.start(0, "kbase-demo.sql");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(printed, true, "UTF-8"));
            AppDemoService.main(new String[] {"127.0.0.1:" + server.getPort()});
        } finally {
            System.setOut(out);
            server.stop();
        }
        // \R splits on any line break. Only lines[1] and lines[2] are checked, and lines[0] is
        // ignored.
        String[] lines = printed.toString("UTF-8").trim().split("\\R");
        assertEquals("ok!", lines[1]);
        assertEquals("ok!", lines[2]);
    }
}
