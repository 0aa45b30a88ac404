/*
 * Holds the JDBC URL, credentials, load-balancing group and host list used to open KBase
 * connections, and builds them through static create factories. The IP factories only set the URL
 * and lay any non-blank credentials over the defaults. The group factory also registers the host
 * list with the KBase load balancer before building the source. The JDBC driver is loaded once, in
 * the static block, when the class initializes, and toString, which the debug logs print, dumps
 * the bean as JSON without the password.
 */
package net.drarorel.kbase.jdbc;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.Serializable;

import kbase.KBaseClient;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * KBase数据源
 */
public class KbaseDataSource implements Serializable{
	/** 默认的JDBC驱动 */
	public final static String DEFAULT_JDBC_DRIVER = "com.kbase.jdbc.Driver";
	/** 默认的JDBC连接 */
	public final static String DEFAULT_JDBC_URL = "jdbc:kbase://127.0.0.1";
	/** 默认的用户名 */
	public final static String DEFAULT_JDBC_USERNAME = "DBOWN";
	/** 默认的密码 */
	public final static String DEFAULT_JDBC_PASSWORD = "";
	/** 默认的组别 */
	public final static String DEFAULT_GROUP = "DEFAULT_GROUP";
	/** 默认的hosts */
	public final static String DEFAULT_HOSTS = "";
	
	/**
	 * Splits the hosts list; only its first entry becomes the host in the JDBC URL.
	 */
	private static final String HOSTS_SEPARATOR = ",";
	
	/**
	 * Used as the host whenever the given ip or hosts string is blank.
	 */
	private static final String DEFAULT_IP = "127.0.0.1";
	private static final long serialVersionUID = -651488161399342748L;
	/**
	 * Logger for this class
	 */
	static Logger logger = LoggerFactory.getLogger(KbaseDataSource.class);
	
	/**
	 * Jackson Mapper，用于Dump对象。
	 */
	static ObjectMapper mapper = new ObjectMapper();

	/** 缺省的连接 */
	private String jdbcUrl=DEFAULT_JDBC_URL;
	
	/** 用户名 */
	private String jdbcUsername=DEFAULT_JDBC_USERNAME;
	
	/** 密码 */
	private String jdbcPassword=DEFAULT_JDBC_PASSWORD;
	
	/** 组别 */
	private String group=DEFAULT_GROUP;
	
	/** hosts */
	private String hosts=DEFAULT_HOSTS;
	
	static {
		try {
			// A missing driver is only logged here, so the class still loads and the failure shows
			// up later as an SQLException from DriverManager.getConnection.
			Class.forName(DEFAULT_JDBC_DRIVER);
		} catch (ClassNotFoundException ex) {
			logger.error(ex.getMessage(), ex);
		}
	}
	
	public static KbaseDataSource create(String ip) {
		// Null credentials leave the default user name and password in place.
		return create(ip, null, null);
	}
	/**
	 * 利用KBase IP创建
	 */
	public static KbaseDataSource create(String ip, String username,
			String password) {
		if(StringUtils.isBlank(ip)) {
			ip=DEFAULT_IP;
		}
		KbaseDataSource dataSource=new KbaseDataSource();
		dataSource.setJdbcUrl("jdbc:kbase://"+ip);
		if(!StringUtils.isBlank(username)) {
			// Credentials are trimmed, e.g. " DBA " is stored as "DBA"; a blank value keeps the
			// default.
			dataSource.setJdbcUsername(StringUtils.trim(username));
		}
		if(!StringUtils.isBlank(password)) {
			dataSource.setJdbcPassword(StringUtils.trim(password));
		}
		
		if(logger.isDebugEnabled()) {
			logger.debug("[create conncetion]: {}", dataSource);
		}
		
		return dataSource;
	}

	/**
	 * 利用负载均衡创建
	 */
	public static KbaseDataSource create(String group, String hosts,
			String username, String password) {
		// Throws before any load-balancer call if group is null or blank.
		Validate.notBlank(group, "group can't be empty!");
		
		int nRet;
		String ip=StringUtils.isBlank(hosts) ? DEFAULT_IP :
				hosts.split(HOSTS_SEPARATOR)[0];
		
		//初始化负载均衡器
		KBaseClient kbaseClient = new KBaseClient();
		
		//开启负载均衡
		nRet = kbaseClient.KBase_LoadBalancerEnable(true);
		if(logger.isDebugEnabled()) {
			logger.debug("[KBase]:LoadBalancerEnable(true), group:{}, hosts:{}",group,hosts);
		}
		// Negative return codes from each load-balancer step are only logged, so the data source
		// is still built and returned.
		if (nRet < 0) {
			logger.error("[KBase]:LoadBalancerEnable(true) error:{}, caused by group:{}, hosts:{}", nRet, group, hosts);
		}
		
		//清空原来默认的组节点列表
		nRet = kbaseClient.KBase_LoadBalancerClearGroup(group);
		if(logger.isDebugEnabled()) {
			logger.debug("[KBase]:LoadBalancerClearGroup, group:{}",group);
		}
		if (nRet < 0) {
			logger.error("[KBase]:LoadBalancerClearGroup error:{}, caused by group:{}, hosts:{}", nRet, group, hosts);
		}
		
		//向组接点加入KBase点
		nRet = kbaseClient.KBase_LoadBalancerAddHosts(group, hosts);
		if(logger.isDebugEnabled()) {
			logger.debug("[KBase]:LoadBalancerAddHosts, group:{}, hosts:{}",group,hosts);
		}
		if (nRet < 0) {
			logger.error("[KBase]:LoadBalancerAddHosts error:{}, caused by group:{}, hosts:{}", nRet, group, hosts);
		}
		
		//构造DataSource
		KbaseDataSource dataSource=new KbaseDataSource();
		// The KBaseClient is local and not kept; the data source stores only the group, the raw
		// hosts string and the URL.
		dataSource.setGroup(group);
		dataSource.setHosts(hosts);
		dataSource.setJdbcUrl("jdbc:kbase://"+ip);
		if(!StringUtils.isBlank(username)) {
			dataSource.setJdbcUsername(StringUtils.trim(username));
		}
		if(!StringUtils.isBlank(password)) {
			dataSource.setJdbcPassword(StringUtils.trim(password));
		}
		
		if(logger.isDebugEnabled()) {
			logger.debug("[create conncetion]: {}", dataSource);
		}
		
		return dataSource;
	}

	public String getJdbcUrl() {
		return jdbcUrl;
	}

	public void setJdbcUrl(String jdbcUrl) {
		this.jdbcUrl = jdbcUrl;
	}

	public String getJdbcUsername() {
		return jdbcUsername;
	}

	public void setJdbcUsername(String jdbcUsername) {
		this.jdbcUsername = jdbcUsername;
	}

	public String getJdbcPassword() {
		return jdbcPassword;
	}

	public void setJdbcPassword(String jdbcPassword) {
		this.jdbcPassword = jdbcPassword;
	}

	public String getHosts() {
		return hosts;
	}

	public void setHosts(String hosts) {
		this.hosts = hosts;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	@Override
	public String toString() {
		try {
			// 密码不输出，toString的结果会写入日志
			ObjectNode node = mapper.valueToTree(this);
			// The password is removed because this string goes into the debug and info logs;
			// Jackson builds the tree from the getters, so every other property appears.
			node.remove("jdbcPassword");
			return mapper.writeValueAsString(node);
		} catch (JsonProcessingException ex) {
			logger.error(ex.getMessage(), ex);
			// Callers and log lines receive null if serialization fails.
			return null;
		}
	}
}
