/*
 * Loads and saves the program's settings as a text file of key=value lines, and mirrors each
 * setting into the Swing widgets of a Gui window. Defaults live in the public fields. readValues
 * first copies them into the window, then takes a file from the argument or from a chooser, and
 * overwrites each field and its widget as matching keys are read. writeValues rewrites the file
 * named by iniFileName from the fields, with a '#' line before each key, so readValues can read
 * back what it writes. The AP flag sets the default file name and whether the autopilot-only keys
 * are written.
 */
package autoPilot;

import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.exceptions.CsvValidationException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

/**
 * The field initialisers are the defaults, kept when the file lacks a key or cannot be found.
 */
public class Initialise {
  /**
   * race_id, username and password are written at the top of every file, whatever AP is.
   */
  public String race_id = "0";
  public String username = "sol" ;
  public String password = "sol" ;
  public String token;
  public String delay = " ";
  public String wayPointFile = " ";
  /**
   * readValues sets this to the argument or to the chosen file's absolute path. writeValues
   * overwrites whatever file it names, so it must be set before writing.
   */
  public String iniFileName = new String();
  public String GribFileName;
  public String startTime;
  public String twa0WapointName = " " ;
  public String race_name = " ";
  public String boatDataCSV = "currentBoatInfo.csv" ;
  public String weatherURL;
  public String DCstartTime;
  public String DCstartPos;
  public String maydayBoatList;
  public String NMEAPort = "5010";
  /**
   * readValues sets this false when reading or closing fails, but not when the file is missing.
   * The returned boolean covers all of those cases.
   */
  public boolean success;
  public boolean logging = false;
  public boolean practice = false;
  public boolean chooseFile = true;
  public boolean usePerformanceLoss = true;
  public boolean debug = false;
  public boolean boatData = true;
  public boolean confirmWPlist = true;
  public boolean boatStats = true;
  public boolean useRaceStart = false;
  public boolean useGuiData = false;
  public boolean autoGribLoad = false;
  public boolean useBoatForWPCheck = true;
  public boolean useWeatherServer = false;
  public boolean useDataServer = true;
  public boolean startNMEA = false;
  public boolean steerCC = true;
  public boolean useNOAAServer = false;
  public boolean useDCManager = false;

  public int extraDelay = 4000; //extra delay in milliseconds  to ensure the marl is rounded
  public int boatDataFrequency = 15; //number of seconds between boat data measurements
  public double extraSpeed; //extra speed to allow for recovery before the next command executes
  /**
   * Held as a fraction, while the window shows it as a percentage, so 0.925 appears as 92.500.
   */
  public double performanceLossThreshold = 0.925; //performance loss threshold for the PL model
  public double checkDCTime = 300 ;// DC check plot frequency in seconds
  public double checkDCUpdateTime = 11 ;// DC check calculation frequency in seconds
  public double recoveryTime = 10.25; //recovery time in seconds for performance loss
  public int maxRowCount = 10000 ;
  public int NOAADays = 16; //number of days of weather to download
  /**
   * Chooses the default ini name and chooser title in readValues, and whether writeValues emits
   * the autopilot-only block.
   */
  public boolean AP ;
  public boolean makeMaydayCall = false;
  public boolean autoGribLoadBrainAid = false;
  public String AISBoatList ;
  public String courseWPFile = ""; //the course waypoints
  public String tileLibrary = ""; //the map tile library
  public String bestTRStartTime; // the start time of the best timedRace run
  public int numTRIncrements; // number of timed race increments
  public int TRIncrement; // the interval length in minutes
  public String bestTRElapsedTime; // the elapsed time of the best timed race
  public String WxStart = "04:25" ;
  public double offSetDistance = 7;
  public boolean useDCPL = false; //add performance loss to DC's before they fire
  public boolean autoRefreshDC = false;
  public int DCDeleteLookAhead = 33; //look ahead time used when deleting DC's while the AP is running
  /**
   * Index into window.gribSize. readValues clamps a read value to the last item, so 5 with three
   * items becomes 2.
   */
  public int gribSizeIndex = 2; //indexes NOAA weather download size;
  public double gribDeleteAge = 3; //if grib file is older than this number of days in age, it will be deleted when called.
  public boolean thisVMInControl = true; // this programme is in control of PL minimisation, BBQ avoidance, etc.
  public boolean BBQHornEnabled = false ;

  /**
   * Only the first argument is used, as the ini path. With no arguments the path is empty and
   * readValues asks for a file. When readValues is false nothing is read, and iniFileName stays
   * empty.
   */
  public Initialise(String[] args, Gui window, boolean readValues, boolean AP) {
    this.AP = AP ;
    String  inFileName = "";

    //check supplied filename
    if(args.length > 0)
    {
      inFileName = args[0];
    }

    if(readValues)
    {
      readValues( inFileName, window);
    }
  }

  /**
   * Leaves every field at its default, AP false and iniFileName empty, so writeValues needs
   * iniFileName set before it can write to a file.
   */
  public Initialise() {

  }

  /**
   * Returns true only when the whole file was read and closed. It returns false when the file is
   * missing, a line fails or closing fails. Settings read before a failing line stay applied to
   * the fields and the window, so a failure can leave a partial load.
   */
  public boolean readValues(String inFileName, Gui window)
  {
    iniFileName = inFileName;
    FileReader filein;

    File selectedFile = null;

    // The current field values go into the window first, so every widget shows a value even when
    // the file is missing or lacks that key.
    window.gribSize.setSelectedIndex(gribSizeIndex);

    window.username.setText(username);
    window.maydayBoatList.setText(maydayBoatList);
    window.useDCManager.setSelected(useDCManager);
    window.race_id.setText(race_id);

    window.wayPointFile.setText(wayPointFile);
    window.wayPointFile1.setText(wayPointFile);
    window.chooseFile.setSelected(chooseFile);
    window.logging.setSelected(logging);
    window.usePerformanceLoss.setSelected(usePerformanceLoss);
    window.useRaceStart.setSelected(useRaceStart);
    window.extraDelay.setText(String.format("%d", extraDelay));
    window.startTime.setText(startTime);
    window.startTime1.setText(startTime);
    // String.format without a locale uses the default one, so in a locale with a decimal comma
    // 10.25 shows as 10,250000.
    window.recoveryTime.setText(String.format("%f", recoveryTime));
    window.performanceLossThreshold.setText(String.format("%.3f", performanceLossThreshold * 100));
    window.extraSpeed.setText(String.format("%f", extraSpeed));
    window.twa0WapointName.setText(twa0WapointName);
    window.boatData.setSelected(boatData);
    window.boatDataCSV.setText(boatDataCSV);
    window.NMEAPort.setText(NMEAPort);
    window.confirmWPlist.setSelected(confirmWPlist);
    window.maxRowCount = maxRowCount;
    window.feedBackMaxRowCount.setText(String.format("%d", maxRowCount));
    window.checkDCTime.setText(String.format("%.1f", checkDCTime));
    window.checkDCUpdateTime.setText(String.format("%.3f", checkDCUpdateTime));
    window.useBoatForWPCheck.setSelected(useBoatForWPCheck);
    window.maydayButton.setSelected(makeMaydayCall);
    window.useWeatherServerButton.setSelected(useWeatherServer);
    window.useDataServerButton.setSelected(useDataServer);
    window.startNMEA.setSelected(startNMEA);
    window.steerCC.setSelected(steerCC);
    window.AISBoatList.setText(AISBoatList);
    window.courseWPFile.setText(courseWPFile);
    window.tileLibrary.setText(tileLibrary);
    window.useNOAAServer.setSelected(useNOAAServer);
    window.NOAADays.setText(String.format("%d", NOAADays));
    window.numTRIncrements.setText(String.format("%d", numTRIncrements));
    window.TRIncrement.setText(String.format("%d", TRIncrement));
    window.bestTRStartTime.setText(bestTRStartTime);
    window.offSetDistance.setText(String.format("%.1f", offSetDistance));
    window.WxStart.setText(WxStart);
    window.useDCPL.setSelected(useDCPL);
    window.DCDeleteLookAhead.setText(String.format("%d", DCDeleteLookAhead));
    window.gribDeleteAge.setText(String.format("%.1f", gribDeleteAge));
    window.thisVMInControl.setSelected(thisVMInControl);
    window.BBQHornEnabled.setSelected(BBQHornEnabled);

    // An empty name means no path was given, so the user picks a file. The suggested name depends
    // on AP.
    if (iniFileName.length() == 0) {
      String fileChooserTitle = "AutoGribLoader";
      String iniFile = "autoGribLoader.ini";
      if (AP) {
        iniFile = "autoPilot.ini";
        fileChooserTitle = "AutoPilot";
      }

          selectedFile = MyFileChooser.chooseFile( fileChooserTitle + " - Select an initialisation file", "Initialisation Files", new String[] {"ini"}, iniFile) ;

      // Cancelling the chooser ends the whole JVM, not just this load.
      if (selectedFile == null) {
        System.exit(0);

      }

      // The absolute path is kept, so writeValues later saves to the same file whatever the
      // working directory.
      iniFileName = selectedFile.getAbsolutePath();
    }

    try
    {
      // A missing file leaves the defaults in place and returns false without touching success.
      filein = new FileReader(iniFileName);
    } catch ( FileNotFoundException fnf) {
      //Error exit
      window.addOutputLine("ini file " + iniFileName + " not found. Using defaults");
      return false;
    }
    window.addOutputLine("Reading values from Initialisation file " + iniFileName);

    // each line of the ini file is key=value
    CSVReader reader = new CSVReaderBuilder(filein).withCSVParser(new CSVParserBuilder().withSeparator('=').build()).build();
    String [] nextLine;
    // i counts records as they are read, '#' lines included, so the error message gives the
    // 1-based number of the record that failed.
    int i = 0;
    try
    {
      while ((nextLine = reader.readNext()) != null)
      {
        i++;

        // The key is the text before the first '=', matched exactly and case-sensitively. A value
        // that itself holds '=' is split there, so only its first part reaches nextLine[1].
        // Records whose first field matches no case, such as the '#' lines writeValues writes,
        // fall through the switch and are ignored.
        switch(nextLine[0])
        {
          case "race_id":
            // A key with no "=" gives a one-element array, so nextLine[1] throws
            // ArrayIndexOutOfBoundsException, which the catch below reports as a read error. The
            // same holds for every case below, and for a malformed number.
            race_id = nextLine[1];
            window.race_id.setText(race_id);
            break;
          case "username":
            username = nextLine[1];
            window.username.setText(username);
            break;
          case "maydayBoatList":
            maydayBoatList = nextLine[1];
            window.maydayBoatList.setText(maydayBoatList);
            break;
          case "AISBoatList":
            AISBoatList = nextLine[1];
            window.AISBoatList.setText(AISBoatList);
            break;
          case "password":
            password = nextLine[1];
            window.password.setText(password);
            break;
          case "delay":
            delay = nextLine[1];
            break;
          case "wayPointFile":
            // Paths are stored with '/' and converted to this platform's separator on reading, so
            // on Windows maps/wp.csv becomes maps\wp.csv. writeValues reverses this.
            wayPointFile = nextLine[1].replace("/", System.getProperty("file.separator"));
            window.wayPointFile.setText(wayPointFile);
            window.wayPointFile1.setText(wayPointFile);
            break;
          case "courseWPFile":
            courseWPFile = nextLine[1].replace("/", System.getProperty("file.separator"));
            window.courseWPFile.setText(courseWPFile);
            break;
          case "tileLibrary":
            tileLibrary = nextLine[1].replace("/", System.getProperty("file.separator"));
            window.tileLibrary.setText(tileLibrary);
            break;
          case "chooseFile":
            // Boolean.valueOf gives true only for 'true' in any letter case. Any other text, such
            // as 'yes' or '1', gives false rather than an error.
            chooseFile = Boolean.valueOf(nextLine[1]);
            window.chooseFile.setSelected(chooseFile);
            break;
          case "logging":
            logging = Boolean.valueOf(nextLine[1]);
            window.logging.setSelected(logging);
            break;
          case "usePerformanceLoss":
            usePerformanceLoss = Boolean.valueOf(nextLine[1]);
            window.usePerformanceLoss.setSelected(usePerformanceLoss);
            break;
          case "useRaceStart":
            useRaceStart = Boolean.valueOf(nextLine[1]);
            window.useRaceStart.setSelected(useRaceStart);
            break;
          case "useGuiData":
            useGuiData = Boolean.valueOf(nextLine[1]);
            window.useGuiData.setSelected(useGuiData);
            break;
          case "extraDelay":
            // Integer.valueOf accepts only a plain integer, so '4000.0' or '4000 ' throws
            // NumberFormatException and stops the read at this line. The widget gets the raw text.
            extraDelay = Integer.valueOf(nextLine[1]);
            window.extraDelay.setText(nextLine[1]);
            break;
          case "boatDataFrequency":
            boatDataFrequency = Integer.valueOf(nextLine[1]);
            window.boatDataFrequency.setText(nextLine[1]);
            break;
          case "startTime":
            startTime = nextLine[1];
            window.startTime.setText(startTime);
            window.startTime1.setText(startTime);
            break;
          case "WxStart":
            WxStart = nextLine[1];
            window.WxStart.setText(WxStart);
            break;
          case "recoveryTime":
            // A decimal comma is accepted by turning it into a point, so '10,25' is stored as
            // 10.25, while the widget shows the text as written.
            recoveryTime = Double.valueOf(nextLine[1].replace(",", "."));
            window.recoveryTime.setText(nextLine[1]);
            break;
          case "performanceLossThreshold":
            performanceLossThreshold = Double.valueOf(nextLine[1].replace(",", "."));
            window.performanceLossThreshold.setText(String.format("%.3f", performanceLossThreshold * 100));
            break;
          case "checkDCTime":
            checkDCTime = Double.valueOf(nextLine[1].replace(",", "."));
            window.checkDCTime.setText(String.format("%.1f",checkDCTime));
            break;
          case "checkDCUpdateTime":
            checkDCUpdateTime = Double.valueOf(nextLine[1].replace(",", "."));
            window.checkDCUpdateTime.setText(String.format("%.3f",checkDCUpdateTime));
            break;
          case "extraSpeed":
            extraSpeed = Double.valueOf(nextLine[1].replace(",", "."));
            window.extraSpeed.setText(nextLine[1]);
            break;
          case "numTRIncrements":
            numTRIncrements = Integer.valueOf(nextLine[1]);
            window.numTRIncrements.setText(nextLine[1]);
            break;
          case "TRIncrement":
            TRIncrement = Integer.valueOf(nextLine[1]);
            window.TRIncrement.setText(nextLine[1]);
            break;
          case "useDCManager":
            useDCManager = Boolean.valueOf(nextLine[1]);
            window.useDCManager.setSelected(useDCManager);
            break;
          case "BBQHornEnabled":
            BBQHornEnabled = Boolean.valueOf(nextLine[1]);
            window.BBQHornEnabled.setSelected(BBQHornEnabled);
            break;
          case "bestTRElapsedTime":
            bestTRElapsedTime = nextLine[1];
            window.bestTRElapsedTime.setText(bestTRElapsedTime);
            break;
          case "bestTRStartTime":
            bestTRStartTime = nextLine[1];
            window.bestTRStartTime.setText(bestTRStartTime);
            break;
          case "offSetDistance":
            // parseDouble gets the text with no comma replaced, so '7,5' throws
            // NumberFormatException here while '7.5' reads as 7.5.
            offSetDistance = Double.parseDouble(nextLine[1]);
            window.offSetDistance.setText(nextLine[1]);
            break;
          case "twa0WapointName":
            twa0WapointName = nextLine[1];
            window.twa0WapointName.setText(nextLine[1]);
            break;
          case "boatData":
            boatData =  Boolean.valueOf(nextLine[1]);
            window.boatData.setSelected(boatData);
            break;
          case "autoGribLoad":
            autoGribLoad =  Boolean.parseBoolean(nextLine[1]);
            window.autoGribLoad.setSelected(autoGribLoad);
            break;
          case "boatDataCSV":
            boatDataCSV = nextLine[1];
            window.boatDataCSV.setText(nextLine[1]);
            break;
          case "NMEAPort":
            NMEAPort = nextLine[1];
            window.NMEAPort.setText(nextLine[1]);
            break;
          case "confirmWPlist":
            confirmWPlist =  Boolean.valueOf(nextLine[1]);
            window.confirmWPlist.setSelected(confirmWPlist);
            break;
          case "maxRowCount":
            maxRowCount = Integer.valueOf(nextLine[1]);
            // The window keeps its own copy of maxRowCount besides the text box, so both are
            // updated.
            window.maxRowCount = maxRowCount;
            window.feedBackMaxRowCount.setText(String.format("%d", maxRowCount));
            break;
          case "useBoatForWPCheck":
            useBoatForWPCheck =  Boolean.valueOf(nextLine[1]);
            window.useBoatForWPCheck.setSelected(useBoatForWPCheck);
            break;
          case "makeMaydayCall":
            makeMaydayCall =  Boolean.valueOf(nextLine[1]);
            window.maydayButton.setSelected(makeMaydayCall);
            break;
          case "DCstartPos":
            DCstartPos =  nextLine[1];
            window.DCstartPos.setText(DCstartPos);
            break;
          case "useWeatherServer":
            useWeatherServer =  Boolean.valueOf(nextLine[1]);
            window.useWeatherServerButton.setSelected(useWeatherServer);
            break;
          case "useDataServer":
            useDataServer =  Boolean.valueOf(nextLine[1]);
            window.useDataServerButton.setSelected(useDataServer);
            break;
          case "useNOAAServer":
            useNOAAServer =  Boolean.valueOf(nextLine[1]);
            window.useNOAAServer.setSelected(useNOAAServer);
            break;
          case "startNMEA":
            startNMEA =  Boolean.valueOf(nextLine[1]);
            window.startNMEA.setSelected(startNMEA);
            break;
          case "steerCC":
            steerCC =  Boolean.valueOf(nextLine[1]);
            window.steerCC.setSelected(steerCC);
            break;
          case "NOAADays":
            NOAADays = Integer.valueOf(nextLine[1]);
            window.NOAADays.setText(nextLine[1]);
            break;
          case "useDCPL":
            useDCPL = Boolean.valueOf(nextLine[1]);
            window.useDCPL.setSelected(useDCPL);
            break;
          case "DCDeleteLookAhead":
            DCDeleteLookAhead = Integer.parseInt(nextLine[1]);
            window.DCDeleteLookAhead.setText(nextLine[1]);
            break;
          case "gribSizeIndex":
            gribSizeIndex = Integer.valueOf(nextLine[1]);
            // Only the upper end is clamped: 5 with three items becomes 2, but a negative value
            // reaches setSelectedIndex unchanged.
            gribSizeIndex = Math.min(gribSizeIndex, window.gribSize.getItemCount()-1);
            window.gribSize.setSelectedIndex(gribSizeIndex);
            break;
          case "gribDeleteAge":
            gribDeleteAge = Double.valueOf(nextLine[1].replace(",", "."));
            window.gribDeleteAge.setText(String.format("%.1f",gribDeleteAge));
            break;
          case "thisVMInControl":
            thisVMInControl = Boolean.valueOf(nextLine[1]);
            window.thisVMInControl.setSelected(thisVMInControl);
            break;
        }
      }
    } catch(IOException | CsvValidationException | ArrayIndexOutOfBoundsException | NumberFormatException e){
      // Any read, parse or missing-value error stops reading at once, and later lines are not
      // applied.
      window.addOutputLine("Error reading line " + i + " from file " + iniFileName);
      success = false;
      // A close error is ignored here, since the method already reports failure.
      try { reader.close(); } catch (IOException ex) { }
      return false;
    }
    try {
      filein.close();
      reader.close();
    } catch (IOException ex) {
      window.addOutputLine("Error Closing File");
      ex.printStackTrace();
      success = false;
      return false;
    }
    return true;
  }

  /**
   * Overwrites iniFileName from scratch, one key=value per line with CRLF endings and a '#' line
   * above each key. Values come from the fields, except BBQHornEnabled and thisVMInControl, which
   * are taken from their checkboxes. Edits made only in other widgets are therefore saved only
   * once copied into the fields. Returns true only when every line was written and both writers
   * closed.
   */
  public boolean writeValues(Gui window)
  {
String lineContent ;
    try {
      // FileWriter truncates an existing file, so an exception part-way leaves it holding only the
      // lines written before the failure.
      FileWriter fileout = new FileWriter(iniFileName);
      BufferedWriter bw=new BufferedWriter(fileout);

      // Lines starting with '#' match no key in readValues, so they are skipped on reading.
      lineContent = "# Is a comment line";
      bw.write(lineContent + "\r\n");

      lineContent = "# Current SOL race id for weather download";
      bw.write ( lineContent + "\r\n");

      lineContent = "race_id=" + this.race_id;
      bw.write ( lineContent + "\r\n\r\n");

      lineContent = "# SOL Boat Name";
      bw.write ( lineContent + "\r\n");

      lineContent = "username=" + this.username ;
      bw.write ( lineContent + "\r\n\r\n");

      lineContent = "# SOL password";
      bw.write ( lineContent + "\r\n");

      lineContent = "password=" + this.password;
      bw.write ( lineContent + "\r\n\r\n");

      // The autopilot-only keys are written only when AP is set. A file written with AP false
      // lacks them, so reading it later leaves those fields at their defaults.
      if (AP) {
        lineContent = "# Choose waypoint file interactively";
        bw.write(lineContent + "\r\n");

        lineContent = "chooseFile=" + this.chooseFile;
        bw.write(lineContent + "\r\n\r\n");

        lineContent = "# Confirm waypoint list before setting?";
        bw.write(lineContent + "\r\n");

        lineContent = "confirmWPlist=" + this.confirmWPlist;
        bw.write(lineContent + "\r\n\r\n");

        lineContent = "# Waypoint file";
        bw.write(lineContent + "\r\n");

        // Backslashes become '/' so the file reads the same on any platform; C:\wp\a.csv is
        // written as C:/wp/a.csv.
        lineContent = "wayPointFile=" + this.wayPointFile.replace("\\", "/");
        bw.write(lineContent + "\r\n\r\n");

        lineContent = "# The time to start the run. It will wait until then. In this format 2016/02/05 04:26:11";
        bw.write(lineContent + "\r\n");

        // startTime has no default, so until one is read it is written as 'null', which readValues
        // later takes back as that text.
        lineContent = "startTime=" + this.startTime;
        bw.write(lineContent + "\r\n\r\n");

        lineContent = "# Use performance loss in mark roundings? If true, the performance loss model will be applied";
        bw.write(lineContent + "\r\n");

        lineContent = "usePerformanceLoss=" + this.usePerformanceLoss;
        bw.write(lineContent + "\r\n\r\n");

        lineContent = "# Steer to the next mark using CC instead of TWA?";
        bw.write(lineContent + "\r\n");

        lineContent = "steerCC=" + this.steerCC;
        bw.write(lineContent + "\r\n\r\n");

        lineContent = "# Performance loss threshold to check against for PL model (less than 0.93";
        bw.write(lineContent + "\r\n");

        // Locale.ENGLISH keeps a decimal point whatever the default locale, and %f gives six
        // places, so 0.925 is written as 0.925000.
        lineContent = "performanceLossThreshold=" + String.format(Locale.ENGLISH, "%f", this.performanceLossThreshold);
        bw.write(lineContent + "\r\n\r\n");

        lineContent = "# Recovery time in seconds for performance loss";
        bw.write(lineContent + "\r\n");

        lineContent = "recoveryTime=" + String.format(Locale.ENGLISH, "%f", this.recoveryTime);
        bw.write(lineContent + "\r\n\r\n");

        lineContent = "# Extra speed over 14 kts to allow for recovery before next command executes";
        bw.write(lineContent + "\r\n");

        // extraSpeed and offSetDistance go through Double.toString, which also always writes a
        // point, for example 7.0.
        lineContent = "extraSpeed=" + this.extraSpeed;
        bw.write(lineContent + "\r\n\r\n");

        lineContent = "# Extra delay in MS to make sure the mark is rounded";
        bw.write(lineContent + "\r\n");

        lineContent = "extraDelay=" + this.extraDelay;
        bw.write(lineContent + "\r\n\r\n");

        lineContent = "# Start the NOAA Grib download server";
        bw.write(lineContent + "\r\n");

        lineContent = "useNOAAServer=" + this.useNOAAServer;
        bw.write(lineContent + "\r\n\r\n");

        lineContent = "# Number of days to dowlnload from NOAA server";
        bw.write(lineContent + "\r\n");

        lineContent = "NOAADays=" + this.NOAADays;
        bw.write(lineContent + "\r\n\r\n");

        lineContent = "# Wapoint name that will cause boat to be set TWA 0. Must be the last WP";
        bw.write(lineContent + "\r\n");

        lineContent = "twa0WapointName=" + this.twa0WapointName;
        bw.write(lineContent + "\r\n\r\n");

        lineContent = "# Timed race increment in minutes";
        bw.write(lineContent + "\r\n");

        lineContent = "TRIncrement=" + this.TRIncrement;
        bw.write(lineContent + "\r\n\r\n");

        lineContent = "# Number of timed race increments";
        bw.write(lineContent + "\r\n");

        lineContent = "numTRIncrements=" + this.numTRIncrements;
        bw.write(lineContent + "\r\n\r\n");

        lineContent = "# Best timed race start time.";
        bw.write(lineContent + "\r\n");

        lineContent = "bestTRStartTime=" + this.bestTRStartTime;
        bw.write(lineContent + "\r\n\r\n");

        lineContent = "# Best timed race elapsed time.";
        bw.write(lineContent + "\r\n");

        lineContent = "bestTRElapsedTime=" + this.bestTRElapsedTime;
        // Blank lines are dropped from here to the end of the AP block. readValues does not depend
        // on the spacing, since it reads each record on its own.
        bw.write(lineContent + "\r\n");

        lineContent = "# maxVMG convergence tollerance.";
        bw.write(lineContent + "\r\n");

        lineContent = "offSetDistance=" + this.offSetDistance;
        bw.write(lineContent + "\r\n");

        lineContent = "# Start the DC Manager for BBQ avoidance";
        bw.write(lineContent + "\r\n");

        lineContent = "useDCManager=" + this.useDCManager;
        bw.write(lineContent + "\r\n");

        lineContent = "# Add performance loss to DC's before they fire";
        bw.write(lineContent + "\r\n");

        lineContent = "useDCPL=" + this.useDCPL;
        bw.write(lineContent + "\r\n");

        lineContent = "# DC look ahead time to delete DC's when AP is running";
        bw.write(lineContent + "\r\n");

        lineContent = "DCDeleteLookAhead=" +  this.DCDeleteLookAhead;
        bw.write(lineContent + "\r\n");

        lineContent = "# This programme is in control of PL minimisation, BBQ avoidance, etc.";
        bw.write(lineContent + "\r\n");

        // Taken from the checkbox rather than the field, so a box ticked in the window is saved
        // even if the field was not updated.
        lineContent = "BBQHornEnabled=" + window.BBQHornEnabled.isSelected();
        bw.write(lineContent + "\r\n");

        lineContent = "# NOAA Grib size to download";
        bw.write(lineContent + "\r\n");

        // Written without clamping; readValues clamps it to the combo box size on the next load.
        lineContent = "gribSizeIndex=" + this.gribSizeIndex;
        bw.write(lineContent + "\r\n");

      }

      lineContent = "# Course waypoint file";
      bw.write(lineContent + "\r\n");

      lineContent = "courseWPFile=" + this.courseWPFile.replace("\\", "/");
      bw.write(lineContent + "\r\n\r\n");

      lineContent = "# Map tile library";
      bw.write(lineContent + "\r\n");

      lineContent = "tileLibrary=" + this.tileLibrary.replace("\\", "/")  ;
      bw.write ( lineContent + "\r\n\r\n");

      lineContent = "# Use performance loss in DC calculations? If true, the performance loss model will be applied";
      bw.write(lineContent + "\r\n");

      // usePerformanceLoss also appears in the AP block, so a file written with AP set holds it
      // twice with the same value. On reading, the later line sets it last.
      lineContent = "usePerformanceLoss=" + this.usePerformanceLoss;
      bw.write(lineContent + "\r\n\r\n");

      lineContent = "# Log boat data";
      bw.write(lineContent + "\r\n");

      lineContent = "logging=" + this.logging;
      bw.write(lineContent + "\r\n\r\n");

      lineContent = "# Create boat data at a regular frequency";
      bw.write(lineContent + "\r\n");

      lineContent = "boatData=" + this.boatData;
      bw.write(lineContent + "\r\n\r\n");

      lineContent = "# Boat data CSV file name";
      bw.write(lineContent + "\r\n");

      lineContent = "boatDataCSV="+this.boatDataCSV;
      bw.write(lineContent + "\r\n\r\n");

      lineContent = "# Automatically download SOL grib file?";
      bw.write(lineContent + "\r\n");

      lineContent = "autoGribLoad="+this.autoGribLoad;
      bw.write(lineContent + "\r\n\r\n");

      lineContent = "# Start time to start checking for GRIB downloads?";
      bw.write(lineContent + "\r\n");

      lineContent = "WxStart="+this.WxStart;
      bw.write(lineContent + "\r\n\r\n");

      lineContent = "# Boat data logging frequency in seconds";
      bw.write(lineContent + "\r\n");

      lineContent = "boatDataFrequency="+this.boatDataFrequency;
      bw.write(lineContent + "\r\n\r\n");

      lineContent = "# DC check calculation frequency in seconds";
      bw.write(lineContent + "\r\n");

      lineContent = "checkDCUpdateTime="+String.format(Locale.ENGLISH, "%f", this.checkDCUpdateTime);
      bw.write(lineContent + "\r\n\r\n");

      lineContent = "# DC check plot frequency in seconds";
      bw.write(lineContent + "\r\n");

      lineContent = "checkDCTime="+String.format(Locale.ENGLISH, "%f", this.checkDCTime);
      bw.write(lineContent + "\r\n\r\n");

      lineContent = "# Will delete grib files older than this value in days";
      bw.write(lineContent + "\r\n");

      lineContent = "gribDeleteAge="+String.format(Locale.ENGLISH, "%f", this.gribDeleteAge);
      bw.write(lineContent + "\r\n\r\n");

      lineContent = "# Use Race Start time for DC checking?";
      bw.write(lineContent + "\r\n");

      lineContent = "useRaceStart="+this.useRaceStart;
      bw.write(lineContent + "\r\n\r\n");

      lineContent = "# Use GUI coords for DC checking?";
      bw.write(lineContent + "\r\n");

      lineContent = "useGuiData="+this.useGuiData;
      bw.write(lineContent + "\r\n\r\n");

      lineContent = "# Use boat position for WP check?";
      bw.write(lineContent + "\r\n");

      lineContent = "useBoatForWPCheck="+this.useBoatForWPCheck;
      bw.write(lineContent + "\r\n\r\n");

      lineContent = "# DC checking Start position";
      bw.write(lineContent + "\r\n");

      // DCstartPos, maydayBoatList and AISBoatList are written empty while unset; bestTR* may be
      // null and are then written as "null".
      lineContent = "DCstartPos="+(this.DCstartPos == null ? "" : this.DCstartPos);
      bw.write(lineContent + "\r\n\r\n");

      lineContent = "#Start the weather server";
      bw.write(lineContent + "\r\n");

      lineContent = "useWeatherServer="+this.useWeatherServer;
      bw.write(lineContent + "\r\n\r\n");

      lineContent = "#Start the boat data server";
      bw.write(lineContent + "\r\n");

      lineContent = "useDataServer="+this.useDataServer;
      bw.write(lineContent + "\r\n\r\n");

      lineContent = "# Maximum number of rows to display in AP Feedback window";
      bw.write(lineContent + "\r\n");

      lineContent = "maxRowCount="+this.maxRowCount;
      bw.write(lineContent + "\r\n\r\n");

      lineContent = "# Make mayday calls";
      bw.write(lineContent + "\r\n");

      lineContent = "makeMaydayCall="+this.makeMaydayCall;
      bw.write(lineContent + "\r\n\r\n");

      lineContent = "# Mayday respondent boat list";
      bw.write(lineContent + "\r\n");

      lineContent = "maydayBoatList="+(this.maydayBoatList == null ? "" : this.maydayBoatList);
      bw.write(lineContent + "\r\n\r\n");

      lineContent = "# AIS boat list";
      bw.write(lineContent + "\r\n");

      lineContent = "AISBoatList="+(this.AISBoatList == null ? "" : this.AISBoatList);
      bw.write(lineContent + "\r\n\r\n");

      lineContent = "# NMEA Port number";
      bw.write(lineContent + "\r\n");

      lineContent = "NMEAPort="+this.NMEAPort;
      bw.write(lineContent + "\r\n\r\n");

      lineContent = "# Start NMEA server";
      bw.write(lineContent + "\r\n");

      lineContent = "startNMEA="+this.startNMEA;
      bw.write(lineContent + "\r\n\r\n");

      lineContent = "# BBQ horn is enables";
      bw.write(lineContent + "\r\n");

      // Like BBQHornEnabled, this is taken from the checkbox, not from the field.
      lineContent = "thisVMInControl="+window.thisVMInControl.isSelected();
      bw.write(lineContent + "\r\n");

      // An error on close is printed, and the method returns false, as buffered data may not
      // have reached the file.
      try {
        bw.close();
        fileout.close();
      } catch (IOException e) {
        e.printStackTrace();
        return false;
      }
      return true;
    } catch (IOException e) {
      // Open and write failures land here. The message goes to standard output and the trace to
      // standard error, and the method then returns false.
      System.out.println("Cannot write " + iniFileName );
      e.printStackTrace();
    }
    return false;
    }

  }
