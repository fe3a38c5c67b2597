package automic.utils.logger;

import ij.text.TextWindow;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Collections;

/**
 * Logger that appends messages to an ImageJ text window and, once file saving is on, to a file.
 * The window opens with the first message.
 */
public class TextWindowLogger {
	String title;
	TextWindow textWindow;
	/** File that messages are also appended to; null while file saving is off */
	String logFilePath;

	/**
	 * @param _title title of the text window
	 */
	public TextWindowLogger(String _title) {
		title = _title;
	}

	/**
	 * Appends a message to the window, and to the log file when file saving is on.
	 * @param _message message text
	 */
	public synchronized void sendInfoMessage(String _message) {
		if (textWindow == null || !textWindow.isShowing()) {
			textWindow = new TextWindow(title, _message, 600, 400);
		} else {
			textWindow.append(_message);
		}
		if (logFilePath == null) return;
		try {
			Files.write(Paths.get(logFilePath), Collections.singletonList(_message), StandardCharsets.UTF_8,
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Turns saving of later messages to a file on or off.
	 * @param _saveToFile true to append each later message to the file
	 * @param _logFilePath path of the log file
	 */
	public synchronized void setFileSaving(boolean _saveToFile, String _logFilePath) {
		logFilePath = _saveToFile ? _logFilePath : null;
	}
}
