/*
 * Builds a header with one identifier of each kind and writes five steps of a new MDF vector into
 * the directory named by the first argument. It then closes the writing source, reopens the
 * directory for reading and prints the first vector's identifiers, its length and every step's
 * four values. The identifiers built here are used both to produce values while writing and to
 * look values up after reading.
 */
package ct.vector.mdf.example;

import ct.architecture.Identifier;
import ct.architecture.Identifier.IdentifierKind;
import ct.core.NullProgressMonitorImpl;
import ct.values.types.TypeFloat64;
import ct.values.types.TypeInteger;
import ct.vector.accessor.ModifiableHeaderDefinition;
import ct.vector.accessor.RawValueSection;
import ct.vector.mdf.source.services.MDFVectorSourceProvider;
import ct.vector.mdf.source.stos.MDFModifiableVectorObject;
import ct.vector.mdf.source.stos.MDFModifiableVectorSource;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Optional;

/**
 * Writes a vector of four identifiers, one of each kind, into a new directory, reads it back and
 * prints it. Usage: MDFExample DIRECTORY
 */
public class MDFExample {

	/**
	 * With no argument, args[0] throws ArrayIndexOutOfBoundsException before anything is written.
	 */
	public static void main(String[] args) {
		File dir = new File(args[0]);
		dir.mkdirs();
		Identifier speed = new Identifier("speed", new TypeFloat64());
		Identifier gain = new Identifier("gain", new TypeFloat64());
		Identifier brake = new Identifier("brake", new TypeInteger(0, 1));
		Identifier count = new Identifier("count", new TypeInteger(Integer.MIN_VALUE, Integer.MAX_VALUE));
		ModifiableHeaderDefinition header = new ModifiableHeaderDefinition(null, "car/control", "demo", true);
		// The header stores a copy of each identifier with the given kind, while speed, gain,
		// brake and count keep kind UNKNOWN. They still match the header's copies and the
		// read-back identifiers, since identifiers are equal by unique id alone.
		header.addIdentifiers(Collections.singletonList(speed), IdentifierKind.INPUT);
		header.addIdentifiers(Collections.singletonList(gain), IdentifierKind.PARAMETER);
		header.addIdentifiers(Collections.singletonList(brake), IdentifierKind.OUTPUT);
		header.addIdentifiers(Collections.singletonList(count), IdentifierKind.LOCAL);

		MDFModifiableVectorObject vector = MDFVectorSourceProvider.getInstance().createVectorObject(header, dir);
		for (int i = 0; i < 5; i++) {
			final int step = i;
			// The step function maps each identifier to its value at this step, e.g. step 3 gives
			// speed 4.5, gain 0.5, brake 1 (step > 2) and count 30. Any identifier other than the
			// first three falls through to the count branch.
			vector.appendStep(id -> id.equals(speed) ? TypeFloat64.createValue(step * 1.5)
					: id.equals(gain) ? TypeFloat64.createValue(0.5)
					: id.equals(brake) ? brake.getType().valueOf(step > 2 ? 1 : 0)
					: count.getType().valueOf(step * 10));
		}
		vector.getSource().close();

		MDFModifiableVectorSource source = MDFVectorSourceProvider.getInstance().openForRead(dir, Optional.empty());
		MDFModifiableVectorObject readVector = source.getVectors().get(0);
		System.out.println("identifiers: " + readVector.getSortedIdentifiers());
		System.out.println("length: " + readVector.getLength());
		// Steps 0 to length - 1 cover the whole vector, 0 to 4 here, with 1 as the third argument,
		// for the same four identifiers that were written.
		RawValueSection section = readVector.getValueSection(0, readVector.getLength() - 1, 1,
				Arrays.asList(speed, gain, brake, count), new NullProgressMonitorImpl());
		for (long step : section.getSteps()) {
			System.out.println("step " + step + ": speed=" + section.getValue(step, speed) + " gain="
					+ section.getValue(step, gain) + " brake=" + section.getValue(step, brake) + " count="
					+ section.getValue(step, count));
		}
		// The read source is closed before exit, like the write source above.
		source.close();
		// The library's reader thread is not a daemon.
		System.exit(0);
	}
}
