/*
 * Builds and shows the program's Swing window and serves as the meeting point between the user and
 * the rest of the program. The constructor lays out tabs for parameters, commands and delay
 * commands, current boat data and, when the AP flag is true, a timed race area; the AP flag also
 * decides which buttons and panels exist at all. Listener classes do no work themselves: each
 * records a press in a public boolean field, most also set guiAction, and nothing in this class
 * clears those flags again. Output goes the other way through addOutputLine, addCommandLine,
 * addDCLine and addTRLine, which write into the text areas. Any change to the DC text area locks
 * it and enables its set button.
 */
package autoPilot;

import graphics.SimpleDigitalClock;
import graphics.ZoomAndPanCanvas;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

/**
 * All content is placed in the separate frame held in the frame field, and that frame is the
 * window that gets shown; this object's own window is given no content here.
 */
public class Gui extends JFrame {

	/**
	 * History read by the input field's up and down keys. The constructor seeds index 0 with an
	 * empty string, so the list starts non-empty and the first entry recalls a blank line.
	 */
	public ArrayList<String> commands = new ArrayList<>();
	/**
	 * Entry of commands that the arrow keys last displayed; starts at 0 and the key handler keeps
	 * it between 0 and commands.size() - 1.
	 */
	public int command_index;

	double lastValue;
	public long lastDCSetTime = 0;
	public String lastCommand = "";

	// All GUI elements are included here
	public JTextArea display;
	/**
	 * Written only through addCommandLine; the user cannot edit it.
	 */
	private JTextArea commandArea;
	/**
	 * Editable by the user. Every document change, whether typed or made through addDCLine, runs
	 * DCAreaChanged.
	 */
	public JTextArea DCArea;
	public JTextArea DCCheckArea;

	/**
	 * The window the constructor fills, packs and makes visible; tabs is its only content.
	 */
	JFrame frame;

	private JPanel middlePanel;
	private JPanel topPanel;
	private JPanel mainPanel;
	private JPanel DCMainPanel;
	private JPanel bottomPanel;
	private JPanel DCPanel;
	/**
	 * Command entry field; its key listener gives it up and down history recall from commands.
	 */
	JTextField inPutArea;
	JTextField DCstartPos;
	/**
	 * Press flags. Each listener class below sets one of these to true when its control is used,
	 * and none of the code in this class sets them back to false.
	 */
	public boolean buttonPressed;
	public boolean DCbuttonPressed;
	public boolean paramOKPressed;
	public boolean paramCancelPressed;
	/**
	 * General signal set alongside most press flags. selectMaydayBoats and selectAISBoats set only
	 * their own flag, and raceListener, selectWPfile, selectcourseWPFile and selectTileLibrary set
	 * no flag at all.
	 */
	public boolean guiAction;
	public boolean sleepRequired;
	public boolean confirmWP;
	public boolean takeSnapShotPressed;
	public boolean checkDCPressed;
	public boolean checkDCPLPressed;
	public boolean checkDCPLSetPressed;
	public boolean checkWPPressed;
	public boolean loadWPPressed;
	public boolean writeWPPressed;
	public boolean newToken;
	public boolean stopWP;
	public boolean stopVMG;
	public boolean DCRefreshPressed;
	public boolean DCchange;
	public boolean AP;
	public boolean maydayActive = false;
	public boolean makeMaydayCall = false;
	public boolean maydayButtonPressed;
	public boolean newWeatherServer;
	public boolean newDataServer;
	public boolean NMEAServerRunning = false;
	public boolean NMEAReset = false;
	public boolean DCDeletePressed;
	public boolean checkVWPPressed;
	public boolean loadVWPPressed;
	public boolean writeVWPPressed;
	public boolean checkVWPSailingPressed;
	public boolean checkTimedRacePressed;

	private JButton selectWPFile;
	public JButton DCRefresh;
	public JButton takeSnapShot;
	public JButton checkDC;
	public JButton checkWP;
	public JButton loadWP;
	public JButton writeWP;
	public JButton DCbutton;
	public JButton button;
	public JButton selectAISBoats2;

	private JToolBar DCButtonPanel;

	JTextField username;

	JTextField password;

	JTextField race_id;

	JRadioButton usePerformanceLoss;

	JRadioButton useGuiData;

	JRadioButton autoGribLoad;

	JRadioButton useWeatherServerButton;

	JRadioButton useDataServerButton;

	JTextField performanceLossThreshold;

	private JPanel paramPanel1;

	private JPanel paramPanel2;

	JTextField recoveryTime;

	JRadioButton confirmWPlist;

	private JPanel paramPanel3;

	public JTextField startTime;

	JTextField extraSpeed;

	JTextField extraDelay;

	private JPanel paramPanel4;

	private JPanel paramPanel6;

	JTextField twa0WapointName;

	JRadioButton chooseFile;
	public JRadioButton useRaceStart;
	public JRadioButton useBoatForWPCheck;
	public JRadioButton steerCC;

	JRadioButton boatStats;

	JRadioButton maydayButton;

	JTextField wayPointFile;

	JTextField checkDCTime;

	JTextField checkDCUpdateTime;

	public JRadioButton logging;

	public JRadioButton startNMEA;
	private JPanel paramPanel5;

	private JButton paramButtonOK;

	private JButton paramButtonCancel;

	/**
	 * Tab order decides the indices used by setEnabledAt: 0 is Parameters and 1 is the main panel
	 * in both modes, 2 is Current Boat Data, and 3 is Timed Race Area only when AP is true.
	 */
	JTabbedPane tabs = new JTabbedPane();

	/**
	 * Shows racenames; its selected index is also used to look up race_id_list, so both arrays
	 * must stay the same length and in the same order.
	 */
	JComboBox racelist;

	JComboBox gribSize;

	/**
	 * Entry k names the race whose id is entry k of race_id_list. There is one extra blank name at
	 * the end, which is the initial selection.
	 */
	String[] racenames;

	/**
	 * Holds ids in the same order as racenames, with 0 in the final slot to pair with the blank
	 * name.
	 */
	Integer[] race_id_list;

	JRadioButton boatData;

	JTextField boatDataFrequency;

	JTextField NMEAPort;

	JTextField boatDataCSV;

	private JPanel paramPanel7;

	private JPanel paramPanel8;

	private JPanel paramPanel9;

	private JPanel paramFeedback;

	private JTextArea paramDisplay;

	private JPanel paramPanelGrid;

	private JPanel paramPanel;

	/**
	 * Counts lines written by addOutputLine. It only grows and is compared with maxRowCount to
	 * decide when to drop the oldest line.
	 */
	private int rowCount = 0;

	/**
	 * Line cap checked by addOutputLine. No value is given here, so it holds 0 until assigned.
	 */
	int maxRowCount;

	JTextField feedBackMaxRowCount;

	/**
	 * Standard cut, copy and paste actions from DefaultEditorKit. They act on whichever text
	 * component has focus and fill the Edit menu.
	 */
	private Action[] textActions = { new DefaultEditorKit.CutAction(), new DefaultEditorKit.CopyAction(),
			new DefaultEditorKit.PasteAction() };

	public boolean newBoatStats;

	public boolean newBoatData;

	public boolean newAutoGribLoad;

	private JPanel boatPanel;
	private JPanel boatPanelGrid;
	private JPanel boatPanel1;
	private JPanel boatPanel2;
	private JPanel boatPanel3;
	private JPanel boatPanel4;
	private JPanel boatPanel5;
	private JPanel boatPanel6;
	private JPanel boatPanel7;
	private JPanel boatPanel8;
	private JPanel boatPanel9;
	private JPanel boatPanel10;
	private JPanel boatPanel11;
	private JPanel boatPanel12;
	private JPanel boatPanel13;
	private JPanel boatPanel14;
	private JPanel boatPanel15;
	private JPanel boatPanel16;
	public JLabel dateL;
	public JLabel lonL;
	public JLabel latL;
	public JLabel twaL;
	public JLabel legL;
	public JLabel cogL;
	public JLabel twdL;
	public JLabel twsL;
	public JLabel sogL;
	public JLabel plL;
	public JLabel cmdL;
	public JLabel dtgL;
	public JLabel posL;
	public JLabel dblL;
	public JLabel vmguL;
	public JLabel vmgdL;
	public JLabel maxtwaL;
	public JLabel maxspdL;
	public JLabel serverJumpL;
	public JLabel serverJumpLeftL;
	public JLabel raceStartL;
	public JLabel raceStartLeftL;
	public JTextField date;
	public JTextField lon;
	public JTextField lat;
	public JTextField twa;
	public JTextField leg;
	public JTextField cog;
	public JTextField twd;
	public JTextField tws;
	public JTextField sog;
	public JTextField pl;
	public JTextField cmd;
	public JTextField dtg;
	public JTextField pos;
	public JTextField dbl;
	public JTextField vmgu;
	public JTextField vmgd;
	public JTextField maxtwa;
	public JTextField maxspd;
	public JTextField serverJump;
	public JTextField serverJumpLeft;
	public JTextField raceStart;
	public JTextField raceStartLeft;
	public boolean gotServerTime;
	public boolean timeServerUpdateNeeded;
	public boolean timeServerRestartNeeded;
	public boolean newServerTimeData;
	public long lastDCUpdate;
	public boolean logonSuccess;
	public boolean AISButtonPressed;
	public boolean openBoatDataTablePressed;
	private JPanel paramPanel10;
	public JTextField maydayBoatList;
	public JButton selectMaydayBoats;
	public String[] currentBoatList;
	public String[] selectedBoatList;
	public String[] currentAISBoatList;
	public String[] selectedAISBoatList;
	public JTextField AISBoatList;
	public Initialise init;
	public boolean gotWeather;
	public boolean newBoatChooser;
	public JRadioButton autoGribLoadBrainAid;
	private JPanel paramPanel11;
	public JButton selectAISBoats;
	public boolean BBQHornOn;
	public JRadioButton BBQHornEnabled;
	public boolean dateLine;
	private JPanel paramPanel12;
	public JButton selectcourseWPFile;
	public JTextField courseWPFile;
	public JButton selectcourseWPFile2;
	public boolean courseWPPressed;
	private JPanel paramPanel13;
	public JTextField tileLibrary;
	public JButton selectTileLibrary;
	public JRadioButton is180Meridian;
	public JRadioButton useNOAAServer;
	public JTextField NOAADays;
	private JLabel is180MeridianL;
	private JPanel boatPanel18;
	private JPanel boatPanel17;
	public JButton DCDelete;
	public JButton writeVWP;
	public JButton loadVWP;
	public JButton checkVWP;
	public JButton checkVWPSailing;
	private JPanel TRPanel;
	private JPanel TRFeedback;
	public JTextPane TRdisplay;
	/**
	 * Assigned at the start of the constructor, before any text area or setupTRArea reads it. If
	 * the named family is not installed, Java substitutes a default font.
	 */
	private Font font;
	private JToolBar TRButtonPanel;
	public JButton checkWP1;
	public JButton checkVWP1;
	public JButton checkVWPSailing1;

	/**
	 * Field initialisers run before the constructor body. getResource returns null for a missing
	 * image, and ImageIcon then throws on that null URL, so every png listed here must be on the
	 * classpath for a Gui to be built.
	 */
	final ImageIcon maydayBoats = new ImageIcon(this.getClass().getResource("/png/object-flip-horizontal.png"));
	final ImageIcon AISBoats = new ImageIcon(this.getClass().getResource("/png/ais16.png"));
	final ImageIcon iReport = new ImageIcon(this.getClass().getResource("/png/document-open-2.png"));
	final ImageIcon refresh = new ImageIcon(this.getClass().getResource("/png/arrow-refresh.png"));
	final ImageIcon snapshot = new ImageIcon(this.getClass().getResource("/png/camera-photo_go.png"));
	final ImageIcon Set = new ImageIcon(this.getClass().getResource("/png/go-next.png"));
	final ImageIcon CheckDC = new ImageIcon(this.getClass().getResource("/png/emblem-important-3.png"));
	final ImageIcon CheckDCPLSet = new ImageIcon(this.getClass().getResource("/png/checkDCPL16.png"));
	final ImageIcon CheckDCPL = new ImageIcon(this.getClass().getResource("/png/checkDCPLUpdate16.png"));
	final ImageIcon CheckWP = new ImageIcon(this.getClass().getResource("/png/waypoint-icon-ok.png"));
	final ImageIcon SetWP = new ImageIcon(this.getClass().getResource("/png/waypoint-icon16.png"));
	final ImageIcon Delete = new ImageIcon(this.getClass().getResource("/png/dialog-cancel-3.png"));
	final ImageIcon Save = new ImageIcon(this.getClass().getResource("/png/document-save-5.png"));
	final ImageIcon Save1 = new ImageIcon(this.getClass().getResource("/png/document-save-5.png"));
	final ImageIcon VSetWP = new ImageIcon(this.getClass().getResource("/png/waypoint-icon16-v.png"));
	final ImageIcon VCheckWP = new ImageIcon(this.getClass().getResource("/png/waypoint-icon-ok-v.png"));
	final ImageIcon VCheckWPSailing = new ImageIcon(this.getClass().getResource("/png/waypoint-icon-ok-v-sailing.png"));
	final ImageIcon checkTimedRaceVMGIcon = new ImageIcon(this.getClass().getResource("/png/check-timed-race-vmg.png"));
	final ImageIcon checkTimedRaceVMCIcon = new ImageIcon(this.getClass().getResource("/png/check-timed-race-vmc.png"));
	final ImageIcon checkCourseTimedRaceVMCIcon = new ImageIcon(this.getClass().getResource("/png/check-timed-race-vmc-course-waypoints.png"));
	final ImageIcon runTimedRaceVMGIcon = new ImageIcon(this.getClass().getResource("/png/run-timed-race-vmg.png"));
	final ImageIcon checkWPVMCIcon = new ImageIcon(this.getClass().getResource("/png/waypoint-icon16-vmc.png"));
	final ImageIcon convertVMGtoDCIcon = new ImageIcon(this.getClass().getResource("/png/convert-vmg-waypoint-to-dc.png"));
	final ImageIcon runVMGasDCIcon = new ImageIcon(this.getClass().getResource("/png/convert-vmg-waypoint-to-dc.png"));
	final ImageIcon whichEndBoatIcon = new ImageIcon(this.getClass().getResource("/png/which-end-boat.png"));
	final ImageIcon whichEndLatLonIcon = new ImageIcon(this.getClass().getResource("/png/which-end-lat-lon.png"));
	final ImageIcon openBoatDataTableIcon = new ImageIcon(this.getClass().getResource("/png/table-add.png"));
	final ImageIcon waypointToGPX = new ImageIcon(this.getClass().getResource("/png/wp_to_gpx.png"));

	public JTextField TRIncrement;
	public JTextField numTRIncrements;
	public JTextField wayPointFile1;
	public JTextField startTime1;
	public JTextField bestTRStartTime;
	public JButton loadVWP1;
	public JButton checkTimedRaceVMG;
	public JButton checkTimedRaceVMC;
	public JButton runTimedRaceVMG;
	public JButton waypoint2GPX;
	public boolean checkTimedRaceVMGPressed;
	public boolean waypoint2GPXPressed;
	public boolean checkTimedRaceVMCPressed;
	public boolean checkCourseTimedRaceVMCPressed;
	public boolean checkWPVMCPressed;
	public boolean runTimedRaceVMGPressed;
	public boolean convertVMGtoDCPressed;
	public boolean whichEndBoatPressed;
	public boolean whichEndLatLonPressed;
	public boolean paramSavedButtonPressed;
	public boolean TRRunning;
	public int TRrowCount;
	public JButton checkCourseTimedRaceVMC;
	public JButton checkWPVMC;
	public JButton convertVMGtoDC;
	public JButton runVMGasDC;
	public JButton whichEndBoat;
	public JButton whichEndLatLon;
	public JTextField bestTRElapsedTime;
	public int gribVersion;
	public JTextField offSetDistance;
	public String wpControl = "CP";
	public JTextField raceStartLocal;
	private JButton paramButtonSave;
	public JPanel GraphicsPanel;
	public ZoomAndPanCanvas chart;
	private JLabel boatPolarL;
	public JTextField boatPolar;
	public boolean notTWA0 = true;
	public JTextField WxStart;
	public JTextField gribUpdateTime;
	public boolean needNewToken = false;
	public JRadioButton useDCManager;
	public JPanel paramPanel3A;
	public JRadioButton useDCPL;
	public JButton checkDCPL;
	public JButton checkDCPLSet;
	public boolean serverTimeSleeping;
	private JToolBar DCButtonPanel2;
	public boolean loadingNewGribFile = false;
	public DCSet plDCSet;
	public JTextField DCDeleteLookAhead;
	public JButton openBoatDataTable;
	public boolean DCUpdateInprogress = false;
	public JTextField gribDeleteAge;
	private JPanel paramPanel8A;
	private JButton paramButtonNew;
	public boolean newFiles;
	public boolean lockDCAreaupdate;
	public boolean networkOK;
	public InetAddress address;
	public String boatURL;
	public JRadioButton thisVMInControl;
	public String currentWaypointFile;

	/**
	 * Fills the timed race panel passed in and returns that same instance. The panel uses a
	 * vertical BoxLayout, which ignores the BorderLayout constraints given here, so parts stack in
	 * add order: toolbar, parameter grid, feedback area. The method reads font and creates
	 * wayPointFile1, so it must run after font is set and before selectWPfile can fire, because
	 * that listener writes wayPointFile1.
	 */
	private JPanel setupTRArea(JPanel TRPanel) {
		TRButtonPanel = new JToolBar();
		TRButtonPanel.setRollover(true);
		TRButtonPanel.setFloatable(false);
		TRButtonPanel.setAlignmentY(TOP_ALIGNMENT);
		
		// Several buttons here reuse listener classes from the DC tab. checkWP1 and checkWP both
		// set checkWPPressed, and checkVWP1, loadVWP1 and checkVWPSailing1 likewise share flags
		// with their DC tab twins.
		checkWP1 = new JButton(CheckWP);
		checkWP1.addActionListener(new checkWPListener());
		checkWP1.setToolTipText("Converts waypoints into a graphical path");
		// Starts disabled like the other action buttons here. Only the file selector is enabled at
		// construction, and nothing in this class enables the rest.
		checkWP1.setEnabled(false);

		checkVWP1 = new JButton(VCheckWP);
		checkVWP1.addActionListener(new checkVWPListener());
		checkVWP1.setToolTipText("Converts waypoints and DC's into a graphical path");
		checkVWP1.setEnabled(false);

		loadVWP1 = new JButton(VSetWP);
		loadVWP1.addActionListener(new loadVWPListener());
		loadVWP1.setToolTipText("Loads waypoints and starts AutoPilot with maxVMG");
		loadVWP1.setEnabled(false);

		checkVWPSailing1 = new JButton(VCheckWPSailing);
		checkVWPSailing1.addActionListener(new checkVWPSailingListener());
		checkVWPSailing1.setToolTipText("Converts current AP waypoints into a graphical path");
		checkVWPSailing1.setEnabled(false);

		JButton selectWPFile1 = new JButton(iReport);
		selectWPFile1.addActionListener(new selectWPfile());
		selectWPFile1.setToolTipText("Selects the waypoint file to work with");

		checkTimedRaceVMG = new JButton(checkTimedRaceVMGIcon);
		checkTimedRaceVMG.addActionListener(new checkTimedRaceVMG());
		checkTimedRaceVMG.setToolTipText("VMG timed race start times.");
		checkTimedRaceVMG.setEnabled(false);


		checkTimedRaceVMC = new JButton(checkTimedRaceVMCIcon);
		checkTimedRaceVMC.addActionListener(new checkTimedRaceVMC());
		checkTimedRaceVMC.setToolTipText("VMC timed race start times.");
		checkTimedRaceVMC.setEnabled(false);

		checkCourseTimedRaceVMC = new JButton(checkCourseTimedRaceVMCIcon);
		checkCourseTimedRaceVMC.addActionListener(new checkCourseTimedRaceVMC());
		checkCourseTimedRaceVMC.setToolTipText("Course WP VMC timed race start times.");
		checkCourseTimedRaceVMC.setEnabled(false);

		runTimedRaceVMG = new JButton(runTimedRaceVMGIcon);
		runTimedRaceVMG.addActionListener(new runTimedRaceVMG());
		runTimedRaceVMG.setToolTipText("Run VMG timed race starting best time.");
		runTimedRaceVMG.setEnabled(false);

		// JToolBar ignores the WEST constraint and places items in add order, so this sequence
		// sets the left-to-right button order.
		TRButtonPanel.add(selectWPFile1, BorderLayout.WEST);
		TRButtonPanel.add(checkWP1, BorderLayout.WEST);
		TRButtonPanel.add(checkVWP1, BorderLayout.WEST);
		TRButtonPanel.add(checkTimedRaceVMC, BorderLayout.WEST);
		TRButtonPanel.add(checkCourseTimedRaceVMC, BorderLayout.WEST);
		TRButtonPanel.add(checkTimedRaceVMG, BorderLayout.WEST);
		TRButtonPanel.add(runTimedRaceVMG, BorderLayout.WEST);
		TRButtonPanel.add(loadVWP1, BorderLayout.WEST);
		TRButtonPanel.add(checkVWPSailing1, BorderLayout.WEST);
		selectWPFile1.setEnabled(true);
		TRPanel.add(TRButtonPanel, BorderLayout.SOUTH);
		// Rows are filled in pairs, a label row above a field row, so column k of a label row
		// names column k of the field row beneath it.
		JPanel TRPanelGrid = new JPanel(new GridLayout(6, 1));

		JPanel param1 = new JPanel(new GridLayout(1, 3));
		JPanel param2 = new JPanel(new GridLayout(1, 3));

		// Holds the timed race start time as text; the label gives the expected layout, but
		// nothing here checks the input.
		startTime1 = new JTextField(12);
		JLabel startTimeL = new JLabel("TR UTC Start Time (YYYY/MM/DD HH:MM:SS)");
		param1.add(startTimeL, BorderLayout.EAST);
		param2.add(startTime1);

		TRIncrement = new JTextField(3);
		JLabel TRIncrementL = new JLabel("TR Increment (min)");
		param1.add(TRIncrementL, BorderLayout.EAST);
		param2.add(TRIncrement, BorderLayout.EAST);

		numTRIncrements = new JTextField(6);
		JLabel numIncrementsL = new JLabel("Number of increments");
		param1.add(numIncrementsL, BorderLayout.EAST);
		param2.add(numTRIncrements, BorderLayout.EAST);

		TRPanelGrid.add(param1);
		TRPanelGrid.add(param2);

		JPanel param3 = new JPanel(new GridLayout(1, 3));
		JPanel param4 = new JPanel(new GridLayout(1, 3));

		bestTRStartTime = new JTextField(12);
		JLabel bestTRStartTimeL = new JLabel("Best TR Start Time");
		param3.add(bestTRStartTimeL, BorderLayout.EAST);
		param4.add(bestTRStartTime, BorderLayout.EAST);

		bestTRElapsedTime = new JTextField(12);
		JLabel bestTRElapsedTimeL = new JLabel("Best TR Elapsed Time");
		param3.add(bestTRElapsedTimeL, BorderLayout.EAST);
		param4.add(bestTRElapsedTime, BorderLayout.EAST);

		// Mirror of wayPointFile on the parameters tab; selectWPfile writes the chosen path into
		// both fields.
		wayPointFile1 = new JTextField(15);
		JLabel wayPointFileL = new JLabel("WP File Name");
		param3.add(wayPointFileL, BorderLayout.EAST);
		param4.add(wayPointFile1, BorderLayout.EAST);

		TRPanelGrid.add(param3);
		TRPanelGrid.add(param4);

		//Add clock
		SimpleDigitalClock.DigitalClock myClock = new SimpleDigitalClock.DigitalClock();
		// The clock is added after the toolbar is placed in TRPanel, so it shows at the right end
		// of the toolbar, after the buttons.
		TRButtonPanel.add(myClock);

		TRPanel.add(TRPanelGrid);

		//Create feedback area for the timed race
		TRFeedback = new JPanel();
		TRFeedback.setBorder(new TitledBorder(new EtchedBorder(), "Feedback"));
		TRFeedback.setLayout(new BorderLayout());
		// A JTextPane rather than a JTextArea so that addTRLine can colour each message. It is
		// read-only, so addTRLine unlocks it for each write.
		TRdisplay = new JTextPane();
		TRdisplay.setEditable(false);
		TRdisplay.setFont(font);
		DefaultContextMenu contextMenu = new DefaultContextMenu();
		contextMenu.add(TRdisplay);
		JScrollPane scroll = new JScrollPane(TRdisplay);
		// Always showing both scroll bars keeps the layout from shifting as long or many lines
		// arrive.
		scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		TRFeedback.add(scroll);
		TRPanel.add(TRFeedback, BorderLayout.SOUTH);
		
		return TRPanel;

	}

	/**
	 * Builds the whole window and shows it before returning. When AP is false, the timed race tab,
	 * the command input panels and several toolbar buttons are left out. The fields for those
	 * buttons (checkDCPL, checkDCPLSet, waypoint2GPX, loadWP, checkVWP, checkWPVMC, loadVWP,
	 * convertVMGtoDC, checkVWPSailing, writeVWP, whichEndBoat, whichEndLatLon) then stay null, so
	 * code using them must know which mode was chosen.
	 */
	public Gui(String title, Collection<Race> races, boolean AP, Initialise init) {

		// Must come first: the text areas below and setupTRArea all read font.
		font = new Font ("Consolas", Font.PLAIN, 14 );

		this.AP = AP;
		this.init = init;
		// Seeds the history so the up and down handlers always find at least one entry to show.
		commands.add("");

		// set up main panel
		mainPanel = new JPanel();

		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		DCMainPanel = new JPanel();

		DCMainPanel.setLayout(new BoxLayout(DCMainPanel, BoxLayout.Y_AXIS));
		paramPanel = new JPanel();

		paramPanel.setLayout(new BoxLayout(paramPanel, BoxLayout.Y_AXIS));
		// Row count must equal the panels added to paramPanelGrid further down. With AP true that
		// is paramPanel1, four AP-only panels and ten shared panels, 15 in all; with AP false the
		// four AP-only panels are skipped, leaving 11.
		int nparamGrid = 15;
		if (!AP) {
			nparamGrid = 11;
		}
		paramPanelGrid = new JPanel(new GridLayout(nparamGrid, 1));
		boatPanel = new JPanel();
		
		TRPanel = new JPanel();
		TRPanel.setLayout(new BoxLayout(TRPanel, BoxLayout.Y_AXIS));
		boatPanelGrid = new JPanel(new GridLayout(18, 1));
		// Tabs are added in a fixed order so that the index-based setEnabledAt calls below hit the
		// intended tabs.
		tabs.addTab("Parameters", paramPanel);
		if (AP) {
			tabs.addTab("AutoPilot Area", mainPanel);
			tabs.addTab("Current Boat Data", boatPanel);
			tabs.addTab("Timed Race Area", TRPanel);
		} else {
			tabs.addTab("DC Checker", mainPanel);
			tabs.addTab("Current Boat Data", boatPanel);
		}
		// Index 2 is Current Boat Data in both modes. Index 3 exists only when AP is true, hence
		// the guard: setEnabledAt on a missing index throws IndexOutOfBoundsException.
		tabs.setEnabledAt(2, false);
		
		if(AP){
			tabs.setEnabledAt(3, false);
		}
		topPanel = new JPanel();
		topPanel.setBorder(new TitledBorder(new EtchedBorder(), "Feedback"));
		topPanel.setLayout(new BorderLayout());
		display = new JTextArea(5, 90);
		display.setEditable(false);
		display.setFont(font);
		// This same context menu object is later attached to paramDisplay as well.
		DefaultContextMenu contextMenu = new DefaultContextMenu();
		contextMenu.add(display);
		JScrollPane scroll = new JScrollPane(display);
		scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		topPanel.add(scroll);
		middlePanel = new JPanel();
		middlePanel.setBorder(new TitledBorder(new EtchedBorder(), "Available AP Commands"));
		commandArea = new JTextArea(5, 90);
		commandArea.setFont(font);
		commandArea.setEditable(false);
		middlePanel.add(commandArea);
		bottomPanel = new JPanel();
		bottomPanel.setBorder(new TitledBorder(new EtchedBorder(), "Command Input"));
		inPutArea = new JTextField(90);
		inPutArea.setEditable(true);
		inPutArea.setFont(font);
		// Gives the command field shell-like history on the arrow keys. Only the list position
		// changes; the text already in the field is overwritten without being saved.
		inPutArea.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent ke) {
				
				// Down moves forward and stops at the last entry. With commands ["", "a", "b"] and
				// index 0, Down shows "a", then "b", and further presses stay on "b". The second
				// key code is handled the same way.
				if (ke.getKeyCode() == KeyEvent.VK_DOWN | ke.getKeyCode() == 225) {
					
					int stack = commands.size();
					// Given the seed entry this check only fails if commands has been emptied from
					// outside; without it, commands.get would be called with an index of -1.
					if (stack > 0) {
						command_index = Math.min(command_index + 1, stack - 1);
						inPutArea.setText(commands.get(command_index));
					}
				}
				// Up moves back and stops at 0. From index 2 in ["", "a", "b"], Up shows "a", then
				// the blank seed entry, and then stays there.
				if (ke.getKeyCode() == KeyEvent.VK_UP | ke.getKeyCode() == 224) {
					
					int stack = commands.size();
					if (stack > 0) {
						command_index = Math.max(command_index - 1, 0);
						inPutArea.setText(commands.get(command_index));
					}
				}
			}
		});
		bottomPanel.add(inPutArea);

		// Disabled at start and not enabled by anything in this class; it is also the root pane's
		// default button, set at the end of the constructor.
		button = new JButton("OK");
		button.setEnabled(false);
		button.addActionListener(new ButtonListener());
		// The panel's FlowLayout ignores the "West" constraint, so the button appears after the
		// input field.
		bottomPanel.add(button, "West");
		
		DCPanel = new JPanel();
		DCPanel.setBorder(new TitledBorder(new EtchedBorder(), "Delay Commands"));
		DCPanel.setLayout(new BorderLayout());
		
		// The first toolbar holds the DC action buttons; the second holds only the clock and sits
		// below it in mainPanel.
		DCButtonPanel = new JToolBar();
		DCButtonPanel.setRollover(true);
		DCButtonPanel.setFloatable(false);
		DCButtonPanel.setAlignmentY(TOP_ALIGNMENT);
		
		DCButtonPanel2 = new JToolBar();
		DCButtonPanel2.setRollover(true);
		DCButtonPanel2.setFloatable(false);
		DCButtonPanel2.setAlignmentY(TOP_ALIGNMENT);
		
		//Add clock
		SimpleDigitalClock.DigitalClock myClock = new SimpleDigitalClock.DigitalClock();
		DCButtonPanel2.add(myClock);
		
		
		JLabel thisVMInControlL = new JLabel("In Control");
		thisVMInControl = new JRadioButton();
		
		// The In Control toggle is always created, so thisVMInControl is never null, but it is
		// placed on screen only when AP is true.
		if (AP) {
			DCButtonPanel.add(thisVMInControlL, BorderLayout.SOUTH);
			DCButtonPanel.add(thisVMInControl, BorderLayout.SOUTH);
		}

		// Enabled by DCAreaChanged once the DC area's content changes.
		DCbutton = new JButton(Set);
		DCbutton.addActionListener(new DCButtonListener());
		DCButtonPanel.add(DCbutton, BorderLayout.SOUTH);
		DCbutton.setEnabled(false);
		DCbutton.setToolTipText("Sets the DC's shown in the DC window");


		DCRefresh = new JButton(refresh);
		DCRefresh.addActionListener(new DCRefreshListener());
		DCRefresh.setEnabled(false);
		DCRefresh.setToolTipText("Reloads DC's from the server");
		DCButtonPanel.add(DCRefresh, BorderLayout.SOUTH);

		DCDelete = new JButton(Delete);
		DCDelete.addActionListener(new DCDeleteListener());
		DCDelete.setEnabled(false);
		DCDelete.setToolTipText("Deletes selected (or all if none selected) DC's on the server");
		DCButtonPanel.add(DCDelete, BorderLayout.SOUTH);

		takeSnapShot = new JButton(snapshot);
		takeSnapShot.addActionListener(new takeSnapShotListener());
		takeSnapShot.setToolTipText("Writes the feedback area text to a file");
		DCButtonPanel.add(takeSnapShot, BorderLayout.SOUTH);

		checkDC = new JButton(CheckDC);
		checkDC.addActionListener(new checkDCListener());
		checkDC.setEnabled(false);
		checkDC.setToolTipText("Converts DC's into a graphical path");
		DCButtonPanel.add(checkDC, BorderLayout.SOUTH);

		// Created only when AP is true; otherwise checkDCPL and checkDCPLSet stay null.
		if(AP){
		checkDCPL = new JButton(CheckDCPL);
		checkDCPL.addActionListener(new checkDCPLListener());
		checkDCPL.setEnabled(false);
		checkDCPL.setToolTipText("Checks DC's with PL minimisation");
		DCButtonPanel.add(checkDCPL, BorderLayout.SOUTH);

		checkDCPLSet = new JButton(CheckDCPLSet);
		checkDCPLSet.addActionListener(new checkDCPLSetListener());
		checkDCPLSet.setEnabled(false);
		checkDCPLSet.setToolTipText("Checks and adds performance loss to DC Area");
		DCButtonPanel.add(checkDCPLSet, BorderLayout.SOUTH);
		}
		writeWP = new JButton(Save);
		writeWP.addActionListener(new writeWPListener());
		writeWP.setToolTipText("Converts DC's into a waypoint file");
		writeWP.setEnabled(false);
		DCButtonPanel.add(writeWP, BorderLayout.SOUTH);

		checkWP = new JButton(CheckWP);
		checkWP.addActionListener(new checkWPListener());
		checkWP.setToolTipText("Converts waypoints into a graphical path");
		checkWP.setEnabled(false);
		DCButtonPanel.add(checkWP, BorderLayout.SOUTH);
		
		// Created only when AP is true; otherwise waypoint2GPX stays null.
		if(AP){
			waypoint2GPX = new JButton (waypointToGPX );
			waypoint2GPX.addActionListener(new waypoint2GPXListener());
			waypoint2GPX.setToolTipText("Converts waypoints into a GPX Route file");
			waypoint2GPX.setEnabled(false);
			DCButtonPanel.add(waypoint2GPX, BorderLayout.SOUTH);			
		}

		// Every button in this block is created only when AP is true; with AP false, each of these
		// fields stays null.
		if (AP) {
			loadWP = new JButton(SetWP);
			loadWP.addActionListener(new loadWPListener());
			loadWP.setToolTipText("Loads waypoints and starts AutoPilot (version 2 style)");
			DCButtonPanel.add(loadWP, BorderLayout.SOUTH);
			loadWP.setEnabled(false);

			checkVWP = new JButton(VCheckWP);
			checkVWP.addActionListener(new checkVWPListener());
			checkVWP.setToolTipText("VMG Converts waypoints and DC's into a graphical path");
			checkVWP.setEnabled(false);
			DCButtonPanel.add(checkVWP, BorderLayout.SOUTH);

			checkWPVMC = new JButton(checkWPVMCIcon);
			checkWPVMC.addActionListener(new checkWPVMCListener());
			checkWPVMC.setToolTipText("VMC Converts waypoints and DC's into a graphical path");
			checkWPVMC.setEnabled(false);
			DCButtonPanel.add(checkWPVMC, BorderLayout.SOUTH);

			loadVWP = new JButton(VSetWP);
			loadVWP.addActionListener(new loadVWPListener());
			loadVWP.setToolTipText("Loads waypoints and starts AutoPilot with maxVMG");
			DCButtonPanel.add(loadVWP, BorderLayout.SOUTH);
			loadVWP.setEnabled(false);

			convertVMGtoDC = new JButton(convertVMGtoDCIcon);
			convertVMGtoDC.addActionListener(new convertVMGtoDC());
			convertVMGtoDC.setToolTipText("Convert VMG Waypoints to DC's and load in DC Area.");
			convertVMGtoDC.setEnabled(false);
			DCButtonPanel.add(convertVMGtoDC, BorderLayout.SOUTH);


			checkVWPSailing = new JButton(VCheckWPSailing);
			checkVWPSailing.addActionListener(new checkVWPSailingListener());
			checkVWPSailing.setToolTipText("Converts current AP waypoints into a graphical path");
			checkVWPSailing.setEnabled(false);
			DCButtonPanel.add(checkVWPSailing, BorderLayout.SOUTH);

			writeVWP = new JButton(Save1);
			writeVWP.addActionListener(new writeVWPListener());
			writeVWP.setToolTipText("Converts maxVMG WP's and DC's into a waypoint file");
			writeVWP.setEnabled(false);
			DCButtonPanel.add(writeVWP, BorderLayout.SOUTH);

			whichEndBoat = new JButton(whichEndBoatIcon);
			whichEndBoat.addActionListener(new whichEndBoatListener());
			whichEndBoat.setToolTipText("Determines which end of the line to finish, starting from the boat position");
			whichEndBoat.setEnabled(false);
			DCButtonPanel.add(whichEndBoat, BorderLayout.SOUTH);

			whichEndLatLon = new JButton(whichEndLatLonIcon);
			whichEndLatLon.addActionListener(new whichEndLatLonListener());
			whichEndLatLon.setToolTipText("Determines which end of the line to finish, starting from Parameters position and time");
			whichEndLatLon.setEnabled(false);
			DCButtonPanel.add(whichEndLatLon, BorderLayout.SOUTH);

		}
		// Shares the selectAISBoats listener class with the button on the parameters tab; both set
		// only AISButtonPressed.
		selectAISBoats2 = new JButton(AISBoats);
		selectAISBoats2.addActionListener(new selectAISBoats());
		selectAISBoats2.setEnabled(false);
		selectAISBoats2.setToolTipText("Opens AIS boat list filter");
		DCButtonPanel.add(selectAISBoats2, BorderLayout.SOUTH);

		openBoatDataTable = new JButton(openBoatDataTableIcon);
		openBoatDataTable.addActionListener(new openBoatDataTable());
		openBoatDataTable.setEnabled(false);
		openBoatDataTable.setToolTipText("Opens the Boat Data Table");
		DCButtonPanel.add(openBoatDataTable, BorderLayout.SOUTH);

		// The BBQ Horn toggle has no listener; its selected state is read directly from the public
		// BBQHornEnabled field.
		JLabel BBQHornEnabledL = new JLabel("BBQ Horn");
		DCButtonPanel.add(BBQHornEnabledL, BorderLayout.SOUTH);
		BBQHornEnabled = new JRadioButton();
		DCButtonPanel.add(BBQHornEnabled, BorderLayout.SOUTH);

		selectcourseWPFile2 = new JButton(iReport);
		selectcourseWPFile2.addActionListener(new selectcourseWPFile2());
		selectcourseWPFile2.setEnabled(false);
		selectcourseWPFile2.setToolTipText("Opens additional course waypoint file chooser");
		// The EAST constraint is ignored by JToolBar, so this button lands at the end of the
		// toolbar.
		DCButtonPanel.add(selectcourseWPFile2, BorderLayout.EAST);

		// mainPanel stacks vertically in add order: action toolbar, clock toolbar, DC area,
		// feedback, and then, only when AP is true, the command list and command input.
		mainPanel.add(DCButtonPanel, BorderLayout.WEST);
		mainPanel.add(DCButtonPanel2, BorderLayout.WEST);
		
		DCArea = new JTextArea(5, 90);
		DCArea.setEditable(true);
		DCArea.setFont(font);
		DefaultContextMenu DCcontextMenu = new DefaultContextMenu();
		DCcontextMenu.add(DCArea);
		JScrollPane DCscroll = new JScrollPane(DCArea);

		// All three callbacks go to DCAreaChanged, so any content change locks the area and
		// enables DCbutton. That includes text set through addDCLine, because setText and append
		// also fire document events.
		DCArea.getDocument().addDocumentListener(new DocumentListener(){
			@Override
			public void removeUpdate(DocumentEvent e) {
				DCAreaChanged();
			}
			@Override
			public void insertUpdate(DocumentEvent e) {
				DCAreaChanged();
			}
			@Override
			public void changedUpdate(DocumentEvent arg0) {
				DCAreaChanged();
			}
		});

		DCPanel.add(DCscroll);
		mainPanel.add(DCPanel);
		mainPanel.add(topPanel);
		if (AP) {

			mainPanel.add(middlePanel);
			mainPanel.add(bottomPanel);

		}
		paramPanelGrid.setFont(font);
		paramPanel1 = new JPanel();
		paramPanel.setBorder(new TitledBorder(new EtchedBorder(), "Auto Parameters"));
		username = new JTextField(10);
		JLabel usernameL = new JLabel("User Name");
		// An index of -1 appends, so the label is simply the first item in this FlowLayout row.
		paramPanel1.add(usernameL, -1);
		paramPanel1.add(username, BorderLayout.EAST);
		// A JPasswordField masks what is typed. It is stored in a JTextField-typed field, so only
		// JTextField methods are reachable through the field.
		password = new JPasswordField(10);
		JLabel passwordL = new JLabel("Password");

		paramPanel1.add(passwordL, BorderLayout.EAST);
		paramPanel1.add(password, BorderLayout.EAST);
		// Copies each race's name and id into the same slot of the two arrays. With races A (id
		// 12) and B (id 34) the result is names ["A", "B", ""] and ids [12, 34, 0], and i ends at
		// 2.
		Iterator<Race> ir = races.iterator();
		racenames = new String[races.size() + 1];
		race_id_list = new Integer[races.size() + 1];
		int i = 0;
		while (ir.hasNext()) {
			Race rc = ir.next();
			racenames[i] = rc.race_name;
			race_id_list[i] = rc.race_id;
			i += 1;
		}
		// The extra trailing slot gives the combo box a blank choice, paired with id 0.
		racenames[i] = "";
		race_id_list[i] = 0;
		// This local array shadows the gribSize field; the field is assigned the combo box built
		// from it, with 0.25 listed first.
		String[] gribSize = { "0.25", "0.5", "1.0" };

		racelist = new JComboBox<String>(racenames);
		this.gribSize = new JComboBox<String>(gribSize);
		// The blank entry is selected before the listener is attached, so race_id stays empty at
		// start-up. Later, picking B in the example above sets race_id to 34, and picking the
		// blank entry sets it to 0.
		racelist.setSelectedIndex(i);
		racelist.addActionListener(new raceListener());
		race_id = new JTextField(4);
		JLabel race_idL = new JLabel(" Race");
		paramPanel1.add(race_idL, BorderLayout.EAST);
		paramPanel1.add(race_id, BorderLayout.EAST);
		// Read-only: only raceListener fills it.
		race_id.setEditable(false);
		paramPanel1.add(racelist, BorderLayout.EAST);

		paramPanel2 = new JPanel();
		performanceLossThreshold = new JTextField(6);
		JLabel performanceLossThresholdL = new JLabel(" PL Threshold (%)");
		paramPanel2.add(performanceLossThresholdL, BorderLayout.EAST);
		paramPanel2.add(performanceLossThreshold, BorderLayout.EAST);
		recoveryTime = new JTextField(6);
		JLabel recoveryTimeL = new JLabel(" Server Recovery Time (s)");
		paramPanel2.add(recoveryTimeL, BorderLayout.EAST);
		paramPanel2.add(recoveryTime, BorderLayout.EAST);
		JLabel steerCCL = new JLabel("Steer AP using CC ?");
		steerCC = new JRadioButton();
		paramPanel2.add(steerCCL, BorderLayout.EAST);
		paramPanel2.add(steerCC, BorderLayout.EAST);

		JLabel NOAAL = new JLabel("NOAA?");
		useNOAAServer = new JRadioButton();
		useNOAAServer.setToolTipText("Start the NOAA Grib download service");
		paramPanel2.add(NOAAL, BorderLayout.EAST);
		paramPanel2.add(useNOAAServer, BorderLayout.EAST);
		
		JLabel NOAADaysL = new JLabel("Days");
		NOAADays = new JTextField(2);
		NOAADays.setToolTipText("Days of weather to download");
		paramPanel2.add(NOAADaysL, BorderLayout.EAST);
		paramPanel2.add(NOAADays, BorderLayout.EAST);

		JLabel NOAASizeL = new JLabel("Size");
		this.gribSize.setToolTipText("Grib resolution to download");
		paramPanel2.add(NOAASizeL, BorderLayout.EAST);
		paramPanel2.add(this.gribSize, BorderLayout.EAST);

		paramPanel3A = new JPanel();
		useDCManager = new JRadioButton();
		JLabel useDCManagerL = new JLabel("DC BBQ Avoidance");
		paramPanel3A.add(useDCManagerL, BorderLayout.EAST);
		paramPanel3A.add(useDCManager, BorderLayout.EAST);

		useDCPL = new JRadioButton();
		JLabel useDCPLL = new JLabel("DC Performance Loss");
		paramPanel3A.add(useDCPLL, BorderLayout.EAST);
		paramPanel3A.add(useDCPL, BorderLayout.EAST);

		DCDeleteLookAhead = new JTextField(6);
		DCDeleteLookAhead.setToolTipText ("Will delete any DC's that fall inside this time window when AP is running");
		JLabel DCDeleteLookAheadL = new JLabel("DC Delete time (s)?");
		paramPanel3A.add(DCDeleteLookAheadL, BorderLayout.EAST);
		paramPanel3A.add(DCDeleteLookAhead, BorderLayout.EAST);

		paramPanel3 = new JPanel();
		startTime = new JTextField(12);
		JLabel startTimeL = new JLabel("AP Start Time");
		paramPanel3.add(startTimeL, BorderLayout.EAST);
		paramPanel3.add(startTime, BorderLayout.EAST);
		extraSpeed = new JTextField(6);
		JLabel extraSpeedL = new JLabel("Extra Speed");
		paramPanel3.add(extraSpeedL, BorderLayout.EAST);
		paramPanel3.add(extraSpeed, BorderLayout.EAST);

		extraDelay = new JTextField(6);
		JLabel extraDelayL = new JLabel("Extra Delay (ms)");
		paramPanel3.add(extraDelayL, BorderLayout.EAST);
		paramPanel3.add(extraDelay, BorderLayout.EAST);

		paramPanel4 = new JPanel();
		twa0WapointName = new JTextField(5);
		JLabel twa0WapointNameL = new JLabel("TWA 0 Last WP Name");
		paramPanel4.add(twa0WapointNameL, BorderLayout.EAST);
		paramPanel4.add(twa0WapointName, BorderLayout.EAST);

		chooseFile = new JRadioButton();
		JLabel chooseFileL = new JLabel("Choose WP File");
		paramPanel4.add(chooseFileL, BorderLayout.EAST);
		paramPanel4.add(chooseFile, BorderLayout.EAST);

		confirmWPlist = new JRadioButton();
		JLabel confirmWPlistL = new JLabel("Confirm WP List");
		paramPanel4.add(confirmWPlistL, BorderLayout.EAST);
		paramPanel4.add(confirmWPlist, BorderLayout.EAST);

		wayPointFile = new JTextField(15);
		JLabel wayPointFileL = new JLabel("WP File Name");
		paramPanel4.add(wayPointFileL, BorderLayout.EAST);
		paramPanel4.add(wayPointFile, BorderLayout.EAST);
		selectWPFile = new JButton(iReport);
		selectWPFile.addActionListener(new selectWPfile());
		paramPanel4.add(selectWPFile, BorderLayout.EAST);

		paramPanel5 = new JPanel();
		offSetDistance = new JTextField(5);
		JLabel offsetDistanceL = new JLabel("VMG Tolerance");
		// offSetDistance is always created but is placed on screen only when AP is true.
		if(AP){
			paramPanel5.add(offsetDistanceL, BorderLayout.EAST);
			paramPanel5.add(offSetDistance, BorderLayout.EAST);
		}
		boatData = new JRadioButton();
		JLabel boatDataL = new JLabel("Create Boat Data CSV");
		paramPanel5.add(boatDataL, BorderLayout.EAST);
		paramPanel5.add(boatData, BorderLayout.EAST);
		// Created here, but it is not placed in any panel.
		boatDataFrequency = new JTextField(3);
		boatDataCSV = new JTextField(10);
		JLabel boatDataCSVL = new JLabel("Boat Data CSV File Name");
		paramPanel5.add(boatDataCSVL, BorderLayout.EAST);
		paramPanel5.add(boatDataCSV, BorderLayout.EAST);

		feedBackMaxRowCount = new JTextField(5);
		JLabel feedBackMaxRowCountL = new JLabel("Feedback Max Rows");
		paramPanel5.add(feedBackMaxRowCountL, BorderLayout.EAST);
		paramPanel5.add(feedBackMaxRowCount, BorderLayout.EAST);

		paramPanel6 = new JPanel();
		useDataServerButton = new JRadioButton();
		JLabel useDataServerButtonL = new JLabel("Start Data Server");
		paramPanel6.add(useDataServerButtonL, BorderLayout.EAST);
		paramPanel6.add(useDataServerButton, BorderLayout.EAST);


		logging = new JRadioButton();
		JLabel loggingL = new JLabel("Create Log File");
		paramPanel6.add(loggingL, BorderLayout.EAST);
		paramPanel6.add(logging, BorderLayout.EAST);

		startNMEA = new JRadioButton();
		JLabel startNMEAL = new JLabel("Start NMEA");
		paramPanel6.add(startNMEAL, BorderLayout.EAST);
		paramPanel6.add(startNMEA, BorderLayout.EAST);
		NMEAPort = new JTextField(6);
		JLabel NMEAPortL = new JLabel("NMEA Port");
		paramPanel6.add(NMEAPortL, BorderLayout.EAST);
		paramPanel6.add(NMEAPort, BorderLayout.EAST);


		paramPanel7 = new JPanel();
		checkDCTime = new JTextField(5);
		JLabel checkDCTimeL = new JLabel("Check DC frequecy (s)");
		paramPanel7.add(checkDCTimeL, BorderLayout.EAST);
		paramPanel7.add(checkDCTime, BorderLayout.EAST);

		checkDCUpdateTime = new JTextField(5);
		JLabel checkDCUpdateTimeL = new JLabel("Check DC calculation frequecy (s)");
		paramPanel7.add(checkDCUpdateTimeL, BorderLayout.EAST);
		paramPanel7.add(checkDCUpdateTime, BorderLayout.EAST);

		usePerformanceLoss = new JRadioButton();
		JLabel usePerformanceLossL = new JLabel(" Use Performance Loss");
		paramPanel7.add(usePerformanceLossL, BorderLayout.EAST);
		paramPanel7.add(usePerformanceLoss, BorderLayout.EAST);

		useRaceStart = new JRadioButton();
		useRaceStart.setToolTipText("Will calculate DC's from race start position/time, otherwise uses boat position/time");
		JLabel useRaceStartL = new JLabel("Use Race start time?");
		paramPanel7.add(useRaceStartL, BorderLayout.EAST);
		paramPanel7.add(useRaceStart, BorderLayout.EAST);

		paramPanel8 = new JPanel();

		useBoatForWPCheck = new JRadioButton();
		useBoatForWPCheck.setToolTipText("Will show the boat postion and draw path from that");
		JLabel useBoatForWPCheckL = new JLabel("Display boat position?");
		paramPanel8.add(useBoatForWPCheckL, BorderLayout.EAST);
		paramPanel8.add(useBoatForWPCheck, BorderLayout.EAST);

		useGuiData = new JRadioButton();
		useGuiData.setToolTipText("Will calculate DC's from first DC time and this position");
		
		JLabel useGuiDataL = new JLabel("Use these start coords?");
		paramPanel8.add(useGuiDataL, BorderLayout.EAST);
		paramPanel8.add(useGuiData, BorderLayout.EAST);

		DCstartPos = new JTextField(10);
		JLabel DCstartPosL = new JLabel("Start coords <lat>, <lon>");
		paramPanel8.add(DCstartPosL, BorderLayout.EAST);
		paramPanel8.add(DCstartPos, BorderLayout.EAST);

		paramPanel8A = new JPanel();

		// Together with WxStart, autoGribLoad and gribDeleteAge this row holds the weather
		// options. WxStart is free text; its tooltip shows the expected hours:minutes layout, and
		// nothing here checks it.
		useWeatherServerButton = new JRadioButton();
		JLabel useWeatherServerButtonL = new JLabel("Start Weather Server");
		paramPanel8A.add(useWeatherServerButtonL, BorderLayout.EAST);
		paramPanel8A.add(useWeatherServerButton, BorderLayout.EAST);

		WxStart = new JTextField (5);
		JLabel WxStartL = new JLabel("Wx Download Start Time");
		paramPanel8A.add(WxStartL, BorderLayout.EAST);
		paramPanel8A.add(WxStart, BorderLayout.EAST);
		WxStart.setToolTipText("Earliest time each day to start checking for a new Wx. e.g 04:25");
		
		autoGribLoad = new JRadioButton();
		JLabel autoGribLoadL = new JLabel("Create Grib File?");
		paramPanel8A.add(autoGribLoadL, BorderLayout.EAST);
		paramPanel8A.add(autoGribLoad, BorderLayout.EAST);

		gribDeleteAge = new JTextField(5);
		gribDeleteAge.setToolTipText("Any grib and xml weather files old than this will be deleted");
		JLabel gribDeleteAgeL = new JLabel("Grib file age to delete (days)");
		paramPanel8A.add(gribDeleteAgeL, BorderLayout.EAST);
		paramPanel8A.add(gribDeleteAge, BorderLayout.EAST);

		paramPanel9 = new JPanel();
		maydayButton = new JRadioButton();
		maydayButton.setToolTipText("Will send out a mayday call if you have a BBQ");
		JLabel maydayButtonL = new JLabel("Make mayday calls");
		paramPanel9.add(maydayButtonL, BorderLayout.EAST);
		paramPanel9.add(maydayButton, BorderLayout.EAST);
		maydayBoatList = new JTextField(20);
		JLabel maydayBoatListL = new JLabel("Mayday respondents");
		// Read-only; the user changes it through the selectMaydayBoats button, which only raises
		// maydayButtonPressed.
		maydayBoatList.setEditable(false);
		paramPanel9.add(maydayBoatListL, BorderLayout.EAST);
		paramPanel9.add(maydayBoatList, BorderLayout.EAST);
		selectMaydayBoats = new JButton(maydayBoats);
		selectMaydayBoats.addActionListener(new selectMaydayBoats());
		selectMaydayBoats.setEnabled(false);
		paramPanel9.add(selectMaydayBoats, BorderLayout.EAST);
		// Reads AutoPilot.enableMayday once, at construction; a later change to that value does
		// not show or hide this row.
		paramPanel9.setVisible(AutoPilot.enableMayday);

		paramPanel11 = new JPanel();
		AISBoatList = new JTextField(59);
		JLabel AISBoatListL = new JLabel("AIS boat list  ");
		// Read-only; the user works with it through selectAISBoats, which only raises
		// AISButtonPressed.
		AISBoatList.setEditable(false);
		paramPanel11.add(AISBoatListL, BorderLayout.EAST);
		paramPanel11.add(AISBoatList, BorderLayout.EAST);
		selectAISBoats = new JButton(AISBoats);
		selectAISBoats.addActionListener(new selectAISBoats());
		selectAISBoats.setEnabled(false);
		selectAISBoats.setToolTipText("Opens AIS boat list filter");
		paramPanel11.add(selectAISBoats, BorderLayout.EAST);

		paramPanel12 = new JPanel();
		courseWPFile = new JTextField(58);
		JLabel courseWPFileL = new JLabel("Course WP File");
		// Read-only. Only the course file choosers write it, and cancelling either one clears it.
		courseWPFile.setEditable(false);
		paramPanel12.add(courseWPFileL, BorderLayout.EAST);
		paramPanel12.add(courseWPFile, BorderLayout.EAST);
		selectcourseWPFile = new JButton(iReport);
		selectcourseWPFile.addActionListener(new selectcourseWPFile());
		// Enabled from the start, unlike selectcourseWPFile2 in the DC toolbar, which is disabled
		// until enabled from outside this class.
		selectcourseWPFile.setEnabled(true);
		selectcourseWPFile.setToolTipText("Opens additional course waypoint file chooser");
		paramPanel12.add(selectcourseWPFile, BorderLayout.EAST);

		paramPanel13 = new JPanel();
		tileLibrary = new JTextField(59);
		JLabel tileLibraryL = new JLabel("Tile Library  ");
		// Read-only. It is filled by the directory chooser in selectTileLibrary, and a cancel
		// there clears it.
		tileLibrary.setEditable(false);
		paramPanel13.add(tileLibraryL, BorderLayout.EAST);
		paramPanel13.add(tileLibrary, BorderLayout.EAST);
		selectTileLibrary = new JButton(iReport);
		selectTileLibrary.addActionListener(new selectTileLibrary());
		selectTileLibrary.setEnabled(true);
		selectTileLibrary.setToolTipText("Selects the directory where to store the map tiles");
		paramPanel13.add(selectTileLibrary, BorderLayout.EAST);

		// Labels differ from flag names. Refresh sets paramCancelPressed, Save sets
		// paramSavedButtonPressed, New sets paramOKPressed plus newFiles, and Apply sets
		// paramOKPressed alone.
		paramPanel10 = new JPanel();
		paramButtonOK = new JButton("Apply");
		paramButtonOK.setToolTipText("Will apply changes and restart applicable servers");
		paramButtonOK.addActionListener(new paramButtonOKListener());
		paramButtonCancel = new JButton("Refresh");
		paramButtonCancel.addActionListener(new paramButtonCancelListener());
		paramButtonCancel.setToolTipText("Will reload the ini information from the ini file");
		paramButtonSave = new JButton("Save");
		paramButtonSave.setToolTipText("Will update and save changes with NO restart applicable servers");
		paramButtonSave.addActionListener(new paramButtonSaveListener());

		paramButtonNew = new JButton("New");
		paramButtonNew.setToolTipText("Will apply changes, refresh race files from server and start applicable servers");
		paramButtonNew.addActionListener(new paramButtonNewListener());

		paramPanel10.add(paramButtonCancel, BorderLayout.CENTER);
		paramPanel10.add(paramButtonSave, BorderLayout.CENTER);
		paramPanel10.add(paramButtonNew, BorderLayout.CENTER);
		paramPanel10.add(paramButtonOK, BorderLayout.CENTER);

		// Every add here fills one GridLayout row, and the total must match nparamGrid above.
		// GridLayout ignores the BorderLayout constraints.
		paramPanelGrid.add(paramPanel1, BorderLayout.EAST);
		if (AP) {
			paramPanelGrid.add(paramPanel2, BorderLayout.EAST);
			paramPanelGrid.add(paramPanel3A, BorderLayout.EAST);
			paramPanelGrid.add(paramPanel3, BorderLayout.EAST);
			paramPanelGrid.add(paramPanel4, BorderLayout.CENTER);
		}
		paramPanelGrid.add(paramPanel5, BorderLayout.CENTER);
		paramPanelGrid.add(paramPanel6, BorderLayout.CENTER);
		paramPanelGrid.add(paramPanel8A, BorderLayout.CENTER);
		paramPanelGrid.add(paramPanel7, BorderLayout.CENTER);
		paramPanelGrid.add(paramPanel8, BorderLayout.CENTER);
		paramPanelGrid.add(paramPanel9, BorderLayout.CENTER);
		paramPanelGrid.add(paramPanel11, BorderLayout.CENTER);
		paramPanelGrid.add(paramPanel12, BorderLayout.CENTER);
		paramPanelGrid.add(paramPanel13, BorderLayout.CENTER);
		paramPanelGrid.add(paramPanel10, BorderLayout.CENTER);
		paramPanel.add(paramPanelGrid);
		paramFeedback = new JPanel();
		paramFeedback.setBorder(new TitledBorder(new EtchedBorder(), "Feedback"));
		paramFeedback.setLayout(new BorderLayout());
		// Receives every line that addOutputLine also writes to display, so both feedback areas
		// show the same text.
		paramDisplay = new JTextArea(20, 100);
		paramDisplay.setEditable(false);
		paramDisplay.setFont(font);
		// Reuses the context menu created for display instead of making a new one.
		contextMenu.add(paramDisplay);
		JScrollPane paramscroll = new JScrollPane(paramDisplay);
		paramscroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		paramscroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		paramFeedback.add(paramscroll);
		paramPanel.add(paramFeedback, BorderLayout.SOUTH);

		// Boat data is laid out as pairs of rows, each a row of labels above a row of fields in
		// the same column order.
		boatPanelGrid.setBorder(new TitledBorder(new EtchedBorder(), "Current Boat Data"));
		boatPanel1 = new JPanel(new GridLayout(1, 3));
		boatPanel2 = new JPanel(new GridLayout(1, 3));
		date = new JTextField(20);
		dateL = new JLabel("Date & Time");
		// An index of -1 appends, so the first label added heads the first column and the first
		// field sits under it.
		boatPanel1.add(dateL, -1);
		boatPanel2.add(date, -1);

		lat = new JTextField(10);
		latL = new JLabel("Latitude");
		boatPanel1.add(latL, -1);
		boatPanel2.add(lat, -1);



		lon = new JTextField(10);
		lonL = new JLabel("Longitude");
		boatPanel1.add(lonL, -1);
		boatPanel2.add(lon, -1);
		boatPanelGrid.add(boatPanel1, -1);
		boatPanelGrid.add(boatPanel2, -1);

		boatPanel3 = new JPanel(new GridLayout(1, 3));
		boatPanel4 = new JPanel(new GridLayout(1, 3));
		twd = new JTextField(15);
		twdL = new JLabel("TWD");
		boatPanel3.add(twdL, -1);
		boatPanel4.add(twd, -1);

		twa = new JTextField(15);
		twaL = new JLabel("TWA");
		boatPanel3.add(twaL, -1);
		boatPanel4.add(twa, -1);


		tws = new JTextField(15);
		twsL = new JLabel("TWS");
		boatPanel3.add(twsL, -1);
		boatPanel4.add(tws, -1);

		boatPanelGrid.add(boatPanel3, -1);
		boatPanelGrid.add(boatPanel4, -1);

		boatPanel5 = new JPanel(new GridLayout(1, 3));
		boatPanel6 = new JPanel(new GridLayout(1, 3));
		sog = new JTextField(15);
		sogL = new JLabel("SOG");
		boatPanel5.add(sogL, -1);
		boatPanel6.add(sog, -1);

		cog = new JTextField(15);
		cogL = new JLabel("COG");

		boatPanel5.add(cogL, -1);
		boatPanel6.add(cog, -1);

		pl = new JTextField(15);
		plL = new JLabel("Performance Loss");
		boatPanel5.add(plL, -1);
		boatPanel6.add(pl, -1);
		boatPanelGrid.add(boatPanel5);
		boatPanelGrid.add(boatPanel6);

		boatPanel7 = new JPanel(new GridLayout(1, 3));
		boatPanel8 = new JPanel(new GridLayout(1, 3));
		vmgu = new JTextField(15);
		vmguL = new JLabel("Max VMG up TWA");
		boatPanel7.add(vmguL, -1);
		boatPanel8.add(vmgu, -1);
		vmgd = new JTextField(15);
		vmgdL = new JLabel("Max VMG down TWA");
		boatPanel7.add(vmgdL, -1);
		boatPanel8.add(vmgd, -1);

		maxtwa = new JTextField(15);
		maxtwaL = new JLabel("Max Speed TWA");
		boatPanel7.add(maxtwaL, -1);
		boatPanel8.add(maxtwa, -1);
		boatPanelGrid.add(boatPanel7);
		boatPanelGrid.add(boatPanel8);

		boatPanel9 = new JPanel(new GridLayout(1, 3));
		boatPanel10 = new JPanel(new GridLayout(1, 3));
		maxspd = new JTextField(15);
		maxspdL = new JLabel("Max Speed");
		boatPanel9.add(maxspdL, -1);
		boatPanel10.add(maxspd, -1);
		cmd = new JTextField(15);
		cmdL = new JLabel("Current Command");
		boatPanel9.add(cmdL, -1);
		boatPanel10.add(cmd, -1);
		dtg = new JTextField(15);
		dtgL = new JLabel("Distance to Go");
		boatPanel9.add(dtgL, -1);
		boatPanel10.add(dtg, -1);
		boatPanelGrid.add(boatPanel9);
		boatPanelGrid.add(boatPanel10);
		boatPanel11 = new JPanel(new GridLayout(1, 3));
		boatPanel12 = new JPanel(new GridLayout(1, 3));
		pos = new JTextField(15);
		posL = new JLabel("Position");
		boatPanel11.add(posL, -1);
		boatPanel12.add(pos, -1);
		dbl = new JTextField(15);
		dblL = new JLabel("Distance behind");
		boatPanel11.add(dblL, -1);
		boatPanel12.add(dbl, -1);

		leg = new JTextField(15);
		legL = new JLabel("Leg");
		boatPanel11.add(legL, -1);
		boatPanel12.add(leg, -1);
		boatPanelGrid.add(boatPanel11);
		boatPanelGrid.add(boatPanel12);
		// Four columns rather than three: the two server jump fields go in now, and boatPolar and
		// the is180Meridian toggle fill columns three and four further down.
		boatPanel13 = new JPanel(new GridLayout(1, 4));
		boatPanel14 = new JPanel(new GridLayout(1, 4));
		serverJump = new JTextField(15);
		serverJumpL = new JLabel("Current server jump (s)");
		boatPanel13.add(serverJumpL, -1);
		boatPanel14.add(serverJump, -1);
		serverJumpLeft = new JTextField(15);
		serverJumpLeftL = new JLabel("Time to next update (s)");
		boatPanel13.add(serverJumpLeftL, -1);
		boatPanel14.add(serverJumpLeft, -1);
		boatPanelGrid.add(boatPanel13);
		boatPanelGrid.add(boatPanel14);
		boatPanel15 = new JPanel(new GridLayout(1, 3));
		boatPanel16 = new JPanel(new GridLayout(1, 3));
		raceStart = new JTextField(12);
		raceStartL = new JLabel("Race Start Time UTC");
		boatPanel15.add(raceStartL, -1);
		boatPanel16.add(raceStart, -1);

		raceStartLocal = new JTextField(12);
		JLabel raceStartLocalL = new JLabel("Race Start Time Local");
		boatPanel15.add(raceStartLocalL, -1);
		boatPanel16.add(raceStartLocal, -1);

		raceStartLeft = new JTextField(12);
		raceStartLeftL = new JLabel("Time to race start");
		boatPanel15.add(raceStartLeftL, -1);
		boatPanel16.add(raceStartLeft, -1);

		gribUpdateTime = new JTextField(12);
		JLabel gribUpdateTimeL = new JLabel("Next Grib Expected Time");
		boatPanel15.add(gribUpdateTimeL, -1);
		boatPanel16.add(gribUpdateTime, -1);


		boatPanelGrid.add(boatPanel15);
		boatPanelGrid.add(boatPanel16);
		is180Meridian = new JRadioButton();
		is180MeridianL = new JLabel("Crossing 180E");
		// Disabled, so it only displays its state and the user cannot toggle it.
		is180Meridian.setEnabled(false);

		boatPolarL = new JLabel("Boat Polar");
		boatPolar = new JTextField(12);
		// Added after panels 15 and 16 are built, but into panels 13 and 14, where they take the
		// third column.
		boatPanel13.add(boatPolarL, -1);
		boatPanel14.add(boatPolar, -1);


		boatPanel13.add(is180MeridianL, -1);
		boatPanel14.add(is180Meridian, -1);
		boatPanel.add(boatPanelGrid);

		// The window that is actually shown. Everything built above is placed in it through tabs,
		// not in this object.
		frame = new JFrame();
		JMenu menu = new JMenu("Edit");
		Action[] actions = textActions;
		int length = actions.length;
		// Adds one Edit menu item for each action in textActions: cut, copy and paste.
		for (int index = 0; index < length; index++) {
			Action textAction = actions[index];
			menu.add(new JMenuItem(textAction));
		}

		// Builds the timed race area now that font is set. It returns the same TRPanel instance
		// that was already added as a tab, so the tab shows the filled panel.
		TRPanel = setupTRArea(TRPanel);

		JMenuBar menuBar = new JMenuBar();
		menuBar.add(menu);
		frame.setJMenuBar(menuBar);

		frame.setTitle(title);
		// Closing the window ends the whole Java process.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(tabs);
		// Enter in the window presses button when it is enabled, which sets buttonPressed and
		// guiAction just as a click would.
		frame.getRootPane().setDefaultButton(button);
		// Packs to preferred sizes first; setLocationRelativeTo(null) then centres the sized
		// window on screen before it is shown.
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}

	/** Called on any change to the DC Area in the main DC tab.
	 *  Locks the DC Area against updates and enables the DC Set button
	 *  so the new DC's can be loaded. */

	private void DCAreaChanged() {
		// This method only ever sets the lock; nothing in this class clears it again.
		lockDCAreaupdate = true;
		DCbutton.setEnabled(true);
	}

	/**
	 * Writes s as one line to both feedback areas and keeps each to at most maxRowCount lines by
	 * dropping the oldest line once the count is reached. With maxRowCount 3, lines one to three
	 * are kept as rowCount goes 0, 1, 2. On the fourth call rowCount is 3, so after appending, the
	 * first line is cut and three lines remain.
	 */
	public void addOutputLine(String s) {
		paramDisplay.append(s + System.getProperty("line.separator"));
		display.append(s + System.getProperty("line.separator"));
		// Checked after appending, so the new line is already in place when the oldest is removed.
		// Both areas are trimmed by one line each, which keeps them the same length only while
		// they receive the same lines.
		if (rowCount >= maxRowCount) {
			try {
				int end = display.getLineEndOffset(0);
				display.replaceRange("", 0, end);
				end = paramDisplay.getLineEndOffset(0);
				paramDisplay.replaceRange("", 0, end);
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
		}
		// Moving the caret to the end scrolls each area to the newest line.
		display.setCaretPosition(display.getDocument().getLength());
		paramDisplay.setCaretPosition(paramDisplay.getDocument().getLength());
		rowCount++;
	}

	/**
	 * Appending adds s and a line separator after the existing text. Otherwise all content is
	 * replaced by s exactly as given, with no separator added.
	 */
	public void addCommandLine(String s, boolean append) {
		if (append) {
			commandArea.setCaretPosition(commandArea.getDocument().getLength());
			commandArea.append(s + System.getProperty("line.separator"));
		} else {
			commandArea.setText(s);
		}
	}

	/**
	 * Writes msg to the timed race pane in colour c, using the shared font family and justified
	 * alignment. No line separator is added, so callers include their own.
	 */
	public void addTRLine(String msg, Color c, boolean append) {
		StyleContext sc = StyleContext.getDefaultStyleContext();
		AttributeSet aset = sc.addAttribute(SimpleAttributeSet.EMPTY, StyleConstants.Foreground, c);
		aset = sc.addAttribute(aset, StyleConstants.FontFamily, font.getFontName());
		aset = sc.addAttribute(aset, StyleConstants.Alignment, StyleConstants.ALIGN_JUSTIFIED);
		// replaceSelection does nothing on a non-editable text component, so the pane is opened
		// for this single insert and closed again.
		TRdisplay.setEditable(true);
		int len = 0;
		// Without append the caret goes to 0, so msg is inserted at the start of the pane and the
		// existing text is kept, not replaced.
		if(append)
			len = TRdisplay.getDocument().getLength();
		TRdisplay.setCaretPosition(len);
		// With no text selected, this sets the attributes used for the next insert, so only msg
		// takes colour c.
		TRdisplay.setCharacterAttributes(aset, false);
		TRdisplay.replaceSelection(msg);
		TRdisplay.setEditable(false);
	}

	/**
	 * Empties the command field. command_index is left unchanged, so the next arrow press
	 * continues from the last recalled entry.
	 */
	public void clearInputArea() {
		inPutArea.setText("");
		inPutArea.setCaretPosition(0);
	}

	/**
	 * Bound to the OK button, and through the default button to Enter, when that button is
	 * enabled.
	 */
	private class ButtonListener implements ActionListener {
		private ButtonListener() {
		}

		public void actionPerformed(ActionEvent e) {
			buttonPressed = true;
			guiAction = true;
		}
	}

	/**
	 * Writes the chosen path into both waypoint file fields, the parameters one and the timed race
	 * one. A cancel (null) leaves both fields as they were, unlike the course and tile choosers,
	 * which clear theirs.
	 */
	private class selectWPfile implements ActionListener {
		private selectWPfile() {
		}

		public void actionPerformed(ActionEvent e) {

			File selectedFile = MyFileChooser.chooseFile(
					"AutoPilot - Select a waypoint file", "Waypoint Files",
					new String[] {"wpt"}, wayPointFile.getText());
			if(selectedFile != null) {
				String file = selectedFile.getPath();
				wayPointFile.setText(file);
				wayPointFile1.setText(file);
			}
		}
	}

	/**
	 * Sets maydayButtonPressed only; guiAction is not raised for this button.
	 */
	private class selectMaydayBoats implements ActionListener {

		public selectMaydayBoats() {
		}

		public void actionPerformed(ActionEvent e) {

			maydayButtonPressed = true;
		}
	}

	/**
	 * Shared by selectAISBoats and selectAISBoats2, so both buttons raise the same flag. Like the
	 * mayday button it leaves guiAction untouched.
	 */
	private class selectAISBoats implements ActionListener {

		public selectAISBoats() {
		}

		public void actionPerformed(ActionEvent e) {

			AISButtonPressed = true;
		}
	}

	/**
	 * Sets openBoatDataTablePressed together with guiAction.
	 */
	private class openBoatDataTable implements ActionListener {

		public openBoatDataTable() {
		}

		public void actionPerformed(ActionEvent e) {

			openBoatDataTablePressed = true;
			guiAction = true;
		}
	}
	/**
	 * Handles the DC set button, which DCAreaChanged enables once the DC text changes.
	 */
	private class DCButtonListener implements ActionListener {
		private DCButtonListener() {
		}

		public void actionPerformed(ActionEvent e) {
			DCbuttonPressed = true;
			guiAction = true;

		}
	}


	/**
	 * Raises DCRefreshPressed along with guiAction.
	 */
	private class DCRefreshListener implements ActionListener {
		private DCRefreshListener() {
		}

		public void actionPerformed(ActionEvent e) {
			DCRefreshPressed = true;
			guiAction = true;

		}
	}

	/**
	 * The Save button: raises paramSavedButtonPressed and guiAction.
	 */
	private class paramButtonSaveListener implements ActionListener {
		private paramButtonSaveListener() {
		}

		public void actionPerformed(ActionEvent e) {
			paramSavedButtonPressed = true;
			guiAction = true;

		}
	}

	/**
	 * The New button shares paramOKPressed with Apply and adds newFiles, so code reading the flags
	 * can tell New from Apply only by newFiles.
	 */
	private class paramButtonNewListener implements ActionListener {
		private paramButtonNewListener() {
		}

		public void actionPerformed(ActionEvent e) {
			paramOKPressed = true;
			newFiles = true;
			guiAction = true;

		}
	}

	/**
	 * Raises DCDeletePressed along with guiAction.
	 */
	private class DCDeleteListener implements ActionListener {
		private DCDeleteListener() {
		}

		public void actionPerformed(ActionEvent e) {
			DCDeletePressed = true;
			guiAction = true;

		}
	}
	
	/**
	 * Raises takeSnapShotPressed along with guiAction.
	 */
	private class takeSnapShotListener implements ActionListener {
		private takeSnapShotListener() {
		}

		public void actionPerformed(ActionEvent e) {
			takeSnapShotPressed = true;
			guiAction = true;
		}
	}
	
	/**
	 * The Apply button: raises paramOKPressed and guiAction, but leaves newFiles as it is.
	 */
	private class paramButtonOKListener implements ActionListener {
		private paramButtonOKListener() {
		}

		public void actionPerformed(ActionEvent e) {
			paramOKPressed = true;
			guiAction = true;

		}
	}

	/**
	 * Wired to the button labelled Refresh, so a Refresh click shows up as paramCancelPressed.
	 */
	private class paramButtonCancelListener implements ActionListener {
		private paramButtonCancelListener() {
		}

		public void actionPerformed(ActionEvent e) {
			paramCancelPressed = true;
			guiAction = true;

		}
	}

	/**
	 * Same append or replace rules as addCommandLine, but aimed at the DC area. Either path fires
	 * the document listener, so a call here also sets lockDCAreaupdate and enables DCbutton.
	 */
	public void addDCLine(String s, boolean append) {
		if (append) {
			DCArea.setCaretPosition(DCArea.getDocument().getLength());
			DCArea.append(s + System.getProperty("line.separator"));
		} else {
			DCArea.setText(s);
		}
	}

	/**
	 * Copies the id matching the selected name into race_id. Relies on racenames and race_id_list
	 * being index-aligned; the trailing blank entry yields "0".
	 */
	private class raceListener implements ActionListener {
		private raceListener() {
		}

		public void actionPerformed(ActionEvent e) {
			// The Object[] is passed as the varargs array, so %d formats the single Integer id.
			race_id.setText(String.format("%d", new Object[] { race_id_list[racelist.getSelectedIndex()] }));
		}
	}

	/**
	 * Raises checkDCPressed along with guiAction.
	 */
	private class checkDCListener implements ActionListener {
		private checkDCListener() {
		}

		public void actionPerformed(ActionEvent e) {
			checkDCPressed = true;
			guiAction = true;
		}
	}
	
	/**
	 * Used only by the checkDCPL button, which exists only when AP is true.
	 */
	private class checkDCPLListener implements ActionListener {
		private checkDCPLListener() {
		}

		public void actionPerformed(ActionEvent e) {
			checkDCPLPressed = true;
			guiAction = true;
		}
	}

	/**
	 * Used only by the checkDCPLSet button, which exists only when AP is true.
	 */
	private class checkDCPLSetListener implements ActionListener {
		private checkDCPLSetListener() {
		}

		public void actionPerformed(ActionEvent e) {
			checkDCPLSetPressed = true;
			guiAction = true;
		}
	}

	/**
	 * One instance each is attached to checkWP and checkWP1, so both buttons raise the same
	 * checkWPPressed flag.
	 */
	private class checkWPListener implements ActionListener {
		private checkWPListener() {
		}

		public void actionPerformed(ActionEvent e) {
			checkWPPressed = true;
			guiAction = true;
		}
	}
	
	/**
	 * Raises loadWPPressed along with guiAction; its button exists only when AP is true.
	 */
	private class loadWPListener implements ActionListener {
		private loadWPListener() {
		}

		public void actionPerformed(ActionEvent e) {
			loadWPPressed = true;
			guiAction = true;
		}
	}
	
	/**
	 * Raises waypoint2GPXPressed along with guiAction; its button exists only when AP is true.
	 */
	private class waypoint2GPXListener implements ActionListener {
		private waypoint2GPXListener() {
		}

		public void actionPerformed(ActionEvent e) {
			waypoint2GPXPressed = true;
			guiAction = true;
		}
	}

	/**
	 * Attached to both checkVWP and checkVWP1, so either button raises checkVWPPressed.
	 */
	private class checkVWPListener implements ActionListener {
		private checkVWPListener() {
		}

		public void actionPerformed(ActionEvent e) {
			checkVWPPressed = true;
			guiAction = true;
		}
	}
	
	/**
	 * Raises checkWPVMCPressed along with guiAction; its button exists only when AP is true.
	 */
	private class checkWPVMCListener implements ActionListener {
		private checkWPVMCListener() {
		}

		public void actionPerformed(ActionEvent e) {
			checkWPVMCPressed = true;
			guiAction = true;
		}
	}

	/**
	 * Attached to both loadVWP and loadVWP1, so either button raises loadVWPPressed.
	 */
	private class loadVWPListener implements ActionListener {
		private loadVWPListener() {
		}

		public void actionPerformed(ActionEvent e) {
			loadVWPPressed = true;
			guiAction = true;
		}
	}

	/**
	 * Attached to both checkVWPSailing and checkVWPSailing1, so either button raises
	 * checkVWPSailingPressed.
	 */
	private class checkVWPSailingListener implements ActionListener {
		private checkVWPSailingListener() {
		}

		public void actionPerformed(ActionEvent e) {
			checkVWPSailingPressed = true;
			guiAction = true;
		}
	}

	/**
	 * Raises whichEndBoatPressed along with guiAction; its button exists only when AP is true.
	 */
	private class whichEndBoatListener implements ActionListener {
		private whichEndBoatListener() {
		}

		public void actionPerformed(ActionEvent e) {
			whichEndBoatPressed = true;
			guiAction = true;
		}
	}

	/**
	 * Raises whichEndLatLonPressed along with guiAction; its button exists only when AP is true.
	 */
	private class whichEndLatLonListener implements ActionListener {
		private whichEndLatLonListener() {
		}

		public void actionPerformed(ActionEvent e) {
			whichEndLatLonPressed = true;
			guiAction = true;
		}
	}

	/**
	 * Raises writeVWPPressed along with guiAction; its button exists only when AP is true.
	 */
	private class writeVWPListener implements ActionListener {
		private writeVWPListener() {
		}

		public void actionPerformed(ActionEvent e) {
			writeVWPPressed = true;
			guiAction = true;
		}
	}
	/**
	 * Raises writeWPPressed along with guiAction.
	 */
	private class writeWPListener implements ActionListener {
		private writeWPListener() {
		}

		public void actionPerformed(ActionEvent e) {
			writeWPPressed = true;
			guiAction = true;
		}
	}

	/**
	 * Raises checkTimedRaceVMGPressed along with guiAction.
	 */
	private class checkTimedRaceVMG implements ActionListener {
		private checkTimedRaceVMG() {
		}

		public void actionPerformed(ActionEvent e) {
			checkTimedRaceVMGPressed = true;
			guiAction = true;
		}
	}
	/**
	 * Raises checkTimedRaceVMCPressed along with guiAction.
	 */
	private class checkTimedRaceVMC implements ActionListener {
		private checkTimedRaceVMC() {
		}

		public void actionPerformed(ActionEvent e) {
			checkTimedRaceVMCPressed = true;
			guiAction = true;
		}
	}

	/**
	 * Raises checkCourseTimedRaceVMCPressed along with guiAction.
	 */
	private class checkCourseTimedRaceVMC implements ActionListener {
		private checkCourseTimedRaceVMC() {
		}

		public void actionPerformed(ActionEvent e) {
			checkCourseTimedRaceVMCPressed = true;
			guiAction = true;
		}
	}

	/**
	 * Raises runTimedRaceVMGPressed along with guiAction.
	 */
	private class runTimedRaceVMG implements ActionListener {
		private runTimedRaceVMG() {
		}

		public void actionPerformed(ActionEvent e) {
			runTimedRaceVMGPressed  = true;
			guiAction = true;
		}
	}

	/**
	 * Raises convertVMGtoDCPressed along with guiAction; its button exists only when AP is true.
	 */
	private class convertVMGtoDC implements ActionListener {
		private convertVMGtoDC() {
		}

		public void actionPerformed(ActionEvent e) {
			convertVMGtoDCPressed  = true;
			guiAction = true;
		}
	}

	/**
	 * Accepts wpt or gpx files and starts from the current field text. A cancel (null) clears the
	 * field, and no press flag is raised.
	 */
	private class selectcourseWPFile implements ActionListener {

		public selectcourseWPFile() {
		}

		public void actionPerformed(ActionEvent e) {

			File selectedFile = MyFileChooser.chooseFile(
					"DC Checker - Select a waypoint file", "Waypoint Files",
					new String[] {"wpt", "gpx"}, courseWPFile.getText());
			if(selectedFile != null) {
				String path = selectedFile.getPath();
				courseWPFile.setText(path);
			} else {
				courseWPFile.setText("");
			}
		}
	}

	/**
	 * Same file choice as selectcourseWPFile, but it also raises courseWPPressed and guiAction.
	 * That happens even after a cancel, when the field has just been cleared, so code reading the
	 * flag may find an empty path.
	 */
	private class selectcourseWPFile2 implements ActionListener {

		public selectcourseWPFile2() {
		}

		public void actionPerformed(ActionEvent e) {

			File selectedFile = MyFileChooser.chooseFile(
					"DC Checker - Select a waypoint file", "Waypoint Files",
					new String[] {"wpt", "gpx"}, courseWPFile.getText());
			if(selectedFile != null) {
				String path = selectedFile.getPath();
				courseWPFile.setText(path);
			} else {
				courseWPFile.setText("");
			}

			courseWPPressed = true;
			guiAction = true;
		}
	}
	/**
	 * Picks a directory rather than a file, starting from the current field text. A cancel (null)
	 * clears the field, and no press flag is raised.
	 */
	private class selectTileLibrary implements ActionListener {

		public selectTileLibrary() {
		}

		public void actionPerformed(ActionEvent e) {

			File selectedFile = MyFileChooser.chooseDirectory(
					"DC Checker - Select tile library directory",
					tileLibrary.getText());
			if(selectedFile != null) {
				String path = selectedFile.getPath();
				tileLibrary.setText(path);
			} else {
				tileLibrary.setText("");
			}
		}
	}

}
