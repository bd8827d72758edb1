/*
 * Pairs an int type code, one of the constants 0 to 3, with a long time so a Client can store
 * times and look one up by kind.
 */
package MidaZo;

/**
 * Helper class for ping times which must be stored
 */
public class ClientPingTime {
	public static int WOL=0;
	public static int RESTARTSHUTDOWN=1;
	public static int RESTARTBOOT=2;
	public static int SHUTDOWN=3;
	
	private int type;
	private long time;
	
	public ClientPingTime(int type, long time) {
		this.type=type;
		this.time=time;
	}
	
	public int getType() {
		return type;
	}
	
	public long getTime() {
		return time;
	}

	@Override
	public String toString() {
		return "ClientPingTime [time=" + time + ", type=" + type + "]";
	}
	
}
