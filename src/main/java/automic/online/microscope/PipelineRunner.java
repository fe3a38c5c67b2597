package automic.online.microscope;

import automic.geom.Point3D;
import automic.geom.WellPosition;
import automic.table.TableModel;
import automic.utils.logger.ApplicationLogger;
import automic.utils.logger.TextWindowLogger;

import ij.gui.WaitForUserDialog;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the ordered imaging jobs at every default well position for each time point. Job 0 is
 * acquired at the default position, job 1 at offsets returned in job 0 feedback, and job 2 at
 * offsets returned in job 1 feedback.
 */
public class PipelineRunner {
	FV3000MicroscopeController mController;
	/** Number of time points to be acquired */
	Integer nTimePoints = 1;
	/** Ordered list of imaging jobs*/
	List<ImagingJob> imagingJobs;
	/** Path to the whole experiment, stored as a String */
	String experimentRootPath = null;
	
	PipelineProgress pipelineProgress;
	Thread progressThread;
	
	TextWindowLogger logger = new TextWindowLogger("FV3000 pipeline runner");
	
	/** Simple class to check if the pipeline should continue running or exit. */
	class PipelineProgress implements Runnable {
		/** If true, pipeline will is running and will continue to run.
		 *  If set to false, pipeline should execute as few remaining commands as possible and stop.
		 */
		volatile boolean continuePipeline = true;
		
		@Override
		public void run() {
			// show() blocks this thread until OK is pressed or runPipeline ends and interrupts it;
			// the dialog is then closed on the event thread, after any close that OK started. The
			// flag is only read before each well and while waiting for feedback, so an acquisition
			// already running still finishes.
			WaitForUserDialog stopDialog = new WaitForUserDialog("Press OK to stop microscope pipeline");
			stopDialog.show();
			EventQueue.invokeLater(stopDialog::dispose);
			continuePipeline = false;
			logger.sendInfoMessage("Resquesting to stop pipeline");
		}
	}
	
	public PipelineRunner() {
		ApplicationLogger.setLogger(logger);
		imagingJobs = new ArrayList<>();
	}
	
	public PipelineRunner(String _experimentRootPath,
			String _pipelineConfigurationTablePath,
			int _nTimePoints,
			String _urlString) throws Exception {
		// Registers the logger as the application logger and creates the empty job list before any
		// rows are added.
		this();
		experimentRootPath = _experimentRootPath;
		nTimePoints = _nTimePoints;
		mController = new FV3000MicroscopeController(_urlString);
		
		TableModel pipelineConfigurationTable = new TableModel(new File(_pipelineConfigurationTablePath));
		int nImagingJobs = pipelineConfigurationTable.getRowCount();
		
		// Builds one job per table row, in table order. Row order sets the job's role: row 0 is
		// the default position, rows 1 and 2 are the feedback levels.
		for (int iJob = 0; iJob < nImagingJobs; iJob++) {
			ImagingJob thisImagingJob = addImagingJob(
					pipelineConfigurationTable.getFileAbsolutePathString(iJob, "Settings", "IMG"),
					pipelineConfigurationTable.getStringValue(iJob, "FileTag"),
					pipelineConfigurationTable.getNumericValue(iJob, "zOffset"),
					pipelineConfigurationTable.getBooleanValue(iJob, "WaitForFeedback"));
			// Optional columns are detected once for the whole table, not per row.
			if (pipelineConfigurationTable.hasValueTag("ObjectiveIndex", "NUM")) {
				thisImagingJob.setObjectiveIndex((int) pipelineConfigurationTable.getNumericValue(iJob, "ObjectiveIndex"));
			}
			if (pipelineConfigurationTable.hasValueTag("AcquisitionType", "FACT")) {
				thisImagingJob.setAcquisitionType(pipelineConfigurationTable.getFactorValue(iJob, "AcquisitionType"));
			}
		}
	}
	
	public String getExperimentRootPath() {
		return experimentRootPath;
	}
	
	public void setExperimentRootPath(String _newExperimentPath) {
		experimentRootPath = _newExperimentPath;
	}
	
	/**
	 * Add an already made ImagingJob to the pipeline.
	 * Note that the istance of the newly added job is returned by the method.
	 */
	public ImagingJob addImagingJob(ImagingJob _newImagingJob) {
		imagingJobs.add(_newImagingJob);
		return _newImagingJob;
	}
	
	/**
	 * Add new imagingJob to the end of the current jobs list.
	 * Note that the istance of the newly added job is returned by the method.
	 */
	public ImagingJob addImagingJob(String _microscopeSettingsPath,
			String _pipelineJobTag,
			double _zOffset,
			boolean _waitForFeedback) {
			ImagingJob newImagingJob = new ImagingJob(_microscopeSettingsPath,
					_pipelineJobTag,
					_zOffset,
					_waitForFeedback);
			imagingJobs.add(newImagingJob);
			return newImagingJob;
	}
	
	/** Add a job without a tag to the pipeline.
	 * @deprecated
	 */
	@Deprecated
	public void addImagingJob(String _microscopeSettingsPath,
			double _zOffset,
			boolean _waitForFeedback) {
		ImagingJob newImagingJob = new ImagingJob(_microscopeSettingsPath,
				_zOffset,
				_waitForFeedback);
		imagingJobs.add(newImagingJob);
	}
	
	/**
	 * Generates a path for an image file.
	 */
	public String generateImageFilePath(String _dataPath, String _pipelineJobTag, String _wellName, int _positionIndex, int _timeIndex) {
		//First try standard file name, return it if the file does not exist yet
		String fileName = String.format("%s--W%s--P%04d--T%04d.oir", _pipelineJobTag, _wellName, _positionIndex, _timeIndex);
		// The file goes into the subfolder named by the job tag, which runPipeline creates.
		Path path = Paths.get(_dataPath, _pipelineJobTag, fileName);
		int suffixIndex = 0;
		while (Files.exists(path)) {
			suffixIndex++;
			fileName = String.format(
					"%s--W%s--P%04d--T%04d--%03d.oir",
					_pipelineJobTag,
					_wellName,
					_positionIndex,
					_timeIndex, suffixIndex);
			path = Paths.get(
					_dataPath,
					_pipelineJobTag,
					fileName);
		}
		return path.toString();
	}
	
	public String[] getPipelineJobTags() {
		int nJobs = imagingJobs.size();
		String[] outputTags = new String[nJobs];
		int k=0;
		for (ImagingJob imagingJob: imagingJobs) {
			// The tag order matches the order of imagingJobs.
			outputTags[k++] = imagingJob.getPipelineJobTag();
		}
		return outputTags;
	}
	
	/** Move the stage to the target position, run the imaging job, assigning image position to the target path.
	 */
	private void acquireImagingJobAndSaveImage(ImagingJob _imagingJob, Point3D _targetPosition, String _targetPath) throws Exception {
		logger.sendInfoMessage(String.format("PipelineRunner: Moving stage to position: X=%f; Y=%f; Z=%f",
				_targetPosition.getX(),
				_targetPosition.getY(),
				_targetPosition.getZ()));
		// The stage is moved first so the image is taken at the target position.
		mController.setPosition(_targetPosition);
		logger.sendInfoMessage(String.format("PipelineRunner: Asquring imaging job %s to be saved in the file %s",
				_imagingJob.getPipelineJobTag(),
				_targetPath));
		mController.acquireAndSaveImage(_imagingJob, _targetPath);
		logger.sendInfoMessage("PipelineRunner: Asquisition completed");
	}
	
	/** Move the stage to the target position, run the imaging job, assigning image position to the target path.
	 *  If job imagingJob.getWaitForFeedback() returns 'true' - wait for the feedback file, if the job returns 'false' - do not wait.
	 *  <p> Returns a feedbackreader object if a non-empty feedback file was received and red, null otherwise.
	 */
	private FeedbackReader acquireImagingJob_SaveImage_GetFeedback(ImagingJob _imagingJob,
			Point3D _targetPosition,
			String _targetPath) throws Exception {
		FeedbackReader feedbackFromOia = null;
		acquireImagingJobAndSaveImage(_imagingJob, _targetPosition, _targetPath);
		// A job that does not wait for feedback always yields null, so no deeper level is run from
		// it.
		if (_imagingJob.getWaitForFeedback() == false) return null;
		
		File feedbackFile = FV3000Commander.getDecisionFilePath(new File(_targetPath));
		logger.sendInfoMessage(String.format("PipelineRunner: Start to wait for feedback file: %s",
				feedbackFile.getAbsolutePath()));
		// Polls every 200 ms with no time limit. Only a stop request ends the wait without a file,
		// so pipelineProgress must already be set by runPipeline.
		while (feedbackFile.exists() == false) {
			if (pipelineProgress.continuePipeline == false) {
				return null;
			}
			Thread.sleep(200);
		}
		logger.sendInfoMessage(String.format("PipelineRunner: Received feedback file: %s. Trying to read the feedback",
				feedbackFile.getAbsolutePath()));
		feedbackFromOia = new FeedbackReader(feedbackFile.getAbsolutePath());
		// Feedback with neither imaging nor stimulation offsets is treated the same as no
		// feedback.
		if ((feedbackFromOia.imagingOffsets.length == 0)  &&
				(feedbackFromOia.stimulationOffsets.length == 0)) {
			logger.sendInfoMessage("PipelineRunner: Feedback message is empty");
			return null;
		}
		return feedbackFromOia;
	}
	
	/**
	 * Run the stimulation job at specified offsets from the current stage position.
	 * Add all positions to MATLs, stimulate once in MATL mode, delete all positions, 
	 * run the stimulationJob separately and save it to _targetPath.
	 */
	private void acquireStimulationJobAndSaveImage(
			ImagingJob _stimulationJob,
			Point3D[] _stimulationOffsets,
			String _targetPath) throws Exception {
		// Offsets are relative to the stage position at call time, and the stage is returned there
		// at the end.
		Point3D initialStagePosition = mController.getCurrentPosition();
		
		List<String> stimulationMatlIDs = new ArrayList<>();
		//Load acquisition parameters of the StimulationJob
		mController.loadAcquisitionParameters(_stimulationJob);
		//Add a MATL position for each offset relative to the initial position of a stage
		for (Point3D stimulationOffset: _stimulationOffsets) {
			// A null offset component keeps the initial coordinate. Example: initial X=1000 and
			// offset X=25 gives 1025, while offset X=null gives 1000.
			Double newX = (stimulationOffset.getX() == null)?  
					initialStagePosition.getX() :
					initialStagePosition.getX() + stimulationOffset.getX();
			Double newY = (stimulationOffset.getY() == null)?
					initialStagePosition.getY() :
					initialStagePosition.getY() + stimulationOffset.getY();
			Double newZ = (stimulationOffset.getZ() == null)?
					initialStagePosition.getZ() :
					initialStagePosition.getZ() + stimulationOffset.getZ();
			Point3D stimStagePosition = new Point3D(newX, newY, newZ);
			stimulationMatlIDs.add(mController.addMatlPosition(stimStagePosition, "STIMULATION"));
		}
		
		// Parameters of the stimulation job are loaded above, so this MATL run uses its settings.
		mController.acquireImage("EXECUTION_TYPE_MATL");
		
		//Delete all added MATL positions
		for (String positionId: stimulationMatlIDs) {
			// Removes these points so they are not part of later MATL acquisitions.
			mController.deleteMatlPosition(positionId);
		}
		
		//Run the job, bring stage to its initial position
		acquireImagingJobAndSaveImage(_stimulationJob, initialStagePosition, _targetPath);
	}
	
	/** Run the pipeline starting from the default position.	 
	 * @param _defaultPosition stage position that was either manually determined, or was loaded from
	 * microscope settings
	 * @param _timeIndex number of timePoint being processed
	 * @param _wellName name of the well where _defaultPosition is located
	 * @param _positionIndex number of the imaging position where _defaultPosition is located
	 * @param _dataPath path to the folder where data for the current well is saved 
	 */
	private void runDefaultPositionAcquisition(
			Point3D _defaultPosition,
			int _timeIndex,
			String _wellName,
			int _positionIndex,
			Path _dataPath) throws Exception {
		FeedbackReader feedbackFromOia = null;
		
		mController.setPosition(_defaultPosition);
		//Wait for a few seconds, makes sure that z-focus is fixed before firing
		TimeUnit.SECONDS.sleep(10);//wait 10 seconds
		
		Point3D referencePosition=null;
		String targetPath = null;
		
		// Stage is already at the default position; the call below moves it there again before
		// acquiring.
		ImagingJob currentJob = imagingJobs.get(0);
		targetPath = generateImageFilePath(_dataPath.toString(),
				currentJob.getPipelineJobTag(),
				_wellName,
				_positionIndex,
				_timeIndex);
		feedbackFromOia = acquireImagingJob_SaveImage_GetFeedback(
				currentJob,
				_defaultPosition,
				targetPath);
		referencePosition = _defaultPosition;
		//No feedback, or the pipeline should stop
		if (feedbackFromOia == null) return;
		
		// Level-1 offsets are added to the default position. Example: default X=100 and offset X=5
		// gives 105.
		Point3D parentStagePosition = referencePosition;
		for (Point3D imagingOffset: feedbackFromOia.imagingOffsets) {
			// A second job must exist whenever job 0 returns feedback, and a third whenever job 1
			// does.
			currentJob = imagingJobs.get(1);
			Double newX = (imagingOffset.getX() == null)?
					parentStagePosition.getX() :
					parentStagePosition.getX() + imagingOffset.getX();
			Double newY = (imagingOffset.getY() == null)?
					parentStagePosition.getY() :
					parentStagePosition.getY() + imagingOffset.getY();
			Double newZ = (imagingOffset.getZ() == null)?
					parentStagePosition.getZ() :
					parentStagePosition.getZ() + imagingOffset.getZ();
			Point3D newStagePosition = new Point3D(newX, newY, newZ);
			// Every offset shares the same base name, so repeats at one well, position and time
			// get --001, --002 suffixes.
			targetPath = generateImageFilePath(_dataPath.toString(),
					currentJob.getPipelineJobTag(),
					_wellName,
					_positionIndex,
					_timeIndex);
			// Only imagingOffsets are followed here. Feedback from job 2 is read but not used.
			FeedbackReader feedbackFromOia2 = acquireImagingJob_SaveImage_GetFeedback(
					currentJob,
					newStagePosition,
					targetPath);
			if (feedbackFromOia2 == null) continue;//no feedback for this position, go to the next offset
			// Level-2 offsets are relative to the position reported after the level-1 acquisition,
			// not the requested one.
			referencePosition = mController.getCurrentPosition();
			for (Point3D imagingOffset2: feedbackFromOia2.imagingOffsets) {
				currentJob = imagingJobs.get(2);
				Double newX2 = (imagingOffset2.getX() == null)?
						referencePosition.getX() :
						referencePosition.getX() + imagingOffset2.getX();
				Double newY2 = (imagingOffset2.getY() == null)?
						referencePosition.getY() :
						referencePosition.getY() + imagingOffset2.getY();
				Double newZ2 = (imagingOffset2.getZ() == null)?
						referencePosition.getZ() :
						referencePosition.getZ() + imagingOffset2.getZ();
				Point3D newStagePosition2 = new Point3D(newX2, newY2, newZ2);
				targetPath = generateImageFilePath(_dataPath.toString(),
						currentJob.getPipelineJobTag(),
						_wellName,
						_positionIndex,
						_timeIndex);
				acquireImagingJob_SaveImage_GetFeedback(
						currentJob,
						newStagePosition2,
						targetPath);
			}
		}
	}
	
	/** Run imaging and stimulation Ocilism Imaging Pipeline
	 */
	public void runPipeline() throws Exception {
		// The stop dialog runs on its own thread so the acquisition loop is not blocked by it.
		pipelineProgress = new PipelineProgress();
		progressThread = new Thread(pipelineProgress);
		progressThread.start();
		try {
			LinkedHashMap<WellPosition, Point3D> defaultWellPositions;
			//Acquire default positions for the pipeline
			if (imagingJobs.get(0).getAcquisitionType().equals("Tile")) {
				defaultWellPositions = mController.extractDefaultPositions(true);
			} else {
				defaultWellPositions = mController.extractDefaultPositions(true);
			}
			Collection<WellPosition> defaultWellPositionKeys = defaultWellPositions.keySet();
		
			//Create the folder for the experiment
			Path dataPath = Paths.get(experimentRootPath, (new SimpleDateFormat("yyyyMMdd-HHmmss")).format(new Date()));
			Files.createDirectories(dataPath);
			logger.setFileSaving(true, new File(dataPath.toFile(), "PipelineRunnerLog.txt").getAbsolutePath());
			//create subfolders for data storage - one per imaging job
			for (ImagingJob imagingJob: imagingJobs) {
				// Job subfolders must exist before generateImageFilePath paths are written.
				Path jobDataPath = Paths.get(dataPath.toString(), imagingJob.getPipelineJobTag());
				Files.createDirectories(jobDataPath);
			}
		
			// Time index runs from 1 to nTimePoints. Wells are visited in the map's insertion order.
			for (int timeIndex=1; timeIndex<=nTimePoints; timeIndex++) {
				for (WellPosition defaultWellPositionKey: defaultWellPositionKeys) {
					//Check if the pipeline should stop
					if (pipelineProgress.continuePipeline == false) return;
				
					Point3D defaultPosition = defaultWellPositions.get(defaultWellPositionKey);
					runDefaultPositionAcquisition(defaultPosition,
							timeIndex,
							defaultWellPositionKey.getWell(),
							defaultWellPositionKey.getPosition(),
							dataPath);
				}
			}
		} finally {
			// Ends the stop dialog's wait, also after a failure, unless OK already ended it.
			if (pipelineProgress.continuePipeline) progressThread.interrupt();
		}
	}
}
