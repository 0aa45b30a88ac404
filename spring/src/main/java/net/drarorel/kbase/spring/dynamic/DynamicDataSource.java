/*
 * Routes JDBC work to one of several Druid pools, chosen by the key the current thread bound
 * through DynamicDataSourceRouter. init builds every configured route up front, keeps the default
 * route apart from the others, and records all pools in dsMap. determineTargetDataSource reloads
 * the route list on each call and rejects lists with clashing groups. Under a lock it then reuses
 * the stored pool for the key, replaces it when the URL, username or password changed, or builds
 * it on first use. A null key goes to the default pool.
 */
package net.drarorel.kbase.spring.dynamic;

import com.alibaba.druid.pool.DruidDataSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

import net.drarorel.kbase.jdbc.KbaseDataSource;
import net.drarorel.kbase.spring.datasource.DataSourceFactory;
import net.drarorel.kbase.spring.datasource.DruidKbaseDataSource;
import net.drarorel.kbase.spring.datasource.DruidKbaseDataSourceFactory;
import net.drarorel.kbase.spring.dynamic.configuration.DynamicDataSourceProperties;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class DynamicDataSource extends AbstractRoutingDataSource{

    @Autowired
    DataSourceFactory dataSourceFactory;
    
    @Autowired
    DynamicDataSourceProperties dynamicDataSourceProperties;

    /**
     * Non-default pools handed to the parent through setTargetDataSources; filled only in init.
     */
    Map<String,Object> targetDataSources = new HashMap<String,Object>();

    /**
     * Every pool by route key, the default included; the lookup path replaces and adds entries
     * here while holding the lock on this.
     */
    Map<String,Object> dsMap = new HashMap<String,Object>();
    
    /**
     * Runs after injection, so any missing list, duplicate group or build failure aborts bean
     * creation.
     */
    @PostConstruct
    void init() throws Exception {
    	String defaultKey= dynamicDataSourceProperties.getDefaultKey();
    	List<DruidKbaseDataSource> druidRouter = dynamicDataSourceProperties.getDruidRouter();
    	if(druidRouter == null || druidRouter.size()<1) {
    		throw new SQLException("No datasource configured!");
    	}

     //check datasource from the same group
        List<Object> dataSources = checkSameGroup(druidRouter);
        if(CollectionUtils.isNotEmpty(dataSources)) {
          throw new Exception("these are dataSources have the same group, please check dataSources config info: " + dataSources);
        }

    	// Every route gets a pool now, so a route that cannot connect fails startup.
    	for (DruidKbaseDataSource kbaseDataSource : druidRouter) {
    		String dataSourceKey =kbaseDataSource.getKey();
    		DataSource dataSource=dataSourceFactory.create(kbaseDataSource);
    		//设置默认数据源
    		if(StringUtils.hasText(defaultKey) && defaultKey.equals(dataSourceKey)) {
    		    // The default route becomes the parent's default target and is not added to
    		    // targetDataSources. If no route's key equals defaultKey, defaultDataSource stays
    		    // null.
    		    defaultDataSource = (DruidDataSource) dataSource;
    			dsMap.put(defaultKey,defaultDataSource);
    			setDefaultTargetDataSource(dataSource);
    			continue;
    		}
    		targetDataSources.put(dataSourceKey, dataSource);
    		dsMap.put(dataSourceKey, dataSource);
		}
    	setTargetDataSources(targetDataSources);
    }

    /**
     * Replaces the parent's lookup: targets come from dsMap and defaultDataSource, not from the
     * maps given to the parent. The route list is read again on every call, so a changed list in
     * the properties bean takes effect at the next connection request.
     */
    protected DataSource determineTargetDataSource() {
    	Object lookupKey = determineCurrentLookupKey();
    	DruidDataSource oldDataSource;
    	DruidDataSource newDataSource;
    	DruidDataSource dataSource = null;
    	List<DruidKbaseDataSource> druidRouter = dynamicDataSourceProperties.getDruidRouter();
    	if(CollectionUtils.isEmpty(druidRouter)) {
    		throw new IllegalArgumentException("No datasource configured!");
    	}

        // Duplicate groups are rejected here too, as IllegalArgumentException, because this method
        // cannot throw checked exceptions.
        List<Object> dataSources = checkSameGroup(druidRouter);
        if(CollectionUtils.isNotEmpty(dataSources)) {
          throw new IllegalArgumentException("these are dataSources have the same group, please check dataSources config info: " + dataSources);
        }
        if (Objects.isNull(lookupKey)) {
            //当不设置数据源时，目前是使用默认数据源
            dataSource = this.defaultDataSource;
        }
        else{
        	// Serializes lookups and rebuilds on this instance, so two threads cannot both build
        	// and store a pool for the same key.
        	synchronized (this){
				if(dsMap.keySet().contains(lookupKey)){
					oldDataSource=(DruidDataSource)dsMap.get(lookupKey);
					for (DruidKbaseDataSource kbaseDataSource : druidRouter) {
					    String dataSourceKey =kbaseDataSource.getKey();
					    if(lookupKey.toString().equals(dataSourceKey)) {
					    	try {
					    		// Only the URL, username and password are compared, so a change to
					    		// pool settings alone keeps the old pool. For example, a changed
					    		// password builds a new pool, closes the old one, and updates
					    		// dsMap and, if needed, the default.
					    		if(oldDataSource.getUrl().equals(kbaseDataSource.getJdbcUrl())
								&&  oldDataSource.getUsername().equals(kbaseDataSource.getJdbcUsername())
								&&  oldDataSource.getPassword().equals(kbaseDataSource.getJdbcPassword())){
					    			dataSource=oldDataSource;
								}
					    		else {
					    			// The new pool is built before the old one is closed, so a
					    			// failed build throws while the old pool is still stored and
					    			// open.
					    			newDataSource =(DruidDataSource)dataSourceFactory.create(kbaseDataSource);
									dataSource=newDataSource;
					    			oldDataSource.close();
					    			dsMap.put(dataSourceKey, newDataSource);
					    			// Keeps the null-key path pointing at the live pool when the
					    			// default route is rebuilt.
					    			if (oldDataSource == defaultDataSource) {
					    				defaultDataSource = newDataSource;
					    			}
								}
								break;
							} catch (SQLException e) {
								throw new IllegalStateException("Cannot determine target DataSource for lookup key [" + lookupKey + "]", e);
							}
						}
					}
				}else{
					// The key has no pool yet, for example a route added after startup: it is
					// built now and stored. If no route carries the key, dataSource stays null and
					// the check below throws.
					for (DruidKbaseDataSource kbaseDataSource : druidRouter) {
						String dataSourceKey =kbaseDataSource.getKey();
						if(lookupKey.toString().equals(dataSourceKey)) {
							try {
								dataSource=(DruidDataSource)dataSourceFactory.create(kbaseDataSource);
								dsMap.put(dataSourceKey,dataSource);
								break;
							} catch (SQLException e) {
								throw new IllegalStateException("Cannot determine target DataSource for lookup key [" + lookupKey + "]", e);
							}
						}
					}
				}
			}

        }
		// Covers an unknown key and a missing default alike. A failed build throws above, with its
		// cause.
		if(Objects.isNull(dataSource)) {
		    throw new IllegalStateException("Cannot determine target DataSource for lookup key [" + lookupKey + "]");
		}
		return dataSource;
    }
    
    /**
     * The thread's bound key; it is null when the thread never bound one, which selects the
     * default pool.
     */
    protected Object determineCurrentLookupKey() {
        return DynamicDataSourceRouter.getBindingKey();
    }
    @Bean
    public DataSourceFactory createDataSourceFactory() {
    	return new DruidKbaseDataSourceFactory();
    }
    
    @Override
    public void setTargetDataSources(Map targetDataSources) {
    	super.setTargetDataSources(targetDataSources);
    }

    protected boolean enabled = false;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private DruidDataSource defaultDataSource;

    /**
     * Returns every route whose group repeats another route's group. DEFAULT_GROUP may repeat
     * freely, and an empty result means no conflict. The given list is left as it is.
     */
    private List<Object> checkSameGroup(List<DruidKbaseDataSource> druidRouter){
      // Works on a copy, because matches are removed during the scan.
      druidRouter = new ArrayList<>(druidRouter);
      List<Object> dataSources = new ArrayList<>();
      // The inner loop runs from the end down to i+1, so removing index j does not shift entries
      // still to be visited. For groups [A, B, A, A] it returns [r3, r0, r2]: r3 matches r0 and is
      // removed, then r2 matches r0.
      for (int i = 0; i <druidRouter.size() -1;i++){
        for (int j = druidRouter.size() -1; j > i; j--){
          if (druidRouter.get(j).getGroup().equals(druidRouter.get(i).getGroup())
              && !KbaseDataSource.DEFAULT_GROUP.equals(druidRouter.get(j).getGroup())) {
            dataSources.add(druidRouter.get(j));
            druidRouter.remove(j);
            // Adds the earlier route once, even when it has several duplicates.
            if (!dataSources.contains(druidRouter.get(i))) {
              dataSources.add(druidRouter.get(i));}
          }
        }
      }
      return dataSources;
    }

}
