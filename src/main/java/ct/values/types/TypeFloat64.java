package ct.values.types;

import ct.values.Type;
import ct.values.Value;

/**
 * 64-bit floating-point type. It is the type the library falls back to.
 */
public class TypeFloat64 extends Type {
	private static final TypeFloat64 INSTANCE = new TypeFloat64();

	public static Value createUndefinedValue() {
		return INSTANCE.newUndefinedValue();
	}

	public static Value createValue(double value) {
		return INSTANCE.newValue((long) value, value, true);
	}

	@Override
	public boolean isFixedPoint() {
		return false;
	}

	@Override
	public boolean isFloat() {
		return true;
	}

	@Override
	public boolean isLongBased() {
		return false;
	}

	@Override
	public Value valueOf(long value) {
		return newValue(value, value, true);
	}

	@Override
	public Value valueOf(Value value) {
		if (!value.isDefined()) {
			return newUndefinedValue();
		}
		return newValue((long) value.doubleValue(), value.doubleValue(), true);
	}
}
