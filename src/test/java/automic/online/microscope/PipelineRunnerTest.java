/*
 * Drives PipelineRunner against a local XML-RPC server from startStandIn, using a three-row job
 * table written into a temporary folder. The tests check how table rows become jobs, how feedback
 * offsets written beside each image move the stage for the next job, how the stop dialog ends a
 * run, and how image files are named. Each acquisition's stage position is read back from the
 * saved image file. The server is stopped after each test.
 */
package automic.online.microscope;

import static automic.online.microscope.TestRig.*;
import static org.junit.Assert.*;

import ij.gui.WaitForUserDialog;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.RdkStandIn;

public class PipelineRunnerTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	RdkStandIn standIn;

	@After
	public void stopStandIn() {
		if (standIn != null) standIn.stop();
	}

	/** Three jobs: A and B wait for feedback, B moves Z by 2, C does not wait. */
	PipelineRunner startRunner(String _positions) throws Exception {
		// Each line of _positions gives a group name and X, Y, Z; the feedback test expects the
		// first A image at its line's coordinates.
		standIn = startStandIn(temp.getRoot(), _positions);
		write(temp.newFile("s.oir"), "settings");
		// Row A names the settings by a relative path and row B by an absolute one, and both must
		// resolve to the same file; "TRUE" counts as true because Boolean.parseBoolean ignores
		// case.
		File table = write(temp.newFile("table.txt"), "Settings\tFileTag\tzOffset\tWaitForFeedback\tObjectiveIndex\n"
				+ "IMG\tSTR\tNUM\tBOOL\tNUM\ns.oir\tA\t0\ttrue\t2\n" + temp.getRoot() + "/s.oir\tB\t2\tTRUE\t3\ns.oir\tC\t0\tfalse\t1\n");
		return new PipelineRunner(temp.newFolder("exp").getPath(), table.getPath(), 1, url(standIn));
	}

	static String stagePosition(File _image) throws Exception {
		String record = new String(Files.readAllBytes(_image.toPath()));
		// 13 is the length of "target\tSTAGE\t" (6 + 1 + 5 + 1), so the substring starts at the
		// recorded X coordinate.
		return record.substring(record.indexOf("target\tSTAGE\t") + 13).trim();
	}

	@Test
	public void tableRowsBecomeJobsInRowOrder() throws Exception {
		PipelineRunner runner = startRunner("");
		assertArrayEquals(new String[] {"A", "B", "C"}, runner.getPipelineJobTags());
		ImagingJob first = runner.imagingJobs.get(0);
		// The relative "s.oir" of row A is expected to be resolved against the table's folder.
		assertEquals(new File(temp.getRoot(), "s.oir").getPath(), first.getMicroscopeSettingsPath());
		assertEquals(Integer.valueOf(2), first.getObjectiveIndex());
		// The table has no acquisition type column, so the job keeps its empty default.
		assertEquals("", first.getAcquisitionType());
		assertTrue(runner.imagingJobs.get(1).getWaitForFeedback());
		assertEquals(2, runner.imagingJobs.get(1).getZOffset(), 0);
		assertFalse(runner.imagingJobs.get(2).getWaitForFeedback());
	}

	/** Sorted paths of the files under the folder, relative to it. */
	static String tree(File _folder) throws Exception {
		try (Stream<Path> paths = Files.walk(_folder.toPath())) {
			return paths.filter(Files::isRegularFile).map(_path -> _folder.toPath().relativize(_path).toString())
					.sorted().collect(Collectors.joining(" "));
		}
	}

	@Test(timeout = 120000)
	public void feedbackSendsLaterJobsToOffsets() throws Exception {
		// Two groups give two wells, W1 and W2, each with one position.
		PipelineRunner runner = startRunner("W1\t100\t200\t10\nW2\t500\t200\t10\n");
		Map<String, String> decisions = new HashMap<>();
		// A's W1 image gets two imaging offsets, (5, -5, null) and (null, 10, 1), so B runs twice
		// there. A's W2 decision has no line starting with "imaging", so B is not run for W2. B's
		// second image, named with "--001", gets an empty decision and so starts no C job.
		decisions.put("A--WW1--P0001--T0001.oir", "imaging\t5\t-5\t\nimaging\t\t10\t1\n");
		decisions.put("B--WW1--P0001--T0001.oir", "imaging\t1\t1\t1\n");
		decisions.put("B--WW1--P0001--T0001--001.oir", "");
		decisions.put("A--WW2--P0001--T0001.oir", "no offsets\n");
		// Polls the experiment folder every 100 ms and writes each decision beside its image.
		// Removing the decision from the map means each one is written only once. The thread keeps
		// running until it is interrupted after the pipeline returns.
		Thread analysis = background(() -> {
			while (true) {
				for (String image: tree(new File(runner.getExperimentRootPath())).split(" ")) {
					String decision = decisions.remove(new File(image).getName());
					File imageFile = new File(runner.getExperimentRootPath(), image);
					if (decision != null) write(FV3000Commander.getDecisionFilePath(imageFile), decision);
				}
				Thread.sleep(100);
			}
		});
		runner.runPipeline();
		analysis.interrupt();
		assertFalse(stopDialogStaysOpen());

		// One run folder is expected, named as eight digits, a hyphen and six digits; C waits for
		// no feedback, so it has no decision file.
		File[] runs = new File(runner.getExperimentRootPath()).listFiles();
		assertEquals(1, runs.length);
		assertTrue(runs[0].getName().matches("\\d{8}-\\d{6}"));
		assertEquals("A/A--WW1--P0001--T0001.oir A/A--WW1--P0001--T0001.txt A/A--WW2--P0001--T0001.oir A/A--WW2--P0001--T0001.txt "
				+ "B/B--WW1--P0001--T0001--001.oir B/B--WW1--P0001--T0001--001.txt B/B--WW1--P0001--T0001.oir B/B--WW1--P0001--T0001.txt "
				+ "C/C--WW1--P0001--T0001.oir PipelineRunnerLog.txt", tree(runs[0]));
		// A is taken at W1's default position (100, 200, 10).
		assertEquals("100.0\t200.0\t10.0", stagePosition(new File(runs[0], "A/A--WW1--P0001--T0001.oir")));
		// Null components keep the default position's coordinate; B moves Z by 2.
		assertEquals("105.0\t195.0\t12.0", stagePosition(new File(runs[0], "B/B--WW1--P0001--T0001.oir")));
		// B's second image keeps X at 100, with Y 200 + 10 = 210 and Z 10 + 1 + 2 = 13. C's 106,
		// 196, 13 is B's first position 105, 195, 12 plus B's offset (1, 1, 1).
		assertEquals("100.0\t210.0\t13.0", stagePosition(new File(runs[0], "B/B--WW1--P0001--T0001--001.oir")));
		// C is offset from the position reported after B, Z offset included.
		assertEquals("106.0\t196.0\t13.0", stagePosition(new File(runs[0], "C/C--WW1--P0001--T0001.oir")));
	}

	@Test(timeout = 60000)
	public void stopEndsFeedbackWaitAndSkipsNextWell() throws Exception {
		PipelineRunner runner = startRunner("W1\t100\t200\t10\nW2\t500\t200\t10\n");
		// Windows are disposed so that a dialog left open by an earlier test cannot be the one
		// found below.
		for (Window window: Window.getWindows()) window.dispose();
		// The stop button is pressed once the first image exists; no decision file is ever
		// written, so only the stop can end A's feedback wait.
		Thread user = background(() -> {
			WaitForUserDialog stopDialog = awaitWindow(WaitForUserDialog.class);
			while (!tree(new File(runner.getExperimentRootPath())).contains(".oir")) Thread.sleep(100);
			press(stopDialog.getButton());
		});
		runner.runPipeline();
		user.join();
		File run = new File(runner.getExperimentRootPath()).listFiles()[0];
		// Only A's first image and the log are expected, since the stop skips W2 and no later job
		// runs.
		assertEquals("A/A--WW1--P0001--T0001.oir PipelineRunnerLog.txt", tree(run));
	}

	@Test
	public void libraryFormsAddJobsAndNameFiles() throws Exception {
		// Built without a table or server, only to check the forms of addImagingJob and the file
		// naming.
		PipelineRunner runner = new PipelineRunner();
		runner.addImagingJob(new ImagingJob("s.oir", "First", 0, false));
		runner.addImagingJob("s.oir", "Second", 1, true);
		// The form without a tag gives the job an empty tag.
		runner.addImagingJob("s.oir", 1, true);
		assertArrayEquals(new String[] {"First", "Second", ""}, runner.getPipelineJobTags());
		String path = runner.generateImageFilePath(temp.getRoot().getPath(), "First", "B2", 3, 12);
		// Tag First, well B2, position 3 and time 12 give folder First and the name
		// First--WB2--P0003--T0012.oir.
		assertEquals(new File(temp.getRoot(), "First/First--WB2--P0003--T0012.oir").getPath(), path);
	}
}
