package graphics;

import autoPilot.Gui;
import autoPilot.Initialise;
import autoPilot.currentBoatInfo;
import autoPilot.waypoints;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.util.ArrayList;

import org.w3c.dom.Document;

/**
 * Runnable that places the zoomable chart inside the main window's graphics panel instead of a
 * separate frame.
 */
public class graphicTab extends Canvas implements Runnable {
	
	/**
	 * This class adds a graphical representation of the current chart to the graphics panel of the main window.
	 */
	
	ArrayList<waypoints> wplist,plotWPList;
	Document raceInfo;
	private Gui window;
	private currentBoatInfo bd;
	private String Title;
	private Initialise init;
	
	public graphicTab(Initialise init,ArrayList<waypoints> wplist,ArrayList<waypoints> plotWPList,Document raceInfo, currentBoatInfo bd, String Title, Gui window){	    	    	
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
		window.chart = new ZoomAndPanCanvas(this.init,this.wplist,this.plotWPList,this.raceInfo,this.bd,this.window);
		window.GraphicsPanel.add(window.chart,BorderLayout.CENTER);
		window.GraphicsPanel.setVisible(true);
		// Must follow adding and showing the panel, since buffers need the canvas to be
		// displayable.
		window.chart.createBufferStrategy(2);			
	}
	
}
