/*
 * Wraps one native MDF handle, reached through MDFLibWrapJava, either to read an existing file or
 * to write a new one. The read constructor opens the handle at once. The write constructor only
 * stores the layout, and the native file is created on the first append, or at close if nothing
 * was appended and the file does not yet exist. Appended steps are converted to MDFValue rows and
 * buffered until the buffer is full, finishWriting runs or the object is closed. Reading getters
 * go through assumeReadAccess, which on a write-mode object finishes writing, then closes and
 * reopens the same file for reading.
 */
package ct.vector.mdf.accessor.impl;

import com.google.common.io.Files;

import ct.core.mdf.MDFLibWrapJava;
import ct.core.mdf.MDFType;
import ct.core.mdf.MDFValue;
import ct.values.Type;
import ct.values.Value;
import ct.vector.mdf.accessor.MDFFile;
import ct.vector.mdf.accessor.ScopeValidator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MDFFileImpl implements MDFFile {
	private static final Logger LOG = LoggerFactory.getLogger(MDFFileImpl.class);

	private static final int CACHE_MAX_SIZE = 1000000;

	private File file;
	/**
	 * Native handle; 0 means none is open, which several methods test to decide whether to open,
	 * create or close the file.
	 */
	private long handle;
	private String name;
	private boolean isClosed;
	private boolean isReadPossible;
	private boolean isWritePossible;
	/**
	 * Maps a signal name to its position in the unfiltered signal list, array signals included. It
	 * is null after close, which makes getSignalIndex reopen the file.
	 */
	private Map<String, Integer> signalIndexMap;
	private String [] signalNames;
	/**
	 * Names as read from the native file; when set, they take precedence over signalNames as the
	 * base of the index map.
	 */
	private String [] signalNamesFromMDF;
	/**
	 * Cached result of getSignalNames: signalNames without the entries whose type is MDF_ARRAY.
	 */
	private String [] signalNamesFiltered;
	
	private MDFType[] signalTypes;
	private MDFType[] signalTypesFiltered;
	
	/**
	 * Step count, null until known. close leaves it in place, so a closed writer still reports its
	 * count.
	 */
	private Long length;
	
	private String scopePath;
	private String metaData;

	/**
	 * Rows appended but not yet handed to the native library; flushed when the list size reaches
	 * maxCacheElements.
	 */
	List<MDFValue[]> cacheValueList;
	int maxCacheElements;

	public MDFFileImpl() {

	}

	protected MDFFileImpl(File file) {
		this.file = file;
		openForReading();
	}

	protected MDFFileImpl(File file, MDFType[] signalTypes, String[] signalNames, String name, String scopePath, String metaData) {
		this.file = file;
		this.name = name;
		this.signalTypes = signalTypes;

		this.isClosed = false;
		this.isReadPossible = false;
		this.isWritePossible = true;

		this.signalNames = signalNames;

		this.length = null;
		this.scopePath = scopePath;
		this.metaData = metaData;

		this.handle = 0L;

		cacheValueList = new ArrayList<>();

		// At maximum CACHE_MAX_SIZE values in memory cache.
		this.maxCacheElements = CACHE_MAX_SIZE / (signalNames.length > 0 ? signalNames.length : 1);

		// signalNamesFromMDF is still null here, so the map is built from the given names in their
		// given order.
		initializeMap();		
	}

	private void openForReading() {
		// The warning object is freed in the finally block whether or not loading succeeds; a
		// returned handle of 0 is treated as failure below.
		long mdfWarning = MDFLibWrapJava.mdfwarning_allocate();
		try {
			this.handle = MDFLibWrapJava.loadMdfFileForRead(file.getAbsolutePath(), mdfWarning);
			int warningID = MDFLibWrapJava.mdfwarning_get_front(mdfWarning);
			// 15: the native library reports the file as already open
		    if (warningID == 15) {
		    	LOG.warn("MDF file " + file.getAbsolutePath() + " was already open."); 
		    }
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			MDFLibWrapJava.mdfwarning_free(mdfWarning);
		}
		if (this.handle == 0) {
			throw new RuntimeException("Reading file " + file.getAbsolutePath() + " failed.");
		}
		// The flags are set before the getters below run, so their assumeReadAccess calls see read
		// access and do not close and reopen the file again.
		this.isClosed = false;
		this.isReadPossible = true;
		this.isWritePossible = false;

		// Called for its side effect: it loads signalTypes and signalNames from the native file
		// and fills both filtered caches.
		getSignalNames();
		if (this.signalNames == null) {
			this.signalNames = new String[] {};
		}
		
		this.length = MDFLibWrapJava.getNumberStepsFromMdf(this.handle);

		this.cacheValueList = new ArrayList<>();

		// At maximum CACHE_MAX_SIZE values in memory cache.
		if (this.signalNames.length > 0) {
			// Based on the unfiltered count: for example, 4 signals give 1000000 / 4 = 250000
			// buffered rows.
			this.maxCacheElements = CACHE_MAX_SIZE / this.signalNames.length;
		} else {
			this.maxCacheElements = CACHE_MAX_SIZE;
		}
		
		this.name = getName();
		
		if (signalNamesFromMDF == null) {
			this.signalNamesFromMDF = MDFLibWrapJava.getSignalNamesFromMdf(this.handle);
		}
		
		// Now built from the native names, so each index is the position in the full native signal
		// list that getValues passes on.
		initializeMap();
	}

	private void openForWritingIfNotYetOpened() {
		if (this.handle == 0L) {
			// Each MDFType is turned into the integer encoding the native create call expects.
			int[] intSignalTypes = new int[this.signalTypes.length];
			for (int i=0; i<this.signalTypes.length; i++) {
				intSignalTypes[i] = signalTypes[i].getMdfEncoding();
			}
			try {
				// An empty scopePath is passed as null, and the version string is always "23",
				// taken from VERSION_STARTING_NEW_IDENTIFIER_CONCEPT.
				this.handle = MDFLibWrapJava.createMdfFileForWrite(file.getAbsolutePath(), intSignalTypes, signalNames, name, scopePath.isEmpty() ? null : scopePath, metaData, 
						String.valueOf(MDFFile.VERSION_STARTING_NEW_IDENTIFIER_CONCEPT));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private void initializeMap() {
		// put overwrites, so when a name occurs twice the map keeps its last index.
		this.signalIndexMap = new HashMap<>();
		String [] calcBase = (this.signalNamesFromMDF != null) ? this.signalNamesFromMDF : this.signalNames;
		for (int idx = 0; idx < calcBase.length; idx++) {
			this.signalIndexMap.put(calcBase[idx], idx);
		}
	}

	@Override
	public boolean isReadPossible() {
		return isReadPossible;
	}

	@Override
	public boolean isWritePossible() {
		return isWritePossible;
	}

	@Override
	public File getFile() {
		return file;
	}

	@Override
	public int getSignalIndex(String signal) {
		// After close the map is null, and reopening for reading rebuilds it. Unknown names give
		// -1.
		if (this.signalIndexMap == null) {
			assumeReadAccess();
		}
		Integer idx = this.signalIndexMap.get(signal);
		if (idx == null) {
			return -1;
		} else {
			return idx;
		}
	}

	@Override
	public long getNumberOfSignals() {
		// Counts the unfiltered names, so array signals are included and the result can exceed
		// getSignalNames().length.
		if (this.signalNames == null) {
			assumeReadAccess();
		}
		return this.signalNames.length;
	}

	@Override
	public long getNumberOfSteps() {
		// The count is read from disk through a temporary handle only when no handle is open. Once
		// a handle is open, the stored value is returned, or 0 when none is stored.
		if (this.length == null && this.handle == 0L) {
			this.length = readLengthFromMDFFile();
		}
		return this.length == null ? 0 : this.length;
	}

	@Override
	public String getScope(ScopeValidator scopeValidator) {
		// In write mode scopePath was given and is returned as is; otherwise it is read from the
		// file and stored in scopePath.
		if (scopePath == null) {
			assumeReadAccess();
			String origScopePath = MDFLibWrapJava.getScopeFromMdf(handle);
			String calcScopePath = origScopePath != null ? origScopePath : "";
			
			// The first path segment is stripped only for files whose tool version string is
			// exactly "0.0", for example "root/a/b" becomes "a/b". The stripped path is kept only
			// if the validator accepts it; otherwise the native value is restored.
			if (getToolVersionAsInt(this.handle) < 21 && MDFLibWrapJava.getToolVersionFromMdf(this.handle).equals("0.0")) {
				calcScopePath = removeFirstPartOfPath(calcScopePath);
				if (!scopeValidator.isScopeValid(calcScopePath)) {
					calcScopePath = origScopePath;
				}
			}
			scopePath = calcScopePath;
		}
		return scopePath;
	}
	
	/**
	 * Returns the tool version of the opened file as integer; 0 if the version
	 * is "0.0" or not a number. The given handle is not used, the handle of
	 * this file is read instead.
	 */
	public int getToolVersionAsInt(long handle) {
		assumeReadAccess();
		String version = getToolVersionFromMdf(this.handle);
		if (version.equals("0.0")) {
			return 0;
		} else {
			try {
				return Integer.parseInt(version);
			} catch (NumberFormatException e) {
				return 0;
			}
		}
	}
	
	public String getToolVersionFromMdf(long handle) {
			return MDFLibWrapJava.getToolVersionFromMdf(handle);
	}
	
	protected String removeFirstPartOfPath(String path) {
		// Drops everything up to and including the first slash, so "a/b/c" gives "b/c"; a path
		// without a slash is returned unchanged.
		int pos = path.indexOf("/");
		if (pos < 0) {
			return path;
		} else {
			return path.substring(pos+1);			
		}
	}

	@Override
	public String getName() {
		if (this.name != null) {
			return this.name;
		}
		assumeReadAccess();
		this.name = MDFLibWrapJava.getNameFromMdf(handle);
		if (this.name == null) {
			// Falls back to the file name without its extension, so "run.mf4" gives "run".
			this.name = Files.getNameWithoutExtension(file.getName());
		}
		return this.name;
	}

	@Override
	public String[] getSignalNames() {
		getSignalTypes();	// Ensure that signalTypes are available.
		
		// Filtered once. Index i of signalNames is matched with signalTypes[i], so both arrays
		// must cover the same unfiltered signals.
		if (this.signalNamesFiltered == null) {
			if (signalNames == null) {
				assumeReadAccess();
				signalNames = MDFLibWrapJava.getSignalNamesFromMdf(handle);
			}
			
			List<String> names = new ArrayList<>();
			for (int i=0; i<signalNames.length; i++) {
				if (this.signalTypes[i] != MDFType.MDF_ARRAY) {
					names.add(this.signalNames[i]);
				}
			}
			this.signalNamesFiltered = names.toArray(new String[names.size()]);
		}
		return this.signalNamesFiltered;
	}

	@Override
	public MDFType[] getSignalTypes() {
		// Native integer encodings are mapped once. The full array stays in signalTypes for
		// getValues, and a copy without MDF_ARRAY entries is returned.
		if (this.signalTypesFiltered == null) {
			if (signalTypes == null) {
				assumeReadAccess();
				int[] intSignalTypes = MDFLibWrapJava.getSignalTypesFromMdf(handle);
				signalTypes = new MDFType[intSignalTypes.length];
				for (int i=0; i<intSignalTypes.length; i++) {
					signalTypes[i] = getMDFTypeOfInt(intSignalTypes[i]);
				}
			}
			
			this.signalTypesFiltered = Arrays
					.stream(signalTypes)
					.filter(t -> MDFType.MDF_ARRAY != t)
					.toArray(MDFType[]::new);
		}
		return this.signalTypesFiltered;
	}
	

	/**
	 * Maps the type encoding used by the native MDF library to the corresponding {@link MDFType}.
	 */
	private MDFType getMDFTypeOfInt(int encoding) {
		switch (encoding) {
		case 0: return MDFType.MDF_BOOL;
		case 1: return MDFType.MDF_INT8;
		case 2: return MDFType.MDF_UINT8;
		case 3: return MDFType.MDF_INT16;
		case 4: return MDFType.MDF_UINT16;
		case 5: return MDFType.MDF_INT32;
		case 6: return MDFType.MDF_UINT32;
		case 7: return MDFType.MDF_INT64;
		case 8: return MDFType.MDF_UINT64;
		case 9: return MDFType.MDF_FLOAT32;
		case 10: return MDFType.MDF_FLOAT64;
		case 11: return MDFType.MDF_ARRAY;
		// Any other encoding aborts loading of the signal types.
		default: throw new RuntimeException("Unsupported case: " + encoding);
		}
	}

	@Override
	public String getMetaData() {
		// Always read from the native file, not from the metaData field; on a write-mode object
		// this finishes writing first.
		assumeReadAccess();
		return MDFLibWrapJava.getMetaDataFromMdf(handle);
	}

	@Override
	public void finishWriting() {
		// Repeated calls do nothing, and the native finish runs only if a handle was ever opened.
		// Reading stays impossible until assumeReadAccess closes the file and reopens it.
		if (this.isWritePossible) {
			flushCache();
			try {
				if (handle != 0) {
					MDFLibWrapJava.finishWriting(handle);
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			this.isWritePossible = false;
		}
	}

	private long readLengthFromMDFFile() {
		// Returns 0 when the file does not exist. The temporary handle is closed in finally, so
		// this.handle stays 0.
		long length = 0;
		if (file.exists()) {
			long mdfWarning = MDFLibWrapJava.mdfwarning_allocate();
			long tmpHandle = 0L;
			try {
				tmpHandle = MDFLibWrapJava.loadMdfFileForRead(file.getAbsolutePath(), mdfWarning);
				int warningID = MDFLibWrapJava.mdfwarning_get_front(mdfWarning);
				// 15: the native library reports the file as already open
			    if (warningID == 15) {
			    	LOG.warn("MDF file " + file.getAbsolutePath() + " was already open.");
			    }
			    length = MDFLibWrapJava.getNumberStepsFromMdf(tmpHandle);			    
			} catch (IOException e) {
				throw new RuntimeException(e);
			} finally {
				MDFLibWrapJava.mdfwarning_free(mdfWarning);
				if (tmpHandle != 0) {
					MDFLibWrapJava.closeMdfHandle(tmpHandle);
				}
			}
		}
		return length;
	}

	private void handleClose() {
		// With no handle and no file on disk, the file is created and closed at once, so a writer
		// with no appended steps still leaves a file behind. An existing file with no handle is
		// left alone.
		if (handle != 0L) {
			MDFLibWrapJava.closeMdfHandle(handle);
		} else if (!file.exists()) {
				openForWritingIfNotYetOpened();
				MDFLibWrapJava.closeMdfHandle(handle);
		}
	}

	@Override
	public void close() {
		// finishWriting runs first so buffered rows reach the file before its handle is closed.
		// The derived caches are cleared so later getters reopen through assumeReadAccess, while
		// name, scopePath, length and metaData are kept.
		if (!this.isClosed) {
			finishWriting();
			handleClose();
			this.isReadPossible = false;
			this.isWritePossible = false;
			this.isClosed = true;
			this.handle = 0L;
			this.signalIndexMap = null;
			this.signalNames = null;
			this.signalNamesFromMDF = null;
			this.signalNamesFiltered = null;
			this.signalTypes = null;
			this.signalTypesFiltered = null;
			this.cacheValueList = null;
		}
	}

	@Override
	public Value[][] getValues(int [] signals, long startStep, long numberSteps, long stepOffset) {
		assumeReadAccess();
		
		Value[][] values;
		try {
			// Passes the unfiltered signalTypes, which match the indexes from getSignalIndex.
			// numberSteps and stepOffset are cast to int, so values above Integer.MAX_VALUE do not
			// keep their value.
			values = MDFLibWrapJava.getValues(handle, signals, signalTypes, startStep, (int) numberSteps, (int) stepOffset);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		
		return values;
	}

	@Override
	public void appendSteps(Value[][] values) {
		assumeWriteAccess();
		
		// Each row is converted on its own, so rows may differ in length; at this point they are
		// only buffered.
		for (int stepNr=0; stepNr<values.length; stepNr++) {
			MDFValue[] mdfValues = new MDFValue[values[stepNr].length];
			for (int sigNr=0; sigNr<values[stepNr].length; sigNr++) {
				mdfValues[sigNr] = getMDFValueOfValue(values[stepNr][sigNr]);
			}
			cacheValueList.add(mdfValues);
		}
		
		// For a fresh writer, length is null while a handle is open, so getNumberOfSteps gives 0:
		// appending 10 rows sets length to 10, and a further 5 rows set it to 15.
		this.length = getNumberOfSteps() + values.length;
		
		// The threshold counts rows: with 4 signals, a flush happens once 250000 rows are
		// buffered.
		if (cacheValueList.size() >= maxCacheElements) {
			flushCache();
		}
	}

	private void flushCache() {
		if (cacheValueList.size() == 0) {
			return;
		}

		// Rows are copied into a rectangle as wide as getNumberOfSignals; a shorter row leaves
		// trailing null entries.
		MDFValue[][] mdfValues = new MDFValue[cacheValueList.size()][(int) getNumberOfSignals()];
		int stepCnt = 0; 
		for (MDFValue[] cacheValues : cacheValueList) {
			int sigNr = 0;
			for (MDFValue cacheVal : cacheValues) {
				mdfValues[stepCnt][sigNr] = cacheVal;
				sigNr++;
			}
			stepCnt++;
		}

		try {
			MDFLibWrapJava.appendStepsAsMdfValueToMdf(handle, mdfValues);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		// Cleared only after the native append returns; if the append throws, the rows stay
		// buffered.
		cacheValueList.clear();
	}

	private MDFValue getMDFValueOfValue(Value number) {
		// Null and undefined values both become a null entry in the row.
		if (number == null) {
			return null;
		}
		if (!number.isDefined()) {
			return null;
		}
		Type type = number.getType();
		// Types that are neither fixed point nor float are written as long, the others as double.
		if (!type.isFixedPoint() && !type.isFloat()) {
			return new MDFValue(number.longValue());
		} else {
			return new MDFValue(number.doubleValue());
		}
	}

	@Override
	public void assumeReadAccess() {
		// close finishes any pending write and drops the caches before the file is reopened
		// read-only; when reading is already possible, nothing happens.
		if (!isReadPossible()) {
			close();
			openForReading();
		}
	}
	
	
	protected void assumeWriteAccess() {
		// Fails after finishWriting or close; the native file is created on the first successful
		// call.
		if (!isWritePossible()) {
			throw new RuntimeException("MDF: writing not allowed for " + file.getAbsolutePath());
		}
		openForWritingIfNotYetOpened();
	}

	@Override
	public int getVersion() {
		// Passes this.handle, but getToolVersionAsInt forces read access and reads its own handle,
		// so on a writer this finishes writing and reopens the file.
		return getToolVersionAsInt(this.handle);
	}
}
