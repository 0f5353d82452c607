package inferno.sim.scripting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Finds items by name with wildcard patterns: {@code *} matches any run of characters, {@code ?}
 * exactly one, everything else itself; the whole name must match.
 */
public final class ScriptingUtil {
	private ScriptingUtil() {
	}

	/** @return the first item whose name matches pattern, or null */
	public static <T> T find(String pattern, Function<? super T, String> name, Collection<? extends T> items) {
		Pattern p = compile(pattern);
		for (T item : items) {
			if (matches(p, name.apply(item))) {
				return item;
			}
		}
		return null;
	}

	/** @return a new list of all items whose names match pattern, in iteration order */
	public static <T> List<T> findAll(String pattern, Function<? super T, String> name, Collection<? extends T> items) {
		Pattern p = compile(pattern);
		List<T> result = new ArrayList<>();
		for (T item : items) {
			if (matches(p, name.apply(item))) {
				result.add(item);
			}
		}
		return result;
	}

	private static boolean matches(Pattern p, String name) {
		// Items with a null name never match; they are skipped rather than passed to the matcher.
		return name != null && p.matcher(name).matches();
	}

	private static Pattern compile(String pattern) {
		StringBuilder re = new StringBuilder();
		StringBuilder lit = new StringBuilder();
		// Literal runs are quoted whole, so regex characters such as '.' or '(' match only
		// themselves. Example: "a.b*" becomes \Qa.b\E followed by .*
		for (char c : pattern.toCharArray()) {
			if (c == '*' || c == '?') {
				if (lit.length() > 0) {
					re.append(Pattern.quote(lit.toString()));
					lit.setLength(0);
				}
				re.append(c == '*' ? ".*" : ".");
			} else {
				lit.append(c);
			}
		}
		if (lit.length() > 0) {
			re.append(Pattern.quote(lit.toString()));
		}
		// DOTALL lets * and ? match line breaks in names too.
		return Pattern.compile(re.toString(), Pattern.DOTALL);
	}
}
