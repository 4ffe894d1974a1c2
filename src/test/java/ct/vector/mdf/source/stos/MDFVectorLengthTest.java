/*
 * Checks that reset shortens a vector, that the new length is stored, and which identifiers
 * getConstantState reports as keeping one value. Each test writes test vectors into a temporary
 * directory, opens them with MDFVectorSourceProvider and closes the source itself.
 */
package ct.vector.mdf.source.stos;

import static ct.vector.mdf.TestVectors.ALL;
import static ct.vector.mdf.TestVectors.IN;
import static ct.vector.mdf.TestVectors.LOC;
import static ct.vector.mdf.TestVectors.OUT;
import static ct.vector.mdf.TestVectors.PAR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ct.core.NullProgressMonitorImpl;
import ct.vector.mdf.TestVectors;
import ct.vector.mdf.source.services.MDFVectorSourceProvider;
import ct.vector.mdf.source.services.MDFVectorSourceProvider.Format;

import java.io.File;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MDFVectorLengthTest {
	@TempDir
	File dir;

	private MDFModifiableVectorSource open() {
		return MDFVectorSourceProvider.getInstance().openForRead(dir, Optional.empty());
	}

	@Test
	void resetShortensTheVectorAndIsStored() {
		TestVectors.write(dir, Format.SINGLE, 20);
		MDFModifiableVectorSource source = open();
		MDFModifiableVectorObject vector = source.getVectors().get(0);
		// Twenty steps were written, so resetting to 21 would lengthen the vector and is rejected.
		assertThrows(IllegalArgumentException.class, () -> vector.reset(21));
		vector.reset(5);
		assertEquals(5, vector.getLength());
		// The shorter length is stored by close() alone, without a save, as the reopened source
		// shows.
		source.close();

		MDFModifiableVectorSource reopened = open();
		assertEquals(5, reopened.getVectors().get(0).getLength());
		reopened.close();
	}

	@Test
	void partsOfAResetVectorEndAtTheNewLength() {
		TestVectors.write(dir, null, 20);
		MDFModifiableVectorSource source = open();
		MDFModifiableVectorObject vector = source.getVectors().get(0);
		vector.reset(2);
		assertEquals(2, vector.getLength());
		// After a reset to 2 steps, step 3 has no value even in a vector spread over several
		// files, although each file still holds 20 steps.
		assertFalse(vector.getValueSection(0, 3, 1, ALL, new NullProgressMonitorImpl()).getValue(3, IN).isDefined());
		source.close();
	}

	@Test
	void constantStateTellsWhichIdentifiersKeepOneValue() {
		TestVectors.write(dir, null, 4);
		MDFModifiableVectorSource source = open();
		Map<?, Boolean> state = source.getVectors().get(0).getConstantState(ALL, false, new NullProgressMonitorImpl());
		// Over 4 steps, in and out change value, while par and loc each keep a single value.
		assertEquals(Boolean.FALSE, state.get(IN));
		assertEquals(Boolean.TRUE, state.get(PAR));
		assertEquals(Boolean.FALSE, state.get(OUT));
		assertEquals(Boolean.TRUE, state.get(LOC));
		source.close();
	}

	@Test
	void constantStateOfAnEmptyVector() {
		TestVectors.write(dir, null, 0);
		MDFModifiableVectorSource source = open();
		// A vector with no steps reports in as constant, since it never holds two different
		// values.
		assertEquals(Boolean.TRUE, source.getVectors().get(0).getConstantState(ALL, false, new NullProgressMonitorImpl()).get(IN));
		source.close();
	}
}
