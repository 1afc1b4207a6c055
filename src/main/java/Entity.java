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

		// Every entity starts IDLE. Subclasses define updating and painting.
		state = IDLE;
	}

	// run one frame with the keys sampled for it
	public abstract void update(int keys, int lastKey);

	// draw the game object at a particular location on the back buffer
	public abstract void paint(Graphics g);

}
