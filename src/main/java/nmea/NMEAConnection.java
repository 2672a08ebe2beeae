package nmea;

import autoPilot.Gui;
import autoPilot.Initialise;
import autoPilot.utils;
import autoPilot.waypoints;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Document;

/*
 * Class to handle creation and closure of an NMEA data output connection on a given port.
 * This class needs an Init, window and XML doc as it creates a list of waypoints to send over the link.
 */
 
public class NMEAConnection implements Runnable
{
	int port;
	Gui window;
	DateFormat df;
	Date now;
	Initialise init;
	Document raceInfo;
	public boolean connected;
	public boolean socketExists=false;
	public PrintWriter NMEAout; // convenience
	public Socket socket=null;
	public ServerSocket outsocket = null;
	public NMEAConnection(Integer port, Initialise Init, Document RaceInfo, Gui window)
	{
		this.port=port;
		this.window=window;
		this.init = Init;
		this.raceInfo=RaceInfo;
	}
	
	public void run()
	{
		df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		now = Calendar.getInstance().getTime();

		//wait for NMEA start flag before continuing
		while (init.startNMEA != true)
		{
			try
			{
				Thread.sleep(500);

			}
			catch (InterruptedException e3)
			{
				return;
			}

		}
		//Create server socket to listen on the specified port

		outsocket = createServerSocket(port);
		// Without a listening socket the thread stops, because it cannot serve clients.
		if (outsocket == null) return;
		
		//Open the NMEA port for listening
		NMEAout = openNMEAPort(port, window);
		if (NMEAout == null) return;

		//Call method to send waypoints
		SendCourseWaypoints(init, raceInfo, window);

		while (true)
		{
			try
			{
				Thread.sleep(500);

				//
				//Check if start flag is set. On a reset request close the current connection and listen for a new one,
				//if the flag is cleared close the current connection
				//
				if (init.startNMEA){
					// On a reset, the current client is dropped, the thread waits for a new
					// client, and the waypoints are sent again.
					if (window.NMEAReset){
						NMEAout.flush();
						NMEAout.close();
						now = Calendar.getInstance().getTime();
						if (socket.isConnected()) {
							try {
								socket.close();
								window.addOutputLine(df.format(now)+" NMEA connection on port "+port+" closed");
							} catch (IOException e) {
								return;
							}
						}
						connected=false;
						
						//Create server socket to listen on the specified port
						if (outsocket.isClosed()) outsocket = createServerSocket(port);
						if (outsocket == null) return;
				
						//Open the NMEA port for listening
						NMEAout = openNMEAPort(port, window);
						if (NMEAout == null) return;
						
						//Call method to send waypoints
						SendCourseWaypoints(init, raceInfo, window);
					}
					
				} else {
					// When the start flag is cleared, both the client and the listening socket are
					// closed. The loop keeps running but does not reopen them.
					if (connected){
						NMEAout.flush();
						NMEAout.close();
						connected=false;
						now = Calendar.getInstance().getTime();
						try {
							socket.close();
							outsocket.close();
							window.addOutputLine(df.format(now)+" NMEA connection (2) on port "+port+" closed");
						} catch (IOException e) {
							return;
						}
					}
				}
			}
			catch (InterruptedException e)
			{
				NMEAout.flush();
				NMEAout.close();
				connected=false;
				try {
					socket.close();
					outsocket.close();
					window.addOutputLine(df.format(now)+" NMEA connection on port "+port+" closed");
					return;
				} catch (IOException e2) {
					return;
				}
			}
		}
	}
		
	private PrintWriter openNMEAPort(Integer port, Gui window) {
	PrintWriter out = null;
	
	try {
		// accept() blocks until a client connects, so the thread does nothing else until then.
		socket  = outsocket.accept();
		out = null;
	} catch (IOException e1) {
		e1.printStackTrace();
		return null;
	}
    
	try {
	    // Auto-flush is on, so each println is sent at once.
	    out = new PrintWriter(socket.getOutputStream(), true);

	} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
	
		now = Calendar.getInstance().getTime();
		window.addOutputLine(df.format(now)+" NMEA connection on port "+port+" established");
		connected = true;
		window.NMEAServerRunning = true;
		// A new connection clears any pending reset request.
		window.NMEAReset = false;
		
		return out;

		
	}

	private void SendCourseWaypoints(Initialise Init, Document raceInfo, Gui window)
	{
		ArrayList <waypoints> courseWPlist = new ArrayList<waypoints>();
		waypoints wp = new waypoints();
	    
		//Get the list of course waypoints
		courseWPlist = waypoints.getCourseWaypoints(init, raceInfo, false, 0D, 0D, 0D, 0D, false, window);
		
		for (int i=0; i < courseWPlist.size(); i++)
		{
			wp = courseWPlist.get(i);
			
			//Initialise variables for latitude and longitude
			String N = "N,";
			String E = "E,";
			    
			// Now get lat / lon in degrees and decimal minutes format
			    
			    
			//Check if it's N or S
			if (wp.lat<0) N = "S,";
			if (wp.lon<0) E = "W,";
			    
			//Minutes of latitude and longitude
			double latFraction = (wp.lat-(int) wp.lat)*60;
			double lonFraction = (wp.lon-(int) wp.lon)*60;
			    
			//Format Latitude
			
			String lat = String.format("%02d", Math.abs((int) wp.lat)) + String.format(Locale.ENGLISH,"%06.3f" ,Math.abs(latFraction) ) + ",";
			    
			//Format Longitude
		
			String lon = String.format("%03d", Math.abs((int) wp.lon)) + String.format(Locale.ENGLISH,"%06.3f" ,Math.abs(lonFraction) ) + ",";

			//Combine and add a checksum for transmission
			String NMEASentance = "GPWPL" +
			",";
			    
			NMEASentance = NMEASentance + lat + N + lon + E + wp.name;
			String checksum = utils.NMEACheckSum(NMEASentance);
			// The checksum is computed over the text between the "$" and the checksum itself.
			NMEASentance = "$" + NMEASentance + checksum;
			    
			//Write out the waypoint
			NMEAout.println(NMEASentance);
		}
	}
	
	private ServerSocket createServerSocket(int port){
		ServerSocket outsocket;
        	
	  try {
	      outsocket= new ServerSocket(port);
	      }catch (IOException e) {
		  window.addOutputLine("Unable to create connection on port "+port);
		  return null;
		  }
	return outsocket;
	
	}

}
