/*
 * Holds one page of a query's results, where total counts every match, size counts the rows
 * returned and data holds those rows. retval fills all three in one call.
 */
package net.drarorel.kbase.jdbc.query;

import java.util.List;

/**
 * 查询结果
 */
public class QueryResult<T> {
	/**
	 * 总记录数
	 */
	private int total;

	/**
	 * 本次返回的记录数
	 */
	private int size;

	private List<T> data;

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public List<T> getData() {
		return data;
	}

	public void setData(List<T> data) {
		this.data = data;
	}

	/**
	 * The argument order is total, then size, then data, and both counts are plain ints.
	 */
	public static <T> QueryResult<T> retval(int total, int size, List<T> data) {
		QueryResult<T> result = new QueryResult<T>();

		result.setData(data);
		result.setSize(size);
		result.setTotal(total);

		return result;
	}

	/**
	 * Zero counts with null data, as RepositoryCountableQueryResult.empty() gives.
	 */
	public static <T> QueryResult<T> empty() {
		return retval(0, 0, null);
	}
}
