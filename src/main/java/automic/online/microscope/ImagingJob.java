package automic.online.microscope;

/**
 * One imaging job of the pipeline: the image whose acquisition settings the microscope loads,
 * the tag that names the job's images and folder, the Z offset applied before acquisition and
 * whether the pipeline waits for feedback on the job's images.
 */
public class ImagingJob {
	String microscopeSettingsPath;
	String pipelineJobTag;
	double zOffset;
	boolean waitForFeedback;
	/** Objective loaded with the settings; null keeps the one the settings give */
	Integer objectiveIndex = null;
	String acquisitionType = "";

	/** A job with the settings image, tag, Z offset and feedback flag described above. */
	public ImagingJob(String _microscopeSettingsPath, String _pipelineJobTag, double _zOffset, boolean _waitForFeedback) {
		microscopeSettingsPath = _microscopeSettingsPath;
		pipelineJobTag = _pipelineJobTag;
		zOffset = _zOffset;
		waitForFeedback = _waitForFeedback;
	}

	/**
	 * A job without a tag, whose images are saved in the experiment folder itself.
	 * @deprecated give the job a tag
	 */
	@Deprecated
	public ImagingJob(String _microscopeSettingsPath, double _zOffset, boolean _waitForFeedback) {
		this(_microscopeSettingsPath, "", _zOffset, _waitForFeedback);
	}

	/** @return path of the image whose acquisition settings are loaded */
	public String getMicroscopeSettingsPath() {
		return microscopeSettingsPath;
	}

	/** @return tag naming the job's images and data folder */
	public String getPipelineJobTag() {
		return pipelineJobTag;
	}

	/** @return Z offset applied before acquisition */
	public double getZOffset() {
		return zOffset;
	}

	/** @return true if the pipeline waits for feedback on the job's images */
	public boolean getWaitForFeedback() {
		return waitForFeedback;
	}

	/** @return objective index loaded with the settings, or null */
	public Integer getObjectiveIndex() {
		return objectiveIndex;
	}

	/** @param _objectiveIndex objective index loaded with the settings */
	public void setObjectiveIndex(int _objectiveIndex) {
		objectiveIndex = _objectiveIndex;
	}

	/** @return acquisition type; empty when none is given */
	public String getAcquisitionType() {
		return acquisitionType;
	}

	/** @param _acquisitionType acquisition type, such as "Tile" */
	public void setAcquisitionType(String _acquisitionType) {
		acquisitionType = _acquisitionType;
	}
}
