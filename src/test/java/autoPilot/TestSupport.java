package autoPilot;

import java.io.File;
import java.util.ArrayList;

import stubs.SolStandIn;

/**
 * What the tests share: one window, and the SOL stand-in of stubs/ started in-process with the
 * program pointed at it.
 */
public class TestSupport {

	private static Gui window;
	private static SolStandIn standIn;

	public static synchronized Gui window() {
		if (window == null) {
			new File(".").mkdirs();
			window = new Gui("Test", new ArrayList<Race>(), true, new Initialise());
		}
		return window;
	}

	public static File stubs() {
		return new File(System.getProperty("basedir", "."), "stubs");
	}

	public static synchronized SolStandIn standIn() throws Exception {
		if (standIn == null) {
			standIn = new SolStandIn(stubs());
			standIn.start(0);
			AutoPilot.solURL = "http://127.0.0.1:" + standIn.port();
		}
		return standIn;
	}

	/** Logs a user on to the stand-in's race, as the program does. */
	public static Initialise logon(String user, String password) throws Exception {
		standIn();
		Initialise init = new Initialise();
		init.race_id = "1001";
		init.username = user;
		init.password = password;
		init.token = new SOLConnection().getSOLToken(init, window());
		return init;
	}
}
