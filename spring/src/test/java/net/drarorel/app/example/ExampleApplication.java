/*
 * Starts the Spring Boot application, takes its SpringKbaseTemplate bean and prints the rows of
 * one title search twice. The first run uses the default route, and the second runs after the
 * current thread is bound to the route keyed "second". The context closes when main leaves the try
 * block.
 */
package net.drarorel.app.example;

import java.sql.SQLException;

import net.drarorel.kbase.spring.SpringKbaseTemplate;
import net.drarorel.kbase.spring.dynamic.DynamicDataSourceRouter;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Example application: the auto-configuration supplies SpringKbaseTemplate, which queries the
 * default route, then the route bound to "second".
 */
@SpringBootApplication
public class ExampleApplication {

	static final String SQL = "SELECT 文件名,题名 FROM CJFDLAST2015 where 题名 like '%冶炼%'";

	public static void main(String[] args) throws SQLException {
		try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args)) {
			SpringKbaseTemplate template = context.getBean(SpringKbaseTemplate.class);
			System.out.println("default route: " + template.fetchMany(SQL));
			DynamicDataSourceRouter.binding("second");
			System.out.println("route second: " + template.fetchMany(SQL));
		}
	}
}
