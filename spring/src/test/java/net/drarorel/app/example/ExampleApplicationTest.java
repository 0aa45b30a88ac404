/*
 * Boots the example application against two servers, FIRST and SECOND. Each server holds the demo
 * data and a table WHO with its own port, so querying WHO shows which route answered.
 * @DynamicPropertySource points route first at FIRST and route second at SECOND. Tests that need
 * other settings boot their own context through run and args, or push new properties with refresh.
 * After each test the thread's key is unbound, and the servers stop once all tests have run.
 */
package net.drarorel.app.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidPooledConnection;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import kbase.KBaseClient;
import kbase.KBaseServer;

import net.drarorel.kbase.spring.SpringKbaseTemplate;
import net.drarorel.kbase.spring.dynamic.DynamicDataSourceRouter;

import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.NestedExceptionUtils;
import org.springframework.core.env.MapPropertySource;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest
class ExampleApplicationTest {

    static final Server FIRST = start();
    static final Server SECOND = start();
    static final String WHO = "SELECT PORT FROM WHO";

    @Autowired
    SpringKbaseTemplate template;

    @Autowired
    DataSource dataSource;

    @Autowired
    ConfigurableApplicationContext context;

    /** A stand-in server with the demo data and a table WHO that holds its port. */
    static Server start() {
        // Wraps any failure in IllegalStateException because a static field initializer cannot
        // throw checked exceptions.
        try {
            Server server = KBaseServer.start(0, "kbase-demo.sql");
            try (Connection connection = DriverManager.getConnection(url(server), "DBOWN", "")) {
                // WHO gets one row whose PORT is this server's port.
                connection.createStatement().execute("CREATE TABLE WHO AS SELECT " + server.getPort() + " AS PORT");
            }
            return server;
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    static String url(Server server) {
        return "jdbc:kbase://127.0.0.1:" + server.getPort();
    }

    static String port(Server server) {
        return String.valueOf(server.getPort());
    }

    /** Both routes; a setting such as "[1].hosts=h" is added to them. Overrides replace the whole list. */
    static Map<String, Object> routes(Server first, Server second, String... settings) {
        // Starts from both routes. A setting "[i].name=value" becomes the key
        // kbase.dynamic.druid-router[i].name, with the text after the first = as its value, so
        // "[1].group=" gives an empty value. A setting for a key already present replaces that
        // key's value while keeping its place in the LinkedHashMap.
        Map<String, Object> routes = new LinkedHashMap<>();
        routes.put("kbase.dynamic.druid-router[0].key", "first");
        routes.put("kbase.dynamic.druid-router[0].jdbc-url", url(first));
        routes.put("kbase.dynamic.druid-router[1].key", "second");
        routes.put("kbase.dynamic.druid-router[1].jdbc-url", url(second));
        for (String setting : settings) {
            routes.put("kbase.dynamic.druid-router" + setting.split("=")[0], setting.substring(setting.indexOf('=') + 1));
        }
        return routes;
    }

    static String[] args(String... settings) {
        // Turns the route map into --key=value command-line arguments, in the map's order.
        return routes(FIRST, SECOND, settings).entrySet().stream().map(route -> "--" + route.getKey() + "=" + route.getValue())
                .toArray(String[]::new);
    }

    static ConfigurableApplicationContext run(String... args) {
        return new SpringApplicationBuilder(ExampleApplication.class).run(args);
    }

    static DruidDataSource pool(DataSource dataSource) throws SQLException {
        // Borrows one pooled connection only to find the DruidDataSource behind it, then returns
        // it at once.
        try (DruidPooledConnection connection = (DruidPooledConnection) dataSource.getConnection()) {
            return (DruidDataSource) connection.getConnectionHolder().getDataSource();
        }
    }

    static String portOf(Connection connection) throws SQLException {
        try (ResultSet who = connection.createStatement().executeQuery(WHO)) {
            who.next();
            return who.getString(1);
        }
    }

    @DynamicPropertySource
    static void routes(DynamicPropertyRegistry registry) {
        // Registers both routes as test properties, with the values computed here from the running
        // servers' ports.
        routes(FIRST, SECOND).forEach((key, value) -> registry.add(key, () -> value));
    }

    @AfterEach
    void unbind() {
        // binding(null) clears the key, so the next test starts on the default route.
        DynamicDataSourceRouter.binding(null);
    }

    @AfterAll
    static void stop() {
        FIRST.stop();
        SECOND.stop();
    }

    @Test
    void examplePrintsTheRowsOfBothRoutes() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(printed, true, "UTF-8"));
            ExampleApplication.main(args());
        } finally {
            System.setOut(out);
        }
        // 冶炼, the search word of the query's literal, is expected to be wrapped in [ and ] in
        // every title.
        String rows = "[{文件名=YSHX201406010, 题名=有色金属[冶炼]中的湿法工艺研究}, {文件名=YSHX201406011, 题名=铜[冶炼]烟气的综合利用}]";
        // The two lines must follow each other, with the default route first. Both print the same
        // rows because both servers hold the demo data.
        assertTrue(printed.toString("UTF-8").contains("default route: " + rows + System.lineSeparator() + "route second: " + rows));
    }

    @Test
    void templatePropertiesBindAndQueriesReachTheStandIn() throws SQLException {
        // Only 题名 comes back although 全文 was selected. The max count of 10 and Unicode support
        // come from the bound template properties.
        Map<String, String> record = template.fetchOne("SELECT 题名,全文 FROM CJFDLAST2015 where 文件名=[1]", new String[] {"YSHX201406010"});
        assertEquals(Collections.singletonMap("题名", "有色金属冶炼中的湿法工艺研究"), record);
        assertEquals(10, template.getMaxCountPerFetch());
        assertTrue(template.isUnicodeSupported());
    }

    @Test
    void eachThreadsKeyPicksItsRoute() throws SQLException {
        // With no key bound, FIRST answers. Both binding and setDBKey switch the thread's route,
        // and an unbound key such as third makes the lookup throw IllegalStateException.
        assertEquals(port(FIRST), template.scalar(WHO));
        DynamicDataSourceRouter.binding("second");
        assertEquals(port(SECOND), template.scalar(WHO));
        DynamicDataSourceRouter.setDBKey("first");
        assertEquals(port(FIRST), template.scalar(WHO));
        DynamicDataSourceRouter.binding("third");
        assertThrows(IllegalStateException.class, () -> template.scalar(WHO));
    }

    @Test
    void startupFailsWithoutRoutesOrWithASharedGroup() {
        // An empty route list must stop startup with "No datasource configured!" as the deepest
        // cause. Two routes sharing group G must stop it with a message about the shared group.
        Exception none = assertThrows(Exception.class, () -> run("--kbase.dynamic.druid-router="));
        assertEquals("No datasource configured!", NestedExceptionUtils.getMostSpecificCause(none).getMessage());
        Exception shared = assertThrows(Exception.class,
                () -> run(args("[0].group=G", "[1].group=G")));
        assertTrue(NestedExceptionUtils.getMostSpecificCause(shared).getMessage().contains("have the same group"));
    }

    @Test
    void routeWithHostsBalancesItsPoolOverTheKeysGroup() throws SQLException {
        // Route second lists SECOND and then FIRST as hosts, blanks its group and asks for two
        // initial connections. The finally block clears the group named "second", the route's key.
        String hosts = "127.0.0.1:" + port(SECOND) + ",127.0.0.1:" + port(FIRST);
        try (ConfigurableApplicationContext app = run(args("[1].hosts=" + hosts, "[1].group=", "[1].initial-size=2"))) {
            DynamicDataSourceRouter.binding("second");
            DataSource routes = app.getBean(DataSource.class);
            DruidDataSource pool = pool(routes);
            // The initial size comes from the setting, while 20 and 60000 are the values expected
            // for max active and max wait.
            assertEquals(Arrays.asList(2, 20, 60000L), Arrays.asList(pool.getInitialSize(), pool.getMaxActive(), pool.getMaxWait()));
            Set<String> ports = new HashSet<>();
            // Two connections held at once must reach both servers, in either order, so the ports
            // are compared as a set.
            try (Connection one = routes.getConnection(); Connection two = routes.getConnection()) {
                ports.add(portOf(one));
                ports.add(portOf(two));
            }
            assertEquals(new HashSet<>(Arrays.asList(port(FIRST), port(SECOND))), ports);
        } finally {
            // Runs even when the test fails, clearing the "second" group, and expects 0 back.
            assertEquals(0, new KBaseClient().KBase_LoadBalancerClearGroup("second"));
        }
    }

    @Test
    @DirtiesContext
    void refreshedUrlBuildsANewPoolAndClosesTheOld() throws SQLException {
        DynamicDataSourceRouter.binding("second");
        DruidDataSource old = pool(dataSource);
        // Refreshing with the same URLs keeps the pool. Moving route second to FIRST builds a new
        // pool that queries reach, and it closes the old pool.
        refresh(routes(FIRST, SECOND));
        assertSame(old, pool(dataSource));
        refresh(routes(FIRST, FIRST));
        assertEquals(port(FIRST), template.scalar(WHO));
        assertTrue(old.isClosed());
        // The default route's new pool also reaches threads with no bound key.
        refresh(routes(SECOND, FIRST));
        DynamicDataSourceRouter.binding("first");
        assertEquals(port(SECOND), template.scalar(WHO));
        DynamicDataSourceRouter.binding(null);
        assertEquals(port(SECOND), template.scalar(WHO));
    }

    @Test
    @DirtiesContext
    void routesRefreshedIntoOneGroupAreRefusedOnEveryLookup() {
        // Both calls must throw, so the refusal repeats on every lookup rather than only the
        // first.
        refresh(routes(FIRST, SECOND, "[0].group=G", "[1].group=G"));
        assertThrows(IllegalArgumentException.class, () -> template.scalar(WHO));
        assertThrows(IllegalArgumentException.class, () -> template.scalar(WHO));
    }

    void refresh(Map<String, Object> changed) {
        // Adds the changed keys as the first, highest-priority property source, named by the map's
        // hash so that an identical map replaces its earlier source. It then publishes
        // EnvironmentChangeEvent so that Spring Cloud rebinds the properties beans.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("refreshed" + changed.hashCode(), changed));
        context.publishEvent(new EnvironmentChangeEvent(context, changed.keySet()));
    }
}
