package standin;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.XmlRpcNoSuchHandlerException;
import org.apache.xmlrpc.webserver.WebServer;

/**
 * STAND-IN for the FV3000 microscope and its RDK XML-RPC server, serving on 127.0.0.1 the calls
 * this project makes. It keeps a stage position, a MATL list (read at start from "group x y z"
 * lines, tab-separated), the loaded parameters and the last image: a text record of the execution
 * type, the parameters and each target's position, which Image.save writes in place of an image.
 * Start: {@code RdkStandIn <positions file> [port, default 8080]}
 */
public class RdkStandIn {
	double[] stage = {0, 0, 0};
	List<Map<String, Object>> matlPositions = new ArrayList<>();
	int nextMatlId = 1;
	Object loadedParameters;
	String lastImage;
	WebServer webServer;

	/**
	 * Reads the MATL list and starts serving.
	 * @param _port port on 127.0.0.1; 0 takes a free one
	 * @param _positionsPath MATL positions file
	 * @throws IOException if the file cannot be read or the port cannot be opened
	 */
	public RdkStandIn(int _port, String _positionsPath) throws IOException {
		for (String line: Files.readAllLines(Paths.get(_positionsPath))) {
			String[] fields = line.split("\t");
			if (fields.length == 4) addMatlPosition(fields[0], Double.valueOf(fields[1]), Double.valueOf(fields[2]), Double.valueOf(fields[3]));
		}
		webServer = new WebServer(_port, InetAddress.getByName("127.0.0.1"));
		webServer.getXmlRpcServer().setHandlerMapping(_name -> this::handle);
		webServer.start();
	}

	/** @return port the stand-in serves on */
	public int getPort() {
		return webServer.getPort();
	}

	/** Stops serving. */
	public void stop() {
		webServer.shutdown();
	}

	String addMatlPosition(Object _group, Object _x, Object _y, Object _z) {
		Map<String, Object> position = new HashMap<>();
		position.put("id", String.valueOf(nextMatlId++));
		position.put("group", _group);
		position.put("x", _x);
		position.put("y", _y);
		position.put("z", _z);
		matlPositions.add(position);
		return (String) position.get("id");
	}

	synchronized Object handle(XmlRpcRequest _request) throws XmlRpcNoSuchHandlerException {
		Map<?, ?> arguments = (_request.getParameterCount() == 0) ? Collections.emptyMap() : (Map<?, ?>) _request.getParameter(0);
		Map<String, Object> reply = new HashMap<>();
		reply.put("result", "OK");
		switch (_request.getMethodName()) {
		case "Maintenance.getVersion":
			reply.put("result", "RDK stand-in 1.0");
			break;
		case "Protocol.startProtocol":
			List<Map<String, Object>> targets = new ArrayList<>();
			StringBuilder image = new StringBuilder("executionType\t" + arguments.get("executionType") + "\nparameters\t" + loadedParameters + "\n");
			if (arguments.get("executionType").equals("EXECUTION_TYPE_MATL")) {
				for (Map<String, Object> position: matlPositions) {
					targets.add(Collections.singletonMap("name", "MATL " + position.get("id")));
					image.append("target\tMATL " + position.get("id") + "\t" + position.get("x") + "\t" + position.get("y") + "\t" + position.get("z") + "\n");
				}
			} else {
				targets.add(Collections.singletonMap("name", "STAGE"));
				image.append("target\tSTAGE\t" + stage[0] + "\t" + stage[1] + "\t" + stage[2] + "\n");
			}
			lastImage = image.toString();
			reply.put("wait", Boolean.FALSE);
			reply.put("targetName", targets);
			break;
		case "Acquisition.loadParameters":
			if (new File(String.valueOf(arguments.get("filePath"))).isFile()) {
				loadedParameters = arguments;
			} else {
				reply.put("result", "Parameter file not found: " + arguments.get("filePath"));
			}
			break;
		case "Image.save":
			try {
				Files.write(Paths.get(String.valueOf(arguments.get("filePath"))), lastImage.getBytes("UTF-8"));
			} catch (IOException | NullPointerException e) {
				reply.put("result", "Image not saved: " + e);
			}
			break;
		case "Stage.getPosition":
			reply.put("x", stage[0]);
			reply.put("y", stage[1]);
			reply.put("z", stage[2]);
			break;
		case "Stage.setPosition":
			stage = new double[] {(Double) arguments.get("x"), (Double) arguments.get("y"), (Double) arguments.get("z")};
			break;
		case "Matl.getPositions":
			reply.put("positions", matlPositions);
			break;
		case "Matl.addPosition":
			reply.put("id", addMatlPosition(arguments.get("group"), arguments.get("x"), arguments.get("y"), arguments.get("z")));
			break;
		case "Matl.deletePosition":
			if (!matlPositions.removeIf(_position -> _position.get("id").equals(arguments.get("id")))) {
				reply.put("result", "No MATL position " + arguments.get("id"));
			}
			break;
		default:
			throw new XmlRpcNoSuchHandlerException("No such RDK method: " + _request.getMethodName());
		}
		return reply;
	}

	/**
	 * Starts the stand-in, which serves until the process ends.
	 * @param _args positions file, then optionally the port
	 * @throws IOException if the stand-in cannot start
	 */
	public static void main(String[] _args) throws IOException {
		RdkStandIn standIn = new RdkStandIn((_args.length > 1) ? Integer.parseInt(_args[1]) : 8080, _args[0]);
		System.out.println("RDK stand-in serving on http://127.0.0.1:" + standIn.getPort() + "/xmlrpc");
	}
}
