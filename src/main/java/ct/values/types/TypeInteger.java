package ct.values.types;

import ct.values.Type;
import ct.values.Value;

/**
 * Integer type of a value range, e.g. 0..1 for booleans or -128..127 for 8-bit integers. Values
 * outside the range are saturated and inexact.
 */
public class TypeInteger extends Type {
	private final long minimum;
	private final long maximum;

	public TypeInteger(long minimum, long maximum) {
		super(false, false, true);
		this.minimum = minimum;
		this.maximum = maximum;
	}

	@Override
	public Value valueOf(long value) {
		return valueOf(value, true);
	}

	/**
	 * Integers keep their long; other values are rounded to the nearest integer.
	 */
	@Override
	public Value valueOf(Value value) {
		if (!value.isDefined()) {
			return newUndefinedValue();
		}
		if (value.getType().isLongBased() && !value.getType().isFixedPoint()) {
			return valueOf(value.longValue());
		}
		long rounded = Math.round(value.doubleValue());
		return valueOf(rounded, rounded == value.doubleValue());
	}

	private Value valueOf(long value, boolean exact) {
		long saturated = Math.max(minimum, Math.min(maximum, value));
		return newValue(saturated, saturated, exact && saturated == value);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof TypeInteger && ((TypeInteger) obj).minimum == minimum && ((TypeInteger) obj).maximum == maximum;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(minimum) * 31 + Long.hashCode(maximum);
	}
}
