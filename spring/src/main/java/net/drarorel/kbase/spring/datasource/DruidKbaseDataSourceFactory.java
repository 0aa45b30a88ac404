/*
 * Builds and initializes a Druid connection pool for one route, and registers the route's hosts
 * with the KBase client load balancer when hosts are given. The connection identity comes from the
 * inherited JDBC fields and the pool tuning from the route's getters, with the optional settings
 * applied only when non-null. The first create call with hosts enables the load balancer for this
 * factory instance. Every call with hosts clears and refills the route's group.
 */
package net.drarorel.kbase.spring.datasource;

import com.alibaba.druid.pool.DruidDataSource;

import java.sql.SQLException;

import javax.sql.DataSource;

import kbase.KBaseClient;

import net.drarorel.kbase.jdbc.KbaseDataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class DruidKbaseDataSourceFactory implements DataSourceFactory {

    static Logger logger = LoggerFactory.getLogger(DruidKbaseDataSourceFactory.class);

    /**
     * Shared by every create call on this instance: enabling happens once. The flag is set even
     * when the enable call returned a negative code, so a failed enable is only logged and never
     * retried.
     */
    private boolean loadBalancerEnable = false;
    
    @Override
    public DataSource create(DruidKbaseDataSource kbaseDataSource) throws SQLException {
		if (logger.isDebugEnabled()) {
			logger.debug("##### 创建Druid链接  ########");
			logger.debug("DruidKbaseDataSource:{}", kbaseDataSource);
		}
		 DruidDataSource datasource= new DruidDataSource(); 
		 
         datasource.setDriverClassName(KbaseDataSource.DEFAULT_JDBC_DRIVER);
         datasource.setUsername(kbaseDataSource.getJdbcUsername());
         datasource.setPassword(kbaseDataSource.getJdbcPassword());
         datasource.setUrl(kbaseDataSource.getJdbcUrl());
         // isTestWhileIdle is true unless the route sets false.
         datasource.setTestWhileIdle(kbaseDataSource.isTestWhileIdle());

        // 调用 KBase_LoadBalancerEnable 和 KBase_LoadBalancerAddHosts
        String hosts = kbaseDataSource.getHosts();
        if (StringUtils.hasText(hosts)) {
            KBaseClient kbaseClient = new KBaseClient();
            if (!loadBalancerEnable) {
                int nRet = kbaseClient.KBase_LoadBalancerEnable(true);
                if (nRet < 0) {
                    if (logger.isInfoEnabled()) {
                        logger.info("kbaseClient.KBase_LoadBalancerEnable Failed, code:{}. Caused by Hosts:{}.", nRet, hosts);
                    }
                }
                loadBalancerEnable = true;
            }

            // Group falls back to the route key, so a route without a group gets a group named
            // after its key.
            String szGroup = kbaseDataSource.getGroup();
            if (!StringUtils.hasText(szGroup)) {
                szGroup = kbaseDataSource.getKey();
            }
            // The group is cleared on every call before its hosts are added, including when
            // DynamicDataSource rebuilds a route; the clear call's result is not checked.
            kbaseClient.KBase_LoadBalancerClearGroup(szGroup);
            int nRet = kbaseClient.KBase_LoadBalancerAddHosts(szGroup, hosts);
            // A failed add is logged but does not stop the pool from being built.
            if (nRet < 0) {
                logger.error("kbaseClient.KBase_LoadBalancerAddHosts Failed, code:{}. Caused by Group:{}, Hosts:{}.",
                        nRet, szGroup, hosts);
            }
        }

         // 连接池的设置
        if (kbaseDataSource.getMaxActive() != null) {
             // getMaxActive never returns null because of its fallback, so this runs with 20 when
             // unset; getMaxWait (60000) and getConnectionErrorRetryAttempts (2) behave the same.
             datasource.setMaxActive(kbaseDataSource.getMaxActive());
        }
         // No null check is needed: an unset initialSize comes back as 5.
         datasource.setInitialSize(kbaseDataSource.getInitialSize());
         if (kbaseDataSource.getMaxWait() != null) {
             datasource.setMaxWait(kbaseDataSource.getMaxWait());
         }
         if (kbaseDataSource.getValidationQuery() != null) {
             datasource.setValidationQuery(kbaseDataSource.getValidationQuery());
         }
         if (kbaseDataSource.getConnectionErrorRetryAttempts() != null) {
        	 datasource.setConnectionErrorRetryAttempts(kbaseDataSource.getConnectionErrorRetryAttempts());
         }
        if (kbaseDataSource.getFilters() != null) {
            datasource.setFilters(kbaseDataSource.getFilters());
        }
         // Only true is pushed; when the route says false, the pool keeps Druid's own default.
         if(kbaseDataSource.isBreakAfterAcquireFailure()) {
        	 datasource.setBreakAfterAcquireFailure(true); 
         }
        if(kbaseDataSource.getKeepAlive() != null) {
        	datasource.setKeepAlive(kbaseDataSource.getKeepAlive());
        }
        if(kbaseDataSource.getMinEvictableIdleTimeMillis() != null) {
        	datasource.setMinEvictableIdleTimeMillis(kbaseDataSource.getMinEvictableIdleTimeMillis());
        }
        if(kbaseDataSource.getTimeBetweenEvictionRunsMillis() != null) {
        	datasource.setTimeBetweenEvictionRunsMillis(kbaseDataSource.getTimeBetweenEvictionRunsMillis());
        }

         // 初始化
         datasource.init();

		// init ran just above, so the returned pool is already started; any SQLException thrown by
		// init leaves create the same way.
		return datasource;
	}
}
