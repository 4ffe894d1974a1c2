/*
 * Keeps a vector's architecture, scope, name and short-scope flag exactly as given, and collects
 * identifiers in the order they are added. Each identifier is stored with the kind it was added
 * under, and getIdentifiers filters that list by kind, so a header built kind by kind can be
 * queried per kind.
 */
package ct.vector.accessor;

import ct.architecture.Identifier;
import ct.architecture.Identifier.IdentifierKind;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A header definition to which identifiers are added kind by kind.
 */
public class ModifiableHeaderDefinition implements HeaderDefinition {
	private final String architecture;
	private final String scope;
	private final String name;
	private final boolean isUsingShortScopeName;
	private final List<Identifier> identifiers = new ArrayList<>();

	public ModifiableHeaderDefinition(String architecture, String scope, String name, boolean isUsingShortScopeName) {
		this.architecture = architecture;
		this.scope = scope;
		this.name = name;
		this.isUsingShortScopeName = isUsingShortScopeName;
	}

	/**
	 * The identifiers are listed under the given kind, and come back from getIdentifiers with it.
	 */
	public void addIdentifiers(List<Identifier> ids, IdentifierKind kind) {
		for (Identifier id : ids) {
			// A new identifier is made so the stored copy carries this kind; the caller's one is
			// left untouched. Adding the same unique id again, even under another kind, keeps both
			// entries.
			identifiers.add(new Identifier(id.getUniqueId(), id.getType(), kind));
		}
	}

	@Override
	public String getArchitecture() {
		return architecture;
	}

	@Override
	public String getScope() {
		return scope;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isUsingShortScopeName() {
		return isUsingShortScopeName;
	}

	@Override
	public List<Identifier> getIdentifiers(IdentifierKind... kinds) {
		List<IdentifierKind> kindList = Arrays.asList(kinds);
		// Returns a new list in order of addition, e.g. getIdentifiers(OUTPUT) yields only those
		// added as OUTPUT, and getIdentifiers() yields all of them.
		return identifiers.stream()
				.filter(id -> kindList.isEmpty() || kindList.contains(id.getKind()))
				.collect(Collectors.toList());
	}
}
