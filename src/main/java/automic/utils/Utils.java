package automic.utils;

import ij.IJ;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Helpers shared by the plugins.
 */
public class Utils {
	/**
	 * Shows an error message with the exception's text and writes its stack trace to the ImageJ log.
	 * @param _message text of the message
	 * @param _exception exception that caused the error
	 */
	public static void generateErrorMessage(String _message, Exception _exception) {
		StringWriter stackTrace = new StringWriter();
		_exception.printStackTrace(new PrintWriter(stackTrace));
		IJ.log(stackTrace.toString());
		IJ.showMessage("Error", _message + "\n \n" + _exception);
	}
}
