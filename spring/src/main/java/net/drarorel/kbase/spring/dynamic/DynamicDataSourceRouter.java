/*
 * Holds the route key per thread, which DynamicDataSource reads to choose a pool.
 */
package net.drarorel.kbase.spring.dynamic;

public abstract class DynamicDataSourceRouter {

	/**
	 * A binding lasts until it is rebound on the same thread, including pooled threads reused for
	 * later work.
	 */
	protected final static ThreadLocal<String> dynamicDataSourceKey=new ThreadLocal<String>();

    public static String getBindingKey() {
        return dynamicDataSourceKey.get();
    }

    public static void binding(String routeKey) {
        dynamicDataSourceKey.set(routeKey);
    }

    /**
     * Deprecated aliases that read and write the same ThreadLocal as getBindingKey and binding.
     */
    @Deprecated
	public static String getDBKey() {
		return dynamicDataSourceKey.get();
	}

	@Deprecated
	public static void setDBKey(String dbKey) {
		dynamicDataSourceKey.set(dbKey);
	}
}
