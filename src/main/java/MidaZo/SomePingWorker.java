package MidaZo;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Logger;
import org.gearman.client.GearmanClient;
import org.gearman.client.GearmanClientImpl;
import org.gearman.client.GearmanJob;
import org.gearman.client.GearmanJobImpl;
import org.gearman.client.GearmanJobResult;
import org.gearman.client.GearmanJobResultImpl;
import org.gearman.client.GearmanJobStatus;
import org.gearman.common.Constants;
import org.gearman.common.GearmanJobServerConnection;
import org.gearman.util.ByteUtils;
import org.gearman.worker.AbstractGearmanFunction;
import org.json.simple.JSONArray;
import org.json.simple.JSONValue;

/**
 * Gearman worker function that submits a ping job for each given IP address
 * and collects all of their results.
 */
public class SomePingWorker extends AbstractGearmanFunction {
	
	private static final Logger logger = MidaZoMain.getLogger();

	/**
	 * Name of this worker
	 */
	@Override
	public String getName() {
		return "somePing";
	}

	/**
	 * Pings every IP address of the input array and returns the joined
	 * results, separated by "; ".
	 */
	@Override
	public GearmanJobResult executeFunction() {
		
		// Connections to JobServer for creating job client, that will be used for submiting jobs and getting results
		GearmanJobServerConnection connection = new JobServerConnection(Constants.GEARMAN_DEFAULT_TCP_HOST, Constants.GEARMAN_DEFAULT_TCP_PORT);
		GearmanClient client = new GearmanClientImpl();
		client.addJobServer(connection);
		
		// Get the operation that should be performed
		String data = ByteUtils.fromUTF8Bytes((byte[]) this.data);
		
		// Parse data in JSON
		JSONArray jsonArray = (JSONArray) JSONValue.parse(data);
		
		// Start with empty result
		String res = "";
		
		// List for storing GearmanJobs
		List<GearmanJob> jobs = new ArrayList<GearmanJob>();
		// Unique IDs run ping1, ping2, and so on. The result only treats ping1 specially when
		// joining.
		int count = 1;
		
		// For each IP in IP addresses array, create job and submit
		for (Object ipObj : jsonArray) {
    		String ip = ipObj.toString();
    		
			logger.info("Ping " + ip);
			
			// The IP string is the whole payload of each ping job.
			GearmanJob job = GearmanJobImpl.createJob("ping", ip.getBytes(), "ping" + count++);
			client.submit(job);
			jobs.add(job);
		}
		
		// Wait for all of the previously created jobs
		Boolean exit = false;
		List<GearmanJob> remove = new ArrayList<GearmanJob>();
		// Polls without pausing until every job is done and unknown to the server. An empty input
		// array ends after one pass with an empty result.
		while (!exit) {
			ListIterator<GearmanJob> it = jobs.listIterator();
			while (it.hasNext()) {
				GearmanJob j = it.next();
				try {
					GearmanJobStatus jStatus = client.getJobStatus(j);
					if (!jStatus.isKnown() && j.isDone()) {
						GearmanJobResult jobRes = j.get();
						String jobID = ByteUtils.fromUTF8Bytes(j.getID()); // Job unique ID
						// Results are appended in input order, as a pass stops at the first job that
						// is not done yet. Only ping1's result, the first, is added without the "; "
						// separator.
						if (jobID.equals("ping1")) res += ByteUtils.fromUTF8Bytes(jobRes.getResults());
						else res += "; " + ByteUtils.fromUTF8Bytes(jobRes.getResults());
						// Finished jobs are collected and removed after the iteration, because
						// removing them from jobs during the iteration would throw
						// ConcurrentModificationException.
						remove.add(j);					
					} else break;
				} catch (Exception e) {
					// A job whose status check throws ends the wait; the result holds the replies
					// of the jobs before it.
					logger.error(e.toString());
					exit = true;
					break;
				}
			}
			
			ListIterator<GearmanJob> it2 = remove.listIterator();
			while (it2.hasNext()) {
				jobs.remove(it2.next());
			}	

			remove.clear();
			if (jobs.isEmpty()) exit = true;
		}
		client.shutdown();
		
		byte[] warnings = new byte[0];
		byte[] exceptions = new byte[0];

		int numerator = 0;
		int denominator = 0;

		byte[] result = res.getBytes();
		
		GearmanJobResult gjr = new GearmanJobResultImpl(jobHandle, true, result, warnings, exceptions, numerator, denominator);

		return gjr;
	}
}
