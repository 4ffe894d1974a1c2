/*
 * Fixture for the MDF tests. It defines four identifiers, one per kind, and a header that adds
 * each under its own kind. A step function gives every identifier's value at a step index, and a
 * writer appends that many steps and closes the source. Tests check read-back values against
 * step(i).
 */
package ct.vector.mdf;

import ct.architecture.Identifier;
import ct.architecture.Identifier.IdentifierKind;
import ct.values.types.TypeFloat64;
import ct.values.types.TypeInteger;
import ct.vector.accessor.ModifiableHeaderDefinition;
import ct.vector.accessor.Step;
import ct.vector.mdf.source.services.MDFVectorSourceProvider;
import ct.vector.mdf.source.services.MDFVectorSourceProvider.Format;
import ct.vector.mdf.source.stos.MDFModifiableVectorObject;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A vector of one identifier of each kind. At step i: in = i, par = 100 + i, out = 10 * i, loc = 7.
 */
public final class TestVectors {
	public static final Identifier IN = new Identifier("in", new TypeFloat64(), IdentifierKind.INPUT);
	public static final Identifier PAR = new Identifier("par", new TypeFloat64(), IdentifierKind.PARAMETER);
	/**
	 * OUT's integer range saturates 10 * i above i = 100, far beyond the step counts the tests
	 * write.
	 */
	public static final Identifier OUT = new Identifier("out", new TypeInteger(-1000, 1000), IdentifierKind.OUTPUT);
	public static final Identifier LOC = new Identifier("loc", new TypeFloat64(), IdentifierKind.LOCAL);
	public static final List<Identifier> ALL = Arrays.asList(IN, PAR, OUT, LOC);

	private TestVectors() {
	}

	public static ModifiableHeaderDefinition header() {
		ModifiableHeaderDefinition header = new ModifiableHeaderDefinition(null, "car/control", "demo", true);
		// Each identifier is added under its own kind, so the header lists them in the order of
		// ALL.
		for (Identifier id : ALL) {
			header.addIdentifiers(Collections.singletonList(id), id.getKind());
		}
		return header;
	}

	/**
	 * Any identifier other than IN, PAR and OUT gets 7, which is how LOC is served; e.g. step(2)
	 * gives in 2.0, par 102.0, out 20 and loc 7.0.
	 */
	public static Step step(int i) {
		return id -> id.equals(IN) ? TypeFloat64.createValue(i)
				: id.equals(PAR) ? TypeFloat64.createValue(100 + i)
				: id.equals(OUT) ? OUT.getType().valueOf(10L * i)
				: TypeFloat64.createValue(7);
	}

	/**
	 * Writes and closes a vector of the given steps; a null format gives the multiple-file layout.
	 */
	public static void write(File dir, Format format, int steps) {
		MDFVectorSourceProvider provider = MDFVectorSourceProvider.getInstance();
		// A given format takes the four-argument variant with no file name; null uses the
		// two-argument variant.
		MDFModifiableVectorObject vector = format == null ? provider.createVectorObject(header(), dir)
				: provider.createVectorObject(header(), dir, null, format);
		for (int i = 0; i < steps; i++) {
			vector.appendStep(step(i));
		}
		// Closing the whole source, not just the vector, ends the write before a test reopens the
		// directory.
		vector.getSource().close();
	}
}
