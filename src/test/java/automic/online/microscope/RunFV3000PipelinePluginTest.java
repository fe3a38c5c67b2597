/*
 * Runs RunFV3000PipelinePlugin with and without an argument against a local XML-RPC server,
 * answering its parameter dialog from a background thread. One test checks that dialog values are
 * stored in prefs, used by a later start with a table argument, and shown again in the next
 * dialog. The other checks that a missing table, an unreachable server and a missing settings file
 * each end in an error message with a stack trace.
 */
package automic.online.microscope;

import static automic.online.microscope.RunFV3000PipelinePlugin.*;
import static automic.online.microscope.TestRig.*;
import static org.junit.Assert.*;

import ij.Prefs;
import ij.gui.GenericDialog;

import java.awt.TextField;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.RdkStandIn;

public class RunFV3000PipelinePluginTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	RdkStandIn standIn;

	@After
	public void stopStandIn() {
		standIn.stop();
	}

	File table(String _tag) throws Exception {
		// Writes a one-row table named after the tag, whose job uses s.oir, a file these tests
		// never create.
		return write(temp.newFile(_tag + ".txt"), "Settings\tFileTag\tzOffset\tWaitForFeedback\nIMG\tSTR\tNUM\tBOOL\ns.oir\t" + _tag + "\t0\tfalse\n");
	}

	/** Waits for the dialog, records its field texts, sets them when given, and presses a button. */
	static Thread answerDialog(StringBuilder _shownValues, int _button, String... _values) {
		// String fields are collected before numeric ones, so the fourth value, "2", goes to the
		// numeric field; each shown text is recorded followed by '|'.
		return background(() -> {
			GenericDialog dialog = awaitWindow(GenericDialog.class);
			Vector<Object> fields = new Vector<>(dialog.getStringFields());
			fields.addAll(dialog.getNumericFields());
			for (int i = 0; i < fields.size(); i++) {
				_shownValues.append(((TextField) fields.get(i)).getText()).append('|');
				if (_values.length > 0) ((TextField) fields.get(i)).setText(_values[i]);
			}
			press(dialog.getButtons()[_button]);
		});
	}

	@Test
	public void dialogValuesAreStoredAndUsedByArgumentStartAndNextDialog() throws Exception {
		standIn = startStandIn(temp.getRoot(), "");
		File root = temp.newFolder("exp");
		StringBuilder shown = new StringBuilder();
		// Button 0 confirms the dialog with the root folder, first table, server URL and 2.
		Thread user = answerDialog(shown, 0, root.getPath(), table("Dialog").getPath(), url(standIn), "2");
		new RunFV3000PipelinePlugin().run();
		user.join();
		File secondTable = table("Argument");
		// Started with a table path, the plugin is expected to run with no dialog, taking its
		// other values from the stored prefs.
		new RunFV3000PipelinePlugin().run(secondTable.getPath());
		// Both runs write their job folders under the stored experiment folder.
		List<String> jobFolders = new ArrayList<>();
		for (File run: root.listFiles()) jobFolders.addAll(Arrays.asList(run.list()));
		assertTrue(jobFolders.toString(), jobFolders.containsAll(Arrays.asList("Dialog", "Argument")));

		shown.setLength(0);
		// Button 1 aborts the run. The values shown must be those stored by the earlier runs,
		// including the second table path that was given as the argument.
		user = answerDialog(shown, 1);
		String output = captureOutput(() -> new RunFV3000PipelinePlugin().run(""));
		user.join();
		assertEquals(root.getPath() + File.separator + "|" + secondTable.getPath() + "|" + url(standIn) + "|2|", shown.toString());
		assertTrue(output.contains("Pipeline was aborted by user."));
	}

	@Test
	public void failuresEndInErrorMessage() throws Exception {
		standIn = startStandIn(temp.getRoot(), "W1\t0\t0\t0\n");
		// Prefs are set directly so that each run takes its root folder and URL from them, with
		// the table path given as the argument.
		Prefs.set(PREFS_PREFIX + "." + KEY_ROOT_PATH, temp.newFolder("exp").getPath());
		// The three cases are a missing table, a port where no server listens, and a table whose
		// settings file s.oir does not exist.
		String[][] cases = {{"missing.txt", url(standIn), "NoSuchFileException"},
				{"Job.txt", "http://127.0.0.1:1/xmlrpc", "Connection refused"},
				{"Job.txt", url(standIn), "Parameter file not found"}};
		table("Job");
		for (String[] failure: cases) {
			Prefs.set(PREFS_PREFIX + "." + KEY_URL, failure[1]);
			String output = captureOutput(() -> new RunFV3000PipelinePlugin().run(new File(temp.getRoot(), failure[0]).getPath()));
			assertTrue(output, output.contains("Exception raised when trying to run FV3000 pipeline."));
			assertTrue(output, output.contains(failure[2]));
			// A line starting with a tab and "at " shows that the stack trace was written out.
			assertTrue(output, output.contains("\tat "));
			assertFalse(stopDialogStaysOpen());
		}
	}
}
