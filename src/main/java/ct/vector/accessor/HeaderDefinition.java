package ct.vector.accessor;

import ct.architecture.Identifier;
import ct.architecture.Identifier.IdentifierKind;

import java.util.List;

/**
 * Describes a vector: its architecture, scope, name and identifiers.
 */
public interface HeaderDefinition {
	String getArchitecture();

	String getScope();

	String getName();

	boolean isUsingShortScopeName();

	/**
	 * @param kinds the kinds to list; none lists the identifiers of all kinds
	 */
	List<Identifier> getIdentifiers(IdentifierKind... kinds);
}
