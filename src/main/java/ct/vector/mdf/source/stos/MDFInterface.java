/*
 * Presents the current identifiers of an MDF object as the static identifiers read from the file
 * with pending edits applied. Additions, removals, renames and the scope path are recorded in the
 * MDFInterfaceChanges object, which getChanges exposes. The resulting identifier set is computed
 * lazily by getKnownIds and cached until the next identifier edit clears it. translateToStaticId
 * maps a current identifier back to its original name in the file, or to EMPTY_IDENTIFIER when no
 * file column backs it.
 */
package ct.vector.mdf.source.stos;

import com.google.common.base.Preconditions;

import ct.architecture.Identifier;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The Interface of MDF files.
 * Keeps track of static identifiers as well as adding, removing and renaming identifiers.
 *
 */
public class MDFInterface {
	
	/**
	 * Sentinel returned by translateToStaticId for identifiers without a column in the file; that
	 * method never returns null.
	 */
	public static final Identifier EMPTY_IDENTIFIER = new Identifier("");

	private final List<Identifier> mdfIds;
	private final MDFInterfaceChanges changes;
	
	/**
	 * Identifiers after changes, in insertion order; null means they must be recomputed.
	 */
	private LinkedHashSet<Identifier> activeExternalIds;
	
	public MDFInterface(List<Identifier> mdfIds, MDFInterfaceChanges changes) {
		Preconditions.checkArgument(mdfIds != null, "Original, static MDF identifiers must not be null.");
		Preconditions.checkArgument(changes != null, "Changes object must not be null.");
		this.mdfIds = mdfIds;
		this.changes = changes;
	}
	
	public static MDFInterface fromMDFSignals(List<String> mdfSignals, MDFInterfaceChanges changes) {
		Preconditions.checkArgument(mdfSignals != null, "Original, static MDF signals must not be null.");
		Preconditions.checkArgument(changes != null, "Changes object must not be null.");
		List<Identifier> mdfIds = mdfSignals.stream().map(Identifier::new).collect(Collectors.toList());
		return new MDFInterface(mdfIds, changes);
	}
	
	public boolean containsIdentifier(Identifier id) {
		// Checks the changed set, so renamed ids are found under their new name and removed ids
		// are not found.
		return getKnownIds().contains(id);
	}
	
	public void addIdentifier(Identifier id) {
		Preconditions.checkArgument(id != null, "The identifier to be added must not be null.");
		// Duplicates collapse in the set of added ids, and a name that is currently a rename
		// target is refused by storeAddingId.
		changes.storeAddingId(id);
		clearCache();
	}

	public void removeIdentifier(Identifier id) {
		Preconditions.checkArgument(id != null, "The identifier to be removed must not be null.");
		// Unknown identifiers are ignored instead of being recorded as removals.
		if (containsIdentifier(id)) {
			changes.storeRemovingId(id);
			clearCache();
		}
	}

	public void adaptIdentifiers(Map<Identifier, Identifier> renameMap) {
		Preconditions.checkArgument(renameMap != null, "The rename map must not be null.");
		// Only currently known keys are forwarded; e.g. with {a->b, x->y} where x is unknown, only
		// a->b is stored. A null target makes Collectors.toMap throw NullPointerException.
		changes.storeRenamingIds(renameMap.keySet().stream()
				.filter(id -> containsIdentifier(id))
				.collect(Collectors.toMap(id -> id, id -> renameMap.get(id))));
		clearCache();
	}
	
	public void setScopePath(String scopePath) {
		Preconditions.checkArgument(scopePath != null, "scopePath must not be null.");
		// The scope path does not change identifiers, so the cache is kept.
		changes.storeScopePath(scopePath);
	}

	public String getScopePath() {				
		return changes.getScopePath();
	}
	
	/**
	 * Translates identifiers which are registered by this accessor to the static identifiers inside the MDF vector object.
	 * @param id
	 * @return corresponding static identifier of the MDF object or the statically empty identifier in case
	 * 		   the identifier is unknown to this accessor.
	 */
	public Identifier translateToStaticId(Identifier id) {
		if (!containsIdentifier(id)) {
			return EMPTY_IDENTIFIER;
		}
		// Added ids have no column in the file.
		if (changes.isAddedId(id)) {
			return EMPTY_IDENTIFIER;
		}
		// Example: after renaming static a to b, b maps back to a; a name never renamed maps to
		// itself.
		Identifier staticId = changes.applyInverseRenaming(id);							
		// Removals are recorded under the static name, so the check uses staticId.
		if (changes.isRemovedId(staticId)) {
			return EMPTY_IDENTIFIER;
		}
		return staticId;
	}
	
	public MDFInterfaceChanges getChanges() {
		return changes;
	}
	
	public LinkedHashSet<Identifier> getKnownIds() {
		if (activeExternalIds == null) {
			// Rebuilt from the static ids on first use after construction or after any identifier
			// edit.
			activeExternalIds = changes.applyChanges(mdfIds);
		}
		return activeExternalIds;
	}
	
	private void clearCache() {
		activeExternalIds = null;
	}
	
}
