package automic.parameters.gui;

import automic.parameters.ParameterCollection;

import ij.gui.GenericDialog;

/**
 * Shows the parameters of a collection in one ImageJ dialog and writes the edited values back.
 */
public class ParameterGuiManager {
	ParameterCollection parameterCollection;

	/**
	 * @param _parameterCollection parameters shown and edited by the dialog
	 */
	public ParameterGuiManager(ParameterCollection _parameterCollection) {
		parameterCollection = _parameterCollection;
	}

	/**
	 * Shows a dialog with one field per parameter, in the order they were added.
	 * @param _title title of the dialog
	 * @return true if the values were confirmed with OK, false if the dialog was cancelled
	 */
	public boolean refineParametersViaDialog(String _title) {
		GenericDialog dialog = new GenericDialog(_title);
		for (String key: parameterCollection.getParameterKeys()) {
			String type = parameterCollection.getParameterType(key);
			if (type.equals("FOLDER_PATH")) {
				dialog.addDirectoryField(key, parameterCollection.getParameterStringValue(key), 50);
			} else if (type.equals("FILE_PATH")) {
				dialog.addFileField(key, parameterCollection.getParameterStringValue(key), 50);
			} else if (type.equals("INT")) {
				dialog.addNumericField(key, (Integer) parameterCollection.getParameterValue(key), 0);
			} else {
				dialog.addStringField(key, parameterCollection.getParameterStringValue(key), 50);
			}
		}
		dialog.showDialog();
		if (dialog.wasCanceled()) return false;
		// Fields are read back in the order they were added.
		for (String key: parameterCollection.getParameterKeys()) {
			if (parameterCollection.getParameterType(key).equals("INT")) {
				parameterCollection.setParameterValue(key, (int) dialog.getNextNumber());
			} else {
				parameterCollection.setParameterValue(key, dialog.getNextString());
			}
		}
		return true;
	}
}
