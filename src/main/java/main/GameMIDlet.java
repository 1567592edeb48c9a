/*
 * MIDlet entry point: exposes itself through a static field and, on first start, runs the main
 * canvas on its own thread.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;
import unnamed.PlayerState;
import unnamed.Roster;

public class GameMIDlet extends MIDlet
{
	public static GameMIDlet instance;
	public Roster screen;
	public PlayerState world;
	
	private Display display;
	private MainCanvas canvas;
	
	
	public GameMIDlet(){
		GameMIDlet.instance = this;
	}
	
	public void startApp() {
		// startApp runs again after each resume, so this check starts the canvas and its thread
		// only once.
		if(this.display == null){
			display = Display.getDisplay(this);
			canvas = new MainCanvas();
			
			Thread thread = new Thread(canvas);
			thread.start();
		}
	}

	public void destroyApp(boolean arg0){
		
	}

	protected void pauseApp() {
		
	}
}
