/*
 * Converts script values to text or a Long without metatables; a value of any other type gives
 * null.
 */
package cn.zaldelor.lua;

/**
 * 不经元表的类型转换。
 */
public final class BaseLib {
	private BaseLib() {
	}

	public static String rawTostring(Object o) {
		if (o instanceof String) {
			return (String) o;
		}
		if (o instanceof Number) {
			return o.toString();
		}
		return null;
	}

	public static Long rawTonumber(Object o) {
		if (o instanceof Long) {
			return (Long) o;
		}
		// Other numbers are truncated, so a Double 2.7 gives 2.
		if (o instanceof Number) {
			return Long.valueOf(((Number) o).longValue());
		}
		if (o instanceof String) {
			try {
				String s = ((String) o).trim();
				// Hex text goes through Long.decode; a parse failure returns null.
				return s.matches("[+-]?0[xX].*") ? Long.decode(s) : Long.valueOf(s);
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}
}
