/*
 * Runs each operation on a wrapped MDFFileImpl inside one static single-thread executor shared by
 * all instances, so native calls made through these objects, construction included, happen on the
 * same thread in submission order. Each method submits a task and blocks on its Future, so callers
 * see results synchronously. Failures inside a task reach the caller as an IllegalStateException
 * with the original exception as cause.
 */
package ct.vector.mdf.accessor.impl;

import ct.core.mdf.MDFType;
import ct.values.Value;
import ct.vector.mdf.accessor.MDFFile;
import ct.vector.mdf.accessor.ScopeValidator;

import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class SingleThreadMDFFile implements MDFFile {
	private MDFFileImpl file;
	
	/**
	 * Shared by every instance. A task that itself calls a method of this class would wait on the
	 * only worker thread and never finish.
	 */
	private static ExecutorService ex = Executors.newSingleThreadExecutor();

	/**
	 * Leaves file null; only the other constructors assign it.
	 */
	protected SingleThreadMDFFile() {
	}
	
	protected SingleThreadMDFFile(File file) {
		this();
		Future<MDFFileImpl> future = 
				ex.submit(() -> {
					return new MDFFileImpl(file);
				});
		// Blocks until the worker has built the MDFFileImpl, so a failure to open surfaces here
		// rather than on a later call.
		this.file = _get(future);
	}
	
	protected SingleThreadMDFFile(File file, MDFType[] signalTypes, String[] signalNames, String name, String scopePath, String metaData) {
		this();
		Future<MDFFileImpl> future = 
				ex.submit(() -> {
					return new MDFFileImpl(file, signalTypes, signalNames, name, scopePath, metaData);	
				});
		this.file = _get(future);
	}

	
	/**
	 * ExecutionException wraps whatever the task threw, for example the RuntimeException from a
	 * failed native open; an interruption while waiting is reported the same way.
	 */
	private <T> T _get(Future<T> future) {
		try {
			return future.get();
		} catch (InterruptedException | ExecutionException e) {
			throw new IllegalStateException("Possible problem with thread management in MDF (see cause!)", e);
		} 	
	}
	
	/**
	 * Simple accessors run on the calling thread. The signal index, the signal count and the step
	 * count can open a native handle, so they run on the executor thread; only a file open for
	 * reading, which already knows its step count, answers that on the calling thread.
	 */
	@Override
	public boolean isReadPossible() {
		return file.isReadPossible();
	}

	@Override
	public boolean isWritePossible() {
		return file.isWritePossible();
	}

	@Override
	public File getFile() {
		return file.getFile();
	}

	@Override
	public int getSignalIndex(String signal) {
		Future<Integer> future = ex.submit(() -> file.getSignalIndex(signal));
		return _get(future);
	}

	@Override
	public long getNumberOfSignals() {
		Future<Long> future = ex.submit(file::getNumberOfSignals);
		return _get(future);
	}

	@Override
	public long getNumberOfSteps() {
		if (file.isReadPossible()) {
			return file.getNumberOfSteps();
		}
		Future<Long> future = ex.submit(file::getNumberOfSteps);
		return _get(future);
	}

	@Override
	public String getScope(ScopeValidator scopeValidator) {
		Future<String> future = 
				ex.submit(() -> {
					return file.getScope(scopeValidator);
				});
		return _get(future);
	}

	@Override
	public String getName() {
		Future<String> future = 
				ex.submit(() -> {
					return file.getName();
				});
		return _get(future);
	}

	@Override
	public String[] getSignalNames() {
		Future<String[]> future = 
				ex.submit(() -> {
					return file.getSignalNames();
				});
		return _get(future);
	}

	@Override
	public MDFType[] getSignalTypes() {
		Future<MDFType[]> future = 
				ex.submit(() -> {
					return file.getSignalTypes();
				});
		return _get(future);
	}

	@Override
	public String getMetaData() {
		Future<String> future = 
				ex.submit(() -> {
					return file.getMetaData();
				});
		return _get(future);
	}

	@Override
	public void finishWriting() {
		Future<?> future = 
				ex.submit(() -> {
					file.finishWriting();
					return null;
				});
		_get(future);
	}

	@Override
	public void close() {
		Future<?> future = 
				ex.submit(() -> {
					file.close();
					return null;
				});
		_get(future);
	}

	@Override
	public Value[][] getValues(int[] signals, long startStep, long numberSteps, long stepOffset) {
		Future<Value[][]> future = 
				ex.submit(() -> {
					return file.getValues(signals, startStep, numberSteps, stepOffset);
				});
		return _get(future);
	}

	@Override
	public void appendSteps(Value[][] values) {
		Future<?> future = 
				ex.submit(() -> {
					file.appendSteps(values);
					return null;
				});
		_get(future);
	}

	@Override
	public int getVersion() {
		Future<Integer> future = ex.submit(file::getVersion);
		return _get(future);
	}
	
	@Override
	public void assumeReadAccess() {
		// Runnable form: the Future yields null, and _get is called only to wait and to rethrow
		// failures.
		Future<?> future = ex.submit(() -> {
			file.assumeReadAccess();
		});
		_get(future);
	}
}
