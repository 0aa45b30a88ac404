/*
 * Builds one pooled DataSource from one route's settings.
 */
package net.drarorel.kbase.spring.datasource;

import java.sql.SQLException;

import javax.sql.DataSource;

public interface DataSourceFactory {

    DataSource create(DruidKbaseDataSource kbaseDataSource) throws SQLException;
}
