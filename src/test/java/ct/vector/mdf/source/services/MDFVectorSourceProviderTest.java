/*
 * Tests MDFVectorSourceProvider on the TestVectors fixture in a temporary directory. The
 * multiple-file layout is written and read back as four part files plus a text file. The
 * single-file layout uses a name the caller chooses. Other tests build a vector from four existing
 * part files, add a vector to a source opened for writing, and check which files and directories
 * the provider accepts. Values are checked through readValue against TestVectors.step.
 */
package ct.vector.mdf.source.services;

import static ct.vector.mdf.TestVectors.ALL;
import static ct.vector.mdf.TestVectors.IN;
import static ct.vector.mdf.TestVectors.OUT;
import static ct.vector.mdf.TestVectors.PAR;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ct.architecture.Identifier;
import ct.architecture.Identifier.IdentifierKind;
import ct.core.NullProgressMonitorImpl;
import ct.vector.accessor.RawValueSection;
import ct.vector.accessor.StepStreamWriteVector;
import ct.vector.mdf.TestVectors;
import ct.vector.mdf.accessor.MDFAccessService;
import ct.vector.mdf.accessor.MDFFile;
import ct.vector.mdf.source.services.MDFVectorSourceProvider.Format;
import ct.vector.mdf.source.stos.MDFModifiableVectorObject;
import ct.vector.mdf.source.stos.MDFModifiableVectorSource;
import ct.vector.mdf.source.stos.MDFModifiableVectorSourceMultipleFiles;
import ct.vector.mdf.source.stos.MDFModifiableVectorSourceSingleFile;

import java.io.File;
import java.util.Collections;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MDFVectorSourceProviderTest {
	private final MDFVectorSourceProvider provider = MDFVectorSourceProvider.getInstance();

	@TempDir
	File dir;

	/**
	 * Creates one subdirectory of the parent and returns it.
	 */
	private static File mkdir(File parent, String name) {
		File dir = new File(parent, name);
		dir.mkdir();
		return dir;
	}

	/**
	 * Takes a one-step section, from step to step, over all four identifiers. For OUT the double
	 * is the same as its integer value.
	 */
	private static double readValue(MDFModifiableVectorObject vector, long step, Identifier id) {
		RawValueSection section = vector.getValueSection(step, step, 1, ALL, new NullProgressMonitorImpl());
		return section.getValue(step, id).doubleValue();
	}

	@Test
	void createsFourPartsAndWritesParametersOnlyOnTheFirstStep() {
		TestVectors.write(dir, null, 3);

		// The part files take their suffix from the identifier kind: i, p, o and l.
		for (String name : new String[] { "v_i.mdf", "v_p.mdf", "v_o.mdf", "v_l.mdf", "btc_mdf_file_handling.txt" }) {
			assertTrue(new File(dir, name).isFile(), name);
		}
		MDFFile inputs = MDFAccessService.getInstance().loadMDFFile(new File(dir, "v_i.mdf"));
		MDFFile params = MDFAccessService.getInstance().loadMDFFile(new File(dir, "v_p.mdf"));
		assertEquals(3, inputs.getNumberOfSteps());
		// The parameter file holds one step while the input file holds three.
		assertEquals(1, params.getNumberOfSteps());
		inputs.close();
		params.close();
	}

	@Test
	void opensTheLayoutItFindsAndDescribesTheVector() {
		TestVectors.write(dir, null, 3);

		MDFModifiableVectorSource source = provider.openForRead(dir, Optional.empty());
		assertTrue(source instanceof MDFModifiableVectorSourceMultipleFiles);
		MDFModifiableVectorObject vector = source.getVectors().get(0);
		// Read-back identifiers equal ALL by unique id, whatever kind they carry.
		assertEquals(ALL, vector.getSortedIdentifiers());
		// Asking for kind UNKNOWN returns all four, so the read-back header does not keep the
		// kinds they were written with.
		assertEquals(ALL, vector.getHeaderDefinition().getIdentifiers(IdentifierKind.UNKNOWN));
		assertEquals(3, vector.getLength());
		assertEquals("demo", vector.getName());
		assertEquals("car/control", vector.getScopeId());
		// The lookup matches by unique id alone, so an identifier of another type still counts as
		// present.
		assertTrue(vector.containsIdentifier(new Identifier("out")));
		assertFalse(vector.containsIdentifier(new Identifier("other")));
		// At step 2, OUT is 10 * 2.
		assertEquals(20.0, readValue(vector, 2, OUT));
		// The count of five is the four part files plus the text file.
		assertEquals(5, source.getResources().length);
		source.close();
	}

	@Test
	void writesOneNamedFileInTheSingleLayout() {
		File single = mkdir(dir, "single");
		MDFModifiableVectorObject vector = provider.createVectorObject(TestVectors.header(), single, "run.mf4", Format.SINGLE);
		vector.appendStep(TestVectors.step(0));
		vector.appendStep(TestVectors.step(1));
		vector.getSource().close();

		// The file name passed when writing is passed again to find the single file.
		MDFModifiableVectorSource source = provider.openForRead(single, Optional.of("run.mf4"));
		assertTrue(source instanceof MDFModifiableVectorSourceSingleFile);
		assertArrayEquals(new File[] { new File(single, "run.mf4") }, source.getResources());
		MDFModifiableVectorObject read = source.getVectors().get(0);
		assertEquals(ALL, read.getSortedIdentifiers());
		// PAR at step 1 is 100 + 1.
		assertEquals(101.0, readValue(read, 1, PAR));
		source.close();
	}

	@Test
	void createsAVectorFromFourExistingFiles() {
		File original = mkdir(dir, "original");
		TestVectors.write(original, null, 4);
		File copy = mkdir(dir, "copy");

		// The parts are given in the order input, parameter, output, local, and the new vector
		// takes its length of 4 from them.
		MDFModifiableVectorObject vector = provider.createVectorObject(TestVectors.header(), copy,
				new File(original, "v_i.mdf"), new File(original, "v_p.mdf"), new File(original, "v_o.mdf"),
				new File(original, "v_l.mdf"));
		assertEquals(4, vector.getLength());
		vector.getSource().close();

		MDFModifiableVectorSource source = provider.openForRead(copy, Optional.empty());
		// IN at step 3 is 3.0, copied from the original parts.
		assertEquals(3.0, readValue(source.getVectors().get(0), 3, IN));
		source.close();
	}

	@Test
	void addsAVectorToASourceOpenedForWriting() {
		MDFModifiableVectorSource source = provider.openForWrite(dir, Optional.empty());
		// Right after openForWrite the source reports that it is not open.
		assertFalse(source.isOpen());
		MDFModifiableVectorObject vector = source.addVector(TestVectors.header());
		vector.appendStep(TestVectors.step(0));
		source.close();

		MDFModifiableVectorSource read = provider.openForRead(dir, Optional.empty());
		// The one step appended before close is there when the directory is read back.
		assertEquals(1, read.getVectors().get(0).getLength());
		read.close();
	}

	@Test
	void isApplicableToMf4FilesAndDirectoriesHoldingThem() throws Exception {
		File mf4 = new File(dir, "run.mf4");
		File upper = new File(dir, "RUN.MF4");
		File other = mkdir(dir, "other");
		// The chained && fails the assertion if any of the three files could not be newly created.
		assertTrue(mf4.createNewFile() && upper.createNewFile() && new File(other, "v.mdf").createNewFile());

		assertTrue(provider.isApplicable(mf4.toURI(), Collections.emptyMap()));
		// The directory counts as applicable because it holds run.mf4.
		assertTrue(provider.isApplicable(dir.toURI(), Collections.emptyMap()));
		// The extension check is case-sensitive, so upper-case MF4 is rejected.
		assertFalse(provider.isApplicable(upper.toURI(), Collections.emptyMap()));
		// A directory that holds only an .mdf file is not applicable.
		assertFalse(provider.isApplicable(other.toURI(), Collections.emptyMap()));
		assertEquals("MDF4", provider.getName());
		assertTrue(provider.providesVectorObjectType(StepStreamWriteVector.class));
	}
}
