package ct.values.types;

import ct.values.Type;
import ct.values.Value;

/**
 * Fixed-point type: a value is a raw integer times the scaling LSB. Its long is the raw integer,
 * its double the scaled value.
 */
public class TypeFixedPoint extends Type {
	private final double scalingLSB;

	public TypeFixedPoint(double scalingLSB) {
		super(true, false, true);
		this.scalingLSB = scalingLSB;
	}

	public double getScalingLSB() {
		return scalingLSB;
	}

	@Override
	public Value valueOf(long raw) {
		return newValue(raw, raw * scalingLSB, true);
	}

	/**
	 * Snaps to the nearest raster point, e.g. 0.3 with LSB 0.1 gives raw 3; that is inexact when
	 * the raster point's double differs from the given value.
	 */
	@Override
	public Value valueOf(Value value) {
		if (!value.isDefined()) {
			return newUndefinedValue();
		}
		long raw = Math.round(value.doubleValue() / scalingLSB);
		return newValue(raw, raw * scalingLSB, raw * scalingLSB == value.doubleValue());
	}
}
