package autoPilot;

import static autoPilot.distance.KTS_TO_MS;
import static autoPilot.distance.geoFromDist;
import static autoPilot.utils.Interpolate;
import static autoPilot.utils.Recovery;
import static autoPilot.utils.sign;
import static java.lang.Math.abs;
import static java.lang.Math.toDegrees;
import static java.lang.Math.toRadians;

import courseTime.makeVMGWaypoints;

import grib.GribFactory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.gavaghan.geodesy.Ellipsoid;
import org.gavaghan.geodesy.GlobalCoordinates;
import org.w3c.dom.Document;

import polar.BoatPolar;

public class performanceLoss {

	serverTime st;
	Document raceInfo;
	Gui window;
	GribFactory gf;
	BoatPolar BP;
	Initialise init;
	DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	public performanceLoss(Initialise init,serverTime st, GribFactory gf, BoatPolar BP, Gui window){
		this.st = st;
		this.raceInfo = st.raceInfo;
		this.gf = gf;
		this.BP = BP;
		this.init = init;
		this.window = window;
	}
	
	/**
	 * Works out the steering commands to use when turning onto a new bearing, trying the
	 * available strategies and picking the one with the shortest elapsed time.
	 * 
	 * @param boat :Boat's current info required as a minimum
	 * @param newBearing :Bearing we want to steer to
	 * @param steerCC : Use a compass course rather than a TWA for the "Do Nothing" command
	 * @param useNow : Use the current time rather than the server time stamp
	 * @param Feedback : Echo diagnostic feedback to the diagnostics window
	 * @param PLAP : Steer the second command towards the target point rather than the original bearing
	 */
	public PLCommands getPL(currentBoatInfo boat, double newBearing, boolean steerCC, boolean useNow, boolean Feedback, boolean PLAP) throws ArrayIndexOutOfBoundsException,
			GribFactory.GribDateException, InterruptedException {

		boolean checkTWA = false; // Do we want to do two point tests when constructing VMG waypoints
		boolean writeWP = false; //Write the waypoints being produced to file
		boolean useVMG = true; // Set flags to generate VMG Mark Waypoints
		boolean addIntermediateWaypoints = false; //For route canidates are we going to add extra waypoints to enhance their resolution

		PLCommands PL;

		double boatTWA = boat.twa;
		
		// The snapshot is taken before boat.twa is changed below, and takes the recovered
		// efficiency once that is known. Strategies restore from it.
		currentBoatInfo origBoat = boat.clone(boat);
		
		Date servertime = new Date();
		servertime.setTime((long) boat.serverTimeStamp);
		
		Date now = Calendar.getInstance().getTime();

		if (!useNow)
			now.setTime((long) boat.serverTimeStamp); // if using serverTime...

        long currentTime = now.getTime();
        long timeStamp = (long) boat.serverTimeStamp;
		
        double newTWA = utils.bearing2twa(boat.twd, newBearing);
        
        double originalBearing = newBearing;
        double originalTWA = newTWA;
		
		/* Calculate how much we expect to recover */
		
		double turnExitBS = utils.Interpolate(BP.twa, BP.tws_ms, BP.sPD, abs(toDegrees(newTWA)), boat.tws); /* This allows for the fact we may be being turned into the wind and there may also be a reduction in windspeed */

		// The elapsed time runs from the server time stamp to now, plus the recovery period in
		// seconds converted to ms. With useNow false both ends are the server stamp, so only the
		// recovery period counts.
		long elapsedTime = currentTime - timeStamp + (long) init.recoveryTime*1000L;
		double recovery = utils.Recovery(elapsedTime, boat.eff, turnExitBS);

		if(Feedback){
			window.addOutputLine("****************************  NEW PERFORMANCE LOSS RUN *********************");
			window.addOutputLine("NOW          : " + df.format(now));
			window.addOutputLine("SERVER TIME  : " + df.format(servertime));
			window.addOutputLine("Difference  : " + (currentTime - timeStamp)/1000L);
			window.addOutputLine("Boat EFF     : " + String.format("%.3f", boat.eff*100.0));
			window.addOutputLine("Elapsed      : " + elapsedTime/1000L);
			window.addOutputLine("RECOVERY     : " + String.format("%.3f", recovery*100.0));
			window.addOutputLine("Boat COG     : " +  String.format("%.3f", toDegrees(boat.cog)));
			window.addOutputLine("Boat TWA     : " +  String.format("%.3f", toDegrees(boat.twa)));
			window.addOutputLine("Boat TWD     : " + String.format("%.3f", toDegrees(boat.twd)));
			window.addOutputLine("Turn Exit BS : " + String.format("%.3f", turnExitBS));
			window.addOutputLine("Boat         : " +  String.format("%.3f",boat.sog));
		}

		double currentPerformanceLoss,finalPerformanceLoss;
		// Efficiency plus expected recovery is capped at 1.0. For example, 0.97 plus 0.05 gives
		// 1.0, not 1.02.
		currentPerformanceLoss = Math.min(1.0d, boat.eff + recovery);
		// From here on, boat.eff holds the recovered value, and so does origBoat, which otherwise
		// keeps the figures as they were on entry.
		boat.eff = currentPerformanceLoss;
		origBoat.eff = currentPerformanceLoss;

		if(Feedback){
			window.addOutputLine("newTWA       : " + String.format("%.3f", toDegrees(newTWA)));
			window.addOutputLine("newBearing   : " + String.format("%.3f",  toDegrees(newBearing)));
		}


		double turnPerformanceLoss= getPerformanceLoss(turnExitBS, boat.twa, newTWA);

		double targetPerformanceLoss, targetBS;
		targetPerformanceLoss = init.performanceLossThreshold- recovery ;
		// This inverts the cross-tack loss rule in getPerformanceLoss (loss = speed/200). For
		// example, eff 0.95 and target 0.90 give a loss of 0.05, so 0.05*200 = 10 kts.
		targetBS = (boat.eff - targetPerformanceLoss) * 200;

		if(Feedback){
			window.addOutputLine("targetBS   : " + String.format("%.3f", targetBS ));
		}
			
		// The target speed is floored at the server's minimum. A negative or tiny result never
		// drives the tack search below that speed.
		if (targetBS < st.PLspeedLimit) {
			if (Feedback) {
				window.addOutputLine("Target Boat speed below minimum of " + st.PLspeedLimit + "kts. Setting to " + st.PLspeedLimit + " kts.");
			}
			targetBS =st.PLspeedLimit;
		}

		// At this point currentPerformanceLoss is what the current situation will be for turning exactly onto the new heading at time t
		
		ArrayList<PLCommands> PLList = new ArrayList<PLCommands>();
		PL = new PLCommands(1);
		
		PL.wplist = new ArrayList<waypoints>();
		PL.Strategy = "Do Nothing";
		// This fallback is returned unchanged when recTime is zero or less.
		PL.DCsleepTime[0] = (long) (init.recoveryTime*1000.0);
		
		if(steerCC){
			PL.command[0] = "cc";
			PL.value[0] = newBearing;
		}else{
			PL.command[0] = "twa";
			PL.value[0] = newTWA;
		}

		PL.delay[0] = 0d;
		
		// Below the threshold the turn loss is not applied again. The boat is treated as already
		// carrying its loss.
		if(currentPerformanceLoss<init.performanceLossThreshold){
			finalPerformanceLoss = currentPerformanceLoss;
		}else{
			finalPerformanceLoss = (currentPerformanceLoss - turnPerformanceLoss);
		}
		
		// Recovery time in ms, scaled by the remaining loss and the exit speed. For example, final
		// loss 0.9 and exit 10 kts at full efficiency give 0.1*20*10*1*100*1000/3, about 666,667
		// ms. A final value of 1.0 or more gives zero or less, and no strategy is built.
		double recTime=(1.0d-finalPerformanceLoss)*20.0d * turnExitBS * currentPerformanceLoss * 100d * 1000d / 3d;
		
		if(Feedback){
			window.addOutputLine("RecoveryTime         : " + String.format("%.3f", recTime/1000d));
		}
		if(recTime>0){
			double distfromB;
			// Knots are converted to m/s, times ms, divided by 1000, which gives metres.
			distfromB = (turnExitBS*KTS_TO_MS*recTime)/1000.0d; /* in metres */

			// The "Do Nothing" target lies on the requested bearing at the distance covered during
			// the recovery period. Every strategy below heads for this same point, so their
			// elapsed times are comparable.
			GlobalCoordinates targetPoint = distance.geoFromDist(boat.lat, boat.lon, toDegrees(newBearing), distfromB, Ellipsoid.Sphere);

			waypoints wpfrom = new waypoints();
			waypoints wpto = new waypoints();

			wpfrom.lat = boat.lat;
			wpfrom.lon = boat.lon;
			wpfrom.name = "boat";
			wpfrom.performanceLoss = finalPerformanceLoss;
			wpfrom.arrivalTime = now.getTime();
			wpfrom.tws = boat.tws;

			wpto.name = "target";
			wpto.lat = targetPoint.getLatitude();
			wpto.lon = targetPoint.getLongitude();
			PL = new PLCommands(1);
			PL.performanceLoss = finalPerformanceLoss;
			PL.wplist = new ArrayList<waypoints>();
			PL.wplist.add(wpfrom);

			// genDirectWPList appends to and returns the mutable list, so wpfrom stays as its
			// first entry. getWPTimeDifference relies on that.
			PL.wplist = makeVMGWaypoints.genDirectWPList(init, gf, BP, wpfrom, wpto, PL.wplist, checkTWA, writeWP,useVMG,addIntermediateWaypoints,window);
			// setNonAP marks the waypoints for the internal VMG function rather than the
			// autopilot.
			PL.setNonAP(); //Set waypoint to use and internal VMG function
			
			PLList= new ArrayList<PLCommands>();
			
			PL.Strategy = "Do Nothing"; //This is always an option
			PL.DCsleepTime[0] = (long) (init.recoveryTime*1000.0);
			
			if(steerCC){
				PL.command[0] = "cc";
				PL.value[0] = newBearing;
			}else{
				PL.command[0] = "twa";
				PL.value[0] = newTWA;
			}
			PL.delay[0] = 0d;


			if (Feedback) {
				window.addOutputLine("Checking " + PL.Strategy);
			}
			
			PL.elapsedTime = getWPTimeDifference(PL.wplist);

			// Once the loss after the turn is above the threshold, no other strategy is tried and
			// the plain turn is returned.
			if (finalPerformanceLoss > init.performanceLossThreshold) {
				if (Feedback) {
					window.addOutputLine("Performace loss is : "
							+ String.format("%.3f , greater than threshold. No PL required.",
									finalPerformanceLoss * 100d));
				}
				return PL;
			}else{
				PLList.add(PL);
			}
			
			/* TWA 0.1 degree PL */
			
			double targetTWA = toRadians(0.1)*sign(newTWA);
			double targetBearing;
			targetBearing = utils.twa2Bearing(boat.twd, targetTWA);

			PL = makeCommands(boat,wpfrom,wpto, targetBearing, String.format("Turn TWA %.3f degrees",toDegrees(targetTWA)), false,PLAP, originalBearing,originalTWA);
			PLList.add(PL);
			// Already below the threshold, only the straight turn and the 0.1 degree probe
			// compete.
			if(currentPerformanceLoss<init.performanceLossThreshold){
				
				if (Feedback) {
					window.addOutputLine("Current performance loss is below threshold. Only considering TWA 0.1 Strategy");
				}
				PL = getMinPerformanceLoss(PLList,Feedback);
				window.addOutputLine("Below Threshold : Using PL strategy " + PL.Strategy);
				return PL;
			}
			// The loss is restored so the remaining strategies start from the recovered value, not
			// from the value after the turn.
			wpfrom.performanceLoss = currentPerformanceLoss;//restore origonal performance loss
			/*
			 * OK At this stage we have performance loss outside of limits so we
			 * need to test the other solutions
			 */
			
			boolean tack = false; //boat currently on opposite tack
			if (sign(boat.twa) != sign(newTWA))
				tack = true;
			// A TWA of exactly 0 has no side, so it is never counted as a tack.
			if (boat.twa == 0.0d) /////// Boat in irons !
				tack = false;

			if (Feedback) {
				window.addOutputLine("Tack is : " + tack);
			}
				if (!tack) {
					if (Feedback) {
						window.addOutputLine("Into Tack is : " + tack);
					}
					/* Turn then accelerate back to proper TWA */
					/* max TWA change we can get before getting into PL - 1 degree TWA ~ 1% PL */
					double availableLoss = abs(abs(boat.twa) - abs(newTWA))/25;
					
					double turnOnlyPL = boat.eff;
					
					turnOnlyPL = boat.eff  - availableLoss; // PL only up to the point where the change of TWA gets below limit

					if (Feedback) {
						window.addOutputLine(String.format("Turn only PL   : %.3f", turnOnlyPL * 100d));
						window.addOutputLine(String.format("Available loss : %.3f", availableLoss * 100d));
						window.addOutputLine(String.format("Target PL      : %.3f", targetPerformanceLoss * 100d));
					}

					if (turnOnlyPL < targetPerformanceLoss) { // The available turn to get to the shortest TWA we are selecting only give us a PL below our allowed - figure out how to get back to our preferred twa !
						
						
						// This is the inverse of the /25 rule. A loss budget of 0.02 allows 0.5
						// rad of TWA change.
						targetTWA = (boat.eff-targetPerformanceLoss)*25.0d;
						
						double totalTWA = abs(boat.twa) + abs(targetTWA);
						totalTWA *= sign(boat.twa);
						targetBearing = utils.twa2Bearing(boat.twd, totalTWA);

						PL = makeCommands(boat,wpfrom,wpto, targetBearing, String.format("Turn leeward through %.3f degrees",toDegrees(targetTWA)), false,PLAP,originalBearing,originalTWA);
						if (Feedback) {
							window.addOutputLine("Checking " + PL.Strategy);
						}
						PLList.add(PL);
						
						totalTWA = abs(boat.twa) - abs(targetTWA);
						totalTWA *= sign(boat.twa);
						targetBearing = utils.twa2Bearing(boat.twd, totalTWA);

						PL = makeCommands(boat,wpfrom,wpto, targetBearing, String.format("Turn windward through %.3f degrees",toDegrees(targetTWA)), false,PLAP, originalBearing,originalTWA);
						if (Feedback) {
							window.addOutputLine("Checking " + PL.Strategy);
						}
						PLList.add(PL);
					}
					
					
					/* Turn then get to TWA 0 RADIANS and then turn back to target TWA at reduced TWDA*/
					
					
					double twa0 = 0d;
					availableLoss = abs(abs(twa0) - abs(newTWA))/25;
					
					turnOnlyPL = 1d;
					
					turnOnlyPL = 1  - availableLoss; // PL only up to the point where the change of TWA gets below limit

					if (Feedback) {
						window.addOutputLine(String.format("Turn only PL   : %.3f", turnOnlyPL * 100d));
						window.addOutputLine(String.format("Available loss : %.3f", availableLoss * 100d));
						window.addOutputLine(String.format("Target PL      : %.3f", targetPerformanceLoss * 100d));
					}

					// boat is restored from the entry snapshot before the TWA 0 strategy.
					boat = boat.clone(origBoat);
					
					if (turnOnlyPL < targetPerformanceLoss) { // The available turn to get to the shortest TWA we are selecting only give us a PL below our allowed - figure out how to get back to our preferred twa !

						targetTWA = (1.0d-targetPerformanceLoss)*25.0d*sign(newTWA);
						targetBearing = utils.twa2Bearing(boat.twd, targetTWA);

						// boat.twa is set to 0 only for makeCommands, so the first turn is costed
						// from head to wind. It is put back straight after.
						boat.twa = 0.0d;

						PL = makeCommands(boat,wpfrom,wpto, targetBearing, String.format("TWA 0 then turn through %.3f degrees",toDegrees(targetTWA)), false,PLAP, originalBearing,originalTWA);
						boat.twa = boatTWA;
						
						if (Feedback) {
							window.addOutputLine("Checking " + PL.Strategy);
						}
						
						// The extra leading "twa 0" command takes one more recovery period, which
						// is added to the elapsed time.
						PL.elapsedTime += PL.DCsleepTime[0]; //Adjust for extra turn time
						
						// The copy has one more slot, so the "twa 0" command goes first and the
						// makeCommands steps shift up by one.
						PLCommands PL2 = new PLCommands(PL.numCommands+1 );
						
						PL2.command[0] = "twa";
						PL2.value[0] = 0.0d;
						PL2.delay[0] = 0.0d;
						PL2.DCsleepTime[0] = PL.DCsleepTime[0];
						
						for(int i = 0;i<PL.numCommands;i++){
							PL2.command[i+1] = PL.command[i];
							PL2.value[i+1] = PL.value[i];
							PL2.delay[i+1] = 0.0d; // this is a delay in seconds from the start of the route when we will start executing the nominated DC
							PL2.DCsleepTime[i+1] = PL.DCsleepTime[i];
						}	
						PL2.Strategy = PL.Strategy;
						PL2.elapsedTime = PL.elapsedTime;
						PL2.performanceLoss = PL.performanceLoss;
						
						PLList.add(PL2);						
					}
					
					
					
					PL = getMinPerformanceLoss(PLList,Feedback);
					window.addOutputLine("No tack : Using PL strategy " + PL.Strategy);
					// A sleep time of 0 on the last command leaves it running with no timed
					// follow-up.
					PL.DCsleepTime[PL.numCommands - 1] = 0; // For last command, just leave it set to what it is doing
					return PL;
				} else { // ITs and INTO TACK - so look around for something sensible
					if (Feedback) {
						window.addOutputLine("Into Tack is : " + tack);
					}
					
					double sog;

					double div = 5d;
					// The search steps in 0.2 degrees across the polar's TWA range, five steps per
					// row gap. For example, 37 rows give 180 steps, reaching 35.8 degrees.
					int twacnt = (int)((BP.nTWA-1)*div);
					
					sog = 0d;
					boolean greater = true, less = false,makePLCommands = false;
					for(int i = 0;i<twacnt;i++){
						// twaInterp is in degrees on the side opposite the current tack. It is
						// converted to radians only when a bearing is made.
						double twaInterp = (double)i/div* -sign(boat.twa);
						sog = utils.Interpolate(BP.twa, BP.tws_ms, BP.sPD, abs(twaInterp), boat.tws);
						
						// The greater/less flags alternate, so a candidate is added only when
						// polar speed crosses targetBS, once upward and once downward.
						if((greater&!less) && sog>targetBS){ // We have gone from below to above the target boat speed
							makePLCommands =true;
							greater=false;
							less = true;
						}
						if((less&!greater) && sog<targetBS){ // We have gone from above to below the target boat speed
							makePLCommands = true;
							greater=true;
							less = false;
						}
						if(makePLCommands){
							targetBearing = utils.twa2Bearing(boat.twd,toRadians(twaInterp));
								PL = makeCommands(boat,wpfrom,wpto,targetBearing, String.format("Tack/ gybe to %.3f degrees",twaInterp), false,PLAP,originalBearing,originalTWA);
							if (Feedback) {
								window.addOutputLine("Checking " + PL.Strategy);
							}
							PLList.add(PL);
							makePLCommands = false;
							// boat is reset to the entry snapshot after each candidate.
							boat = boat.clone(origBoat);
						}
					}

				// Straight turns 
				
				targetTWA = (boat.eff-targetPerformanceLoss)*25.0d;
				double totalTWA = abs(boat.twa) - abs(targetTWA);

				// Windward turns are tried only if the result stays above the server's minimum
				// TWA.
				if(totalTWA>toRadians(st.minTWA)){
					totalTWA *= sign(boat.twa);
					targetBearing = utils.twa2Bearing(boat.twd,totalTWA);
					PL = makeCommands(boat,wpfrom,wpto, targetBearing, String.format("Turn to windward of %.3f degrees",toDegrees(targetTWA)), false,PLAP,originalBearing,originalTWA);
					if (Feedback) {
						window.addOutputLine("Checking " + PL.Strategy);
					}
					PLList.add(PL);
					boat = boat.clone(origBoat);
				}
					if(abs(newTWA)>toRadians(90.0d)){
						targetTWA = (boat.eff-targetPerformanceLoss)*25.0d;
						totalTWA = abs(boat.twa) + abs(targetTWA);
						// Past 179.9 degrees the turn is clamped to 179.99 on the other gybe, and
						// the wiggle strategies are built.
						if(!(totalTWA<toRadians(179.9d))){
							
							double TWA179 = toRadians(179.99d);
							totalTWA = -TWA179*sign(boat.twa);
							targetBearing = utils.twa2Bearing(boat.twd, totalTWA);
							
							PL = makeCommands(boat,wpfrom,wpto, targetBearing, String.format("Gybe to %.3f ",toDegrees(totalTWA)), false,PLAP,originalBearing,originalTWA);
							if (Feedback) {
								window.addOutputLine("Checking " + PL.Strategy);
							}
							PLList.add(PL);
							boat = boat.clone(origBoat);
							/*
							 * We don't have a PL solution and are at 180 degrees
							 * so it looks like its time to try and recover
							 * with a moderate TWA
							 */
							if(Feedback){
								window.addOutputLine("****************** STARTING WIGGLE V1 *******************");
							}

							
							double requiredPerformanceLoss, turn180PerforanceLoss,remainingPerformanceLoss;
							
							// This is the total loss still to be shed after recovery, split
							// between the 179 turn and the wiggles.
							requiredPerformanceLoss = currentPerformanceLoss - targetPerformanceLoss;
							
							turn180PerforanceLoss = getPerformanceLoss(turnExitBS, abs(boat.twa), TWA179);
							
							remainingPerformanceLoss = requiredPerformanceLoss - turn180PerforanceLoss;
							
							double wiggleTWA;
							
							double wiggleLossPerWiggle;
							boolean finished = false;

							double checkTWAValue=0.0d;
							
							Interpolate(BP.twa, BP.tws_ms, BP.sPD, abs(toDegrees(TWA179)), boat.tws);
							
							// The recovery expected while wiggling is added to each wiggle's
							// share, since it is regained during each leg.
							double wiggleRecovery = Recovery(elapsedTime, currentPerformanceLoss-turn180PerforanceLoss, boat.sog); 
							
							/*
							 * Now we split the remaining Performance loss over cnt, 2cnt etc until we get to this level
							 */
							int cnt = 0;
							// cnt takes even values 2, 4, 6 and so on. The loop stops once the
							// wiggle TWA lies inside 179.99 degrees.
							do{
								cnt+=2;
								// For example, a remaining loss of 0.04 over cnt 2 plus a recovery
								// of 0.01 gives 0.03 per wiggle, that is 0.75 rad.
								wiggleLossPerWiggle = (remainingPerformanceLoss/(double)(cnt+0))+wiggleRecovery; // Note : we add on the wiggle recovery as we use that PL over the period
								wiggleTWA = 25*(wiggleLossPerWiggle);
								checkTWAValue = TWA179 - wiggleTWA;
								if(checkTWAValue<TWA179){
									finished =true;
								}
							}while(!finished);
							checkTWAValue = checkTWAValue * sign(boat.twa);
							if(Feedback){
									window.addOutputLine(String.format("Wiggle TWA is %.3f degrees",toDegrees(checkTWAValue)));
							}
							
								if(Feedback){
								window.addOutputLine("Wiggle count is " + cnt);
							}
							
							// The slot count is one 179 turn, then cnt-1 alternating wiggles, then
							// the two makeCommands steps, which comes to cnt+2.
							PL = new PLCommands(cnt+2);
							PL.wplist = new ArrayList<waypoints>();
							PL.wplist.add(wpfrom);
							
							//Generate the 179 turn bit first..
							TWA179 = TWA179 * sign(boat.twa);
							targetBearing = utils.twa2Bearing(boat.twd, TWA179);
							PLCommands single = makeSingleCommand(boat,wpfrom, targetBearing, false);
							PL.wplist.addAll(single.wplist);

							PL.command[0] = single.command[0];
							PL.value[0] = single.value[0];
							PL.delay[0] = 0.0d;
							PL.DCsleepTime[0] = single.DCsleepTime[0];
							
							for(int i =1;i<cnt;i++){
								// Even steps go back to 179 from the wiggle TWA. Odd steps leave
								// 179 for the wiggle TWA. boat.twa is set to the angle being left,
								// so each turn loss is costed from it.
								if((i%2)==0){
									boat.twa =checkTWAValue;
									targetBearing = utils.twa2Bearing(boat.twd, TWA179);
								}
								else{
									boat.twa = TWA179;
									targetBearing = utils.twa2Bearing(boat.twd, checkTWAValue);
								}
								
								// Each leg starts from a copy of the previous leg's last waypoint.
								waypoints mid = wpfrom.cloneWP(single.wplist.get(single.wplist.size() - 1));

								single = makeSingleCommand(boat,mid, targetBearing, false);

								PL.wplist.addAll(single.wplist);
								
								PL.command[i] = single.command[0];
								PL.value[i] = single.value[0];
								PL.delay[i] = 0.0d;
								PL.DCsleepTime[i] = single.DCsleepTime[0];
							}	
							boat.twa = checkTWAValue;
							
							waypoints mid = wpfrom.cloneWP(PL.wplist.get(PL.wplist.size() - 1));

							targetBearing = utils.twa2Bearing(boat.twd, TWA179);
							PLCommands PL2 = makeCommands(boat,mid,wpto, targetBearing, "", false,PLAP,originalBearing,originalTWA);
							// The first waypoint is dropped because PL.wplist already ends at this
							// same start point.
							PL2.wplist.remove(0);
							
							PL.wplist.addAll(PL2.wplist); // We combine the command list and delete the first waypoint from PL2 the list whish does not exist
							
							for(int i =cnt;i<cnt+2;i++){
								PL.command[i] = PL2.command[i-cnt];
								PL.value[i] = PL2.value[i-cnt];
								PL.delay[i] = 0.0d;
								PL.DCsleepTime[i] = PL2.DCsleepTime[i-cnt];
							}
							PL.performanceLoss = PL2.performanceLoss;
							PL.Strategy = String.format("Wiggle V1 to %.3f degrees",toDegrees(checkTWAValue));
							// Five seconds are added so wiggle strategies lose ties against
							// simpler ones with similar times.
							PL.elapsedTime = getWPTimeDifference(PL.wplist) + 5000; //Add on 5 seconds
							if (Feedback) {
								window.addOutputLine("Checking " + PL.Strategy);
							}
							PLList.add(PL);
							boat = boat.clone(origBoat);
							
							boolean getout = false;
							
							if(getout)
							return PL;
							
							if(Feedback){
								window.addOutputLine("****************** STARTING WIGGLE V2 *******************");
							}
							/*
							 * Split the performance loss equally over the wiggles,
							 * using the boat TWA as the other turning point.
							 */
							
							cnt = 1;
							finished = false;
							
							double splitPoint = requiredPerformanceLoss; 
							
							do{
								cnt+=2;
								// The whole required loss is split here. There is no 179 turn in
								// V2.
								wiggleLossPerWiggle = (splitPoint/(double)(cnt+0))+wiggleRecovery;
								wiggleTWA = 25*(wiggleLossPerWiggle);
								checkTWAValue = abs(boatTWA) + wiggleTWA;
								if(checkTWAValue<abs(TWA179)){
									finished =true;
								}
							}while(!finished);
							
							checkTWAValue = checkTWAValue * sign(boat.twa);
							
							if(Feedback){
								window.addOutputLine(String.format("Wiggle V2 TWA is %.3f degrees",toDegrees(checkTWAValue)));
							}
							if(Feedback){
								window.addOutputLine("Wiggle V2 count is " + cnt);
							}
							
							//Build array of wiggles
							
							PL = new PLCommands(cnt+1);
							PL.wplist = new ArrayList<waypoints>();
							PL.wplist.add(wpfrom);
							
							// mid advances leg by leg, so each single command starts where the
							// last one ended.
							mid = wpfrom;
							
							for(int i =0;i<cnt-1;i++){
								if((i%2)==0){
									boat.twa =boatTWA;
									targetBearing = utils.twa2Bearing(boat.twd, checkTWAValue);
								}
								else{
									boat.twa = checkTWAValue;
									targetBearing = utils.twa2Bearing(boat.twd, boatTWA);
								}
								
								single = makeSingleCommand(boat,mid, targetBearing, false);
								mid = wpfrom.cloneWP(single.wplist.get(single.wplist.size() - 1));
								PL.wplist.addAll(single.wplist);
								
								PL.command[i] = single.command[0];
								PL.value[i] = single.value[0];
								PL.delay[i] = 0.0d;
								PL.DCsleepTime[i] = single.DCsleepTime[0];
							}	
							boat.twa = boatTWA;
							targetBearing = utils.twa2Bearing(boat.twd, checkTWAValue);
							
								PL2 = makeCommands(boat,mid,wpto, targetBearing, "", false,PLAP, originalBearing,originalTWA);

							PL2.wplist.remove(0);
							PL.wplist.addAll(PL2.wplist); // We combine the command list and delete the first waypoint from PL2 the list whish does not exist
							
							// This fills the last two slots from PL2's two commands. For example,
							// cnt 3 fills slots 2 and 3 from PL2 slots 0 and 1.
							for(int i =cnt-1;i<cnt+1;i++){
								PL.command[i] = PL2.command[i-cnt+1];
								PL.value[i] = PL2.value[i-cnt+1];
								PL.delay[i] = 0.0d;
								PL.DCsleepTime[i] = PL2.DCsleepTime[i-cnt+1];
							}
							PL.performanceLoss = PL2.performanceLoss;
							PL.Strategy = String.format("Wiggle V2 to %.3f degrees",toDegrees(checkTWAValue));
							PL.elapsedTime = getWPTimeDifference(PL.wplist) + 5000; //Add on 5 seconds
							if (Feedback) {
								window.addOutputLine("Checking " + PL.Strategy);
							}
							PLList.add(PL);
							boat = boat.clone(origBoat);
							
							boolean getout2 = false;
							
							if(getout2)
							return PL;
							
							
							
						}else{
							totalTWA *= sign(boat.twa);
							targetBearing = utils.twa2Bearing(boat.twd,totalTWA);
							PL = makeCommands(boat,wpfrom,wpto, targetBearing, String.format("Turn through %.3f degrees",toDegrees(targetTWA)), false,PLAP,originalBearing,originalTWA);
							if (Feedback) {
								window.addOutputLine("Checking " + PL.Strategy);
							}
							PLList.add(PL);
							boat = boat.clone(origBoat);
						}
					}
			}
			PL = getMinPerformanceLoss(PLList,Feedback);
			PL.DCsleepTime[PL.numCommands - 1] = 0; // For last command, just leave it set to what it is doing
			return PL;
			} else
			return PL; /* No Recovery Time Required ? */
	}
	private PLCommands makeCommands(currentBoatInfo boat,waypoints wpfrom,waypoints wpto, double targetBearing,String Strategy,boolean useCC,boolean PLAP, double originalBearing,double originalTWA) throws ArrayIndexOutOfBoundsException,
	GribFactory.GribDateException, InterruptedException{
		/*
		 * Generate the DC command to use to steer and the intermediate
		 * waypoint
		 */
		boolean checkTWA = false; // Do we want to do two point tests when constructing VMG waypoints
		boolean writeWP = false; //Write the waypoints being produced to file
		boolean useVMG = true; // Set flags to generate VMG Mark Waypoints
		boolean addIntermediateWaypoints = false; //For route canidates are we going to add extra waypoints to enhance their resolution
		
		double targetTWA = utils.bearing2twa(boat.twd, targetBearing);

		double midBS = utils.Interpolate(BP.twa, BP.tws_ms, BP.sPD, abs(toDegrees(targetTWA)), boat.tws);
		window.addOutputLine(Strategy);

		// Create from Point 1 with the PL we would have when we actuate the
		// turn

		waypoints mid1 = wpfrom.cloneWP(wpfrom);
		
		double midTurnPerformanceLoss= getPerformanceLoss(midBS, boat.twa, targetTWA);
		
		// The turn loss is deducted only while efficiency is above 0.93. Lower values are carried
		// unchanged.
		if(mid1.performanceLoss>0.93d)
			mid1.performanceLoss -= midTurnPerformanceLoss;
		
		// The first leg runs for one recovery period at polar speed for the new TWA. For example,
		// 8 kts for 60 s is about 247 m.
		double distanceToTargetPoint = midBS * KTS_TO_MS * init.recoveryTime;

		GlobalCoordinates targetPoint = geoFromDist(wpfrom.lat, wpfrom.lon, toDegrees(targetBearing), distanceToTargetPoint, Ellipsoid.Sphere);

		waypoints mid2 = new waypoints();
		mid2.name = "target";
		mid2.lat = targetPoint.getLatitude();
		mid2.lon = targetPoint.getLongitude();

		PLCommands PL = new PLCommands(2);
		PL.wplist = new ArrayList<waypoints>();
		PL.wplist.add(wpfrom);
		/* Please note: making VMG waypoints used MUTABLE lists */
		PL.wplist = makeVMGWaypoints.genDirectWPList(init, gf, BP, mid1, mid2, PL.wplist, checkTWA, writeWP, useVMG,addIntermediateWaypoints,window);

		PL.setNonAP();
		waypoints wp = PL.wplist.get(PL.wplist.size() - 1);
		wp.plWP = true;
		PL.wplist.set(PL.wplist.size() - 1, wp);

		PL.Strategy = Strategy;

		PL.DCsleepTime[0] = (long) (init.recoveryTime*1000.0);
		if(useCC){
			PL.command[0] = "cc";
			PL.value[0] = targetBearing;
		}else{
			PL.command[0] = "twa";
			PL.value[0] = targetTWA;
		}
		PL.delay[0] = 0d;

		/*
		 * generate 2 nd DC command for just cross tracking the target point
		 */

		PL.delay[1] = 0.0d;
		PL.numCommands = 2;
		mid1 = PL.wplist.get(PL.wplist.size() - 1);
		
			if(PLAP){
				// With PLAP the second leg aims at the shared target point. rhumBearing returns
				// degrees, hence the conversion.
				targetBearing = toRadians(distance.rhumBearing(mid1.lat, mid1.lon, wpto.lat, wpto.lon, true, Ellipsoid.Sphere));
			}else{
				targetBearing = originalBearing;
			}
			if(useCC){
				PL.command[1] = "cc";
				PL.value[1] = targetBearing;
			}else{
				PL.command[1] = "twa";
				// In TWA mode the second command returns to the originally requested TWA,
				// whichever bearing was computed.
				PL.value[1] = originalTWA;
			}

			//Initially I will keep mid1 as I want to calculate the performance loss from the turn but I will generate mid2 as the end point

			mid2 = wpto.cloneWP(wpto);

			double TWAtoTarget = utils.bearing2twa(boat.twd, targetBearing);

			double midTargetBS = utils.Interpolate(BP.twa, BP.tws_ms, BP.sPD, abs(toDegrees(TWAtoTarget)), boat.tws);
			
			 // The second turn's loss is costed from the first leg's TWA to the TWA toward the
			 // target.
			 midTurnPerformanceLoss= getPerformanceLoss(midTargetBS, targetTWA, TWAtoTarget);
				
				// mid1 is the last waypoint produced by the first leg. Its loss carries into the
				// second leg.
				if(mid1.performanceLoss>0.93d)
					mid1.performanceLoss -= midTurnPerformanceLoss;
			
				PL.performanceLoss = mid1.performanceLoss;

			PL.wplist = makeVMGWaypoints.genDirectWPList(init, gf, BP, mid1, mid2, PL.wplist, checkTWA, writeWP, useVMG,addIntermediateWaypoints,window);

			PL.setNonAP();
			wp = PL.wplist.get(PL.wplist.size() - 1);
			wp.plWP = true;
			PL.wplist.set(PL.wplist.size() - 1, wp);

			// The elapsed time spans the whole list, from wpfrom's arrival time to the final
			// target.
			PL.elapsedTime = getWPTimeDifference(PL.wplist);
			
			return PL;
		}
	private PLCommands makeSingleCommand(currentBoatInfo boat,waypoints wpfrom, double targetBearing, boolean useCC) throws ArrayIndexOutOfBoundsException,
	GribFactory.GribDateException, InterruptedException{
		/*
		 * Generate the DC command to use to steer and the intermediate
		 * waypoint
		 */
		boolean checkTWA = false; // Do we want to do two point tests when constructing VMG waypoints
		boolean writeWP = false; //Write the waypoints being produced to file
		boolean useVMG = true; // Set flags to generate VMG Mark Waypoints
		boolean addIntermediateWaypoints = false; //For route canidates are we going to add extra waypoints to enhance their resolution
		
		double targetTWA = utils.bearing2twa(boat.twd, targetBearing);

		double midBS = utils.Interpolate(BP.twa, BP.tws_ms, BP.sPD, abs(toDegrees(targetTWA)), boat.tws);

		// The distance is one recovery period at polar speed, the same as the first leg of
		// makeCommands.
		double distanceToTargetPoint = midBS * KTS_TO_MS * init.recoveryTime;

		GlobalCoordinates targetPoint = geoFromDist(wpfrom.lat, wpfrom.lon, toDegrees(targetBearing), distanceToTargetPoint, Ellipsoid.Sphere);

		waypoints mid1 = wpfrom.cloneWP(wpfrom);

		waypoints mid2 = new waypoints();
		mid2.name = "target";
		mid2.lat = targetPoint.getLatitude();
		mid2.lon = targetPoint.getLongitude();

		PLCommands PL = new PLCommands(1);
		PL.wplist = new ArrayList<waypoints>();
		
		double midTurnPerformanceLoss= getPerformanceLoss(midBS, boat.twa, targetTWA);
		
		if(mid1.performanceLoss>0.93d)
			mid1.performanceLoss -= midTurnPerformanceLoss;
		
		PL.performanceLoss = mid1.performanceLoss;

		/* Please note: making VMG waypoints used MUTABLE lists */
		PL.wplist = makeVMGWaypoints.genDirectWPList(init, gf, BP, mid1, mid2, PL.wplist, checkTWA, writeWP, useVMG,addIntermediateWaypoints,window);

		PL.setNonAP();
		waypoints wp = PL.wplist.get(PL.wplist.size() - 1);
		wp.plWP = true;
		PL.wplist.set(PL.wplist.size() - 1, wp);
		
		PL.DCsleepTime[0] = (long) (init.recoveryTime*1000.0);
		if(useCC){
			PL.command[0] = "cc";
			PL.value[0] = targetBearing;
		}else{
			PL.command[0] = "twa";
			PL.value[0] = targetTWA;
		}
		PL.delay[0] = 0d;

		PL.delay[0] = 0.0d;
		// numCommands is 1, so callers read only slot 0.
		PL.numCommands = 1;
		
		return PL;
	}


	/*
	 * @name getWPTimeDifference
	 *@param wplist : List of waypoints
	 *@return time difference from start to finish in a list of waypoints
	 */
	private long getWPTimeDifference(ArrayList<waypoints> wplist){
		waypoints wpStart,wpEnd;
		wpStart = wplist.get(0);
		wpEnd = wplist.get(wplist.size()-1);
		
		// The result is in ms and needs a list of at least one waypoint. With a single waypoint it
		// returns 0.
		return(wpEnd.arrivalTime-wpStart.arrivalTime);		
	}
	
	public double getPerformanceLoss(double targetBoatSpeed, double boatTWA,double newTWA){
		double turnPerformanceLoss=0d;
		
		// Same sign, or starting from TWA 0, is treated as a same-tack turn.
		if (sign(boatTWA) == sign(newTWA) | boatTWA ==0d) {/*
			 * same tack (or starting from TWA 0), so the loss depends
			 * on the size of the TWA change
			 */
			
			turnPerformanceLoss = toRadians(toDegrees(abs(boatTWA - newTWA)) / 25d);
			
		} else {
			/*
			 * Different tack, so the loss depends on the target boat speed
			 */
			turnPerformanceLoss = targetBoatSpeed / 200d;
		}

		return turnPerformanceLoss;
	}
	
	/**
	 * 
	 * @param PLList LIst of Performnce Losses
	 * @param Feedback Write to Window
	 * @return Solution with the shortest elapsed time
	 */
	public PLCommands getMinPerformanceLoss(ArrayList<PLCommands> PLList,boolean Feedback){
		PLCommands PL;
		int index = 0;
		long timeCheck;
		
		timeCheck=Long.MAX_VALUE;
		
		if(Feedback)
			window.addOutputLine("Performance Loss Solutions under consideration");
		
		for(int i =0;i<PLList.size();i++){
			PL = PLList.get(i);
			if(Feedback){
				window.addOutputLine("Solution " + i + " Strategy : " + PL.Strategy + " Elapsed Time : " + (double)PL.elapsedTime/1000d + " Final PL : " + String.format("%.3f", PL.performanceLoss*100d));
				writeDCWindow(PL, window);
			}
			// The comparison is strict, so on equal times the earliest entry in the list wins. The
			// list must not be empty, because get(index) is called afterwards.
			if(PL.elapsedTime<timeCheck){
				index = i;
				timeCheck = PL.elapsedTime;
			}
		}
		PL = PLList.get(index);
		window.addOutputLine(df.format(Calendar.getInstance().getTime()) + " Using Solution " + index + " Strategy : " + PL.Strategy + " Elapsed Time : " + (double)PL.elapsedTime/1000d + " Final PL : " + String.format("%.3f", PL.performanceLoss*100d));
		return PL;
	}
	public static void writeDCWindow(PLCommands PL,Gui window){
		
		for(int i = 0;i<PL.numCommands;i++){
			// Locale.ENGLISH keeps the decimal point a dot whatever the default locale.
			window.addOutputLine(PL.command[i] + String.format(Locale.ENGLISH,  " %.3f", toDegrees(PL.value[i])) + " " + PL.DCsleepTime[i]);
		}
	}
}
