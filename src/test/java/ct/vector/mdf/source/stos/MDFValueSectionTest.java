/*
 * Checks how a vector's values are read as a RawValueSection. The cases are a step range with a
 * raster, a step list, a small cache, vectors spread over several files, sampling at a fixed
 * period, and alignment of fixed-point values. open writes test vectors and keeps the source, so
 * that close can release it after each test.
 */
package ct.vector.mdf.source.stos;

import static ct.vector.mdf.TestVectors.ALL;
import static ct.vector.mdf.TestVectors.IN;
import static ct.vector.mdf.TestVectors.LOC;
import static ct.vector.mdf.TestVectors.PAR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ct.architecture.Identifier;
import ct.core.NullProgressMonitorImpl;
import ct.core.mdf.MDFType;
import ct.values.Value;
import ct.values.types.TypeFixedPoint;
import ct.values.types.TypeFloat64;
import ct.vector.accessor.RawValueSection;
import ct.vector.mdf.TestVectors;
import ct.vector.mdf.accessor.MDFAccessService;
import ct.vector.mdf.accessor.MDFFile;
import ct.vector.mdf.source.services.MDFVectorSourceProvider;
import ct.vector.mdf.source.services.MDFVectorSourceProvider.Format;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MDFValueSectionTest {
	private static final List<Identifier> IN_ONLY = Collections.singletonList(IN);

	@TempDir
	File dir;

	private MDFModifiableVectorSource source;

	private MDFModifiableVectorObject open(Format format, int steps) {
		TestVectors.write(dir, format, steps);
		source = MDFVectorSourceProvider.getInstance().openForRead(dir, Optional.empty());
		return source.getVectors().get(0);
	}

	@AfterEach
	void close() {
		// MAX_CACHE_ELEM is static and shared by all tests, so the low limit set in
		// cacheWindowsStayOnTheSectionRaster is undone here before the next test.
		MDFValueCacheManagerImpl.MAX_CACHE_ELEM = 1000000;
		source.close();
	}

	@Test
	void rangeWithOffsetIncludesItsLastRasterStep() {
		// The range 0..9 with raster 3 gives 0, 3, 6 and 9. The end step 9 is included because 9 -
		// 0 is a multiple of 3.
		RawValueSection section = open(Format.SINGLE, 20).getValueSection(0, 9, 3, IN_ONLY, new NullProgressMonitorImpl());
		assertEquals(9, section.getEndStep());
		assertEquals(Arrays.asList(0L, 3L, 6L, 9L), section.getSteps());
		// In this vector the in value at a step equals the step number.
		assertEquals(9.0, section.getValue(9, IN).doubleValue());
	}

	@Test
	void stepsOfASectionCountFromItsStart() {
		// The raster counts from the start step 10, not from 0, giving 10, 12, 14 and 16.
		RawValueSection section = open(Format.SINGLE, 20).getValueSection(10, 16, 2, IN_ONLY, new NullProgressMonitorImpl());
		assertEquals(Arrays.asList(10L, 12L, 14L, 16L), section.getSteps());
	}

	@Test
	void stepListIsReadAsTheRangeItSpans() {
		// The unsorted list {5, 2} is read as the full range 2..5 with raster 1, so steps 3 and 4
		// appear although they are not listed.
		RawValueSection section = open(Format.SINGLE, 10).getValueSection(Arrays.asList(5L, 2L), IN_ONLY,
				new NullProgressMonitorImpl());
		assertEquals(Arrays.asList(2L, 3L, 4L, 5L), section.getSteps());
		// Values can also be looked up by column index; index 0 is in, the only requested
		// identifier.
		assertEquals(4.0, section.getValue(4, 0).doubleValue());
	}

	@Test
	void cacheWindowsStayOnTheSectionRaster() {
		MDFModifiableVectorObject vector = open(Format.SINGLE, 60);
		// The cache limit is lowered only after opening, so only this section read is affected.
		// Steps at the middle and end are read before step 0, so the read has to go back to an
		// earlier part of the range.
		MDFValueCacheManagerImpl.MAX_CACHE_ELEM = 20;
		RawValueSection section = vector.getValueSection(0, 56, 7, IN_ONLY, new NullProgressMonitorImpl());
		assertEquals(21.0, section.getValue(21, IN).doubleValue());
		assertEquals(56.0, section.getValue(56, IN).doubleValue());
		assertEquals(0.0, section.getValue(0, IN).doubleValue());
	}

	@Test
	void multipleFilesAreStitchedTogether() {
		// With a null format the vector is spread over several files, and one section reads across
		// all of them.
		MDFModifiableVectorObject vector = open(null, 5);
		RawValueSection section = vector.getValueSection(3, 6, 1, ALL, new NullProgressMonitorImpl());
		assertEquals(Arrays.asList(3L, 4L, 5L, 6L), section.getSteps());
		// A parameter keeps the value of its first step, 100.0, at any later step.
		assertEquals(100.0, section.getValue(4, PAR).doubleValue(), "parameters are read at their first step");
		assertEquals(4.0, section.getValue(4, IN).doubleValue());
		// The range runs to step 6, but in has no value past its own last step.
		assertFalse(section.getValue(5, IN).isDefined(), "step 5 lies past the inputs' end");
		// An identifier the vector does not know gives an undefined value instead of an error.
		assertFalse(section.getValue(4, new Identifier("unknown")).isDefined());

		// The list {1, 6} spans steps 1..6.
		RawValueSection listed = vector.getValueSection(Arrays.asList(1L, 6L), ALL, new NullProgressMonitorImpl());
		assertEquals(7.0, listed.getValue(1, LOC).doubleValue());
		assertEquals(100.0, listed.getValue(6, PAR).doubleValue());
		// loc has a value at step 1 but none at step 6.
		assertFalse(listed.getValue(6, LOC).isDefined());
	}

	@Test
	void discretizedSectionSamplesAtAFixedPeriod() {
		// Sampling starts at 1 and adds the period 3: 1, 4, 7. The next sample, 10, would pass 9,
		// so the section ends at 7 rather than at 9.
		RawValueSection section = open(null, 10).getDiscretizedValueSection(1, 9, 3, ALL, new NullProgressMonitorImpl());
		assertEquals(Arrays.asList(1L, 4L, 7L), section.getSteps());
		assertEquals(7, section.getEndStep());
		assertEquals(4.0, section.getValue(4, IN).doubleValue());
		assertEquals(100.0, section.getValue(7, 1).doubleValue());
	}

	@Test
	void fixedPointValuesNearTheRasterAreAligned() {
		File file = new File(dir, "v.mdf");
		// One float64 signal "fx" is written with an empty scope and no metadata.
		MDFFile mdfFile = MDFAccessService.getInstance().createMDFFile(file, new MDFType[] { MDFType.MDF_FLOAT64 },
				new String[] { "fx" }, "fx", "", null);
		mdfFile.appendSteps(new Value[][] { { TypeFloat64.createValue(0.3) }, { TypeFloat64.createValue(0.35) } });
		mdfFile.close();
		source = MDFVectorSourceProvider.getInstance().openForRead(dir, Optional.empty());
		// The same signal is read as a fixed-point identifier with resolution 0.1.
		Identifier fx = new Identifier("fx", new TypeFixedPoint(0.1));

		RawValueSection section = source.getVectors().get(0).getValueSection(0, 1, 1, Collections.singletonList(fx),
				new NullProgressMonitorImpl());
		Value aligned = section.getValue(0, fx);
		// 0.3 is read as exactly 3 units of 0.1.
		assertTrue(aligned.isExact());
		assertEquals(3, aligned.longValue());
		// 0.35 lies halfway between two units, so it stays the double 0.35.
		assertEquals(0.35, section.getValue(1, fx).doubleValue(), "a value off the raster is kept");
	}
}
