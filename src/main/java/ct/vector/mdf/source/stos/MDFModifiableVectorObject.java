package ct.vector.mdf.source.stos;

import ct.architecture.Identifier;
import ct.architecture.SignalMetaData;
import ct.core.ProgressMonitor;
import ct.vector.accessor.ModifiableHeaderDefinition;
import ct.vector.accessor.RawValueSection;
import ct.vector.accessor.Step;
import ct.vector.accessor.StepRepresentation;
import ct.vector.accessor.StepStreamWriteVector;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each {@link MDFModifiableVectorObject} is created by an {@link MDFModifiableVectorSource}. 
 * The {@link MDFModifiableVectorObject} is the main access layer to write and read data
 * in the actual MDF file of the {@link MDFModifiableVectorSource}.
 * Multiple {@link MDFModifiableVectorObject}s may be created by a single {@link MDFModifiableVectorSource}.
 * All signals managed by a single {@link MDFModifiableVectorObject} are stored in the same 
 * channel group of the respective MDF file.
 */
public abstract class MDFModifiableVectorObject implements StepStreamWriteVector {

	/**
	 * Return the source which created this {@link MDFModifiableVectorObject}.
	 * @return {@link MDFModifiableVectorSource}
	 */
	@Override
	public abstract MDFModifiableVectorSource getSource();
	
	/**
	 * Adds a set of identifiers.
	 * @param ids identifiers to add.
	 */	
	public abstract void addIdentifiers(Collection<Identifier> ids);
	
	/**
	 * Removes a set of identifiers.
	 * @param ids identifiers to remove.
	 */		
	public abstract void deleteIdentifiers(Collection<Identifier> ids);

	/**
	 * Rename a set of identifiers.
	 * @param identifierMap map of current identifiers as key and target identifiers as value.
	 */			
	public abstract void adaptIdentifiers(Map<Identifier, Identifier> identifierMap);
	
	/**
	 * Returns the header definition of this vector. {@link HeaderDefinition} can be changed by using methods
	 * <code>addIdentifers</code>, <code>adaptIdentifiers</code>, <code>deleteIdentifers</code> and <code>setScopePath</code>.
	 */
	public abstract ModifiableHeaderDefinition getHeaderDefinition();
	
	/**
	 * Returns a subset of the available steps in a non-copying view as a {@link RawValueSection}.
	 * Steps are identified by their timestamp (i.e. their start point in the x-axis value).
	 * @param startX timestamp of the first step to be included
	 * @param endX timestamp of the last step to be included
	 * @param intervalLength minimum distance between adjacent steps in the range, any step whose
	 * 				x-axis value is in the range [startX, endX[ that is less than intervalLength
	 * 				away from the most recent step is skipped 
	 * @param orderedIdentifiers list of identifiers to be included. The order determines the order
	 * 				of columns on the <code>RawValueSection</code>.
	 * @param monitor <code>ProgressMonitor</code> to notify on progress. The length of progress
	 * 				can be retrieved using {@link #getLength()}.
	 * @return <code>RawValueSection</code> which provides only limited read access to the values
	 */
	public abstract RawValueSection getValueSection(long startX, long endX, long intervalLength, List<Identifier> orderedIdentifiers, ProgressMonitor monitor);

	/**
	 * Returns a subset of the available steps in a non-copying view as a {@link RawValueSection}
	 * Steps are identified by their step number (i.e. they are simply numbered from 1 to the step count).
	 * @param stepnumbers Sorted list of step numbers to be included.
	 * @param orderedIdentifiers list of identifiers to be included. The order determines the order
	 * 				of columns on the {@link RawValueSection}.
	 * @param monitor {@link ProgressMonitor} to notify on progress. The length of progress
	 *              can be retrieved using {@link #getLength()}.
	 * @return <code>RawValueSection</code> which provides only limited read access to the values.
	 */
	public abstract RawValueSection getValueSection(List<Long> stepnumbers, List<Identifier> orderedIdentifiers, ProgressMonitor monitor);

	/**
	 * Returns a discretized RawValueSection based on the specified arguments.
	 * In contrast to {@link #getValueSection(long, long, long, List, ProgressMonitor)}, the values of this section
	 * are sampled at a fixed period instead of selecting rows.
	 * @param startTime timestamp of the first step to be included
	 * @param endTime timestamp of the last step to be included
	 * @param deltaInMs sampling period
	 * @param identifiers list of identifiers to be included. The order determines the order
	 * 				of columns on the <code>RawValueSection</code>.
	 * @param progressMonitor <code>ProgressMonitor</code> to notify on progress.
	 * @return <code>RawValueSection</code> which provides only limited read access to the values
	 */
	public RawValueSection getDiscretizedValueSection(long startTime, long endTime, int deltaInMs, List<Identifier> identifiers, ProgressMonitor progressMonitor) {
		// Each call builds a new section over this vector. The section reads its rows through
		// getValueSection with an interval length of 1.
		return new MDFDiscretizedtValueSection(this, startTime, endTime, deltaInMs, identifiers, progressMonitor);
	}
	
	/**
	 * Returns the total amount of steps handled by this vector.
	 * @return total amount of steps
	 */
	public abstract long getLength();
	
	/**
	 * Returns true if vector contains the given identifier.
	 * @param id identifier to be checked
	 * @return true if vector contains the given identifier, false otherwise 
	 */
	public abstract boolean containsIdentifier(Identifier id);

	/**
	 * Sets a new scope path, meaning that all identifiers managed by this MDFModifiableVectorObject instance
	 * will be mapped to a different scope path. A scope path may also be interpreted as file path, depending
	 * on the specific implementation of {@link MDFModifiableVectorSource}. In the case of {@link MDFModifiableVectorSourceSingleFile},
	 * the scope path of a set of identifiers corresponds to the channel group in which the signals are stored.
	 * In these implementations the access to the underlying data is guaranteed to remain consistent also
	 * after applying a new scope path.
	 * @param newScopePath the new scope path
	 */
	public abstract void setScopePath(String newScopePath);
	
	/**
	 * Get the scope path managed by this {@link MDFModifiableVectorObject}.
	 * @return scope path
	 */
	public abstract String getScopeId();
	
	/**
	 * Return the name of the MDF file used to store the data handled by this {@link MDFModifiableVectorObject}
	 * @return
	 */
	public abstract String getName();
	
	/**
	 * Appends a single step (represented as {@link Step}) to the end of the signal matrix.
	 * All columns for this vector's identifiers must be provided.
	 * @param step the {@link Step} to be appended
	 * @throws RuntimeException if any of the columns necessary to fill a new step 
	 *            or writing the new step are not available.
	 */
	public abstract void appendStep(Step step);

	/**
	 * Truncates all value columns of this vector to newLength
	 * @param newLength new length of the value columns
	 */
	public abstract void reset(long newLength);
	
	/**
	 * Returns a list of all identifiers supported by this vector in an ordered sequence.
	 * This list represents the order of columns in the local buffered values.
	 * @return ordered list of supported identifiers
	 */
	public abstract List<Identifier> getSortedIdentifiers();
	
	/**
	 * Determines for each supplied identifier whether it is annotated as constant or not.
	 * @param identifiers for which one wants to check the annotation
	 * @param saveConstantToMDF if there is an annotation search in source for information, save results to file
	 * @param monitor to notify on progress
	 * @return map of identifiers to annotation booleans
	 */
	public abstract Map<Identifier, Boolean> getConstantState(Collection<Identifier> identifiers,
			boolean saveConstantToMDF, ProgressMonitor monitor);

	/**
	 * Returns the metadata stored for the given signal identifiers:
	 * @param signalIdentifiers The identifiers, whose metadata is to be resolved
	 * @param filter A list of metadata keys to return. If empty all metadata will be returned.
	 * @return for each identifier a mapping of MetaData keys to their values
	 */
	public Map<Identifier, Map<SignalMetaData, Object>> getSignalMetaData(final List<Identifier> signalIdentifiers, final List<SignalMetaData> filter) {
		//Default implementation, no metadata supported
		return new HashMap<>();
	}

	/**
	 * Adds the given Metadata to the signals.
	 */
	public void setSignalMetaData(Map<Identifier, Object> identifierToObject, SignalMetaData key) {
		// Metadata writing is unsupported unless a subclass overrides this. Callers should expect
		// UnsupportedOperationException.
		throw new UnsupportedOperationException("Metadata not support in MDF");
	}
	
	/**
	 * Sets how the step is to be represented (as index or as timestamp)
	 * @param stepRepresentation
	 */
	public abstract void setStepRepresentation(StepRepresentation stepRepresentation);
	
	/**
	 * Returns how the step is represented in this {@link MDFModifiableVectorObject}
	 * @return how step values are represented in this {@link MDFModifiableVectorObject}
	 */
	public abstract StepRepresentation getStepRepresentation();

}
