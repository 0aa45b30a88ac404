package net.drarorel.kbase.spring.dynamic.configuration;

import java.util.List;

import net.drarorel.kbase.spring.datasource.DruidKbaseDataSource;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Routes under "kbase.dynamic". Refreshed properties are bound onto this bean again, and
 * DynamicDataSource reads it on every lookup.
 */
@ConfigurationProperties(prefix = "kbase.dynamic")
@Component
public class DynamicDataSourceProperties {

	/**
	 * Key of the route used when a thread has bound no key.
	 */
	private String defaultKey;

	private List<DruidKbaseDataSource> druidRouter;

	public String getDefaultKey() {
		return defaultKey;
	}

	public void setDefaultKey(String defaultKey) {
		this.defaultKey = defaultKey;
	}

	public List<DruidKbaseDataSource> getDruidRouter() {
		return druidRouter;
	}

	public void setDruidRouter(List<DruidKbaseDataSource> druidRouter) {
		this.druidRouter = druidRouter;
	}
}
