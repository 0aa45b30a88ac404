/*
 * Holds one route's Druid pool settings on top of the inherited KBase connection fields, such as
 * JDBC URL, credentials, hosts and group, which DruidKbaseDataSourceFactory reads. The getters for
 * initial size, max active, max wait, min idle, retry attempts and the two flags fall back to the
 * static defaults while the field is null. An unset route therefore reports 5, 20, 60000, 4, 2,
 * true and true. The validation query, filters, keepAlive and the eviction timings return null
 * when unset, and the factory then leaves Druid's own value in place.
 */
package net.drarorel.kbase.spring.datasource;

import java.io.Serializable;

import net.drarorel.kbase.jdbc.KbaseDataSource;

public class DruidKbaseDataSource extends KbaseDataSource implements Serializable{

	private static final long serialVersionUID = 4133068993828786127L;
	
	/**
	 * Fallbacks returned by the getters below; they are never written into the fields.
	 */
	static Integer DEFAULT_INITIAL_SIZE = 5;
	static Integer DEFAULT_MAX_ACTIVE = 20;
	static Integer DEFAULT_MAX_WAIT = 60000;
	static Integer DEFAULT_MIN_IDLE = 4;
	static Boolean DEFAULT_TEST_WHILE_IDLE = true;
	static Boolean DEFAULT_BREAK_AFTER_ACQUIRE_FAILURE = true;
	static String DEFAULT_VALIDATION_QUERY = null;

	static Integer DEFAULT_CONNECTION_ERROR_RETRY_ATTEMPTS = 2;

	/**
	 * Route name: DynamicDataSource looks pools up by it, and the factory uses it as the
	 * load-balancer group when no group is set.
	 */
	private String key;

	private Integer initialSize;

    private Integer maxActive;
    
    private Integer maxWait;
    
    private Integer minIdle;
    
    private Integer connectionErrorRetryAttempts;
    
    private Boolean breakAfterAcquireFailure;
    
    private Boolean testWhileIdle;
    
    private String validationQuery;
    
    private Boolean keepAlive;
    
    private Integer minEvictableIdleTimeMillis;
    
    private Integer timeBetweenEvictionRunsMillis;

    private String filters;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Integer getInitialSize() {
		return initialSize == null? DEFAULT_INITIAL_SIZE: initialSize;
	}

	public void setInitialSize(Integer initialSize) {
		this.initialSize = initialSize;
	}
	
	/**
	 * Unboxes to a primitive; a null field yields the default true, so this is false only when
	 * false was set explicitly.
	 */
	public boolean isBreakAfterAcquireFailure() {
		return breakAfterAcquireFailure == null? DEFAULT_BREAK_AFTER_ACQUIRE_FAILURE: breakAfterAcquireFailure;
	}

	/**
	 * Primitive overload: once it is called, the field can no longer be null, so the default stops
	 * applying.
	 */
	public void setBreakAfterAcquireFailure(boolean breakAfterAcquireFailure) {
		this.breakAfterAcquireFailure = breakAfterAcquireFailure;
	}

	public Integer getMinIdle() {
		return minIdle == null? DEFAULT_MIN_IDLE: minIdle;
	}

	public void setMinIdle(Integer minIdle) {
		this.minIdle = minIdle;
	}

	public boolean isTestWhileIdle() {
		return testWhileIdle == null? DEFAULT_TEST_WHILE_IDLE: testWhileIdle;
	}

	public void setTestWhileIdle(boolean testWhileIdle) {
		this.testWhileIdle = testWhileIdle;
	}

	public Integer getConnectionErrorRetryAttempts() {
		return connectionErrorRetryAttempts == null? DEFAULT_CONNECTION_ERROR_RETRY_ATTEMPTS: connectionErrorRetryAttempts;
	}

	public void setConnectionErrorRetryAttempts(Integer connectionErrorRetryAttempts) {
		this.connectionErrorRetryAttempts = connectionErrorRetryAttempts;
	}

	/**
	 * No fallback here: an unset query stays null, and the factory then skips setValidationQuery.
	 */
	public String getValidationQuery() {
		return validationQuery;
	}

	public void setValidationQuery(String validationQuery) {
		this.validationQuery = validationQuery;
	}

	public Integer getMaxActive() {
		return maxActive == null? DEFAULT_MAX_ACTIVE: maxActive;
	}

	public void setMaxActive(Integer maxActive) {
		this.maxActive = maxActive;
	}

	public Integer getMaxWait() {
		return maxWait == null? DEFAULT_MAX_WAIT: maxWait;
	}

	public void setMaxWait(Integer maxWait) {
		this.maxWait = maxWait;
	}

	public String getFilters() {
		return filters;
	}

	public void setFilters(String filters) {
		this.filters = filters;
	}

	/**
	 * Raw value, null when unset, unlike isBreakAfterAcquireFailure, which substitutes true.
	 */
	public Boolean getBreakAfterAcquireFailure() {
		return breakAfterAcquireFailure;
	}

	/**
	 * Boxed overload: passing null clears the value so that isBreakAfterAcquireFailure falls back
	 * to the default again; the testWhileIdle pair works the same way.
	 */
	public void setBreakAfterAcquireFailure(Boolean breakAfterAcquireFailure) {
		this.breakAfterAcquireFailure = breakAfterAcquireFailure;
	}

	public Boolean getTestWhileIdle() {
		return testWhileIdle;
	}

	public void setTestWhileIdle(Boolean testWhileIdle) {
		this.testWhileIdle = testWhileIdle;
	}
	
	/**
	 * keepAlive and the two eviction timings have no defaults; null means the factory never
	 * touches the pool's setting.
	 */
	public Boolean getKeepAlive() {
		return keepAlive;
	}

	public void setKeepAlive(Boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

	public Integer getMinEvictableIdleTimeMillis() {
		return minEvictableIdleTimeMillis;
	}

	public void setMinEvictableIdleTimeMillis(Integer minEvictableIdleTimeMillis) {
		this.minEvictableIdleTimeMillis = minEvictableIdleTimeMillis;
	}

	public Integer getTimeBetweenEvictionRunsMillis() {
		return timeBetweenEvictionRunsMillis;
	}

	public void setTimeBetweenEvictionRunsMillis(Integer timeBetweenEvictionRunsMillis) {
		this.timeBetweenEvictionRunsMillis = timeBetweenEvictionRunsMillis;
	}

}
