import javax.microedition.lcdui.Graphics;

// a handy class from which you can extend specific game objects
public abstract class Entity {
	// record an instance of the game engine
	protected GameEngine game;

	// record the object's state
	protected int state;

	public static final int IDLE = 0;

	public Entity(GameEngine game) {
		this.game = game;

		// Every entity starts IDLE. Subclasses define positioning and painting.
		state = IDLE;
	}

	// set the position of a game object to a particular place
	public abstract void setPosition(int left, int top);

	// draw the game object at a particular location on the back buffer
	public abstract void paint(Graphics g);

}
