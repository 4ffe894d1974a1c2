package ct.core.mdf;

import ct.values.Type;
import ct.values.types.TypeFloat64;
import ct.values.types.TypeInteger;

/**
 * The signal types of MDF files, in the order of their native encodings 0 to 11.
 */
public enum MDFType {
	MDF_BOOL(new TypeInteger(0, 1)),
	MDF_INT8(new TypeInteger(Byte.MIN_VALUE, Byte.MAX_VALUE)),
	MDF_UINT8(new TypeInteger(0, 0xFF)),
	MDF_INT16(new TypeInteger(Short.MIN_VALUE, Short.MAX_VALUE)),
	MDF_UINT16(new TypeInteger(0, 0xFFFF)),
	MDF_INT32(new TypeInteger(Integer.MIN_VALUE, Integer.MAX_VALUE)),
	MDF_UINT32(new TypeInteger(0, 0xFFFFFFFFL)),
	MDF_INT64(new TypeInteger(Long.MIN_VALUE, Long.MAX_VALUE)),
	MDF_UINT64(new TypeInteger(0, Long.MAX_VALUE)),
	MDF_FLOAT32(new TypeFloat64()),
	MDF_FLOAT64(new TypeFloat64()),
	MDF_ARRAY(new TypeFloat64());

	private final Type type;

	private MDFType(Type type) {
		this.type = type;
	}

	/**
	 * @return the encoding used by the native MDF library, the position in this enum
	 */
	public int getMdfEncoding() {
		return ordinal();
	}

	/**
	 * @return the type of this signal type's values
	 */
	public Type getType() {
		return type;
	}

	/**
	 * Integer types map to the MDF type of their range, or to MDF_INT64. Float and fixed-point
	 * types map to MDF_FLOAT64, since fixed-point values are written as doubles.
	 */
	public static MDFType getMDFType(Type type) {
		for (MDFType mdfType : values()) {
			if (mdfType.type.equals(type)) {
				return mdfType;
			}
		}
		return type.isLongBased() && !type.isFixedPoint() ? MDF_INT64 : MDF_FLOAT64;
	}
}
