/*
 * Supplies AbstractKbaseTemplate with connections built from a KbaseDataSource. Each
 * getActiveConnection call opens a new DriverManager connection from the source's URL, user name
 * and password. The source must be set, by the constructor or the setter, before any query runs;
 * the no-argument constructor leaves it null, and getActiveConnection then throws.
 */
package net.drarorel.kbase.jdbc.template;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import net.drarorel.kbase.jdbc.KbaseDataSource;

import org.apache.commons.lang3.Validate;

/**
 * KBaseTemplate，用户透传datasource。
 */
public class KbaseTemplate extends AbstractKbaseTemplate{
	/**
	 * 使用的数据源
	 */
	private KbaseDataSource dataSource;
	
	
	public KbaseTemplate () {
		
	}
	
	public KbaseTemplate(KbaseDataSource kbaseDataSource) {
		setDataSource(kbaseDataSource);
	}
	public KbaseDataSource getDataSource() {
		return dataSource;
	}
	public void setDataSource(KbaseDataSource kbaseDataSource) {
		Validate.notNull(kbaseDataSource, "kbaseDataSource is Null.");
		if (logger.isInfoEnabled()) {
			// Logs the source through its toString, which leaves out the password.
			logger.info("kbaseDataSource:{}", kbaseDataSource);
		}
		this.dataSource = kbaseDataSource;
	}
	

	@Override
	protected Connection getActiveConnection() throws SQLException {
		Validate.notNull(dataSource, "dataSource is Null.");
		return DriverManager.getConnection(dataSource.getJdbcUrl(), dataSource.getJdbcUsername(), dataSource.getJdbcPassword());
	}

}
