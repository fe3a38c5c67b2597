package automic.geom;

/**
 * An imaging position within a well: the well's name and the position's index in it.
 */
public class WellPosition {
	String well;
	int position;

	/**
	 * @param _well name of the well
	 * @param _position index of the position within the well, from 1
	 */
	public WellPosition(String _well, int _position) {
		well = _well;
		position = _position;
	}

	/** @return name of the well */
	public String getWell() {
		return well;
	}

	/** @return index of the position within the well */
	public int getPosition() {
		return position;
	}
}
