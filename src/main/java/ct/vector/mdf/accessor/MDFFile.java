package ct.vector.mdf.accessor;

import ct.core.mdf.MDFType;
import ct.values.Value;

import java.io.File;

public interface MDFFile {
	/**
	 * Version starting from which the new identifier concept for MDF files is used.
	 */
	public static final int VERSION_STARTING_NEW_IDENTIFIER_CONCEPT = 23;
	
	/**
	 * @return true if the file is already allowed for reading
	 */
	public boolean isReadPossible();
	/**
	 * @return true if the file is already allowed for writing
	 */
	public boolean isWritePossible();
	
	/**
	 * Counts steps that are appended but not yet flushed, too.
	 */
	public long getNumberOfSteps();
	public File getFile();
	/**
	 * Returns -1 when the signal name is unknown.
	 */
	public int getSignalIndex(String signal);
	public long getNumberOfSignals();
	public String getScope(ScopeValidator scopeValidator);
	public String getName();
	public String[] getSignalNames();
	public MDFType[] getSignalTypes();
	public String getMetaData();
	
	/**
	 * Assume that read access to the file is necessary.
	 */
	void assumeReadAccess();
	
	/**
	 * Reads the actual values for each step.
	 * 
	 * @param signalIndexes the indexes of the signals to get values from.
	 * @param startStep the start step to be read.
	 * @param numberSteps the number of steps to be read.
	 * @param stepOffset the distance between two steps for reading.
	 * @return an array containing the values of the requested signals.
	 */
	public Value[][] getValues(int[] signalIndexes, long startStep, long numberSteps, long stepOffset); 
	
	/**
	 * Values are indexed [step][signal]; each step holds at most one value per signal.
	 */
	public void appendSteps(Value[][] values);
	/**
	 * Afterwards the file accepts only reads; close finishes writing first.
	 */
	public void finishWriting();
	public void close();
	
	/**
	 * @return an integer representing the version of the file
	 */
	public int getVersion();
}
