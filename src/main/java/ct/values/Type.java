package ct.values;

/**
 * The type of a {@link Value}. It builds its values from longs and converts values of other types.
 */
public abstract class Type {
	private final boolean isFixedPoint;
	private final boolean isFloat;
	private final boolean isLongBased;

	protected Type(boolean isFixedPoint, boolean isFloat, boolean isLongBased) {
		this.isFixedPoint = isFixedPoint;
		this.isFloat = isFloat;
		this.isLongBased = isLongBased;
	}

	public boolean isFixedPoint() {
		return isFixedPoint;
	}

	public boolean isFloat() {
		return isFloat;
	}

	/**
	 * True for types whose values are held as a long: the integer types, and fixed-point, whose
	 * long is the raw integer.
	 */
	public boolean isLongBased() {
		return isLongBased;
	}

	/**
	 * Builds a value of this type from a long; for fixed-point types the long is the raw integer.
	 */
	public abstract Value valueOf(long value);

	/**
	 * Converts a value to this type. The result is exact when it equals the given value, and an
	 * undefined value stays undefined.
	 */
	public abstract Value valueOf(Value value);

	protected Value newValue(long longValue, double doubleValue, boolean exact) {
		return new Value(this, true, longValue, doubleValue, exact);
	}

	protected Value newUndefinedValue() {
		return new Value(this, false, 0L, Double.NaN, true);
	}
}
