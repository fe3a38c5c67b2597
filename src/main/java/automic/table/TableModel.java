package automic.table;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A table read from a tab-separated text file. Line 1 holds the column names, line 2 the value
 * tag of each column ("STR", "NUM", "BOOL", "FACT", or the file tag of a file column, such as
 * "IMG"), and each further line one row.
 */
public class TableModel {
	/** Folder of the table file, against which relative file paths are read */
	File rootFolder;
	List<String> columnNames;
	List<String> valueTags;
	List<String[]> rows = new ArrayList<>();

	/**
	 * Reads the table from a file.
	 * @param _tableFile tab-separated table file
	 * @throws IOException if the file cannot be read
	 */
	public TableModel(File _tableFile) throws IOException {
		rootFolder = _tableFile.getAbsoluteFile().getParentFile();
		List<String> lines = Files.readAllLines(_tableFile.toPath(), StandardCharsets.UTF_8);
		columnNames = Arrays.asList(lines.get(0).split("\t", -1));
		valueTags = Arrays.asList(lines.get(1).split("\t", -1));
		for (String line: lines.subList(2, lines.size())) {
			if (!line.trim().isEmpty()) rows.add(line.split("\t", -1));
		}
	}

	/** @return number of rows, the header lines not counted */
	public int getRowCount() {
		return rows.size();
	}

	/** @return the value in a row (from 0) and column, as text */
	public String getStringValue(int _row, String _column) {
		int columnIndex = columnNames.indexOf(_column);
		if (columnIndex < 0) throw new IllegalArgumentException("No column " + _column + " in the table");
		return rows.get(_row)[columnIndex];
	}

	/** @return the value as a number */
	public double getNumericValue(int _row, String _column) {
		return Double.parseDouble(getStringValue(_row, _column));
	}

	/** @return true if the value is "true", in any case */
	public boolean getBooleanValue(int _row, String _column) {
		return Boolean.parseBoolean(getStringValue(_row, _column));
	}

	/** @return the level of a factor column */
	public String getFactorValue(int _row, String _column) {
		return getStringValue(_row, _column);
	}

	/** @return absolute path in a file column with the file tag; a relative path is read against the table's folder */
	public String getFileAbsolutePathString(int _row, String _column, String _fileTag) {
		if (!hasValueTag(_column, _fileTag)) throw new IllegalArgumentException("No column " + _column + " with tag " + _fileTag + " in the table");
		File file = new File(getStringValue(_row, _column));
		if (!file.isAbsolute()) file = new File(rootFolder, file.getPath());
		return file.getAbsolutePath();
	}

	/** @return true if the table has the column with that value tag */
	public boolean hasValueTag(String _column, String _valueTag) {
		int columnIndex = columnNames.indexOf(_column);
		return (columnIndex >= 0) && valueTags.get(columnIndex).equals(_valueTag);
	}
}
