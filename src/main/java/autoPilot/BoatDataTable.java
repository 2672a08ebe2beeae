package autoPilot;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * The Class BoatDataTable.
 * Class to generate (and update) a table of the AIS data
 */
public class BoatDataTable extends JPanel {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 7281359868439008600L;

	/** The debug. */
	private boolean DEBUG = true;

	/** The table. */
	public JTable table, diffTable;

	/** The frame. */
	public JFrame frame;

	/** The model. */
	public DefaultTableModel model, diffModel;

	/**
	 * Array containing maximum column width for GUI display.
	 */
	int[] colWidths;

	/** The tf. */
	DateFormat tf = new SimpleDateFormat("HH:mm:ss");

	/** The column names. */
	Object[] columnNames = { "  Name  ", "Posn", "DBL", "SOG", "COG", "TWS","TWA", "TWD", "VMG", "VMC", "Target", "DTT","DTG", "LAT", "LON" };

	/**
	 * Instantiates a new boat data table.
	 *
	 * @param boatList the boat list
	 */
	public BoatDataTable(ArrayList<currentBoatInfo> boatList) {
		// Two rows, one column: the data table sits above the difference table.
		super(new GridLayout(2, 0));
		Calendar.getInstance().getTime();

		table = new JTable(new DefaultTableModel(columnNames, 0));
		diffTable = new JTable(new DefaultTableModel(columnNames, 0));
		model = (DefaultTableModel) table.getModel();
		diffModel = (DefaultTableModel) diffTable.getModel();

		// Filling the models also sets colWidths, which setColumnWidths reads below; it must run
		// first or colWidths is null.
		fillDataModel(boatList);
		fillDiffModel(boatList);

		// The tables are rebuilt on the same models, so the earlier JTables are discarded, and the
		// later widths and sorters apply only to these.
		table = new JTable(model);
		diffTable = new JTable(diffModel);
		table.setPreferredScrollableViewportSize(new Dimension(1200, 300));
		table.setFillsViewportHeight(true);
		diffTable.setPreferredScrollableViewportSize(new Dimension(1200, 300));
		diffTable.setFillsViewportHeight(true);

		// Set fixed column widths
		setColumnWidths();

		// Create a scroll pane and add the table to it.
		JScrollPane scrollPane = new JScrollPane(table);
		JScrollPane scrollDiffPane = new JScrollPane(diffTable);

		// Add scroll pane to the panel, stacking them vertically.
		add(scrollPane);
		add(scrollDiffPane);

		// Sort the table when a column header is clicked
		table.setAutoCreateRowSorter(true);
		diffTable.setAutoCreateRowSorter(true);

	}

	/**
	 * Set the preferred column widths to the maximum data width.
	 */
	private void setColumnWidths() {
		int colCount = table.getColumnCount();
		for (int i = 0; i < colCount; i++) {
			// colWidths holds whatever the last fill computed, here the difference table's widths,
			// and it is applied to both tables.
			table.getColumnModel().getColumn(i).setPreferredWidth(colWidths[i]);
			diffTable.getColumnModel().getColumn(i)
					.setPreferredWidth(colWidths[i]);
		}
	}

	/**
	 * Fill data model.
	 *
	 * @param boatList the boat list
	 */
	public void fillDataModel(ArrayList<currentBoatInfo> boatList) {
		model.setRowCount(0);
		int rowCount = boatList.size();
		int colCount = table.getColumnCount();
		Font font = table.getFont();

		// Widths are recomputed on every fill but only applied to the columns in the constructor.
		colWidths = new int[colCount];
		for (int i = 0; i < colCount; i++) {
			colWidths[i] = 0;
		}

		for (int i = 0; i < rowCount; i++) {
			currentBoatInfo boat = boatList.get(i);
			// The model row and colData must list the same fields in the same order as
			// columnNames, 15 entries; angles are stored in radians and shown in degrees, and wind
			// speed is converted from m/s to knots.
			model.addRow(new Object[] { boat.boatName,String.format("%03d",Integer.parseInt(boat.ranking)),String.format("%.3f",boat.dbl),String.format("%.3f",boat.sog),String.format("%.3f",Math.toDegrees(boat.cog)),String.format("%.3f",boat.tws*distance.MS_TO_KTS),String.format("%.3f",Math.toDegrees(boat.twa)),String.format("%.3f",Math.toDegrees(boat.twd)),String.format("%.3f",boat.vmg),String.format("%.3f",boat.vmc), boat.target, String.format("%.3f",boat.dtt),String.format("%.3f",boat.dtg),String.format("%.4f",boat.lat),String.format("%.4f",boat.lon) });
			String[] colData = new String[] { boat.boatName,String.format("%03d",Integer.parseInt(boat.ranking)),String.format("%.3f",boat.dbl),String.format("%.3f",boat.sog),String.format("%.3f",Math.toDegrees(boat.cog)),String.format("%.3f",boat.tws*distance.MS_TO_KTS),String.format("%.3f",Math.toDegrees(boat.twa)),String.format("%.3f",Math.toDegrees(boat.twd)),String.format("%.3f",boat.vmg),String.format("%.3f",boat.vmc), boat.target, String.format("%.3f",boat.dtt),String.format("%.3f",boat.dtg),String.format("%.4f",boat.lat),String.format("%.4f",boat.lon) };
			for (int j = 0; j < colCount; j++) {
				// Get the width of the string
				int width = getFontMetrics(font).stringWidth(colData[j]);
				colWidths[j] = Math.max(colWidths[j], width);
			}
		}
	}

	/**
	 * Fill difference model.
	 *
	 * @param boatList the boat list
	 */
	public void fillDiffModel(ArrayList<currentBoatInfo> boatList) {
		diffModel.setRowCount(0);
		int rowCount = boatList.size();
		int colCount = diffTable.getColumnCount();
		Font font = diffTable.getFont();

		// An empty list leaves the table empty and colWidths unchanged from the data fill.
		if (boatList.size() < 1) {return; }// protection during running
		// On a fill, the reference boat is always the first in the list, the leader after sorting.
		currentBoatInfo selectedBoat = boatList.get(0);

		colWidths = new int[colCount];
		for (int i = 0; i < colCount; i++) {
			colWidths[i] = 0;
		}

		for (int i = 0; i < rowCount; i++) {
			currentBoatInfo boat = boatList.get(i);
			// Each cell is the reference boat minus this boat, so the reference row shows all
			// zeros. Angle differences are not wrapped; for example 350 and 10 degrees give 340,
			// not -20.
			diffModel.addRow(new Object[] { boat.boatName,String.format("%03d",(Integer.parseInt(selectedBoat.ranking) - Integer.parseInt(boat.ranking))),String.format("%.3f",(selectedBoat.dbl - boat.dbl)),String.format("%.3f",(selectedBoat.sog - boat.sog)),String.format("%.3f",Math.toDegrees(selectedBoat.cog - boat.cog)),String.format("%.3f",(selectedBoat.tws - boat.tws)*distance.MS_TO_KTS),String.format("%.3f",Math.toDegrees(selectedBoat.twa - boat.twa)),String.format("%.3f",Math.toDegrees(selectedBoat.twd - boat.twd)),String.format("%.3f",(selectedBoat.vmg - boat.vmg)),String.format("%.3f",(selectedBoat.vmc - boat.vmc)), boat.target,String.format("%.3f",(selectedBoat.dtt - boat.dtt)),String.format("%.3f",(selectedBoat.dtg - boat.dtg)),String.format("%.4f",(selectedBoat.lat - boat.lat)),String.format("%.4f",(selectedBoat.lon - boat.lon)) });
			String[] colData = new String[] { boat.boatName,String.format("%03d",(Integer.parseInt(selectedBoat.ranking) - Integer.parseInt(boat.ranking))),String.format("%.3f",(selectedBoat.dbl - boat.dbl)),String.format("%.3f",(selectedBoat.sog - boat.sog)),String.format("%.3f",Math.toDegrees(selectedBoat.cog - boat.cog)),String.format("%.3f",(selectedBoat.tws - boat.tws)*distance.MS_TO_KTS),String.format("%.3f",Math.toDegrees(selectedBoat.twa - boat.twa)),String.format("%.3f",Math.toDegrees(selectedBoat.twd - boat.twd)),String.format("%.3f",(selectedBoat.vmg - boat.vmg)),String.format("%.3f",(selectedBoat.vmc - boat.vmc)), boat.target,String.format("%.3f",(selectedBoat.dtt - boat.dtt)),String.format("%.3f",(selectedBoat.dtg - boat.dtg)),String.format("%.4f",(selectedBoat.lat - boat.lat)),String.format("%.4f",(selectedBoat.lon - boat.lon)) };
			for (int j = 0; j < colCount; j++) {
				// Get the width of the string
				int width = getFontMetrics(font).stringWidth(colData[j]);
				colWidths[j] = Math.max(colWidths[j], width);
			}
		}
	}

	/**
	 * Update the boat data table with data.
	 */
	public void UpdateBoatDataTable(ArrayList<currentBoatInfo> boatList) {
		int columns = model.getColumnCount();
		int rows = model.getRowCount();

		Date now = Calendar.getInstance().getTime();
		tf.format(now);
		// Rows are written by position from boatList, so the list must have at least as many
		// entries as the model has rows and be in the same order as when the model was filled.
		for (int i = 0; i < rows; i++) {
			currentBoatInfo boat = boatList.get(i);
			Object[] oString = {boat.boatName,String.format("%03d",Integer.parseInt(boat.ranking)),String.format("%.3f",boat.dbl),String.format("%.3f",boat.sog),String.format("%.3f",Math.toDegrees(boat.cog)),String.format("%.3f",boat.tws*distance.MS_TO_KTS),String.format("%.3f",Math.toDegrees(boat.twa)),String.format("%.3f",Math.toDegrees(boat.twd)),String.format("%.3f",boat.vmg),String.format("%.3f",boat.vmc), boat.target,String.format("%.3f",boat.dtt),String.format("%.3f",boat.dtg),String.format("%.4f", boat.lat),String.format("%.4f",boat.lon) };
			for (int j = 0; j < columns; j++) {
				model.setValueAt(oString[j], i, j);
			}
		}
	}

	/**
	 * Update the difference table with difference data.
	 */
	public void UpdateBoatDiffTable(ArrayList<currentBoatInfo> boatList) {
		int columns = diffModel.getColumnCount();
		int rows = diffModel.getRowCount();
		Date now = Calendar.getInstance().getTime();
		tf.format(now);
		if (boatList.size() < 1) {return; }// Protection during running
		currentBoatInfo selectedBoat = boatList.get(0);// Sets boatList.get(0)
														// as default for on
														// opening
		String selectedBoatName = selectedBoat.boatName;

		// The selected row is a view index; after sorting it differs from the model index, so the
		// reference boat is read back by its name in column 0.
		int row = diffTable.getSelectedRow(); // selects the reference row in
												// the table (not the data) -
												// will be a different row
												// following sorting
		if (row >= 0) {
			selectedBoatName = (String) diffTable.getValueAt(row, 0); // gets
																		// the
																		// boat
																		// name
																		// from
																		// the
																		// GUI
																		// selection
		}
		// get the data for the selected boat from the boat data table:-
		for (int i = 0; i < rows; i++) {
			// If the selected name is no longer in the list, the first boat remains the reference.
			if (boatList.get(i).boatName.equals(selectedBoatName)) {selectedBoat = boatList.get(i); }
		}

		for (int i = 0; i < rows; i++) {
			currentBoatInfo boat = boatList.get(i);
			Object[] oString = {boat.boatName,String.format("%03d",(Integer.parseInt(selectedBoat.ranking) - Integer.parseInt(boat.ranking))),String.format("%.3f",(selectedBoat.dbl - boat.dbl)),String.format("%.3f",(selectedBoat.sog - boat.sog)),String.format("%.3f",Math.toDegrees(selectedBoat.cog - boat.cog)),String.format("%.3f",(selectedBoat.tws - boat.tws)*distance.MS_TO_KTS),String.format("%.3f",Math.toDegrees(selectedBoat.twa - boat.twa)),String.format("%.3f",Math.toDegrees(selectedBoat.twd - boat.twd)),String.format("%.3f",(selectedBoat.vmg - boat.vmg)),String.format("%.3f",(selectedBoat.vmc - boat.vmc)), boat.target,String.format("%.3f",(selectedBoat.dtt - boat.dtt)),String.format("%.3f",(selectedBoat.dtg - boat.dtg)),String.format("%.4f",(selectedBoat.lat - boat.lat)),String.format("%.4f",(selectedBoat.lon - boat.lon)) };
			for (int j = 0; j < columns; j++) {
				diffModel.setValueAt(oString[j], i, j);
			}
		}
	}

	/**
	 * Shows the GUI.
	 *
	 * @param bdt the BoatDataTable
	 * @param raceData the race data title
	 */
	public void showGUI(BoatDataTable bdt, String raceData) {
		// Create and set up the window.
		frame = new JFrame("Boat Data Log | "+raceData);
		frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);

		// Add content to the window.
		new JTabbedPane();
		frame.setContentPane(bdt);

		// Display the window.
		frame.pack();
		// The window is built hidden; it must be shown elsewhere before the table is seen.
		frame.setVisible(false);
	}

	/**
	 * Update the table title with date & time.
	 *
	 * @param raceData the race data summary
	 * @param updated the updated date & time
	 */
	public void updateTitle(String raceData, Date updated) {
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		// The title shows the time of the last successful download, not the time of this refresh.
		frame.setTitle("Boat Data Log | "+raceData+" | last updated "+ df.format(updated));
	}
}
