/*
 * Stand-in for the KBase server: an H2 TCP server on this machine, reached by the stand-in Driver
 * as jdbc:kbase://127.0.0.1:PORT, with SQL scripts (class path resources or files) loaded into it.
 */
package kbase;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;

import org.h2.tools.RunScript;
import org.h2.tools.Server;

public final class KBaseServer {

    private KBaseServer() {
    }

    /**
     * Port 0 takes a free port; Server.getPort() tells which.
     */
    public static Server start(int port, String... scripts) throws SQLException, IOException {
        Server server = Server.createTcpServer("-tcpPort", String.valueOf(port), "-ifNotExists").start();
        try (Connection connection = DriverManager.getConnection("jdbc:kbase://127.0.0.1:" + server.getPort(), "DBOWN", "")) {
            for (String script : scripts) {
                InputStream resource = KBaseServer.class.getResourceAsStream("/" + script);
                try (Reader reader = resource != null ? new InputStreamReader(resource, StandardCharsets.UTF_8)
                        : Files.newBufferedReader(Paths.get(script), StandardCharsets.UTF_8)) {
                    RunScript.execute(connection, reader);
                }
            }
        }
        return server;
    }

    /**
     * Arguments: the port, then the scripts to load. The server runs until the JVM is stopped.
     */
    public static void main(String[] args) throws SQLException, IOException {
        Server server = start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("KBase stand-in server listening on port " + server.getPort());
    }
}
