/*
 * Polls the Gui's maydayButtonPressed flag every 500 ms and, when it is set, shows a reusable
 * DualListBox for picking mayday respondent boats. It waits until the box's isApply flag is set,
 * then hides the dialog and clears both flags. The chosen and remaining lists are copied back into
 * the Gui, and a comma-separated respondent string is stored in init and shown. init.writeValues
 * then saves the values. An interrupt during any sleep ends the thread.
 */
package graphics;

import autoPilot.Gui;
import autoPilot.Initialise;

import java.awt.BorderLayout;

import javax.swing.JFrame;

public class maydayBoatChooser extends JFrame implements Runnable {

	private Initialise init;
	private Gui window;
	
	public maydayBoatChooser(Initialise init, Gui window)
	{
		this.window = window;
		this.init = init;
	}

	public void run() {
	    
		JFrame f = new JFrame("Mayday Respondent List");
	    // The title bar cannot close the dialog; the loop hides it only after isApply becomes
	    // true.
	    f.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
	    final DualListBox dual = new DualListBox();
	    dual.addSourceElements(window.currentBoatList);
	    dual.addDestinationElements(window.selectedBoatList);
	    f.getContentPane().add(dual, BorderLayout.CENTER);
	    f.setLocationRelativeTo(null);
	    f.pack();
	    f.setSize(600, 500);
	    f.setVisible(false);
		
	    for(;;)
		{

				if(window.maydayButtonPressed)
				{
				f.setVisible(true);
				while(dual.isApply == false)
				{
					try {
                        Thread.sleep(500);
                    } catch (InterruptedException iex) {
                    	return;
                    }			
				}
				f.setVisible(false);
				window.maydayButtonPressed = false;
				// Both flags are reset so the next button press shows the dialog again and the
				// inner wait blocks anew.
				dual.isApply = false;

				window.selectedBoatList = dual.selectedList;
				window.currentBoatList = dual.currentList; 
				int numboats = window.selectedBoatList.length;
				if( numboats != 0)
				{
					// The first name replaces the old string and the rest are appended with
					// commas, e.g. {"A","B","C"} gives "A,B,C".
					for(int i=0; i< window.selectedBoatList.length; i++)
					{
						if(i==0)
						{
							init.maydayBoatList = window.selectedBoatList[i];
						} else
						{
							init.maydayBoatList += "," + window.selectedBoatList[i];
						}
					}
				}
				else
				{
					init.maydayBoatList = "";
				}
				window.maydayBoatList.setText(init.maydayBoatList);
				
				init.writeValues(window);
					
				} else
				{
					try {
                        Thread.sleep(500);
                    } catch (InterruptedException iex) {
                    	return;
                    }
				}
		}
		
	}
}
