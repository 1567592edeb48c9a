package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameView;
import unnamed.Inventory;
import unnamed.ItemList;

public class GameMIDlet extends MIDlet
{
	public static GameMIDlet instance;
	public ItemList screen;
	public Inventory world;
	
	private Display display;
	private GameView loop;
	
	
	public GameMIDlet(){
		GameMIDlet.instance = this;
	}
	
	public void startApp() {
		if(this.display == null){
			display = Display.getDisplay(this);
			loop = new GameView();
			
			Thread thread = new Thread(loop);
			thread.start();
		}
	}

	public void destroyApp(boolean arg0){
		
	}

	protected void pauseApp() {
		
	}
}
