package automic.online.microscope;

import ij.gui.WaitForUserDialog;

import java.awt.Button;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import standin.RdkStandIn;

/** Test helpers: files, the RDK stand-in, captured output, background threads and dialogs. */
class TestRig {
	interface Action {
		void run() throws Exception;
	}

	static File write(File _file, String _text) throws Exception {
		Files.write(_file.toPath(), _text.getBytes("UTF-8"));
		return _file;
	}

	static RdkStandIn startStandIn(File _folder, String _positions) throws Exception {
		// Port 0 takes a free port, so url reads the actual port back afterwards.
		return new RdkStandIn(0, write(new File(_folder, "positions.txt"), _positions).getPath());
	}

	static String url(RdkStandIn _standIn) {
		return "http://127.0.0.1:" + _standIn.getPort() + "/xmlrpc";
	}

	/** Returns what the action printed to System.out and System.err. */
	static String captureOutput(Action _action) throws Exception {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		// Err goes to the new System.out, so both streams land in one buffer in print order.
		System.setErr(System.out);
		try {
			_action.run();
		} finally {
			// Restoring in finally keeps later output on the console even when the action throws.
			System.setOut(out);
			System.setErr(err);
		}
		return captured.toString();
	}

	static Thread background(Action _action) {
		Thread thread = new Thread(() -> {
			try {
				_action.run();
			} catch (InterruptedException e) {
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		thread.start();
		return thread;
	}

	static <T extends Window> T awaitWindow(Class<T> _class) throws InterruptedException {
		// Has no timeout, so it blocks until such a window shows.
		while (true) {
			for (Window window: Window.getWindows()) {
				if (_class.isInstance(window) && window.isShowing()) return _class.cast(window);
			}
			Thread.sleep(100);
		}
	}

	/** Whether a stop dialog still shows after its thread had five seconds to close it. */
	static boolean stopDialogStaysOpen() throws InterruptedException {
		// Fifty checks 100 ms apart make the five seconds.
		for (int i = 0; i < 50; i++) {
			boolean showing = false;
			for (Window window: Window.getWindows()) showing |= window instanceof WaitForUserDialog && window.isShowing();
			if (!showing) return false;
			Thread.sleep(100);
		}
		return true;
	}

	static void press(Button _button) {
		_button.dispatchEvent(new ActionEvent(_button, ActionEvent.ACTION_PERFORMED, _button.getLabel()));
	}
}
