/*
 * Records pending edits to the static signal list of an MDF file: renames from static to current
 * name, removed static names, newly added names and an optional replacement scope path. The store
 * methods fold each edit into what is already recorded, so the collections hold the net change
 * from the static list: renaming an added id just replaces it, renaming a renamed id updates the
 * original entry, and removing an added id forgets it. applyChanges turns a static id list into
 * the current one, and applyRenaming and applyInverseRenaming translate single names between the
 * two sides. save and load persist the edits as a flat list of string pairs, and save deletes the
 * file when nothing is pending.
 */
package ct.vector.mdf.source.stos;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashBiMap;

import ct.architecture.Identifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Keeps track of all the changes made to the initial, static signals of the MDF file,
 * without committing them to the real MDF file.
 *
 */
public class MDFInterfaceChanges {

	/**
	 * Marker held in the first pair of the saved list, paired with the scope path.
	 */
	private static final String NEW_SCOPE_PATH = "NewScopePath";

	/**
	 * Maps static name to current name; HashBiMap.put throws IllegalArgumentException when the new
	 * name is already bound to another static name.
	 */
	private final HashBiMap<Identifier, Identifier> renamedIds = HashBiMap.create();
	private final LinkedHashSet<Identifier> removedIds = new LinkedHashSet<>();
	private final LinkedHashSet<Identifier> addedIds = new LinkedHashSet<>();
	
	private String newScopePath;
	
	/**
	 * Refreshed by evalIsEmpty after each mutation; save and applyChanges read it.
	 */
	private boolean isEmpty = true;
	
	public MDFInterfaceChanges() {
		this.newScopePath = null;
	}
		
	public void storeRenamingIds(Map<Identifier, Identifier> renameMap) {
		Preconditions.checkArgument(renameMap != null, "The mapping must not be null.");
		
		// New entries are gathered here and put into the bimap only after every mapping is
		// processed.
		HashMap<Identifier, Identifier> tmpChanges = new HashMap<>();

		for (Map.Entry<Identifier, Identifier> en : renameMap.entrySet()) {
			Identifier beforeId = en.getKey();
			Identifier afterId = en.getValue();
			Preconditions.checkArgument(beforeId != null && afterId != null, "Rename mapping must not contain null identifiers.");
			if (beforeId.equals(afterId)) {
				continue; //avoid no-ops
			}
			
			// Example: adding x and then renaming x->y leaves y among the added ids and no rename
			// entry.
			if (addedIds.contains(beforeId)) {
				
				//if the identifier was added but not yet committed, we can just merge the two renames
				addedIds.remove(beforeId);
				addedIds.add(afterId);
			
			} 
			
			else if (renamedIds.values().contains(beforeId)) {
				
				//multiple renaming
				//if there already was a rename from id1 => beforeId,
				//this new renaming might have followed later to beforeId => afterId,
				//so we have to adapt the existing map entry to id1 => afterId
				Identifier origId = renamedIds.inverse().get(beforeId); //get old id to extract right map entry
				// Example: an existing a->b followed by b->c becomes a->c; b->a instead drops the
				// entry because the name is back at its static value.
				if (!origId.equals(afterId)) {
					tmpChanges.put(origId, afterId);
				}
				renamedIds.remove(origId);

			} 
			
			else {
			
				// First rename of a static name, e.g. a->b.
				tmpChanges.put(beforeId, afterId);
				
			}
		}
		
		if (!tmpChanges.isEmpty()) {
			renamedIds.putAll(tmpChanges);
		}
		
		evalIsEmpty();
	}
	
	public void storeRemovingId(Identifier id) {
		Preconditions.checkArgument(id != null, "The identifier must not be null.");
		// Removing an added id just forgets the addition; nothing is recorded as removed.
		if (addedIds.contains(id)) {
			addedIds.remove(id);
		} else if (renamedIds.inverse().containsKey(id)) {
			// A renamed id is removed under its static name: after a->b, removing b drops the
			// rename and records a.
			Identifier origId = applyInverseRenaming(id);
			renamedIds.remove(origId);
			removedIds.add(origId);
		} else {
			// Any other id is taken as a static name.
			removedIds.add(id);
		}		
		evalIsEmpty();
	}

	public void storeAddingId(Identifier id) {
		Preconditions.checkArgument(id != null, "The identifier must not be null.");		
		// A name that is currently a rename target cannot also be added.
		Preconditions.checkArgument(!renamedIds.inverse().containsKey(id), "Identifier cannot be added because of a naming clash with a renamed id.");		
		addedIds.add(id);
		evalIsEmpty();
	}
	
	public boolean isEmpty() {
		return isEmpty;
	}
	
	private void evalIsEmpty() {
		isEmpty = renamedIds.isEmpty() && removedIds.isEmpty() && addedIds.isEmpty() && newScopePath == null;
	}
	
	public static MDFInterfaceChanges load(File file) {
		MDFInterfaceChanges changes = new MDFInterfaceChanges();
		// A null or missing file yields empty changes.
		if (file != null && file.exists()) {
			// Only ArrayList and String may be resolved, the classes save writes; any other class
			// in the stream raises InvalidClassException.
			try (FileInputStream in = new FileInputStream(file); ObjectInputStream ois = new ObjectInputStream(in) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String name = desc.getName();
					if (!ArrayList.class.getName().equals(name) && !String.class.getName().equals(name)) {
						throw new InvalidClassException(name, "Unexpected class in MDF interface changes file");
					}
					return super.resolveClass(desc);
				}
			}) {				
				changes.fromList((List<String>) ois.readObject());
			} catch (Exception ex) {
				// Every read failure, including a rejected class or an odd-length list from
				// fromList, surfaces as a RuntimeException.
				throw new RuntimeException("Loading MDF interface changes to file failed.", ex);
			}
		}
		return changes;
	}
	
	
	public void save(File file) {
		// With nothing pending, the file is deleted instead of written, so a later load of that
		// path gives empty changes.
		if (!isEmpty()) {			
			FileOutputStream out;
			try {
				out = new FileOutputStream(file);
			} catch (FileNotFoundException e1) {
				throw new RuntimeException(e1.getMessage());
			}			
			try (ObjectOutputStream oout = new ObjectOutputStream(out)) {
				oout.writeObject(toList());
				oout.close();
			} catch (Exception ex) {
				throw new RuntimeException("Saving MDF interface changes to file failed.", ex);
			}
		} else {
			if (file.exists()) file.delete();
		}		
	}
	
	List<String> toList() {
		List<String> changeList = new ArrayList<>();
		// Layout: marker and scope path first, then (static, empty) per removal, (static, current)
		// per rename and (empty, added) per addition; e.g. no scope path, removed a, renamed b->c,
		// added d gives [marker, empty, a, empty, b, c, empty, d].
		changeList.add(NEW_SCOPE_PATH);
		// An absent scope path is written as an empty entry and read back as null.
		changeList.add(newScopePath != null ? newScopePath : "");
		
		for (Identifier id : removedIds) {
			changeList.add(id.getUniqueId());
			changeList.add("");
		}
		for (Map.Entry<Identifier, Identifier> en : renamedIds.entrySet()) {
			changeList.add(en.getKey().getUniqueId());
			changeList.add(en.getValue().getUniqueId());
		}
		for (Identifier id : addedIds) {
			changeList.add("");
			changeList.add(id.getUniqueId());
		}			
		return changeList;
	}
	
	void fromList(List<String> changeList) {
		Preconditions.checkArgument(changeList != null, "Change list must not be null.");
		Preconditions.checkArgument(changeList.size()%2 == 0, "The change list must contain an even number of elements.");
		// Pairs are added on top of existing state, so the object has to start empty.
		Preconditions.checkState(isEmpty(), "Applying a changes list is currently only supported for empty changes objects.");
		for (int i = 0; i < changeList.size(); i = i+2) {
			// an optional leading entry pair holds the scope path
			if (i == 0 && changeList.get(i).equals(NEW_SCOPE_PATH)) {
				newScopePath = changeList.get(i+1).isEmpty() ? null : changeList.get(i+1);
			}			
			else {
				String beforeName = changeList.get(i);
				String afterName = changeList.get(i+1);
				Preconditions.checkArgument(!isNullOrEmpty(beforeName) || !isNullOrEmpty(afterName), "Identifier before and after change cannot both be null.");
				// The empty side decides the pair kind: empty before means added, empty after
				// means removed, both set means renamed.
				if (isNullOrEmpty(beforeName)) {
					addedIds.add(createIdentifier(afterName));
				} else if (isNullOrEmpty(afterName)) {
					removedIds.add(createIdentifier(beforeName));
				} else {
					// Loaded renames are put straight into the bimap without the merging in
					// storeRenamingIds.
					renamedIds.put(createIdentifier(beforeName), createIdentifier(afterName));
				}				
			}			
		}
		evalIsEmpty();
	}
	
	Identifier createIdentifier(String name) {
		return new Identifier(name);
	}
	
	boolean isNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}
	
	public boolean isAddedId(Identifier id) {
		return addedIds.contains(id);
	}
	
	public boolean isRemovedId(Identifier id) {
		return removedIds.contains(id);
	}
	
	public boolean isRenamedId(Identifier id) {
		return renamedIds.containsKey(id);
	}
	
	public Identifier applyRenaming(Identifier id) {
		// Names never renamed map to themselves.
		return renamedIds.getOrDefault(id, id);
	}
	
	public Identifier applyInverseRenaming(Identifier id) {
		return renamedIds.inverse().getOrDefault(id, id);
	}
	
	public LinkedHashSet<Identifier> applyChanges(Collection<Identifier> ids) {
		if (isEmpty()) {
			// With no changes, the input order is kept as given.
			return new LinkedHashSet<>(ids);
		}
		// Added ids come first, then the remaining static ids in input order with renames applied;
		// e.g. static [a, b, c], removed b, renamed c->z, added n gives [n, a, z].
		LinkedHashSet<Identifier> changedIds = new LinkedHashSet<>(addedIds);
		changedIds.addAll(ids.stream()
				.filter(id -> !removedIds.contains(id))
				.map(this::applyRenaming)
				.collect(Collectors.toList()));
		return changedIds;
	}
	
	public void storeScopePath(String newScopePath) {
		this.newScopePath = newScopePath;
		// Setting null clears the scope change and can make the object empty again.
		evalIsEmpty();
	}

	public String getScopePath() {
		return newScopePath;
	}
	
}
