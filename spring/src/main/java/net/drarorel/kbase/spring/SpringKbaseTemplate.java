/*
 * Lets AbstractKbaseTemplate run in a Spring Boot application by taking each connection from the
 * injected DataSource. Each getActiveConnection call borrows a new connection from that bean. When
 * DynamicDataSource is the only DataSource bean, that connection is routed by the key bound to the
 * calling thread.
 */
package net.drarorel.kbase.spring;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import javax.sql.DataSource;

import net.drarorel.kbase.jdbc.template.AbstractKbaseTemplate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Component;

/**
 * Properties under kbase.template bind onto the bean's setters, which here are all inherited.
 * RefreshScope makes Spring build a fresh instance after a context refresh.
 */
@ConfigurationProperties(prefix = "kbase.template")
@Component
@RefreshScope
public class SpringKbaseTemplate extends AbstractKbaseTemplate {

	private static Logger logger = LoggerFactory.getLogger(SpringKbaseTemplate.class);

	@Autowired
	private DataSource dataSource;

	protected Connection getActiveConnection() throws SQLException {
		if (logger.isDebugEnabled()) {
			logger.debug("[KbaseSpringBoot]getActiveConnection()");
		}
		Connection connection = dataSource.getConnection();
		// A null from the pool fails here with a clear message rather than later inside the
		// template.
		if (Objects.isNull(connection)) {
			throw new NullPointerException("connection is null");
		}
		return connection;
	}
}
