package automic.online.microscope;

import automic.geom.Point3D;
import automic.geom.WellPosition;
import automic.utils.logger.ApplicationLogger;

import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

/**
 * Controls the FV3000 microscope through the XML-RPC interface of its remote development kit.
 * Every call whose reply does not have the result "OK" raises an exception.
 */
public class FV3000MicroscopeController {
	XmlRpcClient rdkClient = new XmlRpcClient();

	/** Connects to the kit's XML-RPC server at the URL and reads its version, so a wrong URL fails here. */
	public FV3000MicroscopeController(String _urlString) throws Exception {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(new URL(_urlString));
		rdkClient.setConfig(config);
		Map<?, ?> reply = (Map<?, ?>) rdkClient.execute("Maintenance.getVersion", Collections.emptyList());
		ApplicationLogger.getLogger().sendInfoMessage("FV3000MicroscopeController: Connected to RDK version " + reply.get("result"));
	}

	/** Calls a method of the kit and checks that its result is "OK". */
	Map<?, ?> call(String _method, Map<String, Object> _arguments) throws Exception {
		Map<?, ?> reply = (Map<?, ?>) rdkClient.execute(_method,
				(_arguments == null) ? Collections.emptyList() : Collections.singletonList(_arguments));
		if (!"OK".equals(reply.get("result"))) {
			throw new Exception(String.format("FV3000 call %s failed: %s", _method, reply.get("result")));
		}
		return reply;
	}

	static Point3D toPoint(Map<?, ?> _struct) {
		return new Point3D(((Number) _struct.get("x")).doubleValue(),
				((Number) _struct.get("y")).doubleValue(),
				((Number) _struct.get("z")).doubleValue());
	}

	static Map<String, Object> toStruct(Point3D _position) {
		Map<String, Object> struct = new HashMap<>();
		struct.put("x", _position.getX());
		struct.put("y", _position.getY());
		struct.put("z", _position.getZ());
		return struct;
	}

	/** @return the current stage position */
	public Point3D getCurrentPosition() throws Exception {
		return toPoint(call("Stage.getPosition", null));
	}

	/** @param _position stage position to move to */
	public void setPosition(Point3D _position) throws Exception {
		call("Stage.setPosition", toStruct(_position));
	}

	/** Loads the acquisition parameters of a job's settings image, with its objective when set. */
	public void loadAcquisitionParameters(ImagingJob _imagingJob) throws Exception {
		Map<String, Object> arguments = new HashMap<>();
		arguments.put("filePath", _imagingJob.getMicroscopeSettingsPath());
		if (_imagingJob.getObjectiveIndex() != null) arguments.put("objectiveIndex", _imagingJob.getObjectiveIndex());
		call("Acquisition.loadParameters", arguments);
	}

	/**
	 * Runs a protocol with the loaded parameters: "EXECUTION_TYPE_MANUAL_MAIN" takes one image at the
	 * stage position, "EXECUTION_TYPE_MATL" one at each MATL position.
	 */
	public void acquireImage(String _executionType) throws Exception {
		call("Protocol.startProtocol", Collections.singletonMap("executionType", _executionType));
	}

	/** Loads the job's parameters, moves Z by the job's offset, takes one image and saves it to the path. */
	public void acquireAndSaveImage(ImagingJob _imagingJob, String _targetPath) throws Exception {
		loadAcquisitionParameters(_imagingJob);
		Point3D position = getCurrentPosition();
		setPosition(new Point3D(position.getX(), position.getY(), position.getZ() + _imagingJob.getZOffset()));
		acquireImage("EXECUTION_TYPE_MANUAL_MAIN");
		call("Image.save", Collections.singletonMap("filePath", _targetPath));
	}

	/** Adds a position to a MATL group and returns its id. */
	public String addMatlPosition(Point3D _position, String _group) throws Exception {
		Map<String, Object> arguments = toStruct(_position);
		arguments.put("group", _group);
		return String.valueOf(call("Matl.addPosition", arguments).get("id"));
	}

	/** Deletes the MATL position with the id. */
	public void deleteMatlPosition(String _positionId) throws Exception {
		call("Matl.deletePosition", Collections.singletonMap("id", _positionId));
	}

	/**
	 * Default positions of the pipeline by well and position index. With _fromMatl, each MATL group
	 * is a well, its positions numbered from 1 in list order; else the stage position is the only one.
	 */
	public LinkedHashMap<WellPosition, Point3D> extractDefaultPositions(boolean _fromMatl) throws Exception {
		LinkedHashMap<WellPosition, Point3D> defaultPositions = new LinkedHashMap<>();
		if (!_fromMatl) {
			defaultPositions.put(new WellPosition("1", 1), getCurrentPosition());
			return defaultPositions;
		}
		Map<String, Integer> positionCounts = new HashMap<>();
		for (Object matlPosition: (Object[]) call("Matl.getPositions", null).get("positions")) {
			Map<?, ?> positionStruct = (Map<?, ?>) matlPosition;
			String well = String.valueOf(positionStruct.get("group"));
			positionCounts.merge(well, 1, Integer::sum);
			defaultPositions.put(new WellPosition(well, positionCounts.get(well)), toPoint(positionStruct));
		}
		ApplicationLogger.getLogger().sendInfoMessage(String.format(
				"FV3000MicroscopeController: %d default positions read from MATL", defaultPositions.size()));
		return defaultPositions;
	}
}
