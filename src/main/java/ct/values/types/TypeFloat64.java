/*
 * Float64 type whose values keep the double and carry its truncation to long, with every
 * conversion marked exact; the static factories build values on one shared instance.
 */
package ct.values.types;

import ct.values.Type;
import ct.values.Value;

/**
 * 64-bit floating-point type. It is the type the library falls back to.
 */
public class TypeFloat64 extends Type {
	private static final TypeFloat64 INSTANCE = new TypeFloat64();

	public TypeFloat64() {
		super(false, true, false);
	}

	public static Value createUndefinedValue() {
		return INSTANCE.newUndefinedValue();
	}

	public static Value createValue(double value) {
		// The long cast truncates toward zero, e.g. 1.5 gives long 1 and double 1.5.
		return INSTANCE.newValue((long) value, value, true);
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
