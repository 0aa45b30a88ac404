package net.drarorel.kbase.sql;

import java.sql.SQLSyntaxErrorException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SQL语句处理工具包
 */
public final class KsqlUtils {
	/**
	 * Logger for this class
	 */
	static Logger logger = LoggerFactory.getLogger(KsqlUtils.class);
	
	/** SELECT部分正则式 */
	static Pattern PATTERN_SQL_SELECT_PART = Pattern.compile(
			"select(.*?)from", Pattern.CASE_INSENSITIVE);

	/** FROM部分正则式 */
	static Pattern PATTERN_SQL_DATABASE_PART = Pattern.compile(
			"\\sfrom\\s(.*?)\\s(where\\s|order by\\s|group by\\s|limit\\s)",
			Pattern.CASE_INSENSITIVE);

	/** GROUP BY部分正则式 */
	static Pattern PATTERN_SQL_GROUP_BY_PART = Pattern.compile(
			"\\sgroup\\s+by\\s", Pattern.CASE_INSENSITIVE);

	/**
	 * 获取记录总数SQL（给一个标准的SQL重写为COUNT）
	 * 
	 * @param ksql	原始SQL
	 * @return 查询结果数的SQL
	 * @throws SQLSyntaxErrorException	
	 */
	public static String rewriteCountSql(String ksql) throws SQLSyntaxErrorException {
		// Example: "SELECT a FROM T where x=1 limit 0,20" becomes "SELECT COUNT(*) AS MAXNUM FROM
		// T where x=1"; any ORDER BY after FROM is kept. A query with GROUP BY is counted as a
		// derived table, so the count is its number of result rows (groups).
		Validate.notBlank(ksql, "ksql is empty.");

		if (logger.isDebugEnabled()) {
			logger.debug("[rewriteCountSql]SQL：{}", ksql);
		}

		//移除Limit
		String sql = removeLimit(ksql);

		//新SQL
		StringBuffer buffer = new StringBuffer();
		buffer.append("SELECT COUNT(*) AS MAXNUM FROM ");
		buffer.append(PATTERN_SQL_GROUP_BY_PART.matcher(sql).find() ? "(" + sql + ")" : getFromAfter(sql));

		if (logger.isDebugEnabled()) {
			logger.debug("[rewriteCountSql]Rewrited SQL：{}", buffer);
		}

		return buffer.toString();
	}

	/**
	 * 获取SQL的选择字段
	 * @return 返回选择字段,集合
	 */
	public static  List<String>  getSelect(String sql)  {
		Validate.notBlank(sql, "sql is empty!");
		if (logger.isDebugEnabled()) {
			logger.debug("[getSelect]SQL:{}", sql);
		}

		List<String> list = new ArrayList<String>();

		Matcher matcher = PATTERN_SQL_SELECT_PART.matcher(sql);
		if (matcher.find()) {
			// The lazy match stops at the first "from". Items are not trimmed: "a, b" yields "a"
			// and " b". On a match the list is fixed-size; with no match it is an empty ArrayList.
			String retval = matcher.group(1).trim();

			if (logger.isDebugEnabled()) {
				logger.debug("[getSelect]Select:{}", retval);
			}

			list =Arrays.asList(StringUtils.split(retval,","));
		}

		//返回
		return list;
	}

	/**
	 * 获取SQL的FROM字段
	 * @return 返回FROM字段,集合
	 */
	public static  List<String> getDatabases(String sql)  {
		Validate.notBlank(sql, "sql is empty!");
		if (logger.isDebugEnabled()) {
			logger.debug("[getSelect]SQL:{}", sql);
		}

		Matcher matcher = PATTERN_SQL_DATABASE_PART.matcher(sql);

		String retval = null;
		// The table part ends at the first where, order by, group by or limit keyword with white
		// space on both sides; otherwise everything after FROM is taken.
		if (matcher.find()) {
			retval = matcher.group(1).trim();
		}else {
			int fromIndex = sql.toUpperCase().replaceAll("\\s", " ").indexOf(" FROM ");
			retval = sql.substring(fromIndex+5).trim();
		}

		if (logger.isDebugEnabled()) {
			logger.debug("[getSelect]Select:{}", retval);
		}

		List<String> list = new ArrayList<String>();
		String[] databases = StringUtils.split(retval,",");
		// Blank entries from doubled commas are skipped; "A, ,B" gives [A, B].
		for(String database:databases){
			if(!StringUtils.isBlank(database)){
				list.add(database.trim());
			}
		}
		//返回
		return list;
	}


	/**
	 * 从SQL中移除分页项：limit m,n
	 */
	public static String removeLimit(String sql) {
		Validate.notBlank(sql, "sql is empty!");

		if (logger.isDebugEnabled()) {
			logger.debug("[removeLimit]SQL:{}", sql);
		}

		// " limit m,n" is removed in any case, but only with no spaces around the comma.
		String retval = sql.replaceAll("(?i) limit\\s+\\d+,\\d+", "");

		if (logger.isDebugEnabled()) {
			logger.debug("[removeLimit]Retval:{}", retval);
		}

		return retval;
	}

	/**
	 * 获取from之前的字符串
	 */
	public static String getFromBefore(String sql) {
		if (StringUtils.isNotEmpty(sql)) {
			sql = StringUtils.trim(sql);

			// After trimming, " FROM" cannot sit at index 0, so a miss returns the whole trimmed
			// SQL.
			int fromIndex = sql.toUpperCase().replaceAll("\\s", " ").indexOf(" FROM");
			if (fromIndex > 0) {
				return StringUtils.trim(sql.substring(0, fromIndex));
			} else {
				return sql;
			}
		} else {
			return "";
		}
	}

	/**
	 * 获取from之后的字符串
	 */
	public static String getFromAfter(String sql) {
		if (StringUtils.isNotEmpty(sql)) {
			sql = StringUtils.trim(sql);

			int fromIndex = sql.toUpperCase().replaceAll("\\s", " ").indexOf(" FROM ");
			if (fromIndex > 0) {
				// 6 is the length of " FROM ".
				return StringUtils.trim(sql.substring(fromIndex + 6));
			} else {
				return sql;
			}
		} else {
			return "";
		}
	}
}
