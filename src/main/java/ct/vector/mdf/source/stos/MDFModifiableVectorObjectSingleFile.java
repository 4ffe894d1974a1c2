/*
 * Wraps one MDF file as a writable vector. Its identifier set is kept in an MDFInterface built
 * from the file's signal names and types plus a changes object. Identifier adds, deletes and
 * renames go to that interface, not to the file. appendStep writes rows into the file, but only
 * while the interface has no changes and an identifier list was given. Value reads build
 * MDFValueSectionSingleFileImpl over a step raster, and the length comes from the stored length
 * property when one exists, which reset updates.
 */
package ct.vector.mdf.source.stos;

import com.google.common.base.Preconditions;

import ct.architecture.Identifier;
import ct.architecture.Identifier.IdentifierKind;
import ct.core.ProgressMonitor;
import ct.core.mdf.MDFType;
import ct.values.Type;
import ct.values.Value;
import ct.vector.accessor.IdentifierConstantStateProvider;
import ct.vector.accessor.ModifiableHeaderDefinition;
import ct.vector.accessor.RawValueSection;
import ct.vector.accessor.Step;
import ct.vector.accessor.StepRepresentation;
import ct.vector.accessor.StepStreamWriteVector;
import ct.vector.mdf.accessor.MDFAccessService;
import ct.vector.mdf.accessor.MDFFile;
import ct.vector.mdf.accessor.ScopeValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class MDFModifiableVectorObjectSingleFile extends MDFModifiableVectorObject implements StepStreamWriteVector {

	private MDFModifiableVectorSource vectorSource;
	
	private MDFFile mdfFile;
	
	private MDFInterface mdfInterface;
		
	/**
	 * The identifiers appendStep writes. Null when the object was built without a list, which
	 * makes appendStep fail its state check.
	 */
	private List<Identifier> identifiers;
	
	/**
	 * Cached copy of the source's length property. Null means no property, so getLength falls back
	 * to the file's step count.
	 */
	private Long vectorLengthProperty = null;
	
	private StepRepresentation stepRepresentation;
	
	/**
	 * identifiers is the only argument not checked and may be null.
	 */
	public MDFModifiableVectorObjectSingleFile(MDFModifiableVectorSource vectorSource, MDFAccessService mdfAccessService, 
			MDFFile mdfFile, MDFInterfaceChanges changes, List<Identifier> identifiers) {
		
		Preconditions.checkArgument(vectorSource != null, "The vector source must not be null.");
		Preconditions.checkArgument(mdfAccessService != null, "The MDF AccessService must not be null.");
		Preconditions.checkArgument(mdfFile != null, "The MDF File must not be null.");
		Preconditions.checkArgument(changes != null, "The changes object must not be null.");
		this.vectorSource = vectorSource;
		this.mdfFile = mdfFile;
		mdfInterface = new MDFInterface(getMdfIdentifiers(mdfFile), changes);
		this.identifiers = identifiers;
		vectorLengthProperty = vectorSource.loadVectorLengthProp();
	}	
	
	@Override
	public MDFModifiableVectorSource getSource() {
		return vectorSource;
	}
	
	public MDFFile getMDFFile() {
		return mdfFile;
	}
	
	public MDFInterfaceChanges getInterfaceChanges() {
		return mdfInterface.getChanges();
	}
	
	public MDFInterface getInterface() {
		return mdfInterface;
	}
	
	protected void setMDFInterface(MDFInterface mdfInterface) {
		this.mdfInterface = mdfInterface;
	}

	@Override
	public void addIdentifiers(Collection<Identifier> ids) {
		for (Identifier id : ids) {
			mdfInterface.addIdentifier(id);
		}
	}
	
	@Override
	public void deleteIdentifiers(Collection<Identifier> ids) {
		for (Identifier id : ids) {
			mdfInterface.removeIdentifier(id);
		}
	}
	
	@Override
	public void adaptIdentifiers(Map<Identifier,Identifier> renameMap) {
		mdfInterface.adaptIdentifiers(renameMap);
	}
	
	
	@Override
	public ModifiableHeaderDefinition getHeaderDefinition() {
		boolean isUsingShortScopeName = true;
		ModifiableHeaderDefinition header = new ModifiableHeaderDefinition(null, getScopeId(), getName(), isUsingShortScopeName);
		List<Identifier> identifiers = getSortedIdentifiers();
		header.addIdentifiers(identifiers, IdentifierKind.UNKNOWN);
		//TODO unit is not set! (How are ID properties stored?)
		return header;
	}

	@Override
	public RawValueSection getValueSection(long startStep, long endStep, long offset, List<Identifier> identifiers, ProgressMonitor pm) {
		// Raster steps from start up to and including end, with a minimum of one step. Example:
		// start 0, end 9, offset 3 gives 9/3 + 1 = 4 steps. An offset of zero throws
		// ArithmeticException.
		long numberSteps = (endStep - startStep) / offset + 1;
		if (numberSteps < 1) numberSteps = 1;
		return new MDFValueSectionSingleFileImpl(this, startStep, numberSteps, offset, identifiers);
	}

	/**
	 * The steps are treated as one contiguous range with offset 1, so gaps are read too: steps [3,
	 * 7, 5] give start 3 and 7 - 3 + 1 = 5 steps. An empty list throws NoSuchElementException at
	 * get().
	 */
	@Override
	public RawValueSection getValueSection(List<Long> steps, List<Identifier> identifiers, ProgressMonitor pm) {
		long offset = 1;
		Long startStep = steps.stream().min(Comparator.naturalOrder()).get();
		Long endStep = steps.stream().max(Comparator.naturalOrder()).get();
		long numberSteps = ((endStep - startStep + 1) / offset);
		if (numberSteps < 1) numberSteps = 1;
		return new MDFValueSectionSingleFileImpl(this, startStep, numberSteps, offset, identifiers);
	}
	
	
	@Override
	public long getLength() {
		// The length property, loaded at construction and kept by reset, takes precedence over the
		// file's step count.
		return vectorLengthProperty == null ? mdfFile.getNumberOfSteps() : vectorLengthProperty;
	}

	@Override
	public boolean containsIdentifier(Identifier id) {
		return mdfInterface.containsIdentifier(id);
	}

	/**
	 * A scope path set on the interface wins. Otherwise the file's own scope is read with a
	 * validator that accepts every path.
	 */
	@Override
	public String getScopeId() {
		String ret = mdfInterface.getScopePath();
		if (ret != null) return ret;		
		return mdfFile.getScope(new ScopeValidator() {			
			@Override
			public boolean isScopeValid(String scopePath) {
				return true;
			}
		});
	}
	
	@Override
	public void setScopePath(String scopePath) {
		// The path is stored only when it differs from the current one. getScopeId must not return
		// null here, or equals throws NullPointerException.
		if (!getScopeId().equals(scopePath)) {
			mdfInterface.setScopePath(scopePath);
		}
	}

	@Override
	public String getName() {
		return mdfFile.getName();
	}

	@Override
	public void appendStep(Step step) {
		Preconditions.checkState(mdfInterface.getChanges().isEmpty(), "Append step is not supported for MDF vectors with interface changes.");
		Preconditions.checkState(identifiers != null, "Append step is not supported for loaded MDF files.");
		// One row with a slot per file signal, filled by each identifier's signal index. Signals
		// not in the identifier list stay null, as do identifiers whose step has no value.
		Value[][] values = new Value[1][(int) mdfFile.getNumberOfSignals()];
		for (Identifier identifier : identifiers) {
			final int idx = mdfFile.getSignalIndex(identifier.getUniqueId());
			if (idx < 0) {
				throw new RuntimeException("Identifier " + identifier.getUniqueId() + " not found.");
			}
			Value value = step.getValue(identifier);
			if (value != null) {
				Type type = identifier.getType();
				// A defined long-based value written to a fixed-point type is rebuilt from its raw
				// long through valueOf(long). Any other non-null value is converted through
				// valueOf(Value).
				if (value.isDefined() && type.isFixedPoint() && value.getType().isLongBased()) {
					value = type.valueOf(value.longValue());
				} else {
					value = type.valueOf(value);
				}
			}
			values[0][idx] = value;
		}
		mdfFile.appendSteps(values);
	}

	@Override
	public void reset(long newLength) {
		// newLength may not exceed the current length, so reset can only shorten or keep the
		// length. The value is saved through the source and then cached, so getLength reports it
		// while the file itself is untouched.
		Preconditions.checkArgument(getLength() >= newLength);
		vectorSource.saveVectorLengthProp(newLength);
		vectorLengthProperty = newLength;
	}
	
	public void finishWriting() {
		mdfFile.finishWriting();
	}

	@Override
	public List<Identifier> getSortedIdentifiers() {
		return new ArrayList<>(mdfInterface.getKnownIds());
	}
	
	/**
	 * Names and types are paired by position: name i takes the type at index i, so the type array
	 * must be at least as long as the name list.
	 */
	private static List<Identifier> getMdfIdentifiers(MDFFile mdfFile) {
		MDFType[] mdfTypes = mdfFile.getSignalTypes();
		List<Identifier> ids = new ArrayList<Identifier>();
		int i = 0;
		for (String signalName : mdfFile.getSignalNames()) {
			MDFType mdfType = mdfTypes[i];
			Identifier identifier = new Identifier(signalName, mdfType.getType());
			ids.add(identifier);
			i++;
		}
		return ids;
	}

	/**
	 * The upon-change flag is not passed on; the provider computes the state from this object's
	 * own data.
	 */
	@Override
	public Map<Identifier, Boolean> getConstantState(Collection<Identifier> identifiers, boolean considerUponChangeSemantics,
			ProgressMonitor pm) {
		return IdentifierConstantStateProvider.computeConstantState(this, identifiers, pm);
	}
	
	/**
	 * After this, methods that use the interface, such as containsIdentifier or appendStep, throw
	 * NullPointerException.
	 */
	public void clearOnClose() {
		mdfInterface = null;
		identifiers = null;
	}

	@Override
	public void setStepRepresentation(StepRepresentation stepRepresentation) {
		this.stepRepresentation = stepRepresentation;
		
	}

	@Override
	public StepRepresentation getStepRepresentation() {
		return this.stepRepresentation;
	}
	
}
