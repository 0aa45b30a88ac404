package net.drarorel.kbase.ksql;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * KSQL合法性检测
 */
public final class SyntaxUtils {

	/** 以SELECT开头且含FROM */
	static Pattern PATTERN_SELECT_FROM = Pattern.compile("^select\\s.*\\sfrom\\s", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * True only for one SELECT statement with a FROM, whose single quotes pair up, whose
	 * parentheses balance outside quotes and which has no ";" outside quotes. SQL with params skips
	 * this check, since their values are bound.
	 */
	public static boolean check(String ksql) {
		if (StringUtils.isBlank(ksql) || !PATTERN_SELECT_FROM.matcher(ksql.trim()).find()) {
			return false;
		}
		boolean quoted = false;
		int depth = 0;
		for (char c : ksql.toCharArray()) {
			if (c == '\'') {
				quoted = !quoted;
			} else if (!quoted && (c == ';' || (c == ')' && --depth < 0))) {
				return false;
			} else if (!quoted && c == '(') {
				depth++;
			}
		}
		return !quoted && depth == 0;
	}
}
