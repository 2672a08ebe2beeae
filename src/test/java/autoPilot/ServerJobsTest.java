package autoPilot;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collection;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import geometry.MapPolygon;
import geometry.PolyUtils;

/** The jobs that talk to the SOL server, run against the stand-in. */
public class ServerJobsTest {

	@Test
	void logOnAndReadTheRace() throws Exception {
		TestSupport.standIn();
		Collection<Race> races = new SOLConnection().getRaces();
		assertEquals(1, races.size());
		assertEquals("Stand-in Test Race", races.iterator().next().race_name);
		Initialise init = TestSupport.logon("sol", "sol");
		assertTrue(init.token.matches("[0-9a-f]{32}"));
		assertEquals("error", TestSupport.logon("sol", "wrong").token);
		TestSupport.window().newFiles = true;
		Document raceInfo = new SOLConnection().getRaceInfo(init, TestSupport.window());
		TestSupport.window().newFiles = false;
		assertEquals("0.5", SOLConnection.getElements(raceInfo, "goal_radius"));
		assertEquals(181, new SOLConnection().getNumElements(raceInfo, "twa_splined"));
	}

	@Test
	void boatPollAndChat() throws Exception {
		Initialise init = TestSupport.logon("guest", "guest");
		DCFactory.sendMessage(init.token, "Mayday monitoring active", 7);
		currentBoatInfo boat = new currentBoatInfo(init.username);
		assertTrue(boat.getBoatInfo("/webclient/boat.xml", init.token, 2147483.647, 7, TestSupport.window()));
		assertEquals("4712", boat.id);
		assertEquals(46.02, boat.lat, 0.2);
		assertTrue(boat.tws > 0);
		assertEquals("Mayday monitoring active", boat.msg[boat.msg.length - 1]);
		assertFalse(boat.getBoatInfo("/webclient/boat.xml", "badtoken", 2147483.647, 7, TestSupport.window()));
	}

	@Test
	void maydayRescueSentByARespondentNamedInMixedCase() throws Exception {
		Initialise init = TestSupport.logon("sol", "sol");
		init.maydayBoatList = "SkipperA";
		Gui window = TestSupport.window();
		window.selectedBoatList = new String[] {"SKIPPERA"};	// as the fleet read leaves the respondents
		DCFactory.sendMessage(TestSupport.logon("SkipperA", "skippera").token, "MAYDAY sol cc 123", 7);
		currentBoatInfo boat = new currentBoatInfo(init.username);
		boat.getBoatInfo("/webclient/boat.xml", init.token, 2147483.647, 7, window);
		serverTime st = new serverTime("/webclient/boat.xml", init, TestSupport.raceInfo(), "", null, null, 0.0001, window);
		assertFalse(st.checkMaydayRescue(init.token, boat.messageBoatName, boat.msg, window));
		SteeringTest.waitForCommand(init, "cc", Math.toRadians(123));
	}

	@Test
	void dcSentListedAndDeleted() throws Exception {
		Initialise init = TestSupport.logon("SkipperA", "skippera");
		Gui window = TestSupport.window();
		DCFactory.setDCList(init, new String[] {"twa", "cc"}, new double[] {Math.toRadians(-50), Math.toRadians(90)}, new double[] {2, 1}, 2, new long[] {0, 0}, window);
		DCSet set = DCFactory.loadDCArray(null, init.token, init.recoveryTime + 1, true, window);
		assertEquals(2, set.DClist.size());
		DCFactory first = set.DClist.get(0);
		assertEquals("cc", first.command);
		assertEquals(90, Math.toDegrees(first.value), 1e-3);
		assertTrue(first.isDC);
		// The DC area, read back, matches the server's DCs on time, command and value.
		DCSet area = DCFactory.loadDCTextArea(true, false, true, init.recoveryTime, window);
		assertEquals(set.DCHashMap.keySet(), area.DCHashMap.keySet());
		assertFalse(window.lockDCAreaupdate);
		set = DCFactory.deleteDClist(null, init.token, set, true, init.recoveryTime + 1, true, window);
		assertEquals(0, set.DClist.size());
		assertEquals("", window.DCArea.getText());
		assertThrows(java.io.IOException.class, () -> DCFactory.setDCList(init, new String[] {"jibe"}, new double[] {0}, new double[] {0}, 1, new long[] {0}, window));
	}

	@Test
	void landTilesAroundTheBoat() throws Exception {
		Initialise init = TestSupport.logon("sol", "sol");
		Document raceInfo = new SOLConnection().getRaceInfo(init, TestSupport.window());
		serverTime st = new serverTime("/webclient/boat.xml", init, raceInfo, "", null, null, 0.0001, TestSupport.window());
		PolyUtils pu = new PolyUtils(init, st, raceInfo, 0.0001, TestSupport.window());
		ArrayList<MapPolygon> polygons = pu.getPolygons(46.5, -18.2, TestSupport.window());
		assertEquals(1, polygons.size());
		assertTrue(st.mapLimits.contains(46.5, -18.2));
	}
}
