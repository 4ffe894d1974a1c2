/*
 * Picks the MDFFile implementation for loading and for creating files from two static flags, and
 * hands out one shared service instance. With the flags as set, loaded files come back as
 * OnDemandSingleThreadMDFFile and created files as a plain MDFFileImpl used on the caller's
 * thread.
 */
package ct.vector.mdf.accessor.impl;

import ct.core.mdf.MDFType;
import ct.vector.mdf.accessor.MDFAccessService;
import ct.vector.mdf.accessor.MDFFile;

import java.io.File;

public class MDFAccessServiceImpl implements MDFAccessService {
	private static boolean ENSURE_SINGLE_THREAD_READ = true;
	private static boolean ENSURE_SINGLE_THREAD_WRITE = false;

	@Override
	public MDFFile loadMDFFile(File file) {
		MDFFile mdfFile;
		if (ENSURE_SINGLE_THREAD_READ) {
			mdfFile = new OnDemandSingleThreadMDFFile(file);
		}  else {
			mdfFile = new MDFFileImpl(file);
		}
		return mdfFile;
	}

	@Override
	public MDFFile createMDFFile(File file, MDFType[] signalTypes, String[] signalNames, String name, String scopePath, String metaData) {
		MDFFile mdfFile;
		if (ENSURE_SINGLE_THREAD_WRITE) {
			mdfFile = new SingleThreadMDFFile(file, signalTypes, signalNames, name, scopePath, metaData);
		} else {
			mdfFile = new MDFFileImpl(file, signalTypes, signalNames, name, scopePath, metaData);
		}
		return mdfFile;
	}
	
	/**
	 * The holder class is initialized, and INSTANCE built, only on the first getInstance call.
	 */
	private static class MDFAccessServiceHolder {
		private static MDFAccessService INSTANCE = new MDFAccessServiceImpl();
	}
	
	public static MDFAccessService getInstance() {
		return MDFAccessServiceHolder.INSTANCE;
	}
}
