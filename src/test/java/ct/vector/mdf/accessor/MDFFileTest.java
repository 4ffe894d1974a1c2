/*
 * Tests MDFFile as created and loaded through MDFAccessService. The tests write a file with three
 * signals and read it back, read from files after finishWriting or close, load a file with no
 * signals or steps, and check how the scope of a file written directly through the native wrapper
 * with version "0.0" depends on the validator passed to getScope.
 */
package ct.vector.mdf.accessor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ct.core.mdf.MDFLibWrapJava;
import ct.core.mdf.MDFType;
import ct.values.Value;
import ct.values.types.TypeFloat64;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MDFFileTest {
	/**
	 * MDF_ARRAY sits between the two scalar signals. The read-back asserts show it missing from
	 * the names and types, but still counted by getSignalIndex and getNumberOfSignals.
	 */
	private static final MDFType[] TYPES = { MDFType.MDF_FLOAT64, MDFType.MDF_ARRAY, MDFType.MDF_INT32 };
	private static final String[] NAMES = { "a", "arr", "b" };

	@TempDir
	File dir;

	private static Value[][] steps(int count) {
		Value[][] values = new Value[count][];
		for (int i = 0; i < count; i++) {
			// At step i, signal a is i + 0.5, arr is left null and b is i, so both scalar values
			// can be predicted at any step.
			values[i] = new Value[] { TypeFloat64.createValue(i + 0.5), null, MDFType.MDF_INT32.getType().valueOf(i) };
		}
		return values;
	}

	@Test
	void writesAFileThatIsReadBack() {
		File file = new File(dir, "run.mdf");
		MDFFile written = MDFAccessService.getInstance().createMDFFile(file, TYPES, NAMES, "run 1", "top/sub", "meta");
		written.appendSteps(steps(10));
		assertEquals(10, written.getNumberOfSteps());
		written.close();

		MDFFile read = MDFAccessService.getInstance().loadMDFFile(file);
		assertArrayEquals(new String[] { "a", "b" }, read.getSignalNames());
		assertArrayEquals(new MDFType[] { MDFType.MDF_FLOAT64, MDFType.MDF_INT32 }, read.getSignalTypes());
		assertEquals(10, read.getNumberOfSteps());
		assertEquals(2, read.getSignalIndex("b"));
		assertEquals(-1, read.getSignalIndex("unknown"));
		assertEquals("run 1", read.getName());
		assertEquals("meta", read.getMetaData());
		assertEquals(MDFFile.VERSION_STARTING_NEW_IDENTIFIER_CONCEPT, read.getVersion());
		assertEquals("top/sub", read.getScope(scope -> true));

		// The asserts read the result as rows for steps 2, 5, 8 and 11, with columns in index
		// order: b, then a. Thus row 1 column 0 is b at step 5, and row 2 column 1 is a at step 8,
		// i.e. 8.5.
		Value[][] values = read.getValues(new int[] { 2, 0 }, 2, 4, 3);
		assertEquals(5L, values[1][0].longValue());
		assertEquals(8.5, values[2][1].doubleValue());
		assertNull(values[3][0], "step 11 lies past the last step");
		read.close();
		assertEquals(2, read.getSignalIndex("b"), "a read after close reloads the file");
		// The count of 3 includes the array signal that getSignalNames omits.
		assertEquals(3, read.getNumberOfSignals());
		read.close();
	}

	@Test
	void finishedFileAnswersReadsButRefusesAppends() {
		MDFFile file = MDFAccessService.getInstance().createMDFFile(new File(dir, "v.mdf"), TYPES, NAMES, "v", "", null);
		// The single step holds a value for signal a only.
		file.appendSteps(new Value[][] { { TypeFloat64.createValue(1) } });
		file.finishWriting();
		assertFalse(file.isWritePossible());
		Value[][] values = file.getValues(new int[] { 0, 2 }, 0, 1, 1);
		assertTrue(file.isReadPossible(), "the first read reopens the file");
		assertEquals(1.0, values[0][0].doubleValue());
		assertNull(values[0][1], "a step with fewer values leaves the rest unset");
		// Once writing is finished, appending throws even though reads still work.
		assertThrows(RuntimeException.class, () -> file.appendSteps(steps(1)));
		assertEquals("", file.getScope(scope -> true));
		file.close();

		// A file finished with no steps still returns its metadata, and a read of step 0 yields a
		// null cell.
		MDFFile noSteps = MDFAccessService.getInstance().createMDFFile(new File(dir, "none.mdf"), TYPES, NAMES, "none", "", "meta");
		noSteps.finishWriting();
		assertEquals("meta", noSteps.getMetaData());
		assertNull(noSteps.getValues(new int[] { 0 }, 0, 1, 1)[0][0]);
		noSteps.close();
	}

	@Test
	void fileClosedWithoutStepsIsReadableAndNamedAfterItself() {
		File file = new File(dir, "empty.mf4");
		// With a null name and no signals, the loaded name falls back to the file name without its
		// extension.
		MDFAccessService.getInstance().createMDFFile(file, new MDFType[0], new String[0], null, "", null).close();

		MDFFile read = MDFAccessService.getInstance().loadMDFFile(file);
		assertEquals(0, read.getNumberOfSteps());
		assertEquals("empty", read.getName());
		read.close();
		// Loading a file that does not exist throws a RuntimeException.
		assertThrows(RuntimeException.class, () -> MDFAccessService.getInstance().loadMDFFile(new File(dir, "missing.mdf")));
	}

	@Test
	void scopeOfOldFilesLosesItsFirstSegmentUnlessTheValidatorRejectsIt() throws Exception {
		File file = new File(dir, "old.mdf");
		// Writing through the wrapper with version "0.0" gives a file whose version reads as 0 and
		// whose scope is "tool/a/b".
		long handle = MDFLibWrapJava.createMdfFileForWrite(file.getAbsolutePath(), new int[0], new String[0], "old",
				"tool/a/b", null, "0.0");
		MDFLibWrapJava.closeMdfHandle(handle);

		MDFFile accepted = MDFAccessService.getInstance().loadMDFFile(file);
		assertEquals(0, accepted.getVersion());
		assertEquals("a/b", accepted.getScope(scope -> true));
		accepted.close();
		// A second load checks the rejecting validator, which keeps the scope whole.
		MDFFile rejected = MDFAccessService.getInstance().loadMDFFile(file);
		assertEquals("tool/a/b", rejected.getScope(scope -> false));
		rejected.close();
	}
}
