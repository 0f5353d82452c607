package inferno.sim;

import java.io.Serializable;

/**
 * Column headers for output writers.
 */
public final class WriterIntl {
	private WriterIntl() {
	}

	/** @return a header showing the given English text */
	public static ColHeader intl(String text) {
		// The text is kept and returned by toString as given.
		return new ColHeader(text);
	}

	/**
	 * The text of one output column header.
	 */
	public static final class ColHeader implements Serializable {
		private static final long serialVersionUID = 1L;
		private final String d_text;

		/**
		 * Headers are made only through intl.
		 */
		private ColHeader(String text) {
			d_text = text;
		}

		@Override
		public String toString() {
			return d_text;
		}
	}
}
