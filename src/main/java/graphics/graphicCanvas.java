/*
 * Opens the chart in its own maximised window on whatever thread runs it. The constructor only
 * stores references to the race document, the waypoint lists, boat info and Gui. run then builds a
 * ZoomAndPanCanvas from them, shows it in a titled frame and gives it a double buffer.
 */
package graphics;

import autoPilot.Gui;
import autoPilot.Initialise;
import autoPilot.currentBoatInfo;
import autoPilot.waypoints;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.util.ArrayList;

import javax.swing.JFrame;

import org.w3c.dom.Document;

public class graphicCanvas extends Canvas implements Runnable {
	
	/**
	 * This class displays a window to show a graphical representation of the current chart.
	 */
	
	ArrayList<waypoints> wplist,plotWPList;
	Document raceInfo;
	private Gui window;
	private currentBoatInfo bd;
	private String Title;
	private Initialise init;
	
	public graphicCanvas(Initialise init,ArrayList<waypoints> wplist,ArrayList<waypoints> plotWPList,Document raceInfo, currentBoatInfo bd, String Title, Gui window){	    	    	
    	this.wplist = wplist;
    	this.raceInfo = raceInfo;
    	this.window = window;
    	this.bd = bd;
    	this.Title = Title;
    	this.init = init;
    	this.plotWPList = plotWPList;   	    	    		
	}
	
	public void run(){
		//create a panel to draw the chart
		JFrame frame = new JFrame(Title);
		// Closing disposes only this chart window, not the application.
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
		ZoomAndPanCanvas zoomPanel = new ZoomAndPanCanvas(this.init,this.wplist,this.plotWPList,this.raceInfo,this.bd,this.window);
		frame.add(zoomPanel, BorderLayout.CENTER);
		frame.pack();
		frame.setVisible(true);
		// createBufferStrategy needs the canvas to be displayable, so it must come after pack and
		// setVisible; called earlier it throws IllegalStateException.
		zoomPanel.createBufferStrategy(2);
}

}
