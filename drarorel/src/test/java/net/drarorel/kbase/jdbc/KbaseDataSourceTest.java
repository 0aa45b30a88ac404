package net.drarorel.kbase.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;

import kbase.KBaseClient;
import kbase.KBaseServer;

import net.drarorel.kbase.jdbc.template.KbaseTemplate;

import org.h2.tools.Server;
import org.junit.jupiter.api.Test;

class KbaseDataSourceTest {

    @Test
    void createFallsBackToLocalhostAndTrimsCredentials() {
        KbaseDataSource dataSource = KbaseDataSource.create(" ", " reader ", " secret ");
        assertEquals("jdbc:kbase://127.0.0.1", dataSource.getJdbcUrl());
        assertEquals("reader", dataSource.getJdbcUsername());
        assertEquals("secret", dataSource.getJdbcPassword());
        assertFalse(dataSource.toString().contains("secret"));
    }

    @Test
    void loadBalancedConnectionsGoToTheGroupsHostsInTurn() throws Exception {
        Server one = KBaseServer.start(0);
        Server two = KBaseServer.start(0);
        try {
            for (Server server : Arrays.asList(one, two)) {
                try (Connection connection = DriverManager.getConnection("jdbc:kbase://127.0.0.1:" + server.getPort(), "DBOWN", "")) {
                    connection.createStatement().execute("CREATE TABLE WHO AS SELECT " + server.getPort() + " AS PORT");
                }
            }
            String first = "127.0.0.1:" + one.getPort();
            // The group name comes first, then the comma-separated hosts. The URL names only the
            // first host, yet the three queries are expected to reach one, two and then one again.
            KbaseDataSource dataSource = KbaseDataSource.create("TEST_GROUP", first + ",127.0.0.1:" + two.getPort(), null, null);
            assertEquals("jdbc:kbase://" + first, dataSource.getJdbcUrl());
            KbaseTemplate template = new KbaseTemplate(dataSource);
            String sql = "SELECT PORT FROM WHO";
            assertEquals(Arrays.asList("" + one.getPort(), "" + two.getPort(), "" + one.getPort()),
                    Arrays.asList(template.scalar(sql), template.scalar(sql), template.scalar(sql)));
        } finally {
            // Clears the TEST_GROUP balancer state in finally, before the servers stop, even when
            // an assertion failed.
            new KBaseClient().KBase_LoadBalancerClearGroup("TEST_GROUP");
            one.stop();
            two.stop();
        }
    }
}
