package automic.parameters.gui;

import automic.parameters.ParameterCollection;

import ij.Prefs;

/**
 * Reads and stores the parameters of a collection in ImageJ prefs, each under the key
 * "prefix.parameter name".
 */
public class ParameterPrefsManager {
	/**
	 * Sets each parameter that has a stored value to that value; the others keep theirs.
	 * @param _parameterCollection parameters to set
	 * @param _prefsPrefix prefix of the prefs keys
	 */
	public static void setParametersFromFijiPrefs(ParameterCollection _parameterCollection, String _prefsPrefix) {
		for (String key: _parameterCollection.getParameterKeys()) {
			String storedValue = Prefs.get(_prefsPrefix + "." + key, null);
			if (storedValue == null) continue;
			if (_parameterCollection.getParameterType(key).equals("INT")) {
				_parameterCollection.setParameterValue(key, Integer.valueOf(storedValue));
			} else {
				_parameterCollection.setParameterValue(key, storedValue);
			}
		}
	}

	/**
	 * Stores the current value of each parameter.
	 * @param _parameterCollection parameters to store
	 * @param _prefsPrefix prefix of the prefs keys
	 */
	public static void putParametersToFijiPrefs(ParameterCollection _parameterCollection, String _prefsPrefix) {
		for (String key: _parameterCollection.getParameterKeys()) {
			Prefs.set(_prefsPrefix + "." + key, _parameterCollection.getParameterStringValue(key));
		}
	}
}
