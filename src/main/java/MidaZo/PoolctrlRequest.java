/*
 * Runs a background thread that, once per configured period, sends a GET to the pool controller's
 * report URL and then to its run URL, logging each response body. The constructor builds both URLs
 * and the period from the application settings. run() starts the Worker if it is not running, then
 * loops forever, timing each update and sleeping for the rest of the period.
 */
package MidaZo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.log4j.Logger;

public class PoolctrlRequest extends Thread {
	
	private Logger logger;
	private URL runURL;
	private URL reportURL;
	private final long updatePeriod;
	private Worker worker = new Worker();
	
	public PoolctrlRequest() {
		this.logger = MidaZoMain.getLogger();
		// The setting is in minutes and is turned into nanoseconds to match System.nanoTime(); for
		// example, 5 gives 5 * 60 * 1000000000 = 300000000000.
		this.updatePeriod = Long.parseLong(MidaZoMain.getApplication_ini().getString("event.updatePeriod")) * 60 * 1000000000;
		try {
			this.runURL = new URL("http://" + MidaZoMain.getApplication_ini().getString("poolctrl.host") + MidaZoMain.getApplication_ini().getString("poolctrl.runevent") + "apikey1");
			this.reportURL = new URL("http://" + MidaZoMain.getApplication_ini().getString("poolctrl.host") + MidaZoMain.getApplication_ini().getString("poolctrl.reportevent") + "apikey1");
		} catch (Exception e) {
			this.logger.error(e.toString());
		}
	}
	
	@Override
	public void run() {
		this.workerLoop();
	}
	
	public void workerLoop() {
		if (!worker.isRunning()) {
			worker.start();
		}
        while(true) {
            try {
                // get the current time
                long beginTime = System.nanoTime();
                this.update();
                // get the time after the update    
                long timeTaken = System.nanoTime() - beginTime;
                // Converts the rest of the period to milliseconds for sleep. With a 5-minute
                // period and a 2-second update this is (300000000000 - 2000000000) / 1000000 =
                // 298000.
                long timeLeft = (this.updatePeriod - timeTaken) / 1000000;
                // An update that takes longer than the period would give a negative wait, so the
                // wait is held to at least 10 ms.
                if (timeLeft < 10) timeLeft = 10;
                sleep(timeLeft);
            } catch (Exception e) {
                this.logger.error(e.toString());
            }
        }
    }
	
	public void update() {
		HttpURLConnection connection = null;
		BufferedReader rd = null;
		StringBuilder sb = null;
		String line = null;
 
		try {
			// The report request goes first. Any exception ends the method, so a failed report
			// request also skips the run request.
			connection = (HttpURLConnection) this.reportURL.openConnection();
			connection.setRequestMethod("GET");
			connection.setDoOutput(true);
			connection.connect();
	
			rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			sb = new StringBuilder();
			while ((line = rd.readLine()) != null) {
				sb.append(line + '\n');
			}
			rd.close();
			this.logger.info(sb.toString());
			
			connection = (HttpURLConnection) this.runURL.openConnection();
			connection.setRequestMethod("GET");
			connection.setDoOutput(true);
			connection.connect();
	
			rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			sb = new StringBuilder();
			while ((line = rd.readLine()) != null) {
				sb.append(line + '\n');
			}
			rd.close();
			this.logger.info(sb.toString());
			
		} catch (Exception e) {
			this.logger.error(e.toString());
		}
	}
}
