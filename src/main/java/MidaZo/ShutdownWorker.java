package MidaZo;

import java.util.LinkedHashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.gearman.client.GearmanClient;
import org.gearman.client.GearmanClientImpl;
import org.gearman.client.GearmanJob;
import org.gearman.client.GearmanJobImpl;
import org.gearman.client.GearmanJobResult;
import org.gearman.client.GearmanJobResultImpl;
import org.gearman.common.GearmanJobServerConnection;
import org.gearman.util.ByteUtils;
import org.gearman.worker.AbstractGearmanFunction;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Gearman worker function that starts the shutdown of the clients of an event
 * and registers a new shutdown state at the status worker.
 */
public class ShutdownWorker extends AbstractGearmanFunction {
	
	private static final Logger logger = MidaZoMain.getLogger();

	/**
	 * Name of this worker
	 */
	@Override
	public String getName() {
		return "shutdown";
	}

	/**
	 * Parses the event name and clients from the job data and starts the
	 * shutdown process for them.
	 */
	@Override
	public GearmanJobResult executeFunction() {
		// No warnings, exceptions or progress are reported. Only the result text is sent back.
		byte[] warnings = new byte[0];
		byte[] exceptions = new byte[0];

		int numerator = 0;

		int denominator = 0;
		
		// Get the operation that should be performed
		String data = ByteUtils.fromUTF8Bytes((byte[]) this.data);
		
		// Instantiate all needed variables
		String event;
		JSONArray jsonClients;
		Vector<Client> clients = new Vector<Client>();
		
		// Parse data in JSON
		JSONObject jsonObject = (JSONObject) JSONValue.parse(data);
		
		// Parse event name
		event = "";
		// A missing key leaves the event name or client list empty, and the job then answers
		// "Parameters incomplete".
		if (jsonObject.get("eventName") != null) event = jsonObject.get("eventName").toString();
		
		// Parse clients
		jsonClients = new JSONArray();
		if (jsonObject.get("clients") != null) jsonClients = (JSONArray) jsonObject.get("clients");
		
		String res;
		
		// 1. Parameters check, if shutdown parameters were entered
		if (!event.isEmpty() && !jsonClients.isEmpty()) {
			
			// For each client (JSONObject) in input, create Client object and add to clients vector
			for (Object clientObj : jsonClients) {
				// Each entry must be a JSON object. It becomes a Client of type "shutdown" for
				// this event.
				JSONObject clientJsonObj = (JSONObject) clientObj;
				
				// Create new client
				Client client = new Client(clientJsonObj, "shutdown", event);
				
				// Push to vector
				clients.add(client);
				
			}
			
			String gearmanServerHost = MidaZoMain.getApplication_ini().getString("gearman.server.host");
			int gearmanServerPort = Integer.parseInt(MidaZoMain.getApplication_ini().getString("gearman.server.port"));
			long waitTime = Long.parseLong(MidaZoMain.getApplication_ini().getString("gearman.worker.waitTime"));
			// Parsed as an int and then widened to long.
			long scsavTime = Integer.parseInt(MidaZoMain.getApplication_ini().getString("gearman.worker.scsavTime"));
			int updateRate = Integer.parseInt(MidaZoMain.getApplication_ini().getString("gearman.worker.updateRate"));
			
			String blacklist = MidaZoMain.getApplication_ini().getString("gearman.worker.ps.blacklist");
			// Entries may be separated by commas, spaces or both. Repeated separators yield no
			// empty entries.
			StringTokenizer blacklistTokenizer = new StringTokenizer(blacklist, ", ");
			String whitelist = MidaZoMain.getApplication_ini().getString("gearman.worker.ps.whitelist");
			StringTokenizer whitelistTokenizer = new StringTokenizer(whitelist, ", ");

			Vector<String> psWhitelist = new Vector<String>();
			Vector<String> psBlacklist = new Vector<String>();
			
			while(whitelistTokenizer.hasMoreTokens()) {
				String whiteEntry = whitelistTokenizer.nextToken();
				psWhitelist.add(whiteEntry);
			}
			
			while(blacklistTokenizer.hasMoreTokens()) {
				String blackEntry = blacklistTokenizer.nextToken();
				psBlacklist.add(blackEntry);
			}
			
			// If everything has been checked, create the shutdown object
			Shutdown shutdown = new Shutdown(event, clients, updateRate, waitTime, scsavTime, psWhitelist, psBlacklist, gearmanServerHost, gearmanServerPort);

			// Create Gearman client for submitting new status job
			GearmanJobServerConnection gearmanConnection = new JobServerConnection(gearmanServerHost, gearmanServerPort);
			// The status job is submitted before shutdown.start(). This is because
			// updateClientStateShutdown in StatusWorker looks up the state by event name.
			GearmanClient gearmanClient = new GearmanClientImpl();
			gearmanClient.addJobServer(gearmanConnection);

			// Create job for updating status worker (create new ShutdownState object)
	        LinkedHashMap<String, Object> jsonData = new LinkedHashMap<String, Object>();
	        jsonData.put("eventName", event);
	        jsonData.put("type", "createShutdownState");		
	        // The raw JSON array is forwarded, so the status worker builds its own Client objects.
	        // These are separate from the ones handed to Shutdown.
	        jsonData.put("clients", jsonClients);
			logger.info(clients);
	        String dataString = JSONValue.toJSONString(jsonData);
			// The unique ID is "status" followed by the event name, for example "statusLab1". The job
			// runs in the background, so the server keeps it when the client then closes its connection.
			GearmanJob job = GearmanJobImpl.createBackgroundJob("status", ByteUtils.toUTF8Bytes(dataString), "status" + event);
			gearmanClient.submit(job);
			gearmanClient.shutdown();
			
			shutdown.start();
			
			logger.info("Shutdown of " + event + " started");
			// Returned immediately. The shutdown itself keeps running in its own thread.
			res = "Shutdown started";
			
		} else {
			res = "Parameters incomplete";
		}
		
		byte[] result = res.getBytes();
		
		GearmanJobResult gjr = new GearmanJobResultImpl(jobHandle, true, result, warnings, exceptions, numerator, denominator);

		return gjr;
	}
}
