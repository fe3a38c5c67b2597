package automic.utils.logger;

/**
 * Holds the logger of the running application, so that any class can log through it.
 */
public class ApplicationLogger {
	static TextWindowLogger logger;

	/**
	 * @param _logger logger used from now on
	 */
	public static void setLogger(TextWindowLogger _logger) {
		logger = _logger;
	}

	/**
	 * @return the logger last set
	 */
	public static TextWindowLogger getLogger() {
		return logger;
	}
}
