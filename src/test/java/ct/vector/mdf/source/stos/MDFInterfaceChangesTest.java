/*
 * Checks how additions, deletions and renames of a vector's identifiers are recorded and stored.
 * The first test goes through MDFVectorSourceProvider: it edits a vector, saves and closes, then
 * reopens twice to check what was stored. The other two tests drive MDFInterface directly, with A
 * and B as the names that have columns. translateToStaticId maps a current name back to the name
 * of the column it reads, and gives EMPTY_IDENTIFIER for a name with no column.
 */
package ct.vector.mdf.source.stos;

import static ct.vector.mdf.TestVectors.IN;
import static ct.vector.mdf.TestVectors.LOC;
import static ct.vector.mdf.TestVectors.OUT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ct.architecture.Identifier;
import ct.architecture.Identifier.IdentifierKind;
import ct.core.NullProgressMonitorImpl;
import ct.values.types.TypeFloat64;
import ct.vector.accessor.RawValueSection;
import ct.vector.mdf.TestVectors;
import ct.vector.mdf.source.services.MDFVectorSourceProvider;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MDFInterfaceChangesTest {
	private static final Identifier A = new Identifier("a");
	private static final Identifier B = new Identifier("b");
	private static final Identifier X = new Identifier("x");
	private static final Identifier Y = new Identifier("y");

	@TempDir
	File dir;

	/**
	 * Each call builds a new source from whatever is in the temporary directory, so a reopen sees
	 * only what earlier sources stored there.
	 */
	private MDFModifiableVectorSource open() {
		return MDFVectorSourceProvider.getInstance().openForRead(dir, Optional.empty());
	}

	@Test
	void changesAreKeptInTheSideFilesAndRestoredOnReopen() {
		TestVectors.write(dir, null, 3);
		MDFModifiableVectorSource source = open();
		MDFModifiableVectorObject vector = source.getVectors().get(0);
		vector.addIdentifiers(Collections.singletonList(new Identifier("in2", new TypeFloat64(), IdentifierKind.INPUT)));
		vector.deleteIdentifiers(Collections.singletonList(LOC));
		vector.adaptIdentifiers(Collections.singletonMap(OUT, new Identifier("out2")));
		source.save();
		source.close(false);

		MDFModifiableVectorSource changed = open();
		vector = changed.getVectors().get(0);
		List<Identifier> ids = vector.getSortedIdentifiers();
		// Added identifiers come first, then the original ones in order: loc is gone and out2
		// stands where out was.
		assertEquals(Arrays.asList("in2", "in", "par", "out2"), Arrays.asList(ids.stream().map(Identifier::getUniqueId).toArray()));
		RawValueSection section = vector.getValueSection(0, 2, 1, ids, new NullProgressMonitorImpl());
		// The renamed out2 still reads the out column, which holds 20.0 at step 2.
		assertEquals(20.0, section.getValue(2, ids.get(3)).doubleValue());
		// in2 was added, so it has no column and no value at any step.
		assertFalse(section.getValue(2, ids.get(0)).isDefined());
		MDFModifiableVectorObject changedVector = vector;
		// Once the interface has changed, appending a step is refused.
		assertThrows(IllegalStateException.class, () -> changedVector.appendStep(TestVectors.step(3)));
		// The scope is set without a save, yet the reopened source below reports it, so close()
		// stores it.
		vector.setScopePath("new/scope");
		changed.close();

		MDFModifiableVectorSource reopened = open();
		assertEquals("new/scope", reopened.getVectors().get(0).getScopeId());
		assertFalse(reopened.getVectors().get(0).containsIdentifier(LOC));
		assertTrue(reopened.getVectors().get(0).containsIdentifier(IN));
		reopened.close();
	}

	@Test
	void chainedRenamesCollapseAndARenameBackCancels() {
		MDFInterface mdfInterface = new MDFInterface(Arrays.asList(A, B), new MDFInterfaceChanges());
		// A is renamed to X and then X to Y, so the two renames act as one rename from A to Y.
		mdfInterface.adaptIdentifiers(Collections.singletonMap(A, X));
		mdfInterface.adaptIdentifiers(Collections.singletonMap(X, Y));
		assertEquals(A, mdfInterface.translateToStaticId(Y));
		// X now names nothing that has a column.
		assertEquals(MDFInterface.EMPTY_IDENTIFIER, mdfInterface.translateToStaticId(X));
		// Y is already a known name, so adding it again is rejected.
		assertThrows(IllegalArgumentException.class, () -> mdfInterface.addIdentifier(Y));

		// Renaming back to the original name leaves no change at all, and the original order A, B
		// returns.
		mdfInterface.adaptIdentifiers(Collections.singletonMap(Y, A));
		assertTrue(mdfInterface.getChanges().isEmpty());
		assertEquals(Arrays.asList(A, B), Arrays.asList(mdfInterface.getKnownIds().toArray()));
	}

	@Test
	void addedIdentifiersHaveNoColumnAndRemovalsReachTheOriginal() {
		MDFInterface mdfInterface = new MDFInterface(Arrays.asList(A, B), new MDFInterfaceChanges());
		mdfInterface.addIdentifier(X);
		mdfInterface.adaptIdentifiers(Collections.singletonMap(X, Y));
		// The added X, now renamed Y, is listed before the original identifiers.
		assertEquals(Arrays.asList(Y, A, B), Arrays.asList(mdfInterface.getKnownIds().toArray()));
		assertEquals(MDFInterface.EMPTY_IDENTIFIER, mdfInterface.translateToStaticId(Y));
		// Removing an added identifier only drops it; no original column is involved.
		mdfInterface.removeIdentifier(Y);

		mdfInterface.adaptIdentifiers(Collections.singletonMap(B, X));
		// Removing X removes the original B, because X is B under its new name.
		mdfInterface.removeIdentifier(X);
		// Removing a name that is not known throws nothing.
		mdfInterface.removeIdentifier(new Identifier("unknown"));
		assertTrue(mdfInterface.getChanges().isRemovedId(B));
		assertEquals(Collections.singletonList(A), Arrays.asList(mdfInterface.getKnownIds().toArray()));
		// A is renamed onto the name of the removed B.
		mdfInterface.adaptIdentifiers(Collections.singletonMap(A, B));
		assertEquals(A, mdfInterface.translateToStaticId(B), "a rename onto a removed name keeps its own column");
	}
}
