package ct.core.mdf;

/**
 * A value as handed to the native MDF library: integer values as long, all others as double.
 */
public class MDFValue {
	private final Number number;

	public MDFValue(long value) {
		this.number = value;
	}

	public MDFValue(double value) {
		this.number = value;
	}

	/**
	 * @return a Long for integer values, a Double for all others
	 */
	public Number getNumber() {
		return number;
	}
}
