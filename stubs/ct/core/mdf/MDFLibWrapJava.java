/*
 * Stand-in for the JNI binding of the native MDF library, which cannot be had here. It is not
 * ASAM MDF: it writes its own plain file format (a header with tool version, name, scope, metadata
 * and the signals' names and type encodings, then one record a step) and keeps the content of every
 * open handle in memory, so a handle whose writing has finished still answers reads.
 */
package ct.core.mdf;

import ct.values.Type;
import ct.values.Value;
import ct.values.types.TypeFloat64;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MDFLibWrapJava {
	/**
	 * Warning reported when the loaded file is held by another open handle.
	 */
	private static final int WARNING_ALREADY_OPEN = 15;
	private static final int MAGIC = 0x4D444631;
	private static final byte NO_VALUE = 0;
	private static final byte LONG_VALUE = 1;
	private static final byte DOUBLE_VALUE = 2;

	private static final Map<Long, OpenFile> openFiles = new HashMap<>();
	private static final Map<Long, Integer> warnings = new HashMap<>();
	private static long lastHandle = 0L;

	private static final class OpenFile {
		String path;
		String toolVersion;
		String name;
		String scopePath;
		String metaData;
		String[] signalNames;
		int[] signalTypes;
		final List<MDFValue[]> steps = new ArrayList<>();
		/**
		 * Null unless the file is being written.
		 */
		DataOutputStream out;
	}

	private MDFLibWrapJava() {
	}

	public static synchronized long mdfwarning_allocate() {
		warnings.put(++lastHandle, 0);
		return lastHandle;
	}

	/**
	 * @return the first warning reported through the warning handle, 0 for none
	 */
	public static synchronized int mdfwarning_get_front(long warning) {
		return warnings.get(warning);
	}

	public static synchronized void mdfwarning_free(long warning) {
		warnings.remove(warning);
	}

	/**
	 * @return the handle of the loaded file, 0 when there is no such file in this format
	 */
	public static synchronized long loadMdfFileForRead(String path, long warning) throws IOException {
		File file = new File(path);
		if (!file.isFile()) {
			return 0L;
		}
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(file.toPath())))) {
			if (in.available() < 4 || in.readInt() != MAGIC) {
				return 0L;
			}
			OpenFile openFile = new OpenFile();
			openFile.path = path;
			openFile.toolVersion = readString(in);
			openFile.name = readString(in);
			openFile.scopePath = readString(in);
			openFile.metaData = readString(in);
			int numberOfSignals = in.readInt();
			openFile.signalNames = new String[numberOfSignals];
			openFile.signalTypes = new int[numberOfSignals];
			for (int i = 0; i < numberOfSignals; i++) {
				openFile.signalNames[i] = readString(in);
				openFile.signalTypes[i] = in.readInt();
			}
			while (in.available() > 0) {
				MDFValue[] row = new MDFValue[in.readInt()];
				for (int i = 0; i < row.length; i++) {
					row[i] = readValue(in);
				}
				openFile.steps.add(row);
			}
			if (openFiles.values().stream().anyMatch(f -> f.path.equals(path))) {
				warnings.put(warning, WARNING_ALREADY_OPEN);
			}
			return register(openFile);
		}
	}

	/**
	 * Creates the file with its header; the steps follow through appendStepsAsMdfValueToMdf.
	 */
	public static synchronized long createMdfFileForWrite(String path, int[] types, String[] names, String name,
			String scopePath, String metaData, String toolVersion) throws IOException {
		OpenFile openFile = new OpenFile();
		openFile.path = path;
		openFile.toolVersion = toolVersion;
		openFile.name = name;
		openFile.scopePath = scopePath;
		openFile.metaData = metaData;
		openFile.signalNames = names.clone();
		openFile.signalTypes = types.clone();
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
		out.writeInt(MAGIC);
		writeString(out, toolVersion);
		writeString(out, name);
		writeString(out, scopePath);
		writeString(out, metaData);
		out.writeInt(names.length);
		for (int i = 0; i < names.length; i++) {
			writeString(out, names[i]);
			out.writeInt(types[i]);
		}
		out.flush();
		openFile.out = out;
		return register(openFile);
	}

	/**
	 * Appends one step a row; a null entry, or a row shorter than the signals, leaves values unset.
	 */
	public static synchronized void appendStepsAsMdfValueToMdf(long handle, MDFValue[][] values) throws IOException {
		OpenFile openFile = get(handle);
		if (openFile.out == null) {
			throw new IOException("MDF file " + openFile.path + " is not open for writing.");
		}
		for (MDFValue[] row : values) {
			openFile.out.writeInt(row.length);
			for (MDFValue value : row) {
				writeValue(openFile.out, value);
			}
			openFile.steps.add(row.clone());
		}
		openFile.out.flush();
	}

	/**
	 * Ends writing; the handle still answers reads until it is closed.
	 */
	public static synchronized void finishWriting(long handle) throws IOException {
		OpenFile openFile = get(handle);
		if (openFile.out != null) {
			openFile.out.close();
			openFile.out = null;
		}
	}

	public static synchronized void closeMdfHandle(long handle) {
		try {
			finishWriting(handle);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			openFiles.remove(handle);
		}
	}

	public static synchronized long getNumberStepsFromMdf(long handle) {
		return get(handle).steps.size();
	}

	public static synchronized String[] getSignalNamesFromMdf(long handle) {
		return get(handle).signalNames.clone();
	}

	public static synchronized int[] getSignalTypesFromMdf(long handle) {
		return get(handle).signalTypes.clone();
	}

	public static synchronized String getNameFromMdf(long handle) {
		return get(handle).name;
	}

	/**
	 * @return the scope path, null when none was written
	 */
	public static synchronized String getScopeFromMdf(long handle) {
		return get(handle).scopePath;
	}

	public static synchronized String getMetaDataFromMdf(long handle) {
		return get(handle).metaData;
	}

	public static synchronized String getToolVersionFromMdf(long handle) {
		return get(handle).toolVersion;
	}

	/**
	 * @return values[i][j] for step startStep + i * stepOffset and native column signals[j],
	 *         converted with that column's type; null where nothing was written or past the last step
	 */
	public static synchronized Value[][] getValues(long handle, int[] signals, MDFType[] signalTypes, long startStep,
			int numberSteps, int stepOffset) throws IOException {
		OpenFile openFile = get(handle);
		Value[][] values = new Value[numberSteps][signals.length];
		for (int i = 0; i < numberSteps; i++) {
			long step = startStep + (long) i * stepOffset;
			if (step >= openFile.steps.size()) {
				break;
			}
			MDFValue[] row = openFile.steps.get((int) step);
			for (int j = 0; j < signals.length; j++) {
				if (signals[j] < row.length && row[signals[j]] != null) {
					values[i][j] = toValue(row[signals[j]], signalTypes[signals[j]].getType());
				}
			}
		}
		return values;
	}

	private static Value toValue(MDFValue mdfValue, Type type) {
		Number number = mdfValue.getNumber();
		if (number instanceof Long) {
			return type.valueOf(number.longValue());
		}
		return type.valueOf(TypeFloat64.createValue(number.doubleValue()));
	}

	private static long register(OpenFile openFile) {
		openFiles.put(++lastHandle, openFile);
		return lastHandle;
	}

	private static OpenFile get(long handle) {
		OpenFile openFile = openFiles.get(handle);
		if (openFile == null) {
			throw new IllegalArgumentException("No open MDF handle " + handle);
		}
		return openFile;
	}

	private static void writeString(DataOutputStream out, String s) throws IOException {
		out.writeBoolean(s != null);
		if (s != null) {
			byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
			out.writeInt(bytes.length);
			out.write(bytes);
		}
	}

	private static String readString(DataInputStream in) throws IOException {
		if (!in.readBoolean()) {
			return null;
		}
		byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	private static void writeValue(DataOutputStream out, MDFValue value) throws IOException {
		if (value == null) {
			out.writeByte(NO_VALUE);
		} else if (value.getNumber() instanceof Long) {
			out.writeByte(LONG_VALUE);
			out.writeLong(value.getNumber().longValue());
		} else {
			out.writeByte(DOUBLE_VALUE);
			out.writeDouble(value.getNumber().doubleValue());
		}
	}

	private static MDFValue readValue(DataInputStream in) throws IOException {
		byte tag = in.readByte();
		if (tag == NO_VALUE) {
			return null;
		}
		return tag == LONG_VALUE ? new MDFValue(in.readLong()) : new MDFValue(in.readDouble());
	}
}
