import javax.microedition.lcdui.Graphics;

/**
 * Plays a frame sequence from a SpriteBank. Each frame entry holds two draw arguments, x and y
 * offsets, and a hold count in index 4.
 */
public class Animation {
	// contains the indices and x, y offsets into a sprite set for each frame of
	// an animation sequence
	private short[][] frames;
	
	private short[] frameInfo;

	private int frameIndex, frameTick;
	private int loopMode;
	private boolean finished;

	// possible animation loop modes
	public static final int LOOP_REPEAT = 1, LOOP_ONCE = 2;

	// construct an animation object from a frame sequence in a sprite set
	public Animation(int frameSet, SpriteBank allsprites) {
		// get the frame sequence and frame info for this set
		frames = allsprites.getGroupCells(frameSet);
		frameInfo = allsprites.getGroupHeader(frameSet);

		// initialize misc vars
		frameIndex = 0;
		frameTick = 0;
		loopMode = LOOP_REPEAT;
		finished = false;
	}

	// construct an animation object and set its looping characteristics
	public Animation(int frameSet, SpriteBank allsprites, int loopMode) {
		this(frameSet, allsprites);
		this.loopMode = loopMode;
	}

	public void advance() {
		if (finished)
			return;

		// handle animation display loops
		frameTick++;
		// A frame is shown for its hold count plus one advance calls: a hold of 2 stays for three
		// calls.
		if (frameTick > frames[frameIndex][4]) {
			frameTick = 0;
			frameIndex++;
			if (frameIndex >= frames.length) {
				if (loopMode == LOOP_REPEAT) {
					frameIndex = 0;
				} else if (loopMode == LOOP_ONCE) {
					// A LOOP_ONCE animation stops on its last frame, and from then on draw paints
					// nothing.
					finished = true;
					frameIndex = frames.length - 1;
				}
			}
		}
	}

	public void draw(SpriteBank allsprites, Graphics screen, int x, int y) {
		if (!finished)
			allsprites.drawFrame(frames[frameIndex][0], frames[frameIndex][1], screen,
					x + frames[frameIndex][2], y + frames[frameIndex][3]);
	}

	public void setLoopMode(int loop) {
		loopMode = loop;
		// Clears finished without rewinding, so playback resumes from the last frame and then
		// wraps.
		if (loopMode == LOOP_REPEAT)
			finished = false;
	}

	public void reset() {
		frameTick = 0;
		frameIndex = 0;
		finished = false;
	}

	public void release() {
		// frameInfo is kept, so the width and height getters still work after release.
		frames = null;
		frameIndex = 0;
		frameTick = 0;
		loopMode = LOOP_REPEAT;
		finished = false;
	}

	public boolean isFinished() {
		return finished;
	}

	public int getWidth() {
		return frameInfo[1];
	}

	public int getHeight() {
		return frameInfo[2];
	}

}
