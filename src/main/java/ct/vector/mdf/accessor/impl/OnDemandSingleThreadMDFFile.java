/*
 * Forwards MDFFile calls to a delegate that the constructor opens for reading as a
 * SingleThreadMDFFile, so native work runs on the shared executor thread. Most calls run
 * checkThread first; the getters for the flags, the file, the signal index, the signal count and
 * the step count forward without it.
 */
package ct.vector.mdf.accessor.impl;

import ct.core.mdf.MDFType;
import ct.values.Value;
import ct.vector.mdf.accessor.MDFFile;
import ct.vector.mdf.accessor.ScopeValidator;

import java.io.File;

public class OnDemandSingleThreadMDFFile implements MDFFile {
	private MDFFile mdfFile;
	/**
	 * The thread that constructed the object; calls made from it skip any further check.
	 */
	private Thread owningThread = Thread.currentThread();
	
	protected OnDemandSingleThreadMDFFile(File file) {
		this.mdfFile = new SingleThreadMDFFile(file);
	}

	/**
	 * Returns at once for the owning thread, or when the delegate is already a
	 * SingleThreadMDFFile. Otherwise the delegate is closed and the same file is reopened inside a
	 * new SingleThreadMDFFile, which drops its cached state.
	 */
	private void checkThread() {
		if (this.owningThread.equals(Thread.currentThread())) {
			return;
		}
		if (mdfFile instanceof SingleThreadMDFFile) {
			return;
		}
		File file = mdfFile.getFile();
		mdfFile.close();
		mdfFile = new SingleThreadMDFFile(file);
	}
	
	@Override
	public boolean isReadPossible() {
		return mdfFile.isReadPossible();
	}

	@Override
	public boolean isWritePossible() {
		return mdfFile.isWritePossible();
	}

	@Override
	public File getFile() {
		return mdfFile.getFile();
	}

	@Override
	public int getSignalIndex(String signal) {
		return mdfFile.getSignalIndex(signal);
	}

	@Override
	public long getNumberOfSignals() {
		return mdfFile.getNumberOfSignals();
	}

	@Override
	public long getNumberOfSteps() {
		return mdfFile.getNumberOfSteps();
	}

	@Override
	public String getScope(ScopeValidator scopeValidator) {
		this.checkThread();
		return mdfFile.getScope(scopeValidator);
	}
	
	@Override
	public String getName() {
		this.checkThread();
		return mdfFile.getName();
	}

	@Override
	public String[] getSignalNames() {
		this.checkThread();
		return mdfFile.getSignalNames();
	}

	@Override
	public MDFType[] getSignalTypes() {
		this.checkThread();
		return mdfFile.getSignalTypes();
	}

	@Override
	public String getMetaData() {
		this.checkThread();
		return mdfFile.getMetaData();
	}

	@Override
	public void finishWriting() {
		this.checkThread();
		mdfFile.finishWriting();
	}

	@Override
	public void close() {
		this.checkThread();
		mdfFile.close();
	}

	@Override
	public Value[][] getValues(int[] signals, long startStep, long numberSteps, long stepOffset) {
		this.checkThread();
		return mdfFile.getValues(signals, startStep, numberSteps, stepOffset);
	}

	@Override
	public void appendSteps(Value[][] values) {
		this.checkThread();
		mdfFile.appendSteps(values);
	}
	
	@Override
	public int getVersion() {
		this.checkThread();
		return mdfFile.getVersion();
	}
	
	@Override
	public void assumeReadAccess() {
		this.checkThread();
		mdfFile.assumeReadAccess();
	}
}
