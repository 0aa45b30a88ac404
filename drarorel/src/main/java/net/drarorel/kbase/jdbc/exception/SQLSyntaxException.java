/*
 * Unchecked exception for SQL that fails a validity check; it can carry a message, a cause, or
 * neither.
 */
package net.drarorel.kbase.jdbc.exception;

/**
 * SQL合法性检测
 */
public class SQLSyntaxException extends RuntimeException {

	private static final long serialVersionUID = -2673559864545003876L;

	public SQLSyntaxException() {
		
	}

	public SQLSyntaxException(String reason) {
		super(reason);
	}

	public SQLSyntaxException(Throwable throwable) {
		super(throwable);
	}
}
