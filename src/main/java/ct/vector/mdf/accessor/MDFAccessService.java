package ct.vector.mdf.accessor;

import ct.core.mdf.MDFType;
import ct.vector.mdf.accessor.impl.MDFAccessServiceImpl;

import java.io.File;

/**
 * Provides the central access points to create or load MDF files.
 * 
 */
public interface MDFAccessService {
	MDFFile loadMDFFile(File file);
	MDFFile createMDFFile(File file, MDFType[] signalTypes, String[] signalNames, String name, String scopePath, String metaData);
	
	/**
	 * Every call returns the same shared instance held by MDFAccessServiceImpl.
	 */
	static MDFAccessService getInstance() {
		return MDFAccessServiceImpl.getInstance();
	}
}
