/*
 * Handles a "boot" job. It decodes the job data as a UTF-8 JSON object and builds one Client of
 * type "boot" per entry in its clients array. It then reads timing, process-list and job-server
 * settings from the shared properties bundle and hands all of it to a Boot. Before calling
 * boot.start() it queues a background "createBootState" job on the "status" function through a
 * short-lived GearmanClient, then replies with a short text.
 */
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
 * Worker which creates boot jobs.
 */
public class BootWorker extends AbstractGearmanFunction {
	@Override
	public GearmanJobResult executeFunction() {
		String data = ByteUtils.fromUTF8Bytes((byte[]) this.data);
		Vector<Client> clients =  new Vector<Client>();
		JSONObject jsonObject=(JSONObject)JSONValue.parse(data);		
		String event="";
		// Missing keys fall back to empty values here, so the one check below reports any absent
		// parameter.
		if(jsonObject.get("eventName")!=null) event=jsonObject.get("eventName").toString();
		String eventOS="";
		if(jsonObject.get("eventOS")!=null) eventOS=jsonObject.get("eventOS").toString();
		JSONArray jsonClients=new JSONArray();
		if(jsonObject.get("clients")!=null) jsonClients=(JSONArray)jsonObject.get("clients");
		String res;
		// An empty clients array counts as incomplete, like a missing name or OS. With no clients,
		// "Parameters incomplete" is returned and nothing is queued or started.
		if (event.isEmpty() || eventOS.isEmpty() || jsonClients.isEmpty()) {
			res = "Parameters incomplete";
		} else {	
			for (Object clientObj : jsonClients) {
				JSONObject clientJsonObj = (JSONObject) clientObj;								
				// Each entry must carry id, ip and mac; the Client constructor reads them and
				// parses id as an int.
				Client client = new Client(clientJsonObj, "boot", event);
				clients.add(client);
			}
					
			// getString throws MissingResourceException for an absent key, and parseInt or
			// parseLong throw on non-numeric text, so bad configuration aborts the job here.
			String gearmanServerHost = MidaZoMain.getApplication_ini().getString("gearman.server.host");
			int gearmanServerPort = Integer.parseInt(MidaZoMain.getApplication_ini().getString("gearman.server.port"));
			long waitTime=Long.parseLong(MidaZoMain.getApplication_ini().getString("gearman.worker.waitTime"));
			// Parsed as an int and then widened, so the configured value must fit the int range.
			long scsavTime=Integer.parseInt(MidaZoMain.getApplication_ini().getString("gearman.worker.scsavTime"));
			int updateRate=Integer.parseInt(MidaZoMain.getApplication_ini().getString("gearman.worker.updateRate"));
			String blacklist=MidaZoMain.getApplication_ini().getString("gearman.worker.ps.blacklist");
			// Each character of ", " is a separator, so commas and spaces both split and empty
			// tokens are dropped: "a, b,,c" gives a, b and c.
			StringTokenizer blacklistTokenizer=new StringTokenizer(blacklist, ", ");
			String whitelist=MidaZoMain.getApplication_ini().getString("gearman.worker.ps.whitelist");
			StringTokenizer whitelistTokenizer=new StringTokenizer(whitelist, ", ");
			
			// parse whitelist and blacklist
			Vector<String> psWhitelist=new Vector<String>();
			Vector<String> psBlacklist=new Vector<String>();
			while (whitelistTokenizer.hasMoreTokens()) {
				String whiteEntry = whitelistTokenizer.nextToken();
				psWhitelist.add(whiteEntry);
			}
			while (blacklistTokenizer.hasMoreTokens()) {
				String blackEntry = blacklistTokenizer.nextToken();
				psBlacklist.add(blackEntry);
			}		
			
			Boot boot = new Boot(event, clients, eventOS, updateRate, waitTime, scsavTime, psWhitelist, psBlacklist, gearmanServerHost, gearmanServerPort);
								
			// This client exists only to send the one creation job and is shut down right after
			// submitting it.
			GearmanJobServerConnection gearmanConnection = new JobServerConnection(gearmanServerHost, gearmanServerPort);
			GearmanClient gearmanClient = new GearmanClientImpl();
			gearmanClient.addJobServer(gearmanConnection);
			/**
			 * Queue a job for the status worker, which creates a new boot state and shows it in the monitoring:
			 * JSON object with: eventName, type: "createBootState", eventOS, clients
			 */				
			LinkedHashMap<String, Object> jsonData = new LinkedHashMap<String, Object>();
			jsonData.put("eventName", event);
			jsonData.put("type", "createBootState");
			jsonData.put("eventOS", eventOS);
			jsonData.put("clients", jsonClients);
			String dataString = JSONValue.toJSONString(jsonData);
			// The unique id is "status" followed by the event name, so it is the same for every
			// run of that event. The job runs in the background, so the server keeps it when the
			// client then closes its connection.
			GearmanJob job = GearmanJobImpl.createBackgroundJob("status", ByteUtils.toUTF8Bytes(dataString), "status"+event);
			gearmanClient.submit(job);
			gearmanClient.shutdown();
			
			// The state-creation job has been submitted before this call, so it is already with
			// the job server when the boot begins.
			boot.start();
			
			logger.info("Booting of "+event+" started");
			res = "Booting started";
		}
				
		byte[] warnings = new byte[0];
		byte[] exceptions = new byte[0];
		int numerator = 0;
		int denominator = 0;
		// The success flag is true in both branches, so a caller tells them apart only by the
		// text; 0/0 carries no progress.
		GearmanJobResult gjr = new GearmanJobResultImpl(jobHandle, true, res.getBytes(), warnings, exceptions, numerator, denominator);		
		return gjr;
	}

	private static final Logger logger = MidaZoMain.getLogger();
	
	@Override
	public String getName() {
		return "boot";
	}

}
