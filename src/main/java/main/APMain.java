package main;

import autoPilot.AutoPilot;

/*
 * AutoPilot mode run class, the arguments are passed on to AutoPilot.
 */
public class APMain {

    public static void main(String[] args) {

		new AutoPilot(args,true);

    }

}
