/*
 * Query result of string-keyed rows that also carries a map of record counts per database.
 */
package net.drarorel.kbase.jdbc.query;

import java.util.List;
import java.util.Map;

/**
 * 分库查询结果
 */
public class RepositoryCountableQueryResult extends QueryResult<Map<String,String>>{
	/**
	 * 每个库的记录数
	 */
	private Map<String,Integer> counter;

	public Map<String, Integer> getCounter() {
		return counter;
	}

	public void setCounter(Map<String, Integer> counter) {
		this.counter = counter;
	}
	
	/**
	 * Sets data, size, total and counter together in one call.
	 */
	public static RepositoryCountableQueryResult retval(int total, int size, List<Map<String,String>> data, Map<String,Integer> counter) {
		RepositoryCountableQueryResult result = new RepositoryCountableQueryResult();
		
		result.setData(data);
		result.setSize(size);
		result.setTotal(total);
		result.setCounter(counter);
		
		return result;
	}
	
	public static RepositoryCountableQueryResult empty() {
		// Data and counter are null here, not empty collections, so readers must check them.
		return retval(0, 0, null, null);
	}
}
