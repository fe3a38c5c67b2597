package automic.online.microscope;

/**
 * A 2D position of the FV3000 microscope stage
 *
 */
@Deprecated
public class StagePosition {
	/**
	 * Holds only X and Y; there is no Z coordinate.
	 */
	double xPosition, yPosition;
	public StagePosition(double _xPos, double _yPos) {
		xPosition = _xPos;
		yPosition = _yPos;
	}

	/** 
	 * Get X position of the Stage
	 * @return Returns the xPos.
	 */
	public double getXPosition() {
		return this.xPosition;
	}



	/**
	 * Get Y position of the Stage
	 * @return Returns the yPos.
	 */
	public double getYPosition() {
		return this.yPosition;
	}
}
