/*
 * Builds and queries a boat polar. loadPolar parses TWA, TWS and boat-speed lists from an XML race
 * document into sPD. From that it derives inverse tables giving the TWAs at which each target
 * speed is reached, a 0.1-degree by 0.1-knot VMG grid, per-wind VMG and speed maxima, and per-wind
 * lists of polar dips, each paired with the best two-heading alternation around it. The query
 * methods and perfLoss read these fields, so loadPolar must run before any of them. perfLoss turns
 * a requested bearing into one or two steering commands, choosing the turn route with the smallest
 * estimated distance loss.
 */
package polar;

import autoPilot.Gui;
import autoPilot.Initialise;
import autoPilot.PLCommands;
import autoPilot.SOLConnection;
import autoPilot.currentBoatInfo;
import autoPilot.serverTime;
import autoPilot.utils;

import geometry.Geometry;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.Document;

public class BoatPolar implements Serializable {

	private static final long serialVersionUID = 4697692845383472234L;
	/**
	 * KTS_TO_MS is derived from MS_TO_KTS at construction, so the two stay reciprocal if MS_TO_KTS
	 * is edited here.
	 */
	protected double MS_TO_KTS = 1.943844;
	protected double M_TO_NM = 0.0005399568;    //NM in one m
	protected double KTS_TO_MS =   1 / MS_TO_KTS;
	   
	// Basic polar
	public double[][] sPD;   // Boat speed
	
	// TWA Tables for BSPD target
	public double[][] twa_0;
	/**
	 * twa_0, twa_1 and twa_2 are indexed [row of bs][TWS column]. Each holds one of up to three
	 * TWAs in degrees at which that column reaches the row's speed. 179.99 marks a speed not yet
	 * reached at or below that row, and 9999 marks one reached at a lower speed but no longer
	 * reached.
	 */
	public double[][] twa_1;
	public double[][] twa_2;
	
	/**
	 * The polar's TWS axis. The document gives it in m/s, and the knot values are derived from
	 * that.
	 */
	public double[] tws_kts;
	public double[] tws_ms;
	/**
	 * vmg is the fine grid built by makeVMG and also carries the per-column dip lists. maxVMG
	 * holds each column's extremes from maxVMGTable.
	 */
	public vmgTAB vmg;
	public maxVMG maxVMG;

	/**
	 * twa is the sPD row axis in degrees. bs is the speed axis for the twa_n tables, with bs[i]
	 * accumulated in BS_STEP increments from 0.
	 */
	public double[] twa;
	public double[] bs;
	
	/**
	 * The option picked by the last perfLoss call that compared tack or gybe routes, 0 to 5 in
	 * whichMethod order. Other perfLoss paths leave it unchanged.
	 */
	public int index;
	
	public VMGHopping vh;
	public int nTWA;      //Number of TWA points
	public int nTWS;      //Number of TWS point
	/**
	 * nBS is declared after these two, so field initialisation order gives it their values. It is
	 * BS_MAX / BS_STEP truncated to int.
	 */
	protected double BS_STEP = 0.1; //Step size for target boat speed
	protected double BS_MAX = 35.0; //Maximum SPD in table
	
	DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	int nBS = (int)(BS_MAX / BS_STEP);
	
	/**
	 * Looks up the dip covering the bearing and builds two PolarPeaks from it, one with each flag
	 * value. The peak with the larger bearingDiff gets type 3 and the other gets type 2. Both
	 * peaks are built and returned in the same order even when the dip has found == false.
	 */
	public ArrayList<PolarPeaks> getPolarPeaks(double bearing, double tws, double twd) {
		
		ArrayList<PolarPeaks> pplist = new ArrayList<PolarPeaks>();
		polarDip pd = getPolarDip(bearing, tws, twd);
		PolarPeaks pp1 = new PolarPeaks(pd, bearing, twd, true);
		PolarPeaks pp2 = new PolarPeaks(pd, bearing, twd, false);
		// On equal bearingDiff, pp1 gets type 2 and pp2 gets type 3.
		if (pp1.bearingDiff > pp2.bearingDiff) {
			pp1.peakType = 3;
			pp2.peakType = 2;
		} else {
			pp1.peakType = 2;
			pp2.peakType = 3;
		}
		pplist.add(pp1);
		pplist.add(pp2);
		return(pplist);
	}

	/**
	 * Returns the first dip in the list for this wind speed whose twaUp..twaDown range contains
	 * the course's TWA, with found set to true. tws is used as a knot value at 0.1 resolution (see
	 * getPolarDips).
	 */
	public polarDip getPolarDip(double bearing, double tws, double twd) {

		ArrayList<polarDip> pdlist = getPolarDips(tws);
		polarDip pd = new polarDip();
		pd.found = false;
		int ppListSize = pdlist.size();
		// An empty list yields a fresh polarDip with found false and every other field at its
		// default.
		if (ppListSize < 1) return(pd);
		double courseTWA = utils.bearing2twa(twd, bearing);
		for (int i=0; i<ppListSize; i++) {
			pd = pdlist.get(i);
			// The list holds the same objects stored in vmg.polarDipArray, so resetting found here
			// also clears a flag set by an earlier call.
			pd.found = false;
			if (Geometry.isBetween(pd.twaUp, pd.twaDown, courseTWA)) {
				pd.found = true;
				break;
			}
		}
		// If no range matches, this is the last dip of the list with found left false.
		return(pd);
	}
	
	/**
	 * Parses the polar, then builds the inverse speed-to-TWA tables. When loadSuccess is false it
	 * also builds the VMG grid, the maxima and the dip lists. nTWA and nTWS must be at least the
	 * token counts of the TWA and TWS lists, or the array writes throw
	 * ArrayIndexOutOfBoundsException. The speed list needs one token per TWA and TWS pair.
	 */
	public void loadPolar(Document raceInfo, int nTWA, int nTWS, boolean loadSuccess, Gui window) throws ArrayIndexOutOfBoundsException {
			
		this.nTWS = nTWS;
		this.nTWA = nTWA;
		sPD =  new double[nTWA][nTWS];
		tws_kts = new double[nTWS];
		tws_ms = new double[nTWS];
		twa = new double[nTWA];
				
		String TWA = SOLConnection.getElements(raceInfo, "twa_splined");
		String TWS = SOLConnection.getElements(raceInfo, "tws_splined");
		String	SPD = SOLConnection.getElements(raceInfo, "bs_splined");
		// Turning ';' into spaces lets a single whitespace split read every speed value.
		SPD = SPD.replaceAll(";"," ");
		// split("\\s") splits on single whitespace characters, so consecutive separators give
		// empty tokens, and Double.parseDouble throws NumberFormatException on them.
		String[] twaList = TWA.split("\\s");
		String[] twsList = TWS.split("\\s");
		String[] spdList = SPD.split("\\s");
		int count = 0;
	
		for(int i=0; i<twaList.length;i++) {
			twa[i] = Double.parseDouble(twaList[i]);
			for(int j=0; j<twsList.length;j++) {
				// The TWS axis is filled only during the first TWA row, since it is the same for
				// every row.
				if (i == 0) {
					tws_ms[j] = Double.parseDouble(twsList[j]);  //Chart TWS input is in m/s
					tws_kts[j] = tws_ms[j] * MS_TO_KTS;

				}
				// Speeds are read row-major by TWA. With 3 TWS values, TWA row 2 and TWS column 1
				// is token 2*3+1 = 7.
				sPD[i][j] = Double.parseDouble(spdList[count]);
				count++;
			}
		}
		
		bs = new double[nBS];
		twa_0 = new double[nBS][nTWS];
		twa_1 = new double[nBS][nTWS];
		twa_2 = new double[nBS][nTWS];
		
		boolean[] isFound = new boolean[3];
		// The bs axis is accumulated: bs[i] is i additions of BS_STEP, starting from bs[0] = 0.
		bs[0] = 0;
		double step = 0;
		int i;
		for (i=1; i<nBS; i++) {
			step += BS_STEP;
			bs[i] = step;
		}
		// For each TWS column, X holds the polar speeds down the TWA rows and Y the matching TWAs.
		// Each bs value is then looked up against that speed curve.
		double[] X = new double[nTWA];
		double[] Y = new double[nTWA];
		TWAtab TWAt = new TWAtab();
		for (int tws=0; tws<nTWS; tws++) {
			System.arraycopy(twa, 0, Y, 0, nTWA);
			for (i=0; i<nTWA; i++) {
				X[i] = sPD[i][tws];
			}
			// Per-mode found flags restart for each wind column, so the 179.99/9999 marking is
			// decided column by column.
			for (int i1=0; i1<3; i1++) {
				TWAt.TWA[i1] = 0;
				TWAt.isFound[i1] = false;
				isFound[i1] = false;	
			}
			for (i=0; i<nBS; i++) {
				// Row 0 (speed 0) and any column with zero or negative wind are skipped and keep
				// Java's default 0.
				if (bs[i] <= 0) continue;
				if (tws_ms[tws] <= 0) continue;
				// Returns up to three TWA values for target speed bs[i], each with its own isFound
				// flag.
				TWAt = utils.InterpLinearMultiMode(X, Y, bs[i]);
				for (int i1=0; i1<3; i1++) {
					// Before a mode is first found, misses are written as 179.99 and a hit sets
					// the flag. After that, misses are written as 9999.
					if (isFound[i1] == false) {
						if (TWAt.isFound[i1] == false) {
							switch (i1) {
							case 0:
								twa_0[i][tws] = 179.99;
								break;
							case 1:
								twa_1[i][tws] = 179.99;
								break;
							case 2:
								twa_2[i][tws] = 179.99;
								break;
							}
						} else {
							switch (i1) {
							case 0:
								twa_0[i][tws] = TWAt.TWA[i1];
								break;
							case 1:
								twa_1[i][tws] = TWAt.TWA[i1];
								break;
							case 2:
								twa_2[i][tws] = TWAt.TWA[i1];
								break;
							}
							isFound[i1] = true;
						}
					}  else {
						if (TWAt.isFound[i1] == false) {
							switch (i1) {
							case 0:
								twa_0[i][tws] = 9999;
								break;
							case 1:
								twa_1[i][tws] = 9999;
								break;
							case 2:
								twa_2[i][tws] = 9999;
								break;
							}
						} else {
							switch (i1) {
							case 0:
								twa_0[i][tws] = TWAt.TWA[i1];
								break;
							case 1:
								twa_1[i][tws] = TWAt.TWA[i1];
								break;
							case 2:
								twa_2[i][tws] = TWAt.TWA[i1];
								break;
							}
						}
					}
				}
			}
		} 
		// The log line is written even when loadSuccess skips the table build.
		window.addOutputLine(df.format(Calendar.getInstance().getTimeInMillis()) + " LoadPolar : Making VMG tables");
		// When loadSuccess is true, vmg, maxVMG and the dip lists are not rebuilt and keep
		// whatever they already hold.
		if (!loadSuccess) {
			vmg = makeVMG(nTWA, nTWS);
			maxVMG = maxVMGTable(vmg);
			if (window.AP) window.addOutputLine(df.format(Calendar.getInstance().getTimeInMillis()) + " LoadPolar : Making VMH tables");
			makeVMHTable();
		}
		window.addOutputLine(df.format(Calendar.getInstance().getTimeInMillis()) + " LoadPolar : Table creation complete");
	}
	
	
	/**
	 * Walks each wind column of the VMG grid in 1-degree steps, from just above max upwind VMG to
	 * max downwind VMG. It looks for points where the speed curve's second difference turns
	 * positive. Each such point is stored as a polarDip, along with the count and a has-dip flag
	 * per column. maxVMG must already be built from the same vmg.
	 */
	private void makeVMHTable() throws ArrayIndexOutOfBoundsException {
		for (int tws=0; tws<vmg.nTWS; tws++) {   // Step through TWS levels
			// Rounds the max-upwind row down to a whole degree and adds one degree. For example,
			// row 437 becomes 440, and row 5 becomes 10, which the max lifts to 30.
			int twaStart = maxVMG.indexUp[tws] / 10;   
			twaStart = Math.max((twaStart * 10) + 10, 30);
			// The scan includes the max downwind row itself, since the loop runs while twa <
			// twaEnd+1.
			int twaEnd = maxVMG.indexDown[tws];
			// The two look-back samples at twaStart-30 and twaStart-20 seed the first and second
			// differences, so twaStart is kept at 30 or more, as in a calm column whose max VMG
			// upwind lies at row 0.
			double bsPD1 = vmg.sPD[twaStart-30][tws];
			double bsPD2 = vmg.sPD[twaStart-20][tws];
			double deltaBS = 0;
			double oldDeltaBS = (bsPD2 - bsPD1);
			double deltaBS2 = 0;
			double oldDeltaBS2 = 0;
			bsPD1 = bsPD2;
			bsPD2 = vmg.sPD[twaStart-10][tws];
			deltaBS = (bsPD2 - bsPD1);
			oldDeltaBS2 = (deltaBS - oldDeltaBS);
			boolean dip1 = false;
			boolean dip2 = false;
			boolean dip = false;
			int dipcnt = 0;
			boolean hasDip = false;
			// The first dip's search window cannot reach upwind of the max-VMG TWA. Later dips are
			// bounded by the previous dip's TWA.
			double prevTWA = maxVMG.twaMaxUp[tws];
			bsPD1 = bsPD2;
			ArrayList<polarDip> pdlist = new ArrayList<polarDip>();
			// Steps of 10 rows are steps of 1 degree in the 0.1-degree grid.
			for (int twa=twaStart; twa<twaEnd+1; twa += 10) {
				bsPD2 = vmg.sPD[twa][tws];
				deltaBS = (bsPD2 - bsPD1);
				deltaBS2 = (deltaBS - oldDeltaBS);
				// A dip is where the second difference changes sign and is now positive. For
				// speeds rising by 0.3, 0.2 and then 0.25, the second differences are -0.1 and
				// then +0.05, so that sample is marked.
				dip1 = (utils.sign(deltaBS2) != utils.sign(oldDeltaBS2));
				dip2 = (deltaBS2 > 0);
				dip = dip1 & dip2; 
				if (dip) {
					polarDip pd = getPolarDipData(twa, tws, prevTWA, dipcnt);
					pdlist.add(pd);
					hasDip = true;
					// The next dip's upwind search limit becomes this dip's TWA in degrees.
					prevTWA = vmg.twa[twa];
					dipcnt++;
				}
				oldDeltaBS = deltaBS;
				oldDeltaBS2 = deltaBS2;
				bsPD1 = bsPD2;
			}
			// The count, flag and list are written for every column, so columns without dips get
			// 0, false and an empty list.
			vmg.nDips[tws] = dipcnt;
			vmg.hasDip[tws] = hasDip;
			vmg.polarDipArray.set(tws,pdlist);
			
		}

	}

		/**
		 * For a dip at vmg row twa, tries every pair of headings: one upwind of the dip by i*0.1
		 * degrees and one downwind by j*0.1 degrees, both within their limits. It keeps the pair
		 * with the highest hopping speed. The result carries the best pair's TWAs in radians,
		 * their polar speeds, the best hopping speed, and the straight-line speed at the dip.
		 */
		private polarDip getPolarDipData(int twa, int tws, double prevTWA, int dipcnt) throws ArrayIndexOutOfBoundsException {

		double maxVMH = 0;
		double boatUpTWA;
		double boatDownTWA;
		double maxVMGUp;
		double maxVMGDown;
		double A;
		double B;
		int twaCnt;
		int twaCntDn;
		FileWriter f = null;
		double currentTWA;
		int twsValue = Integer.MAX_VALUE;   // TWS index for which a CSV dump is written
		double bsUp;
		double bsDown;
		double twaLimit;
		double twaLimitDown;
		double maxUp = 0;
		double maxDown = 0;
		double maxSOGUp = 0;
		double maxSOGDown = 0;
		int upTWA;
		int downTWA; 
		String filename = "";
		polarDip pd = new polarDip();

		try {
			if (tws == twsValue ) {
				filename = "pd_twa_" + twa + "_tws_" + tws + ".csv";
				f = new FileWriter(filename);
				f.write("TWS,TWA,TWA UP,TWA DN,VA,A,VB,B,VMH,SOG,upTWA,downTWA,CTWA,PTWA\n");
			}
			pd = new polarDip();
			pd.tws = vmg.tws_kts[tws];
			maxVMGUp = maxVMG.twaMaxUp[tws];
			maxVMGDown = maxVMG.twaMaxDown[tws];
			currentTWA = vmg.twa[twa];
			pd.twa = currentTWA;
			pd.sogDirect = vmg.sPD[twa][tws];
			// The upwind limit is the nearest of 40 degrees upwind, the previous dip and the
			// max-VMG TWA. The downwind limit is the nearer of 40 degrees downwind and max
			// downwind VMG. For a dip at 100 with previous 70, upwind max 45 and downwind max 150,
			// the limits are 70 and 140, giving roughly 300 upwind and 400 downwind steps.
			twaLimit = Math.max(Math.max(currentTWA - 40, prevTWA), maxVMGUp);
			twaLimitDown = Math.min(currentTWA + 40, maxVMGDown);
			double twaAngle = currentTWA - twaLimit;
			double twaAngleDown = twaLimitDown - currentTWA;
			twaCnt = (int)(twaAngle / 0.1);
			twaCntDn = (int)(twaAngleDown / 0.1);
			double[][] vmh = new double[twaCnt][twaCntDn];
			double[][] twaUp = new double[twaCnt][twaCntDn];
			double[][] twaDown = new double[twaCnt][twaCntDn];

			// Both loops start at 10, so every pair is at least 1 degree away from the dip on each
			// side.
			for (int i=10; i<twaCnt; i++) {    // Step through entries from max VMG no dip to the twa going up
				// Calculate boat twa
				boatUpTWA = currentTWA - (i * 0.1);   //Going to 0.1 degree resolution
				A = (currentTWA - boatUpTWA);
				// Rounds the heading to the nearest grid row, since vmg row k holds TWA k*0.1
				// degrees.
				upTWA =(int)(((boatUpTWA / 0.1) + 0.5));
				for (int j=10; j<twaCntDn; j++) {
					boatDownTWA = currentTWA + (j * 0.1);
					B = (boatDownTWA - currentTWA);
					downTWA =(int)(((boatDownTWA / 0.1) + 0.5));
					twaUp[i][j] = boatUpTWA;
					twaDown[i][j] = boatDownTWA;
					bsUp = vmg.sPD[upTWA][tws];
					bsDown = vmg.sPD[downTWA][tws];
					vmh[i][j] = velocityMadeHopping(bsUp, A, bsDown, B);
					if (tws == twsValue) {
						f.write(String.format("%.6f,", pd.tws) + String.format("%.6f,", currentTWA) + String.format("%.6f,", boatUpTWA) +
						String.format("%.6f,", boatDownTWA) + String.format("%.6f,", bsUp) + String.format("%.6f,", A) +
						String.format("%.6f,", bsDown) + String.format("%.6f,", B) + String.format("%.6f,", vmh[i][j]) + 
						String.format("%.6f",pd.sogDirect) + "," + upTWA + "," + downTWA + "\n");
					}
					// Strict comparison keeps the first best pair. If no pair gives a positive
					// value, every result field stays 0.
					if (vmh[i][j] > maxVMH) {
						maxVMH = vmh[i][j];
						maxUp = boatUpTWA;
						maxDown = boatDownTWA;
						maxSOGUp = bsUp;
						maxSOGDown = bsDown;
					}
				}
			}
			pd.twaUp = Math.toRadians(maxUp);
			pd.twaDown = Math.toRadians(maxDown);
			// angleDif is the dip TWA converted to a bearing against a wind direction of 0.
			pd.angleDif =  utils.twa2Bearing(0, Math.toRadians(currentTWA));
			pd.sogUp = maxSOGUp;
			pd.sogDown = maxSOGDown;
			pd.maxVMH = maxVMH;
			if (tws == twsValue) { 
				f.flush();
				f.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return(pd);
	}

	/**
	 * Computes the hopping speed along cog for a stored dip. A and B are the angles in degrees
	 * between cog and the bearings of the dip's two TWAs under wind direction twd.
	 */
	public double getVelocityMadeHopping(polarDip pd, double cog, double twd) {
		double bearingUp = utils.twa2Bearing(twd, pd.twaUp);
		double A = Math.toDegrees(utils.bearingDiffRadians(cog, bearingUp));
		double bearingDown = utils.twa2Bearing(twd, pd.twaDown);
		double B = Math.toDegrees(utils.bearingDiffRadians(cog, bearingDown));
		return(velocityMadeHopping(pd.sogUp, A, pd.sogDown, B));
	}
	
	/**
	 * Speed made good along the course when alternating legs at Va, A degrees off one side, and at
	 * Vb, B degrees off the other. Leg times are chosen so that cross-track offsets cancel, giving
	 * Va*Vb*sin(A+B) / (Va*sin A + Vb*sin B). For Va = Vb = 10 and A = B = 30, this is
	 * 100*0.866/10 = 8.66, the same as 10*cos 30.
	 */
	public double velocityMadeHopping(double Va, double A, double Vb, double B) {
		double VaVb = Va * Vb;
		// sin B cos A + sin A cos B is sin(A+B).
		double SaCbCbSa = (Math.sin(Math.toRadians(B)) * Math.cos(Math.toRadians(A))) + (Math.sin(Math.toRadians(A)) * Math.cos(Math.toRadians(B)));
		double VbSb = Vb * Math.sin(Math.toRadians(B));
		double VaSa = Va * Math.sin(Math.toRadians(A));
		// With A and B both 0, the expression is 0/0, which gives NaN in double arithmetic.
		return((VaVb * SaCbCbSa) / (VbSb + VaSa));
	}

	/**
	 * Resamples the polar onto rows every 0.1 degree of TWA from 0 and columns every 0.1 knot of
	 * TWS from 0. Each cell also gets VMG = speed*cos(TWA). The column count comes from the number
	 * of TWS points, not the largest TWS: nTWS = 30 gives about 300 columns, from 0 to 29.9 knots.
	 */
	private vmgTAB makeVMG(int nTWA, int nTWS) throws ArrayIndexOutOfBoundsException {
		vmgTAB vmg = new vmgTAB((int)((double)nTWA / 0.1), 
				(int)((double)nTWS / 0.1));  //Interpolate polar to 0.1 degree twa, 0.1 knot tws step
		double icnt = 0;
		double jcnt = 0;
		for (int i=0; i<vmg.nTWA; i++) {
			jcnt = 0;
			vmg.twa[i] =icnt;
			icnt += 0.1;
			for (int j=0; j<vmg.nTWS; j++) {
				vmg.tws_kts[j] = jcnt;
				vmg.tws_ms[j] = jcnt / MS_TO_KTS;
				// Interpolates the coarse polar using degrees and the m/s axis, hence the
				// knot-to-m/s conversion for each column.
				vmg.sPD[i][j] = utils.Interpolate(twa,tws_ms,sPD,vmg.twa[i], vmg.tws_ms[j]);
				// VMG is positive below 90 degrees TWA and negative above, which maxVMGTable
				// relies on to find upwind and downwind extremes.
				vmg.vmg[i][j] = vmg.sPD[i][j] * Math.cos(Math.toRadians(vmg.twa[i]));
				jcnt += 0.1;
			}
		}
		return(vmg);		
	}
	
	/**
	 * For each wind column, finds the row of largest VMG (best upwind), most negative VMG (best
	 * downwind) and highest speed. It stores their TWAs, values and row indexes. All three start
	 * from row 0, where VMG equals speed since cos 0 is 1.
	 */
	private maxVMG maxVMGTable(vmgTAB vmg) {
		int ntws = vmg.nTWS;
		int ntwa = vmg.nTWA;
		double maxUp;
		int twa = 0;
		int tws;
		double maxDown;
		double maxSPD;
		int indexDown= 0;
		int indexUp = 0;
		int indexMaxSPD = 0;
		
		maxVMG vmgMT = new maxVMG(vmg.nTWS);
		for (tws=0; tws<ntws; tws++) {
			twa = 0;
			maxUp = vmg.vmg[twa][tws];
			maxDown = maxUp;
			maxSPD = maxUp;
			indexDown = 0;
			indexUp = 0;
			indexMaxSPD = 0;
			for (twa=0; twa<ntwa; twa++) {
				// Strict comparisons keep the first row on ties.
				if (vmg.vmg[twa][tws] > maxUp) {
					maxUp = vmg.vmg[twa][tws];
					indexUp = twa;
				}
				if (vmg.vmg[twa][tws] < maxDown) {
					maxDown = vmg.vmg[twa][tws]; 
					indexDown = twa;
				}
				if (vmg.sPD[twa][tws] > maxSPD) {
					maxSPD = vmg.sPD[twa][tws];
					indexMaxSPD = twa;
				}
			}
		vmgMT.tws_kts[tws] = vmg.tws_kts[tws];
		vmgMT.tws_ms[tws] = vmg.tws_ms[tws];
		vmgMT.twaMaxDown[tws] = vmg.twa[indexDown];
		vmgMT.vmgMaxDown[tws] = maxDown;
		vmgMT.twaMaxUp[tws] = vmg.twa[indexUp];
		vmgMT.indexUp[tws] = indexUp;
		vmgMT.indexDown[tws] = indexDown;
		vmgMT.vmgMaxUp[tws]= maxUp;
		vmgMT.twaMaxSPD[tws] = vmg.twa[indexMaxSPD];
		vmgMT.maxSPD[tws] = maxSPD;
		}
		return(vmgMT);
	}
			
	
	/**
	 * twa is in radians and either sign, since its absolute value is converted to degrees. tws is
	 * read on the m/s axis.
	 */
	public double getBoatSpeed(double twa, double tws) throws ArrayIndexOutOfBoundsException {
		return (utils.Interpolate(this.twa,tws_ms,sPD, Math.toDegrees(Math.abs(twa)), tws));
	}
	
	/**
	 * Same as getBoatSpeed but takes TWA in degrees.
	 */
	public double getBoatSpeedDegrees(double twa, double tws) throws ArrayIndexOutOfBoundsException {
		return (utils.Interpolate(this.twa,tws_ms,sPD, Math.abs(twa), tws));
	}
	
	/**
	 * Plans the turn from the boat's current TWA to newBearing and returns one or two commands,
	 * each a TWA or course in radians. It first credits recovered efficiency to boat.eff. If
	 * efficiency is already below the threshold, it weighs passing through TWA 0.1 against turning
	 * directly. If the turn changes sides, it compares six routes by estimated distance loss. On
	 * the same side, it may first turn away to shed loss. Some paths set boat.dist_loss and index.
	 */
	public PLCommands perfLoss(serverTime st, currentBoatInfo boat, double newBearing, Initialise init, boolean steerCC, boolean useNow, boolean Feedback, double recFactor, Gui window) throws ArrayIndexOutOfBoundsException {
		
		double currentTargetBS;
		double elapsedTime;
		double recovery;
		double loss;
		double targetPerformanceLoss;
	
		Date servertime = new Date();
		servertime.setTime((long)boat.serverTimeStamp);
        //Time is real time or server time, ideally would parse in current time from ap not to take up too much run time.
		Date now = Calendar.getInstance().getTime();      
		// With useNow false, now equals the server timestamp, so only the recovery-time term
		// counts as elapsed time.
		if (!useNow) {   //Overwrite currrent time
			now.setTime((long)boat.serverTimeStamp);
		}
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		double currentTime = now.getTime();
		double timeStamp = boat.serverTimeStamp;
		currentTargetBS = utils.Interpolate(twa,tws_ms,sPD, Math.abs(Math.toDegrees(boat.twa)), boat.tws);
		// Get time since last performance loss
		elapsedTime = (currentTime - timeStamp) + (init.recoveryTime * 1000 * recFactor); // Time from last performance loss including recovery time
		// For no time difference, recoveryTime 60, recFactor 1 and target speed 10: 60000 ms gives
		// 3*60/(20*1000) = 0.009 of efficiency recovered.
		recovery = 3 * (elapsedTime / 1000.0) / (20 * (currentTargetBS * (100.0))); // Estimate of efficiency recovered
		if (Feedback) {
			window.addOutputLine("****************************  DEBUG COPY START *********************");
			window.addOutputLine("NOW          : " + df.format(now));
			window.addOutputLine("SERVER TIME  : " + df.format(servertime));
			window.addOutputLine("Difference  : " + ((currentTime - timeStamp) / 1000));
			window.addOutputLine("Boat EFF     : " + String.format("%.3f", (boat.eff * 100.0)));
			window.addOutputLine("Elapsed      : " + (elapsedTime / 1000.0));
			window.addOutputLine("RECOVERY     : " + String.format("%.3f",(recovery * 100.0)));
		}
		// Writes the recovered efficiency back into the caller's boat object, capped at 1.0.
		boat.eff = Math.min(1.0, boat.eff + recovery);
		double newTWA =   utils.bearing2twa(boat.twd, newBearing);
		String[] whichMethod = new String[6];    // Modes for tacks and gybes: 0 = no turn, 1 = gybe to 179.99 then new TWA, 2 = turn to 0.1 then new TWA, 3-5 = target BS TWAs then new TWA
		String[] perfLoss = new String[6];
		PLCommands PL = new PLCommands(2);
		// The pause after the first command, in milliseconds.
		PL.DCsleepTime[0] = (long)(init.recoveryTime * 1000 * recFactor);
		PL.numCommands = 1;
		boolean gybe = false;
		double[] dl = new double[6];
		// Default plan is a single direct command, either a course or a TWA depending on steerCC.
		// The later branches overwrite or extend it.
		if (steerCC) {
			PL.command[0] = "cc"; //command 
			PL.value[0] = newBearing; //value
		} else {
			PL.command[0] = "twa"; //command 
			PL.value[0] = utils.bearing2twa(boat.twd, newBearing); //value			
		}
		PL.delay[0] = 0; //delay
		PL.numCommands = 1;
		if (Feedback) {
			window.addOutputLine("New Bearing : " + String.format("%.3f",Math.toDegrees(newBearing)));	
			window.addOutputLine("New TWA : " + String.format("%.3f",Math.toDegrees(newTWA)));			
			window.addOutputLine("Boat COG : " + String.format("%.3f",Math.toDegrees(boat.cog)));
			window.addOutputLine("Boat TWA : " + String.format("%.3f", Math.toDegrees(boat.twa)));
			window.addOutputLine("Boat TWD : " + String.format("%.3f", Math.toDegrees(boat.twd)));
			window.addOutputLine("Boat TWS : " + String.format("%.3f", boat.tws * MS_TO_KTS));
			window.addOutputLine("Boat PL  : " + String.format("%.3f", (boat.eff * 100.0)));
		}
		currentTargetBS = utils.Interpolate(twa,tws_ms,sPD, Math.toDegrees(Math.abs(newTWA)), boat.tws);
		// This estimate uses the new TWA's speed and different scaling. For recoveryTime 60,
		// recFactor 1 and speed 10, it gives 0.18/200 = 0.0009, so the target is threshold minus
		// 0.0009.
		recovery = (3 * init.recoveryTime * recFactor / 1000.0) / (20 * currentTargetBS); 
		targetPerformanceLoss = init.performanceLossThreshold - recovery;
		if (boat.eff < targetPerformanceLoss) {  //Efficiency already below threshold
			double bs = utils.Interpolate(twa,tws_ms,sPD, Math.toDegrees(Math.abs(newTWA)), boat.tws); //Target average speed
			double bs0 = utils.Interpolate(twa,tws_ms,sPD, 0.1, boat.tws);                             //Boat speed at TWA 0.1
			double pL0 = 1 - boat.eff;                                                                  // Current perf loss   (not optimising here)
			// Turning-loss estimate is the angle swept in radians over 25. For a new TWA of 45
			// degrees, (0.785 - 0.0017)/25 is about 0.031.
			loss = Math.abs((Math.toRadians(0.1) - Math.abs(newTWA)) / 25.0);                           // Perf loss if turning to 0.1 first then TWA
			double pl0total = loss;
			// Hours spent recovering at TWA 0.1, times the speed deficit against the new TWA,
			// scaled by current efficiency. For 60 s this is (1/60)*(bs - bs0)*(1 - pL0).
			double d1 = ((init.recoveryTime * recFactor) / 3600.0) * (bs - bs0) * (1.0 - pL0);          // Distance lost sailing at TWA 0.1 while recovering
			double d2 = (Math.pow((bs * pl0total),2) / 10.8);                                           // Turn from 0.1 to new TWA
			double d3 = (Math.pow((bs * pL0),2) / 10.8);												// Distance loss doing nothing
			double do0 = d1 + d2;
			if (Feedback) {
				window.addOutputLine("Performance Loss : " + String.format("%.3f",(boat.eff * 100.0)) + " below threshold.");
				window.addOutputLine("Distance Loss is : " + String.format("%.3f",(d3)) + " PL : " + String.format("%.3f",((pL0) * 100.0)));
				window.addOutputLine("Distance Loss with TWA 0.1 is : " + String.format("%.3f",(do0)) + " PL : " + String.format("%.3f",(pl0total * 100.0)));
			}
			// When the detour is cheaper, the first command becomes TWA 0.1 degree on one side and
			// the final heading moves to the second command. Otherwise the single direct command
			// is returned.
			if (do0 < d3) {    //Turning to 0.1 is cheaper
				// Prepend a turn to 0.1 since this produces least distance loss
				if (utils.sign(newTWA) != utils.sign(boat.twa)) {   //Boat will turn to 0.1 TWA then perform new command in current direction
					PL.value[0] = (Math.toRadians(0.1) * (-utils.sign(boat.twa))); //value
				} else {
					PL.value[0] = (Math.toRadians(0.1) * utils.sign(boat.twa)); //value					
				}
				PL.command[0] = "twa"; //command 
				PL.delay[0] = 0;  //delay
				PL.numCommands = 2;
				if (steerCC) {
					PL.command[1] = "cc"; //command 
					PL.value[1] = newBearing; //value
				} else {
					PL.command[1] = "twa"; //command 
					PL.value[1] = utils.bearing2twa(boat.twd, newBearing); //value			
				}
				PL.delay[1] = 0;  //delay
			}
			return(PL);
		}
		// A sign change in TWA means crossing the wind, by tack or gybe. If exit speed is not
		// above targetBS, this branch adds nothing and the single direct command is returned.
		if (utils.sign(newTWA) != utils.sign(boat.twa)) {   // Entering cone, tack or gybe required so find cheapest tack or gybe
			double bs = utils.Interpolate(twa,tws_ms,sPD, Math.toDegrees(Math.abs(newTWA)), boat.tws); //Target exit BS
			// For eff 0.98 and target 0.93, this is 0.05*200 = 10 plus extraSpeed.
			double targetBS = ((boat.eff - targetPerformanceLoss)) * 200.0 + init.extraSpeed;
			if (Feedback) {
				window.addOutputLine("Checkin performance loss options for tack or gybe from TWA " + String.format("%.3f",Math.toDegrees(boat.twa)) + " to " + String.format("%.3f",Math.toDegrees(newTWA)));
				window.addOutputLine("Tack / Gybe exit boat speed is : " + String.format("%.3f",bs));
				window.addOutputLine("New TWA : " + String.format("%.3f",Math.toDegrees(newTWA)));
				window.addOutputLine("Boat TWS : " + String.format("%.3f", boat.tws * MS_TO_KTS));
				window.addOutputLine("Boat PL  : " + String.format("%.3f", (boat.eff * 100.0)));
				window.addOutputLine("Performance loss modified target exit boat speed " + String.format("%.3f",targetBS));
			}
			if (bs > targetBS) { // Turn through new TWA to previous TWA (GYBE or TACK) then at new TWA
				// A new TWA beyond 90 degrees marks the turn as a gybe, which enables the 179.99
				// route and relaxes the target-TWA filter below.
				if (Math.abs(newTWA) > Math.toRadians(90.0)) {   //Only ever true for gybes.
					//So time to consider letting  the boat drift to speed then turn
					gybe = true;
					// For a 0.05 margin, 0.05*25 = 1.25 rad, about 71.6 degrees.
					double requiredAngle = ((boat.eff - targetPerformanceLoss)) * 25;   //Required angle turn in radians to remove enough PL 
					if (Feedback) {
						window.addOutputLine("*********** Checking TURN only logic for GYBE ***********");
						window.addOutputLine("Remaining PL to hit 93% : " + String.format("%.3f",(boat.eff - targetPerformanceLoss)));
						window.addOutputLine("Required angle turn to loose " + String.format("%.3f",(boat.eff - targetPerformanceLoss)) + " PL  is : "  + String.format("%.3f", Math.toDegrees(requiredAngle)));
					}
					// Let's turn through required angle (or just to 179.99 or newTWA, whichever came first.
					// Only consider this turn mode if boat has sufficient room before crossing new TWA or no gybing 
					if ((Math.toRadians(179.99) - Math.abs(boat.twa)) > requiredAngle) {   //new TWA in different sector which could occur during drift
						if (Feedback) {
							window.addOutputLine("PL Model : Using turn through " + String.format("%.3f", Math.toDegrees(requiredAngle)) + " degrees");
							window.addOutputLine("Boat TWA : " + String.format("%.3f", Math.toDegrees(boat.twa)));
						}
						PL.command[0] = "twa"; //command 
						// The first command bears away further on the current side by
						// requiredAngle, then the second command goes to the final heading.
						PL.value[0] = utils.sign(boat.twa) * (Math.abs(boat.twa) + requiredAngle); //value
						if (steerCC) {
							PL.command[1] = "cc"; //command 
							PL.value[1] = newBearing; //value
						} else {
							PL.command[1] = "twa"; //command 
							PL.value[1] = utils.bearing2twa(boat.twd, newBearing); //value			
						}
						PL.delay[0] = 0;  //delay
						PL.delay[1] = 0;  //delay
						if (Feedback) {
							window.addOutputLine("Boat TWA[0] : " + String.format("%.3f", Math.toDegrees(PL.value[0])));
							window.addOutputLine("Boat TWA[1] : " + String.format("%.3f", Math.toDegrees(newTWA)));
							window.addOutputLine("Boat CC[1] : " + String.format("%.3f", Math.toDegrees(newBearing)));
						}
						PL.numCommands = 2;
						return(PL);
					}
				}
				// Each route's loss adds speed/200 to the current loss 1 - eff. The distance-loss
				// proxy is (bs*loss)^2/10.8.
				double pLdn = 1 - boat.eff + (bs / 200);
				double doNothing = (Math.pow((bs * pLdn),2) / 10.8);
				perfLoss[0] = String.format("%.3f", ((1.0 - pLdn) * 100.0));
				double bs179 = utils.Interpolate(twa,tws_ms,sPD, 179.99, boat.tws);
				double pL179 = 1 - boat.eff + (bs179 / 200);
				recovery = ((3 * init.recoveryTime * recFactor) / (20 * (bs179 * (1 - pL179) * 100.0)));
				double loss0;
				// The extra turning loss is added only when the loss left after recovery is below
				// 0.07.
				if (pL179 - recovery < 0.07) {
					loss0 = (Math.toRadians(179.99) - Math.abs(newTWA)) / 25;
				} else {
					loss0 = 0;
				}
				double pl179total = pL179 - recovery + loss0;
				double d1 = ((init.recoveryTime * recFactor) / 3600.0) * (bs - bs179) * (1.0 - pL179);
				double d2 = (Math.pow((bs * pl179total),2) / 10.8);
				double do179;
				if (gybe) {
					do179 = d1 + d2;
					if (Feedback) {
						window.addOutputLine("*********** Checking GYBE to 179.99 then to " + String.format("%.3f",Math.toDegrees(newTWA)) + " **********");
						window.addOutputLine("Boat TWA : " + String.format("%.3f", Math.toDegrees(boat.twa)));
						window.addOutputLine("Boat TWS : " + String.format("%.3f", boat.tws * MS_TO_KTS));
						window.addOutputLine("Boat PL  : " + String.format("%.3f", (boat.eff * 100.0)));
						window.addOutputLine("Exit boat speed : " + String.format("%.3f",bs));
						window.addOutputLine("Distance Loss is : " + String.format("%.3f",(do179)) + " PL : " + String.format("%.3f", ((1.0 - (pl179total)) * 100.0)));
					}
					perfLoss[1] = String.format("%.3f", ((1.0 - (pl179total)) * 100.0));
				} else {
					perfLoss[1] = "not used";
					// 9999 keeps this route from being the minimum when it does not apply.
					do179 = 9999;    //Set very high for this one if the case
				}
				double bs0 = utils.Interpolate(twa,tws_ms,sPD, 0.1, boat.tws);
				double pL0 = 1 - boat.eff + (bs0 / 200);
				loss = Math.abs(((Math.toRadians(0.1) - Math.abs(newTWA)) / 25.0));
				double pl0total = pL0 + loss;
				d1 = ((init.recoveryTime * recFactor) / 3600.0) * (bs - bs0) * (1.0 - pL0);
				d2 = (Math.pow((bs * pl0total),2) / 10.8);
				double do0 = d1 + d2;
				if (Feedback) {
					window.addOutputLine("*********** Checking GYBE/TACK to 0.1 then to " + String.format("%.3f",Math.toDegrees(newTWA)) + " **********");
					window.addOutputLine("Boat TWA : " + String.format("%.3f", Math.toDegrees(boat.twa)));
					window.addOutputLine("Boat TWS : " + String.format("%.3f", boat.tws * MS_TO_KTS));
					window.addOutputLine("Boat PL  : " + String.format("%.3f", (boat.eff * 100.0)));
					window.addOutputLine("Exit boat Speed : " + String.format("%.3f",bs));
					window.addOutputLine("Distance Loss is : " + String.format("%.3f",(do0)) + " PL : " + String.format("%.3f", ((1.0 - (pl0total)) * 100.0)));
				}
				perfLoss[2] = String.format("%.3f", ((1.0 - (pl0total)) * 100.0));
				// Now check 3 performance loss target TWAs. Take lowest value if exists.
				double twa0 = utils.Interpolate(this.bs,tws_ms,twa_0, targetBS, boat.tws);			
				boolean usetwa0 = true;
				boolean usetwa1 = true;
				boolean usetwa2 = true;		
				if (twa0 > 179.99) usetwa0 = false;
				double twa1 = utils.Interpolate(this.bs,tws_ms,twa_1, targetBS, boat.tws);
				if (twa1 > 179.99) usetwa1 = false;
				double twa2 = utils.Interpolate(this.bs,tws_ms,twa_2, targetBS, boat.tws);
				if (twa2 > 179.9) usetwa2 = false;
				if (Feedback) window.addOutputLine(" twa0 : " + String.format("%.4f",twa0) + " twa1 : " + String.format("%.4f",twa1) + " twa2 : " + String.format("%.4f",twa2));
				perfLoss[5] = "not used";
				perfLoss[4] = "not used";
				perfLoss[3] = "not used";
				// Target TWA 0
				double twa0bs = 0.0;     // TWA 0 boat speed
				double twa0recovery = 0.0;  
				double twa0loss = 0.0;
				double twa0pLtotal = 0.0;
				double twa0pL = 0.0;
				double dotwa0;
				if (usetwa0) {
					twa0bs = utils.Interpolate(twa,tws_ms,sPD, twa0, boat.tws);
					twa0pL = 1 - boat.eff + (twa0bs / 200);
					twa0recovery = ((3 * init.recoveryTime * recFactor) / (20 * (twa0bs * (1 - twa0pL) * 100.0)));
					if (-twa0recovery + twa0pL < 0.07) {
						twa0loss = Math.abs(Math.toRadians(twa0) - Math.abs(newTWA)) / 25;
					} else {
						twa0loss = 0;
					}
					twa0pLtotal = twa0pL - twa0recovery + twa0loss;
					d1 = ((init.recoveryTime * recFactor) / 3600.0) * (bs - twa0bs) * (1.0 - twa0pL);
					d2 = (Math.pow((bs * twa0pLtotal),2) / 10.8);
					dotwa0 = d1 + d2;
					// When tacking, a target TWA wider than the new TWA is excluded with 9999.
					if (!gybe & (Math.toRadians(twa0) > Math.abs(newTWA))) {   //Relevant when new twa is close to target boat speed
						dotwa0 = 9999;
					}
					if (Feedback) {
						window.addOutputLine("*********** Checking target BS (TWA[0]) to " + String.format("%.3f", twa0) + " then to " + String.format("%.3f",Math.toDegrees(newTWA)) + " **********");
						window.addOutputLine("Boat TWA : " + String.format("%.3f", Math.toDegrees(boat.twa)));
						window.addOutputLine("Boat TWS : " + String.format("%.3f", boat.tws * MS_TO_KTS));
						window.addOutputLine("Boat PL  : " + String.format("%.3f", (boat.eff * 100.0)));
						window.addOutputLine("Target boat speed : " + String.format("%.3f",(twa0bs)));
						window.addOutputLine("Exit boat speed : " + String.format("%.3f",bs));
						window.addOutputLine("Distance Loss is : " + String.format("%.3f",(dotwa0)) + " PL : " + String.format("%.3f", ((1.0 - (twa0pLtotal)) * 100.0)));
					}
					perfLoss[3] = String.format("%.3f", ((1.0 - (twa0pLtotal)) * 100.0));
				} else {
						dotwa0 = 9999;    //Set very high for this one if the case
				}
				double twa1bs = 0.0;     // TWA 1 boat speed
				double twa1recovery = 0.0;  
				double twa1loss = 0.0;
				double twa1pLtotal = 0.0;
				double twa1pL = 0.0;
				// Target TWA 1
				double dotwa1;
				if (usetwa1) {
					twa1bs = utils.Interpolate(twa,tws_ms,sPD, twa1, boat.tws);
					twa1pL = 1 - boat.eff + (twa1bs / 200);
					twa1recovery = ((3 * init.recoveryTime * recFactor) / (20 * (twa1bs * (1 - twa1pL) * 100.0)));
					if (-twa1recovery + twa1pL < 0.07) {
						twa1loss = Math.abs(Math.toRadians(twa1) - Math.abs(newTWA)) / 25;
					} else {
						twa1loss = 0;
					}
					twa1pLtotal = twa1pL - twa1recovery + twa1loss;
					d1 = ((init.recoveryTime * recFactor) / 3600.0) * (bs - twa1bs) * (1.0 - twa1pL);
					d2 = (Math.pow((bs * twa1pLtotal),2) / 10.8);
					dotwa1 = d1 + d2;
					if (!gybe & (Math.toRadians(twa1) > Math.abs(newTWA))) {
						dotwa1 = 9999;
					}
					if (Feedback) {
						window.addOutputLine("*********** Checking target BS (TWA[1]) to " + String.format("%.3f", twa1) + " then to " + String.format("%.3f",Math.toDegrees(newTWA)) + " **********");
						window.addOutputLine("Boat TWA : " + String.format("%.3f", Math.toDegrees(boat.twa)));
						window.addOutputLine("Boat TWS : " + String.format("%.3f", boat.tws * MS_TO_KTS));
						window.addOutputLine("Boat PL  : " + String.format("%.3f", (boat.eff * 100.0)));
						window.addOutputLine("Target boat speed : " + String.format("%.3f",(twa1bs)));
						window.addOutputLine("Exit boat speed : " + String.format("%.3f",bs));
						window.addOutputLine("Distance Loss is : " + String.format("%.3f",(dotwa1)) + " PL : " + String.format("%.3f", ((1.0 - (twa1pLtotal)) * 100.0)));
					}
					perfLoss[4] = String.format("%.3f", ((1.0 - (twa1pLtotal)) * 100.0));
				} else {
					dotwa1 = 9999;    //Set very high for this one if the case
				}
				double twa2bs = 0.0;     // TWA 2 boat speed
				double twa2recovery = 0.0;  
				double twa2loss = 0.0;
				double twa2pLtotal = 0.0;
				double twa2pL = 0.0;
				double dotwa2;
				if (usetwa2) {
					twa2bs = utils.Interpolate(twa,tws_ms,sPD, twa2, boat.tws);
					twa2pL = 1 - boat.eff + (twa2bs / 200);
					twa2recovery = ((3 * init.recoveryTime * recFactor) / (20 * (twa2bs * (1 - twa2pL) * 100.0)));
					if (-twa2recovery + twa2pL < 0.07) {
						twa2loss = Math.abs(Math.toRadians(twa2) - Math.abs(newTWA)) / 25;
					} else {
						twa2loss = 0;
					}
					twa2pLtotal = twa2pL - twa2recovery + twa2loss;
					d1 = ((init.recoveryTime * recFactor) / 3600.0) * (bs - twa2bs) * (1.0 - twa2pL);
					d2 = (Math.pow((bs * twa2pLtotal),2) / 10.8);
					dotwa2 = d1 + d2;
					if (!gybe & (Math.toRadians(twa2) > Math.abs(newTWA))) {
						dotwa2 = 9999;
					}
					if (Feedback) {
						window.addOutputLine("*********** Checking target BS (TWA[2]) to " + String.format("%.3f", twa2) + " then to " + String.format("%.3f",Math.toDegrees(newTWA)) + " **********");
						window.addOutputLine("Boat TWA : " + String.format("%.3f", Math.toDegrees(boat.twa)));
						window.addOutputLine("Boat TWS : " + String.format("%.3f", boat.tws * MS_TO_KTS));
						window.addOutputLine("Boat PL  : " + String.format("%.3f", (boat.eff * 100.0)));
						window.addOutputLine("Target boat speed : " + String.format("%.3f",(twa2bs)));
						window.addOutputLine("Exit boat speed : " + String.format("%.3f",bs));
						window.addOutputLine("Distance Loss is : " + String.format("%.3f",(dotwa2)) + " PL : " + String.format("%.3f", ((1.0 - (twa2pLtotal)) * 100.0)));
					}
					perfLoss[5] = String.format("%.3f", ((1.0 - (twa2pLtotal)) * 100.0));
				} else {
					dotwa2 = 9999;
				}
				// Which option is best?
				dl[0] = doNothing;
				dl[1] = do179;
				dl[2] = do0;
				dl[3] = dotwa0;
				dl[4] = dotwa1;
				dl[5] = dotwa2;
				whichMethod[0] = "Do Nothing       ";
				whichMethod[1] = "GYBE to 179.99   ";
				whichMethod[2] = "TACK/GYBE to 0.1 ";
				whichMethod[3] = "Target BS TWA[0] ";  
				whichMethod[4] = "Target BS TWA[1] ";
				whichMethod[5] = "Target BS TWA[2] ";
				// index becomes the option with the smallest distance loss among the six entries.
				index = utils.minVal(dl, 6);
				if (Feedback) {
					for (int i=0; i<dl.length; i++) {
						window.addOutputLine(whichMethod[i] + "[" + i + "] distance loss : " + String.format("%.4f", dl[i]) + " performance loss : " + perfLoss[i]);
					}
				}
				PL.command[0] = "twa"; //command 
				PL.value[0] = newTWA;  // Hold entry in TWA for now
				if (steerCC) {
					PL.command[1] = "cc"; //command 
					PL.value[1] = newBearing; //value
				} else {
					PL.command[1] = "twa"; //command 
					PL.value[1] = utils.bearing2twa(boat.twd, newBearing); //value			
				}
				PL.delay[0] = 0;  //delay
				PL.delay[1] = 0;  //delay
				PL.numCommands = 2;
				// When a target-speed route wins, the choice among the usable target TWAs is
				// remade by closeness to the new TWA in degrees, not by distance loss.
				if (index > 2) {   // A target BS TWA is best, so pick the usable one closest to the new TWA
					double[] twalist = new double[3];
					int numval = 3;
					twalist[0] = Math.abs(Math.abs(twa0) - Math.abs(Math.toDegrees(newTWA)));
					twalist[1] = Math.abs(Math.abs(twa1) - Math.abs(Math.toDegrees(newTWA)));
					twalist[2] = Math.abs(Math.abs(twa2) - Math.abs(Math.toDegrees(newTWA)));
					int index2 = 0;
					// When twa1 is unusable its slot takes twa2's distance, so an index2 of 1 then
					// means twa2 and maps to index 5.
					if (!usetwa1) {
						if (usetwa2) {
							twalist[1] = twalist[2];
							numval = 2;
						} else {
							numval = 1;
						}
					} else {
						if (usetwa2) {
							numval = 3;
						} else {
							numval = 2;
						}
					}
					index2 = utils.minVal(twalist, numval);    //which TWA of three tested is closest to the new TWA
					if (!usetwa1 & index2 == 1) index2 = 2;	// slot 1 then holds twa2
					index = 3 + index2;             // Adjust index for whichever TWAn best
				}
				if (Feedback) {
					window.addOutputLine("Using " + whichMethod[index] + "[" + index  + "] distance loss : " + String.format("%.3f",dl[index]) + " performance loss : " + perfLoss[index]);
				}
				//Populate distance TWA loss with this information
				boat.dist_loss = dl[index];
				// Cases 1 to 5 replace only the first command's TWA, placing it on the new TWA's
				// side. Case 0 returns to a single direct command.
				switch (index) {
				case 0: // Do nothing
					if (steerCC) {
						PL.command[0] = "cc"; //command 
						PL.value[0] = newBearing; //value
					} else {
						PL.command[0] = "twa"; //command 
						PL.value[0] = utils.bearing2twa(boat.twd, newBearing); //value			
					}
					PL.delay[1] = 0;
					PL.numCommands = 1;
					break;
				case 1: // Turn through 179.99 then to new TWA
					PL.value[0] = (Math.toRadians(179.99) * utils.sign(newTWA)); //value
					break;
				case 2: // Turn through 0.1 then to new TWA
					PL.value[0] = (Math.toRadians(0.1) * utils.sign(newTWA)); //value
					break;
				case 3: // Gybe/tack to twa0 and at TWA0 to new TWA
					PL.value[0] = (Math.toRadians(twa0) * utils.sign(newTWA)); //value
					break;
				case 4: // Gybe/tack to twa1 and at TWA1 to new TWA
					PL.value[0] = (Math.toRadians(twa1) * utils.sign(newTWA)); //value
					break;
				case 5: // Gybe/tack to twa2 and at TWA2 to new TWA
					PL.value[0] = (Math.toRadians(twa2) * utils.sign(newTWA)); //value
					break;
				}
			}
		} else {     // Same sector seek boat speed level for recovery from there
			// Same side of the wind: the turn's loss is the TWA change in radians over 25, and pL
			// is the efficiency left after it.
			double bs = utils.Interpolate(twa,tws_ms,sPD, Math.toDegrees(Math.abs(newTWA)), boat.tws);
			loss = Math.abs((Math.abs(boat.twa) - Math.abs(newTWA)))/ 25.0;     // Loss for tack through new angle if easier
			double pL = boat.eff - loss;  //Estimated performance loss value entering at new TWA
			double targetLoss = 0;
			double targetAngle = 0;
			double targetBearing = 0;
			int clockwise = 1;
			// clockwise is -1 when the TWA increases, so the bearing offset below is subtracted.
			if (boat.twa < newTWA) {    // Heading clockwise through angle 
				clockwise = -1;
			}
			if (steerCC) {
				PL.command[0] = "cc"; //command 
				PL.value[0] = newBearing; //value
			} else {
				PL.command[0] = "twa"; //command 
				PL.value[0] = utils.bearing2twa(boat.twd, newBearing); //value			
			}
			PL.numCommands = 1;
			// Same recovery formula as above, recomputed with the new TWA's speed.
			recovery = ((3 * init.recoveryTime * recFactor) / 1000.0) / (20 * bs);
			targetPerformanceLoss = init.performanceLossThreshold - recovery;
			if (pL < targetPerformanceLoss) {  // turning through new TWA will result in too much loss. Turn, sail to empty then over target angle
				targetLoss = boat.eff - targetPerformanceLoss;
				targetAngle = 25.0 * targetLoss;
				// The offset is 25 times the efficiency margin, in radians. Java's % keeps the
				// sign of its left operand, so the result lies in (-2*pi, 2*pi). For cog 1.0, a
				// margin of 0.02 and clockwise 1, the bearing is 1.5.
				targetBearing = (boat.cog + (clockwise * targetAngle)) % (Math.PI * 2.0);    //New bearing to turn to
				// This first step is always a course command, whatever steerCC says.
				PL.command[0] = "cc"; //command 
				PL.value[0] = targetBearing; //value  //First move to targetBearing
				PL.delay[0] = 0; //delay
				PL.delay[1] = 0; //delay
				PL.numCommands = 2;
				if (steerCC) {
					PL.command[1] = "cc"; //command 
					PL.value[1] = newBearing; //value         // once empty turn target bearing
				} else {
					PL.command[1] = "twa"; //command 
					PL.value[1] = utils.bearing2twa(boat.twd, newBearing); //value			
				}
				// Distance-loss proxy for shedding the margin targetLoss at the new TWA's speed.
				boat.dist_loss = (Math.pow((bs * targetLoss),2) / 10.8);
				if (Feedback) {
					window.addOutputLine("*********** Checking turn through " + String.format("%.3f",Math.toDegrees(targetAngle)) + " then to TWA " + String.format("%.3f",Math.toDegrees(newTWA))+ " **********");
					window.addOutputLine("Boat TWA : " + String.format("%.3f", Math.toDegrees(boat.twa)));
					window.addOutputLine("Boat TWS : " + String.format("%.3f", boat.tws * MS_TO_KTS));
					window.addOutputLine("Boat PL  : " + String.format("%.3f", (boat.eff * 100.0)));
					window.addOutputLine("Distance Loss is : " + String.format("%.3f",(boat.dist_loss)) + " PL : " + String.format("%.3f", ((1.0 - (targetLoss)) * 100.0)));
				}
			}
		}
		return(PL);
	}
	
	
	/**
	 * Interpolates a per-wind TWA in degrees on the m/s axis. up = 1 gives max upwind VMG, 0 max
	 * downwind VMG, and 2 max speed. Any other value returns 0.
	 */
	public double getMaxVMG(double tws, int up) throws ArrayIndexOutOfBoundsException {
		double maxVMGtwa = 0;
		if (up == 1) {
			maxVMGtwa = utils.InterpLinear(maxVMG.tws_ms, maxVMG.twaMaxUp, tws);
		}
		if (up == 0) {
			maxVMGtwa = utils.InterpLinear(maxVMG.tws_ms, maxVMG.twaMaxDown, tws);
		}
		if (up == 2) {
			maxVMGtwa = utils.InterpLinear(maxVMG.tws_ms, maxVMG.twaMaxSPD, tws);
		}
		return(maxVMGtwa);
	}
	
	/**
	 * Same lookup as getMaxVMG with up = 2.
	 */
	public double getTwaMaxSPD(double tws) throws ArrayIndexOutOfBoundsException {
		double maxSPDtwa = utils.InterpLinear(maxVMG.tws_ms, maxVMG.twaMaxSPD, tws);
		return(maxSPDtwa);
	}
	
	/**
	 * Interpolated top speed for the given wind on the m/s axis.
	 */
	public double getSPDMaxSPD(double tws) throws ArrayIndexOutOfBoundsException {
		double maxSPD = utils.InterpLinear(maxVMG.tws_ms, maxVMG.maxSPD, tws);
		return(maxSPD);
	}
	
	/**
	 * Truncates tws times 10 to a column of the 0.1-knot grid, so 12.37 reads column 123 (12.3
	 * knots). An index outside the list throws IndexOutOfBoundsException from ArrayList.get.
	 */
	public ArrayList<polarDip> getPolarDips(double tws) {
		int twsIndex = (int)(tws * 10);
		return(vmg.polarDipArray.get(twsIndex));		
	}
	
}
