package ct.architecture;

import ct.values.Type;
import ct.values.types.TypeFloat64;

/**
 * A signal, named by its unique id, with its value type and kind. Identifiers are equal and hashed
 * by unique id alone, so an identifier read back from a file, which carries no kind, matches the
 * caller's one.
 */
public class Identifier {

	public enum IdentifierKind {
		INPUT, PARAMETER, OUTPUT, LOCAL, UNKNOWN
	}

	private final String uniqueId;
	private final Type type;
	private final IdentifierKind kind;

	/**
	 * The identifier gets the float64 type, the one the library falls back to.
	 */
	public Identifier(String uniqueId) {
		this(uniqueId, new TypeFloat64());
	}

	public Identifier(String uniqueId, Type type) {
		this(uniqueId, type, IdentifierKind.UNKNOWN);
	}

	public Identifier(String uniqueId, Type type, IdentifierKind kind) {
		this.uniqueId = uniqueId;
		this.type = type;
		this.kind = kind;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public Type getType() {
		return type;
	}

	public IdentifierKind getKind() {
		return kind;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Identifier && uniqueId.equals(((Identifier) obj).uniqueId);
	}

	@Override
	public int hashCode() {
		return uniqueId.hashCode();
	}

	@Override
	public String toString() {
		return uniqueId;
	}
}
