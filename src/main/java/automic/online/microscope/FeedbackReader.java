package automic.online.microscope;

import automic.geom.Point3D;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a decision file written by the online analysis. Each line holds "imaging" or
 * "stimulation", then the X, Y and Z offsets, separated by tabs; an empty offset is null.
 * Other lines are ignored.
 */
public class FeedbackReader {
	/** Offsets at which the next imaging job is acquired */
	public Point3D[] imagingOffsets;
	/** Offsets at which stimulation is done */
	public Point3D[] stimulationOffsets;

	/**
	 * @param _decisionFilePath path of the decision file
	 * @throws IOException if the file cannot be read
	 */
	public FeedbackReader(String _decisionFilePath) throws IOException {
		List<Point3D> imaging = new ArrayList<>();
		List<Point3D> stimulation = new ArrayList<>();
		for (String line: Files.readAllLines(Paths.get(_decisionFilePath), StandardCharsets.UTF_8)) {
			String[] fields = line.split("\t", -1);
			if (fields[0].equals("imaging")) imaging.add(readOffset(fields));
			if (fields[0].equals("stimulation")) stimulation.add(readOffset(fields));
		}
		imagingOffsets = imaging.toArray(new Point3D[0]);
		stimulationOffsets = stimulation.toArray(new Point3D[0]);
	}

	static Point3D readOffset(String[] _fields) {
		Double[] offset = new Double[3];
		for (int i = 0; i < 3; i++) {
			offset[i] = _fields[i + 1].trim().isEmpty() ? null : Double.valueOf(_fields[i + 1]);
		}
		return new Point3D(offset[0], offset[1], offset[2]);
	}
}
