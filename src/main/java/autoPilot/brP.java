/*
 * Turns Swing button presses and console input into short command strings for the rest of the
 * autopilot, and applies the parameters form. The Gui object is the shared state: handlers set its
 * boolean flags and guiAction, and these static methods poll those flags every 500 ms, clear them
 * and act on them. pauseGUI maps one press to a command code. pauseGUIparam preselects the current
 * race and then keeps calling guiParamChange until it reports that the form was accepted.
 * guiParamChange copies the form into Initialise and raises flags telling running services to
 * restart.
 */
package autoPilot;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Iterator;

public class brP {
	
	//This method waits for GUI action and then returns a string representing this action
	//This is returned to the calling method, so it can change behaviour depending on which
	//GUI button was pressed

	public static String pauseGUI (Gui window){
		// Every flag, guiAction included, is cleared before waiting, so only presses made after
		// this call are seen; a press that came earlier is discarded.
		window.buttonPressed=false;
		window.DCbuttonPressed=false;
		window.DCRefreshPressed=false;
		window.DCDeletePressed=false;
		window.guiAction=false;
		window.paramOKPressed=false;
		window.paramCancelPressed=false;
		window.takeSnapShotPressed=false;
		window.loadWPPressed=false;
		window.checkWPPressed=false;
		window.writeWPPressed=false;
		window.checkDCPressed=false;
		window.checkDCPLPressed = false;
		window.checkDCPLSetPressed = false;
		window.courseWPPressed=false;
		window.loadVWPPressed=false;
		window.checkVWPPressed=false;
		window.writeVWPPressed=false;
		window.checkVWPSailingPressed=false;
		window.checkTimedRaceVMGPressed=false;
		window.checkTimedRaceVMCPressed=false;
		window.runTimedRaceVMGPressed=false;
		window.checkCourseTimedRaceVMCPressed=false;
		window.checkWPVMCPressed = false;
		window.convertVMGtoDCPressed = false;
		window.whichEndBoatPressed=false;
		window.whichEndLatLonPressed=false;
		window.paramSavedButtonPressed=false;
		window.openBoatDataTablePressed=false;
		window.waypoint2GPXPressed=false;
//		Finished flag is set true to exit method when we have decided what action to do
		boolean finished = false;
		String command = "";
		// Polls twice a second; the loop ends either by break once a command is picked or through
		// the finished flag after the else-if chain.
		while (!(finished)){
			if(window.guiAction){
				finished=true;
				// The checks run in priority order: if several flags are set together, the first
				// one tested wins, e.g. convertVMGtoDC together with buttonPressed yields "WP2DC".
				if (window.convertVMGtoDCPressed){
					command = "WP2DC";
					break;
				}
				if (window.checkWPVMCPressed){
					command = "WPCVMC";
					break;
				}
				
				if (window.paramSavedButtonPressed){
					command = "NS";
					break;
				}
		    	if (window.courseWPPressed){
					command="SF";
					break;
				}
				
				// The free-text button returns the typed text itself as the command; it is
				// appended to the history, command_index points at the newest entry (size 3 gives
				// index 2), and the field is emptied for the next entry.
				if (window.buttonPressed){
					command =window.inPutArea.getText();
					window.commands.add(command);
					window.command_index=window.commands.size()-1;
					window.inPutArea.setText("");
					break;
				}
				if (window.DCbuttonPressed){
					command="DL";
					break;
				}
				
				// From here no break is needed: finished is already true, so the loop stops after
				// the matching branch assigns its code.
				if (window.DCRefreshPressed){
					command="DR";
				}else if (window.DCDeletePressed){
					command="DD";
				}else if (window.paramOKPressed){
					command="NP2";
				}else if (window.paramCancelPressed){
					command="RP";
				}else if (window.takeSnapShotPressed){
					command="TS";
				}else if (window.checkDCPressed){
					command="CDC";
				}else if (window.checkDCPLPressed){
					command="CDCPL";
				}else if (window.checkDCPLSetPressed){
					command="CDCPLS";
				}else if (window.loadWPPressed){
					command="WP";
				}else if (window.checkWPPressed){
					command="WC";
			    }else if (window.openBoatDataTablePressed){
				    command="OBDT";
				}else if (window.writeWPPressed){
					command="WWP";
				}else if (window.loadVWPPressed){
					command="VP";
				}else if (window.checkVWPPressed){
					command="VC";
				}else if (window.writeVWPPressed){
					command="VWP";
				}else if (window.checkVWPSailingPressed){
					command="VPC";
				}else if (window.checkTimedRaceVMCPressed){
					command="VTR,2";
				}else if (window.checkTimedRaceVMGPressed){
					command="VTR,1";
				}else if (window.checkCourseTimedRaceVMCPressed){
					command="VTR,3";
				}else if (window.runTimedRaceVMGPressed){
					command="VTRR";
				}else if (window.whichEndBoatPressed){
					command="WE,B";
				}else if (window.whichEndLatLonPressed){
					command="WE,C";
				}else if (window.waypoint2GPXPressed){
					command="WP2GPX";
				}
				else{
					// Reached when guiAction was set without any flag tested above; continue
					// re-tests the loop condition, which is now false, so the method returns the
					// empty string.
					continue;
				}
			}
			else
			{
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
		}
		
		return command;
	}
	
	/**
	 * Prints the prompt without a newline and blocks for one line of console input; on IOException
	 * the trace is printed and "" is returned, and at end of stream readLine gives null, which is
	 * returned as is.
	 */
	public static String BP(String string){
//		Used by application to get a keypress
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		 System.out.print(string);
		 String s = "";
		try {
			s = br.readLine();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		 return s;
	}
	
	// This runs when the parameters menu has been selected.
	// The only allowed action is to change parameters or cancel (OK is a change param
	// followed by a save command)
	// The method will return when the OK button is pressed.
	
	public static void pauseGUIparam (Initialise init, Collection<Race> races, Gui window){
		// Only OK and Cancel are cleared here; guiParamChange also reads paramSavedButtonPressed,
		// which keeps whatever value it already had.
		window.paramOKPressed=false;
		window.paramCancelPressed=false;
//		Finished flag is set true to exit method when we have decided what action to do
		boolean finished = false;
		window.tabs.setSelectedIndex(0);
		int index=0;
	    window.race_id.setText("");
	    int race_id=0;
	    try{
	    	// A race_id that is not a number, an empty one for example, becomes 0, so it only
	    	// selects a race whose race_id is 0.
	    	race_id = Integer.parseInt(init.race_id);
	    }catch (NumberFormatException e){
	    	race_id=0;
	    }
		 // index counts positions in the collection's iteration order and is used directly as the
		 // racelist index; on a match the list selects that entry and the id field gets
		 // init.race_id back, and if several races match, the last one stays selected.
		 Iterator<Race> ir = races.iterator();
		 while (ir.hasNext()){
			 Race rc=ir.next();
			 if (rc.race_id==race_id){window.racelist.setSelectedIndex(index);window.race_id.setText(init.race_id);}
			 index++;
		 }
		 
		// Waits until guiParamChange reports that values were accepted; a cancel returns false and
		// keeps this loop polling.
		while (!(finished)){
 			finished = guiParamChange(init, window);
 			if(!finished){
 				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
 			}
		}
		
	}
	
// Called when the parameters sub menu is entered
// The user can change and check parameters only or elect to save the parameters
	
	public static Boolean guiParamChange(Initialise init, Gui window){
		boolean finished = false;
		// The new and stop flags are cleared on every poll, so only changes found in this call
		// raise them; NMEAReset is set further down but never cleared in this method.
		window.newToken=false;
		window.stopWP=false;
		window.stopVMG=false;
		window.newBoatStats=false;
		window.newAutoGribLoad=false;
		window.newBoatData=false;
		window.newDataServer=false;
		window.newWeatherServer=false;
		window.newBoatChooser=false;
		// Works as a single-pass if: each path ends in break, so the body runs at most once, and
		// only when guiAction is set.
		while (window.guiAction){
				// Any GUI action other than OK or Save is treated as cancel: stored values are
				// read back from the ini file into the form, the action is consumed, and false
				// keeps pauseGUIparam waiting.
				if (!(window.paramOKPressed|window.paramSavedButtonPressed)){
					init.readValues(init.iniFileName, window);
					window.paramCancelPressed=false;
					window.guiAction=false;
					finished=false;
					window.maydayButtonPressed=false;
					break;
				}
				// init2 is a snapshot of the values before this change, built with a one-element
				// args array and filled only with the fields compared below.
				String[] args = new String[1];
				Initialise init2 = new Initialise(args, window, false, window.AP);
				init2.race_id = init.race_id;
				init2.password = init.password;
				init2.username = init.username;
				init2.extraDelay = init.extraDelay;
				init2.extraSpeed = init.extraSpeed;
				init2.performanceLossThreshold = init.performanceLossThreshold;
				init2.startTime = init.startTime;
				init2.usePerformanceLoss = init.usePerformanceLoss;
				init2.recoveryTime = init.recoveryTime;
				init2.twa0WapointName = init.twa0WapointName;
				init2.autoGribLoad = init.autoGribLoad;
				init2.autoGribLoadBrainAid = init.autoGribLoadBrainAid;
				init2.boatData = init.boatData;
				init2.logging = init.logging; 
				init2.useDataServer = init.useDataServer;
				init2.useWeatherServer = init.useWeatherServer;
				
				init2.startNMEA = init.startNMEA;
				
				init.chooseFile=window.chooseFile.isSelected();
				// Numeric fields accept a comma as decimal separator by turning it into a dot;
				// text that still fails to parse throws NumberFormatException out of this method,
				// and for the Integer fields "3,0" becomes "3.0", which also fails.
				init.extraDelay=Integer.valueOf(window.extraDelay.getText().replace(",", "."));
				init.extraSpeed=Double.valueOf(window.extraSpeed.getText().replace(",", "."));
				init.logging=window.logging.isSelected(); 
				init.password=window.password.getText();
				// The form shows the threshold in percent while init stores a fraction: "5,5"
				// becomes 5.5 / 100 = 0.055.
				init.performanceLossThreshold=Double.parseDouble(window.performanceLossThreshold.getText().replace(",","."))/100.0;
				init.race_id=window.race_id.getText();
				init.recoveryTime=Double.valueOf(window.recoveryTime.getText().replace(",","."));
				init.startTime=window.startTime.getText();
				window.startTime1.setText(init.startTime);
				init.twa0WapointName=window.twa0WapointName.getText();
				init.usePerformanceLoss=window.usePerformanceLoss.isSelected();
				init.confirmWPlist=window.confirmWPlist.isSelected();
				init.useRaceStart=window.useRaceStart.isSelected();
				init.username=window.username.getText();
				init.wayPointFile=window.wayPointFile.getText();
				init.race_name=window.racenames[window.racelist.getSelectedIndex()];
				// The chained assignment stores the same row limit on both the window and init.
				init.maxRowCount=window.maxRowCount=Integer.parseInt(window.feedBackMaxRowCount.getText());
				init.checkDCTime=Double.valueOf(window.checkDCTime.getText().replace(",","."));
				init.checkDCUpdateTime=Double.valueOf(window.checkDCUpdateTime.getText().replace(",","."));
				init.autoGribLoad=window.autoGribLoad.isSelected();
				
				init.DCstartPos = window.DCstartPos.getText();
				
				init.useGuiData=window.useGuiData.isSelected();
				init.useBoatForWPCheck=window.useBoatForWPCheck.isSelected();
				
				init.boatData = window.boatData.isSelected();
				
				init.maydayBoatList = window.maydayBoatList.getText();
				
				init.makeMaydayCall = window.maydayButton.isSelected();
				
				window.makeMaydayCall = init.makeMaydayCall;
				
				init.useWeatherServer = window.useWeatherServerButton.isSelected();
				init.useDataServer = window.useDataServerButton.isSelected();
				init.NMEAPort = window.NMEAPort.getText();
				init.startNMEA = window.startNMEA.isSelected();
				init.steerCC = window.steerCC.isSelected();
				init.AISBoatList = window.AISBoatList.getText();
				init.courseWPFile = window.courseWPFile.getText();
				init.tileLibrary = window.tileLibrary.getText();
				init.useNOAAServer = window.useNOAAServer.isSelected();
				init.NOAADays = Integer.parseInt(window.NOAADays.getText());
				init.bestTRElapsedTime = window.bestTRElapsedTime.getText();
				init.offSetDistance = Double.parseDouble(window.offSetDistance.getText().replace(",", "."));
				init.WxStart=window.WxStart.getText();
				init.useDCManager = window.useDCManager.isSelected();
				init.useDCPL = window.useDCPL.isSelected();
				init.DCDeleteLookAhead = Integer.parseInt(window.DCDeleteLookAhead.getText());
				init.gribDeleteAge=Double.valueOf(window.gribDeleteAge.getText().replace(",","."));
				init.gribSizeIndex=window.gribSize.getSelectedIndex();
				init.thisVMInControl = window.thisVMInControl.isSelected();
				
				// A Save press stores the values without raising any restart flag; only OK goes
				// through the comparisons.
				if(!window.paramSavedButtonPressed){
					// Each equals test yields 0 or 1 and the bitwise OR is non-zero when at least
					// one of password, race_id or username changed; such a change restarts every
					// dependent service, and NMEA too when it is enabled.
					if ((((init2.password.equals(init.password))?0:1)|
					((init2.race_id.equals(init.race_id))?0:1)|
					((init2.username.equals(init.username))?0:1)) != 0)
					{
						window.newToken=true;
						window.stopWP=true;
						window.stopVMG=true;
						window.newAutoGribLoad=true;
						window.newBoatData=true;
						window.newDataServer=true;
						window.newWeatherServer=true;
						window.newBoatChooser=true;
						if(init.startNMEA){
							window.NMEAReset=true;
						}
					}
					// ^ binds tighter than |, so this reads as boatData changed or logging
					// changed.
					if (init2.boatData^init.boatData|init2.logging^init.logging){
						window.newBoatData=true;
					}
					if(init2.useWeatherServer!=init.useWeatherServer){
						window.newWeatherServer=true;
					}
					if (init2.useDataServer!=init.useDataServer){
						window.newDataServer=true;
						window.newBoatChooser=true;
						if(init.startNMEA){
							window.NMEAReset=true;
						}
					}
					
					if ((init2.autoGribLoad^init.autoGribLoad)|
						(init2.autoGribLoadBrainAid^init.autoGribLoadBrainAid))
					{
						window.newAutoGribLoad=true;
					}
					// Sailing parameters stop the waypoint run only when init.AP is set; the
					// doubles are compared with !=, so any change at all counts.
					if((init.AP)&&(((init2.extraDelay!=init.extraDelay)|
							(init2.extraSpeed!=init.extraSpeed)|
							(init2.performanceLossThreshold!=init.performanceLossThreshold)|
							(!java.util.Objects.equals(init2.startTime, init.startTime))|
							(init2.usePerformanceLoss^init.usePerformanceLoss)|
							(init2.recoveryTime!=init.recoveryTime)|
							(!(init2.twa0WapointName.equals(init.twa0WapointName)))
							))){
						window.stopWP=true;
					}
					window.tabs.setSelectedIndex(1);
					// Resets NMEA only when it has just been switched on, true now and false
					// before; switching it off raises nothing here.
					if(init.startNMEA&(init.startNMEA^init2.startNMEA)){
						window.NMEAReset=true;
					}
				}
				// writeValues runs for both OK and Save, after the flags have been worked out.
				finished = true;
				init.writeValues(window);
				break;
			}
			return finished;
		}
		
	/**
	 * Clears the button flags without waiting for input; unlike pauseGUI it leaves courseWPPressed
	 * and convertVMGtoDCPressed unchanged.
	 */
	public static void resetGUIBoolean(Gui window){
		window.buttonPressed=false;
		window.DCbuttonPressed=false;
		window.DCRefreshPressed=false;
		window.DCDeletePressed=false;
		window.guiAction=false;
		window.paramOKPressed=false;
		window.paramCancelPressed=false;
		window.takeSnapShotPressed=false;
		window.loadWPPressed=false;
		window.checkWPPressed=false;
		window.checkDCPressed=false;
		window.checkDCPLPressed = false;
		window.checkDCPLSetPressed = false;
		window.guiAction=false;
		window.writeWPPressed=false;
		window.loadVWPPressed=false;
		window.checkVWPPressed=false;
		window.writeVWPPressed=false;
		window.checkVWPSailingPressed=false;
		window.checkTimedRaceVMGPressed=false;
		window.checkTimedRaceVMCPressed=false;
		window.runTimedRaceVMGPressed=false;
		window.checkCourseTimedRaceVMCPressed=false;
		window.checkWPVMCPressed=false;
		window.checkWPVMCPressed=false;
		window.whichEndBoatPressed=false;
		window.whichEndLatLonPressed=false;
		window.paramSavedButtonPressed=false;
		window.openBoatDataTablePressed=false;
		window.waypoint2GPXPressed=false;
	}

}
