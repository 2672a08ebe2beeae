package autoPilot;

import java.util.ArrayList;

/**
 * The Class PLCommands.
 * 
 * The Class PLCommands stores the set of commands for autopilot, the route to follow
 * and the boat performance loss.
 */
public class PLCommands {

	/** The number of commands to execute. */
	public int numCommands;
	
	/** The list of commands to execute. */
	public String[] command;
	
	/** The command data values. */
	public double[] value;
	
	/** The command delays. */
	public double[] delay;
	
	/** The DC sleep time. */
	public long [] DCsleepTime;
	
	/** The elapsed time. */
	public long elapsedTime;
	
	/** The strategy ID. */
	public String Strategy;	
	
	/** The waypoint list. */
	public ArrayList<waypoints> wplist;
	
	/** The performance loss. */
	public double performanceLoss;
	
	/**
	 * Instantiates a new PL commands.
	 *
	 * @param numCommands the no of commands
	 */
	public PLCommands(int numCommands) {
		this.numCommands=numCommands;
		
		// All arrays share numCommands as their length, so index i describes the same command in
		// each.
		command = new String[numCommands];
		delay = new double[numCommands];
		value = new double[numCommands];
		DCsleepTime = new long [numCommands];
	}

	/**
	 * Set all waypoints to non-AP waypoints.
	 */
	public void setNonAP() {
		// The waypoint objects are changed in place, so any other list holding the same waypoints
		// sees APWP cleared too; wplist must be set before this call.
		for (int i=0;i<wplist.size();i++){
			waypoints wp = wplist.get(i);
			wp.APWP=false;
			wplist.set(i, wp);
		}
	}

}
