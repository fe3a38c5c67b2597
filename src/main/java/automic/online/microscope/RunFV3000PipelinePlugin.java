/*
 * Gathers the run settings, reusing values saved from the last run, and runs the microscope
 * pipeline with them. An empty argument opens a dialog to edit the settings; any other argument is
 * used as the settings table path. The settings are then saved back and passed to a new
 * PipelineRunner, whose runPipeline call blocks this thread until the run ends. Any exception from
 * loading, connecting or acquiring is reported in one error message, and the plugin returns.
 */
package automic.online.microscope;

import automic.parameters.ParameterCollection;
import automic.parameters.gui.ParameterGuiManager;
import automic.parameters.gui.ParameterPrefsManager;
import automic.utils.Utils;

import ij.IJ;
import ij.ImageJ;
import ij.plugin.PlugIn;

import java.io.File;

import org.scijava.command.Command;
import org.scijava.plugin.Plugin;

/**
 * Dialog for running imaging and stimulation with Fluoview FV3000 microscope.
 */
@Plugin(type = Command.class,
headless = true,
menuPath = "Plugins>Auto Mic Tools>Microscopes>FluoView 3000>Run Microscope Pipeline")
public class RunFV3000PipelinePlugin implements PlugIn, Command {
	final static String KEY_ROOT_PATH = "Experiment Folder Path";
	final static String KEY_SETTINGS_PATH = "Settings File Path";
	final static String KEY_URL = "FV3000 connection URL";
	final static String KEY_TIMEPOINTS_NUMBER = "Number of timepoints";
	final static String DEFAULT_URL = "http://203.0.113.94:9090/xmlrpc";
	final static Integer DEFAULT_N_TIMEPOINTS = 1;
	final static String PREFS_PREFIX = "FluoView_Pipeline_Plugin";
		
	@Override
	public void run(String arg) {
		File settingsTableFile = null;
		ParameterCollection pipelinePluginConfig = new ParameterCollection();
		pipelinePluginConfig.addParameter(KEY_ROOT_PATH,
				"X:\\group\\UserA\\User_data\\Project_CrispR\\testRun",
				"",
				"FOLDER_PATH");
		pipelinePluginConfig.addParameter(KEY_SETTINGS_PATH,
				"X:\\group\\UserA\\User_data\\Project_CrispR\\ImagingPipelineSettings\\Project_CrispR_Pipeline_Config_3Jobs_test.txt",
				"",
				"FILE_PATH");
		pipelinePluginConfig.addParameter(KEY_URL,
				DEFAULT_URL,
				DEFAULT_URL,
				"STRING");
		pipelinePluginConfig.addParameter(KEY_TIMEPOINTS_NUMBER,
				DEFAULT_N_TIMEPOINTS,
				DEFAULT_N_TIMEPOINTS,
				"INT");
		
		try {
			// Saved preference values replace the defaults set above, so the dialog opens with the
			// last used values.
			ParameterPrefsManager.setParametersFromFijiPrefs(pipelinePluginConfig, PREFS_PREFIX);
			// run() and main both pass an empty string, so they always take the dialog branch.
			if (arg.equals("")) {
				ParameterGuiManager startupDialog = new ParameterGuiManager(pipelinePluginConfig);				
				if (startupDialog.refineParametersViaDialog("JobDistributorParameters") == false) {
					IJ.showMessage("Pipeline was aborted by user.");
					return;
				}
			} else {
				//the argument is used as the settings file path
				pipelinePluginConfig.setParameterValue(KEY_SETTINGS_PATH, arg);
			}
			settingsTableFile = new File(pipelinePluginConfig.getParameterStringValue(KEY_SETTINGS_PATH));
			IJ.log(settingsTableFile.getAbsolutePath());
			// Preferences are written before the runner is built, so the entered values are kept
			// even if reading the table or connecting then throws.
			ParameterPrefsManager.putParametersToFijiPrefs(pipelinePluginConfig, PREFS_PREFIX);
			PipelineRunner pipelineRunner = new PipelineRunner(
					pipelinePluginConfig.getParameterStringValue(KEY_ROOT_PATH),
					pipelinePluginConfig.getParameterStringValue(KEY_SETTINGS_PATH),
					(Integer) pipelinePluginConfig.getParameterValue(KEY_TIMEPOINTS_NUMBER),
					pipelinePluginConfig.getParameterStringValue(KEY_URL));
			// Returns after the last time point, when OK is pressed in the stop dialog, or when an
			// acquisition throws.
			pipelineRunner.runPipeline();
			IJ.log("Pipeline stopped");
		} catch (Exception e) {
			Utils.generateErrorMessage("Exception raised when trying to run FV3000 pipeline.\nPlugin will stop", e);
			return;
		}
	}
	
	public void run() {
		run("");
	}

    /**
     * Main method for debugging.
     *
     * Starts ImageJ and calls the plugin.
     *
     * @param args unused
     */
    public static void main(String[] args) {
        Class<?> clazz = RunFV3000PipelinePlugin.class;

        // start ImageJ
        new ImageJ();
        
        // run the plugin
        IJ.runPlugIn(clazz.getName(), "");
    }
}
