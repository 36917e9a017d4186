/*
 * Acts as the MIDP entry point: the constructor reads the GameLinkEnabled and GameUrl application
 * properties and builds one GameCanvas, the lifecycle callbacks forward to that canvas, and
 * openGameUrl hands the stored URL to the platform.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
	
	private GameCanvas engine;
	private String gameUrl;
	
	public boolean active; 
	
	/*
	 * True when the JAD property "GameLinkEnabled" is set to "TRUE".
	 */
	public boolean gameLinkEnabled;
	
	public GameMidlet() {
		gameUrl = "";
		
		this.active = false;
		
		try { 

			String propertyValue = getAppProperty("GameLinkEnabled");
			
			// An absent property makes getAppProperty return null, so equals throws and the catch
			// leaves the link disabled.
			if(propertyValue.equals("TRUE"))
				this.gameLinkEnabled = true;
			else
				this.gameLinkEnabled = false;
			
		} 
		catch (Exception ex) { 
			ex.printStackTrace();
			gameLinkEnabled = false;
		}
		
		try {
			// Returns null when the property is absent, replacing the empty default.
			gameUrl = this.getAppProperty("GameUrl");		
		}	
		catch(Exception e){
			e.printStackTrace();
		}
		
		this.engine = new GameCanvas(this);
	}
	
	public final void destroyApp(boolean unconditional) {
		if (this.engine != null) {
			this.engine.shutdown();
		}
	}
	
	public final void pauseApp() {
		if (engine != null) {
			engine.hideNotify();
		}
	}
	
	public final void startApp() {
		try {
			if (engine != null) {
				engine.startOrResume();
				// The counterpart of pauseApp's hideNotify: lets the held game thread go on.
				engine.showNotify();
			}
		} catch (Error e) {
			// Any failure while starting ends the MIDlet.
			this.notifyDestroyed();
		} catch (Exception e) {
			this.notifyDestroyed();
		}
	}
	
	public final void openGameUrl() {
		try {
			this.platformRequest(gameUrl);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
}
