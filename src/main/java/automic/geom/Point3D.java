package automic.geom;

/**
 * A point or an offset in 3D. A coordinate may be null, meaning it is not given.
 */
public class Point3D {
	Double x, y, z;

	/**
	 * @param _x X coordinate, or null
	 * @param _y Y coordinate, or null
	 * @param _z Z coordinate, or null
	 */
	public Point3D(Double _x, Double _y, Double _z) {
		x = _x;
		y = _y;
		z = _z;
	}

	/** @return X coordinate, or null */
	public Double getX() {
		return x;
	}

	/** @return Y coordinate, or null */
	public Double getY() {
		return y;
	}

	/** @return Z coordinate, or null */
	public Double getZ() {
		return z;
	}
}
