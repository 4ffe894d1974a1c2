package ct.values;

import ct.values.types.TypeFloat64;

/**
 * An immutable value of a {@link Type}, possibly undefined. Values are equal when both are
 * undefined, or both are defined with the same long and double value.
 */
public final class Value {
	private final Type type;
	private final boolean defined;
	private final long longValue;
	private final double doubleValue;
	private final boolean exact;

	Value(Type type, boolean defined, long longValue, double doubleValue, boolean exact) {
		this.type = type;
		this.defined = defined;
		this.longValue = longValue;
		this.doubleValue = doubleValue;
		this.exact = exact;
	}

	public Type getType() {
		return type;
	}

	public boolean isDefined() {
		return defined;
	}

	public long longValue() {
		return longValue;
	}

	public double doubleValue() {
		return doubleValue;
	}

	/**
	 * @return false when this value was converted from a value it does not equal
	 */
	public boolean isExact() {
		return exact;
	}

	/**
	 * The difference as a float64 value, undefined when either side is undefined.
	 */
	public Value sub(Value other) {
		if (!defined || !other.isDefined()) {
			return TypeFloat64.createUndefinedValue();
		}
		return TypeFloat64.createValue(doubleValue - other.doubleValue());
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Value)) {
			return false;
		}
		Value other = (Value) obj;
		return defined == other.defined
				&& (!defined || (longValue == other.longValue && Double.compare(doubleValue, other.doubleValue) == 0));
	}

	@Override
	public int hashCode() {
		return defined ? Double.hashCode(doubleValue) : 0;
	}

	@Override
	public String toString() {
		if (!defined) {
			return "undefined";
		}
		return type.isLongBased() && !type.isFixedPoint() ? String.valueOf(longValue) : String.valueOf(doubleValue);
	}
}
