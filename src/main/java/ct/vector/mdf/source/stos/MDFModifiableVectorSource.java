/*
 * Declares what every MDF vector source must provide: opening and closing, adding and listing
 * vectors, saving, exposing its files, and loading and saving the vector-length property that
 * vector objects consult in getLength and reset.
 */
package ct.vector.mdf.source.stos;

import ct.vector.accessor.HeaderDefinition;
import ct.vector.accessor.ModifiableVectorSource;

import java.io.File;
import java.util.List;

public abstract class MDFModifiableVectorSource implements ModifiableVectorSource<MDFModifiableVectorObject> {
	
	protected static final String CHANGES_FILE_POSTFIX = "_changes.txt";
	protected static final String VEC_LENGTH_PROP_FILE_POSTFIX = "_vectorlength.prop";
	
	public abstract void open();
	
	public abstract void close();
	
	public abstract void close(boolean force);
	
	public abstract boolean isOpen();

	@Override
	public abstract MDFModifiableVectorObject addVector(HeaderDefinition header);
	
	public abstract void save();
	
	public abstract File[] getResources();
	
	/**
	 * A null result means no length is stored, and both vector objects then fall back to their own
	 * step counts.
	 */
	public abstract Long loadVectorLengthProp();
	
	public abstract void saveVectorLengthProp(Long length);
	
	public abstract List<MDFModifiableVectorObject> getVectors();

}
