/*
 * Pairs an int job-type code with a GearmanJob so a Client can store jobs and find them again by
 * kind; the codes are the constants below, 0 to 7.
 */
package MidaZo;

import org.gearman.client.GearmanJob;

/**
 * Helper class for jobs which must be stored
 */
public class ClientJob {
	public static int WOLJOB=0;
	public static int PINGJOB=1;
	public static int OSJOB=2;
	public static int WHOJOB=3;
	public static int PSJOB=4;
	public static int RESTARTJOB=5;
	public static int SHUTDOWNJOB=6;
	public static int LSJOB=7;
	
	private int JobType;
	private GearmanJob gearmanJob;
	
	public ClientJob(int jobType, GearmanJob gearmanJob) {
		this.JobType=jobType;
		this.gearmanJob=gearmanJob;
	}

	public int getJobType() {
		return JobType;
	}
	
	public GearmanJob getGearmanJob() {
		return gearmanJob;
	}
	
	@Override
	public String toString() {
		return "ClientJob [JobType=" + JobType + ", gearmanJob=" + gearmanJob
				+ "]";
	}
	
}
