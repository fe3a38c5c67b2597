package automic.online.microscope;

import java.io.File;

/**
 * File conventions shared by the pipeline and the online analysis.
 */
public class FV3000Commander {
	/**
	 * The decision file of an image lies beside it and has its name, with the extension
	 * replaced by ".txt".
	 * @param _imageFile image file
	 * @return decision file of the image
	 */
	public static File getDecisionFilePath(File _imageFile) {
		String name = _imageFile.getName();
		int extensionStart = name.lastIndexOf('.');
		String baseName = (extensionStart < 0) ? name : name.substring(0, extensionStart);
		return new File(_imageFile.getParentFile(), baseName + ".txt");
	}
}
