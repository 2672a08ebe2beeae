/*
 * Draws the current local date and time, formatted as year/month/day hours:minutes:seconds in bold
 * 14-point Consolas, on a small Swing panel. The constructor starts a one-second timer that only
 * requests a repaint, and each paint reads the system clock afresh.
 */
package graphics;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.JPanel;
import javax.swing.Timer;

public class SimpleDigitalClock {
	
	public static class DigitalClock extends JPanel{
		
		String stringTime;
	    
		public void setStringTime(String time){
			stringTime = time;
		}
		
		/**
		 * Returns the smaller of two ints; on a tie a is returned.
		 */
		public int findMinimumBetweenTwoNumbers(int a, int b) {
			if(a <= b)
				return a;
			else
				return b;	
		}

		public DigitalClock() {
			Timer timer = new Timer(1000, new ActionListener() {
	            public void actionPerformed(ActionEvent e) {
	                repaint();
	            }
	        });
	        timer.start();
		}		
		
		public void paintComponent(Graphics g){
			super.paintComponent(g);		//call paintComponent method of JPanel
			DateFormat DateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			Calendar cal = Calendar.getInstance();
			String time =  DateFormat.format(cal.getTime());
			// stringTime is overwritten on every paint, so a value set from outside is replaced at
			// the next repaint.
			setStringTime(time);
			
			//set color
			g.setColor(Color.BLACK);
			int length = 0;
			// The text starts at half the shorter side: at the preferred 100 by 24 size, length is
			// 24 and the string is drawn at (12, 12).
			length = findMinimumBetweenTwoNumbers(this.getWidth(),this.getHeight());
			
			Font myFont = new Font( "Consolas", Font.BOLD, 14 );
			g.setFont( myFont ); 
			g.drawString(stringTime, length/2, length/2);
		}
		
		public Dimension getPreferredSize(){
			return new Dimension(100, 24);	//size dimensions of this panel
		}
		
	}// end class DigitalClock
	
}
