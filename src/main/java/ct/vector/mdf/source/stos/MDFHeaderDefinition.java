/*
 * Wraps another header definition and narrows it to a single identifier kind. Architecture, scope,
 * name and the short-scope flag are forwarded unchanged, while identifier queries keep only
 * identifiers whose kind equals the stored kind, and getIdentifierKinds reports just that kind.
 */
package ct.vector.mdf.source.stos;

import ct.architecture.Identifier;
import ct.architecture.Identifier.IdentifierKind;
import ct.vector.accessor.HeaderDefinition;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class MDFHeaderDefinition implements HeaderDefinition {

	private HeaderDefinition headerDefinition;
	private IdentifierKind kind;

	public MDFHeaderDefinition(HeaderDefinition headerDefinition, IdentifierKind kind) {
		this.headerDefinition = headerDefinition;
		this.kind = kind;
	}
	
	@Override
	public String getArchitecture() {
		return headerDefinition.getArchitecture();
	}

	@Override
	public String getScope() {
		return headerDefinition.getScope();
	}

	@Override
	public String getName() {
		return headerDefinition.getName();
	}

	public int getNumberOfIdentifiers() {
		// Unlike the overload below, this asks the wrapped definition directly for the stored
		// kind.
		return headerDefinition.getIdentifiers(kind).size();
	}

	public Set<IdentifierKind> getIdentifierKinds() {
		Set<IdentifierKind> ret = new HashSet<>();
		ret.add(kind);
		return ret;
	}

	@Override
	public List<Identifier> getIdentifiers(IdentifierKind... filterIdentifierKind) {
		// The caller's kind filter is applied by the wrapped definition first, then the stored
		// kind, so asking for any other kind yields an empty list.
		return headerDefinition.getIdentifiers(filterIdentifierKind)
						.stream().filter(id -> id.getKind() == kind).collect(Collectors.toList());
	}

	public int getNumberOfIdentifiers(IdentifierKind identiferKind) {
		// Counts the overlap of the requested and stored kinds; any other kind counts zero.
		return headerDefinition.getIdentifiers(identiferKind)
								.stream().filter(id -> id.getKind() == kind).collect(Collectors.toList()).size();
	}

	@Override
	public boolean isUsingShortScopeName() {
		return headerDefinition.isUsingShortScopeName();
	}

	
}
