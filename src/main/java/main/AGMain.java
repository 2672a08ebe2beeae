package main;

import autoPilot.AutoPilot;

/*
 * Main run class, the arguments are passed on to AutoPilot.
 */
public class AGMain {

    public static void main(String[] args) {

		// The command line arguments go straight to AutoPilot, with false as its flag.
		new AutoPilot(args,false);

    }

}
