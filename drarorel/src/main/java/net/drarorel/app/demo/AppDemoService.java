/*
 * Demo that builds a KBase data source from the first command-line argument (or a fixed host when
 * none is given) and wraps it in a KbaseTemplate. It then runs two fetchOne lookups for the same
 * file name: one with the value written into the SQL, and one with a [1] placeholder and a
 * one-element parameter array. After each lookup it prints ok! or error!, depending on whether a
 * record came back.
 */
package net.drarorel.app.demo;

import java.sql.SQLException;
import java.util.Map;

import net.drarorel.kbase.jdbc.KbaseDataSource;
import net.drarorel.kbase.jdbc.template.AbstractKbaseTemplate;
import net.drarorel.kbase.jdbc.template.KbaseTemplate;

public class AppDemoService {
    public static void main(String[] args) throws SQLException {
        //创建DataSource
        // The first argument, HOST[:PORT], names the KBase server.
        KbaseDataSource dataSource = KbaseDataSource.create(args.length > 0 ? args[0] : "192.168.103.231");

        //创建template
        AbstractKbaseTemplate template = new KbaseTemplate(dataSource);

        //普通的查询
        System.out.println("*****************main[fetchOne]*********************");
        String fetchOneSql1 = "SELECT 文件名,* FROM CJFDLAST2015 where 文件名='YSHX201406010'";
        Map<String, String> record1 = template.fetchOne(fetchOneSql1);
        System.out.println(record1 == null ? "error!" : "ok!");

        //参数化的SQL语句查询
        String fetchOneSql2 = "SELECT 文件名,* FROM CJFDLAST2015 where 文件名=[1]";
        String[] param2 = {"YSHX201406010"};
        Map<String, String> record2 = template.fetchOne(fetchOneSql2, param2);
        System.out.println(record2 == null ? "error!" : "ok!");
    }
}
