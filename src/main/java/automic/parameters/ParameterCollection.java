package automic.parameters;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Named parameters of a plugin, kept in the order they were added. Each parameter has a value,
 * a default value and a type ("FOLDER_PATH", "FILE_PATH", "STRING" or "INT") that tells the
 * dialog and prefs managers how to show and store it.
 */
public class ParameterCollection {
	/** Value, default value and type of one parameter */
	static class Parameter {
		Object value;
		Object defaultValue;
		String type;
	}

	LinkedHashMap<String, Parameter> parameters = new LinkedHashMap<>();

	/**
	 * Adds a parameter at the end of the collection.
	 * @param _key name of the parameter, also its label in the dialog
	 * @param _value current value
	 * @param _defaultValue value returned while the current value is null
	 * @param _type one of "FOLDER_PATH", "FILE_PATH", "STRING", "INT"
	 */
	public void addParameter(String _key, Object _value, Object _defaultValue, String _type) {
		Parameter parameter = new Parameter();
		parameter.value = _value;
		parameter.defaultValue = _defaultValue;
		parameter.type = _type;
		parameters.put(_key, parameter);
	}

	/** Sets the value of an existing parameter. */
	public void setParameterValue(String _key, Object _value) {
		parameters.get(_key).value = _value;
	}

	/** @return the current value, or the default value when the current value is null */
	public Object getParameterValue(String _key) {
		Parameter parameter = parameters.get(_key);
		return (parameter.value == null) ? parameter.defaultValue : parameter.value;
	}

	/** @return the value as text */
	public String getParameterStringValue(String _key) {
		return String.valueOf(getParameterValue(_key));
	}

	/** @return type of the parameter as given to addParameter */
	public String getParameterType(String _key) {
		return parameters.get(_key).type;
	}

	/** @return names of all parameters in the order they were added */
	public Set<String> getParameterKeys() {
		return parameters.keySet();
	}
}
