/*
 * Combines four vector objects, one each for inputs, parameters, outputs and locals, into one
 * writable vector. Identifier edits are split by identifier kind, but reads are split by which
 * part already contains each identifier, so an identifier must have been added to a part before it
 * can be read. A value read asks each part for its own section and joins the four into
 * MDFValueSectionMultipleFileImpl. A part is wrapped in MDFVirtualValueSection when the request
 * runs past that part's last step. Appended steps go to every part, except that the parameter part
 * gets only the first one, so the parts can end at different lengths.
 */
package ct.vector.mdf.source.stos;

import ct.architecture.Identifier;
import ct.architecture.Identifier.IdentifierKind;
import ct.core.NullProgressMonitorImpl;
import ct.core.ProgressMonitor;
import ct.vector.accessor.ModifiableHeaderDefinition;
import ct.vector.accessor.RawValueSection;
import ct.vector.accessor.Step;
import ct.vector.accessor.StepRepresentation;
import ct.vector.accessor.StepStreamWriteVector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class MDFModifiableVectorObjectMultipleFiles extends MDFModifiableVectorObject implements StepStreamWriteVector {
	
	private MDFModifiableVectorSource vectorSource;
	private MDFModifiableVectorObject inputs;
	private MDFModifiableVectorObject params;
	private MDFModifiableVectorObject outputs;
	private MDFModifiableVectorObject locals;
	/**
	 * Set by the first appendStep and never cleared, not even by reset, so this object passes
	 * exactly one step to the parameter part.
	 */
	boolean isParameterWritten = false;

	public MDFModifiableVectorObjectMultipleFiles(MDFModifiableVectorSourceMultipleFiles vectorSource,
			MDFModifiableVectorObject inputs,
			MDFModifiableVectorObject params,
			MDFModifiableVectorObject outputs,
			MDFModifiableVectorObject locals) {
		this.vectorSource = vectorSource;
		this.inputs = inputs;
		this.params = params;
		this.outputs = outputs;
		this.locals = locals;
	}

	@Override
	public MDFModifiableVectorSource getSource() {
		return vectorSource;
	}
	
	/**
	 * Each identifier goes to the part matching its getKind. Identifiers of any other kind, such
	 * as UNKNOWN, are added to no part.
	 */
	@Override
	public void addIdentifiers(Collection<Identifier> ids) {	
		inputs.addIdentifiers(filterIdentifiersByKind(ids, Identifier.IdentifierKind.INPUT));
		params.addIdentifiers(filterIdentifiersByKind(ids, Identifier.IdentifierKind.PARAMETER));
		outputs.addIdentifiers(filterIdentifiersByKind(ids, Identifier.IdentifierKind.OUTPUT));
		locals.addIdentifiers(filterIdentifiersByKind(ids, Identifier.IdentifierKind.LOCAL));
	}

	/**
	 * Routed by kind, as in addIdentifiers, not by which part currently holds the identifier.
	 */
	@Override
	public void deleteIdentifiers(Collection<Identifier> ids) {
		inputs.deleteIdentifiers(filterIdentifiersByKind(ids, Identifier.IdentifierKind.INPUT));
		params.deleteIdentifiers(filterIdentifiersByKind(ids, Identifier.IdentifierKind.PARAMETER));
		outputs.deleteIdentifiers(filterIdentifiersByKind(ids, Identifier.IdentifierKind.OUTPUT));
		locals.deleteIdentifiers(filterIdentifiersByKind(ids, Identifier.IdentifierKind.LOCAL));
	}
	
	/**
	 * The whole rename map is handed to every part rather than being split by kind.
	 */
	@Override
	public void adaptIdentifiers(Map<Identifier,Identifier> renameMap) {
		inputs.adaptIdentifiers(renameMap);
		params.adaptIdentifiers(renameMap);
		outputs.adaptIdentifiers(renameMap);
		locals.adaptIdentifiers(renameMap);
	}

	/**
	 * Identifiers are listed in part order, inputs first and locals last, and all are tagged
	 * UNKNOWN. The scope id comes from the first part that has one, and the name comes from the
	 * input part.
	 */
	@Override
	public ModifiableHeaderDefinition getHeaderDefinition() {
		boolean isUsingShortScopeName = true;
		ModifiableHeaderDefinition header = new ModifiableHeaderDefinition(null, getScopeId(), getName(), isUsingShortScopeName);
		List<Identifier> identifiers = getSortedIdentifiers();
		header.addIdentifiers(identifiers, IdentifierKind.UNKNOWN);
		return header;
	}

	/**
	 * Each part gets only the identifiers it contains, as found by filterIdentifiers. A part
	 * holding none of them still gets an empty list. The pm argument is not passed on; each part
	 * gets a fresh no-op monitor.
	 */
	@Override
	public RawValueSection getValueSection(long startStep, long endStep, long offset, List<Identifier> identifiers, ProgressMonitor pm) {
		HashMap<Identifier.IdentifierKind, List<Identifier>> kind2Ids = filterIdentifiers(identifiers);
		
		return new MDFValueSectionMultipleFileImpl(this, 
				getVirtualSingleSection(inputs, startStep, endStep, offset, kind2Ids.get(IdentifierKind.INPUT)),
				getVirtualSingleSection(params, startStep, endStep, offset, kind2Ids.get(IdentifierKind.PARAMETER)),
				getVirtualSingleSection(outputs, startStep, endStep, offset,kind2Ids.get(IdentifierKind.OUTPUT)),
				getVirtualSingleSection(locals, startStep, endStep, offset, kind2Ids.get(IdentifierKind.LOCAL)));
	}
	

	/**
	 * Same split as the range version, but each part reads the explicit step list, clipped per
	 * part by the list-based getVirtualSingleSection.
	 */
	@Override
	public RawValueSection getValueSection(List<Long> steps, List<Identifier> identifiers, ProgressMonitor pm) {
		HashMap<Identifier.IdentifierKind, List<Identifier>> kind2Ids = filterIdentifiers(identifiers);
		
		return new MDFValueSectionMultipleFileImpl(this, 
				getVirtualSingleSection(inputs, steps, kind2Ids.get(IdentifierKind.INPUT)),
				getVirtualSingleSection(params, steps, kind2Ids.get(IdentifierKind.PARAMETER)),
				getVirtualSingleSection(outputs, steps, kind2Ids.get(IdentifierKind.OUTPUT)),
				getVirtualSingleSection(locals, steps, kind2Ids.get(IdentifierKind.LOCAL)));
	}
	
	/**
	 * Precondition: steps must be non-empty, or the min/max get() calls throw
	 * NoSuchElementException. The part is read directly when every requested step lies within it;
	 * otherwise only its real steps are read, and that read is wrapped together with the real and
	 * requested bounds.
	 */
	private RawValueSection getVirtualSingleSection(MDFModifiableVectorObject singleVec, List<Long> steps, List<Identifier> identifiers) {		
		long realMaxStep = singleVec.getLength() - 1;
		long virtualMinStep = steps.stream().min(Comparator.naturalOrder()).get();
		long virtualMaxStep = steps.stream().max(Comparator.naturalOrder()).get();
		if(virtualMaxStep <= realMaxStep ){
			return singleVec.getValueSection(steps, identifiers, new NullProgressMonitorImpl());
		}
		List<Long> realSteps =  steps.stream().filter(s -> s <= realMaxStep).collect(Collectors.toList());
		// When no requested step is real, step 0 is read so the wrapper still has an underlying
		// section. Example: part length 4 (real max 3) and steps [5, 6] give real steps [0] and
		// virtual bounds 5..6; steps [2, 5, 6] give real steps [2].
		if(realSteps.isEmpty()){
			realSteps.add(0L);
		}
		return new MDFVirtualValueSection(singleVec.getValueSection(realSteps, identifiers, new NullProgressMonitorImpl()), 
				realMaxStep, virtualMinStep, virtualMaxStep);
	}

	/**
	 * The range version reads the part unchanged when the requested end lies within it. Otherwise
	 * the range is clipped to the part before being wrapped.
	 */
	private RawValueSection getVirtualSingleSection(MDFModifiableVectorObject singleVec,long startStep, long endStep, long offset,
			List<Identifier> identifiers) {
		long realMaxStep = singleVec.getLength() - 1;
		if(endStep <= realMaxStep ){
			return singleVec.getValueSection(startStep, endStep, offset, identifiers, new NullProgressMonitorImpl());
		}
		// A start past the part's end falls back to 0. The end is clamped to the last real step,
		// or to 0 when the part is empty and realMaxStep is -1. Example: part length 5, start 2,
		// end 9 reads 2..4, wrapped with real max 4 and virtual 2..9; start 7 would read 0..4.
		long realStart = startStep <= realMaxStep ? startStep : 0; 
		long realEnd = realMaxStep > 0 ? realMaxStep : 0;
		return new MDFVirtualValueSection(singleVec.getValueSection(realStart, realEnd, offset, identifiers, new NullProgressMonitorImpl()), 
				realMaxStep, startStep, endStep);
	}

	/**
	 * A stored length property overrides the parts. Otherwise the longest part sets the length:
	 * part lengths 10, 1, 10, 10 give 10, so the one-step parameter part does not shorten the
	 * vector.
	 */
	@Override
	public long getLength() {
		if (vectorSource.loadVectorLengthProp() != null) {
			return vectorSource.loadVectorLengthProp();
		}
		long[] sizes = new long[] {inputs.getLength(),params.getLength(),outputs.getLength(),locals.getLength()};
		return Arrays.stream(sizes).max().getAsLong();
	}

	@Override
	public boolean containsIdentifier(Identifier id) {
		return (inputs.containsIdentifier(id) 
				|| params.containsIdentifier(id) 
				|| outputs.containsIdentifier(id)
				|| locals.containsIdentifier(id));
	}

	/**
	 * Parts are asked in the order inputs, params, outputs, locals, and the first non-null scope
	 * id wins. At least one part must return one, or get(0) throws IndexOutOfBoundsException.
	 */
	@Override
	public String getScopeId() {
		List<String> ret = Arrays.asList(inputs.getScopeId(),params.getScopeId(),outputs.getScopeId(),locals.getScopeId())
				  .stream().filter(s -> s!=null).collect(Collectors.toList());
		return ret.get(0);
	}
	
	@Override
	public void setScopePath(String scopePath) {
		inputs.setScopePath(scopePath);
		params.setScopePath(scopePath);
		outputs.setScopePath(scopePath);
		locals.setScopePath(scopePath);
	}

	@Override
	public String getName() {
		return inputs.getName();
	}

	@Override
	public void appendStep(Step step) {
		inputs.appendStep(step);
		if(!isParameterWritten){
			params.appendStep(step);
			isParameterWritten = true; 
		}
		outputs.appendStep(step);
		locals.appendStep(step);
	}

	
	@Override
	public void reset(long newLength) {
		inputs.reset(newLength);
		/*
		 * There's no need to reset the parameters file here,
		 * because by not increasing the parameter file with 
		 * parameters point, the saved length of the vector
		 * is any way just the latest length of the inputs.
		 */
		outputs.reset(newLength);
		locals.reset(newLength);
	}

	/**
	 * Concatenated in fixed part order without removing duplicates, so an identifier held by two
	 * parts appears twice.
	 */
	@Override
	public List<Identifier> getSortedIdentifiers() {
		List<Identifier> ret = new ArrayList<>();
		ret.addAll(inputs.getSortedIdentifiers());
		ret.addAll(params.getSortedIdentifiers());
		ret.addAll(outputs.getSortedIdentifiers());
		ret.addAll(locals.getSortedIdentifiers());
		return ret;
	}

	/**
	 * Each part is queried with false for the upon-change flag and with a fresh no-op monitor,
	 * whatever the caller passes. Because of putAll, an identifier held by several parts takes the
	 * answer of the last one, with locals queried last.
	 */
	@Override
	public Map<Identifier, Boolean> getConstantState(Collection<Identifier> identifiers, boolean considerUponChangeSemantics,
			ProgressMonitor pm) {
		Map<Identifier, Boolean> ret = new HashMap<>();
		HashMap<Identifier.IdentifierKind, List<Identifier>> kind2Ids = filterIdentifiers(identifiers);
		ret.putAll(inputs.getConstantState(kind2Ids.get(IdentifierKind.INPUT), false, new NullProgressMonitorImpl()));
		ret.putAll(params.getConstantState(kind2Ids.get(IdentifierKind.PARAMETER), false, new NullProgressMonitorImpl()));
		ret.putAll(outputs.getConstantState(kind2Ids.get(IdentifierKind.OUTPUT), false, new NullProgressMonitorImpl()));
		ret.putAll(locals.getConstantState(kind2Ids.get(IdentifierKind.LOCAL), false, new NullProgressMonitorImpl()));
		return ret;
	}

	/**
	 * The split is by membership: each identifier is tested against all four parts, so one held by
	 * several parts lands in several lists, and one held by none is dropped. All four kinds are
	 * always mapped, possibly to empty lists, so callers' get never returns null.
	 */
	private HashMap<IdentifierKind, List<Identifier>> filterIdentifiers(Collection<Identifier> ids) {
		List<Identifier> filteredInputs = new ArrayList<>();
		List<Identifier> filteredParams = new ArrayList<>();
		List<Identifier> filteredOutputs = new ArrayList<>();
		List<Identifier> filteredLocals = new ArrayList<>();
		HashMap<Identifier.IdentifierKind, List<Identifier>> mapIdKind2Identifiers = new HashMap<>();
		for (Identifier id : ids) {
			if (inputs.containsIdentifier(id)) {
				filteredInputs.add(id);
			}
			if (params.containsIdentifier(id)) {
				filteredParams.add(id);
			}
			if (outputs.containsIdentifier(id)) {
				filteredOutputs.add(id);
			}
			if (locals.containsIdentifier(id)) {
				filteredLocals.add(id);
			}			
		}
		mapIdKind2Identifiers.put(Identifier.IdentifierKind.INPUT, filteredInputs);
		mapIdKind2Identifiers.put(Identifier.IdentifierKind.PARAMETER, filteredParams);
		mapIdKind2Identifiers.put(Identifier.IdentifierKind.OUTPUT, filteredOutputs);
		mapIdKind2Identifiers.put(Identifier.IdentifierKind.LOCAL,filteredLocals);
		return mapIdKind2Identifiers;
	}

	/**
	 * Keeps only identifiers whose getKind is the given enum constant. The result is a new list,
	 * so callers may pass an empty one on without affecting ids.
	 */
	private List<Identifier> filterIdentifiersByKind(Collection<Identifier> ids, IdentifierKind kind) {
		return ids
				.stream()
				.filter(id -> id.getKind() == kind)
				.collect(Collectors.toList());
	}

	/**
	 * Sets the same representation on every part; the getter reads it back from the input part
	 * only.
	 */
	@Override
	public void setStepRepresentation(StepRepresentation stepRepresentation) {
		inputs.setStepRepresentation(stepRepresentation);
		params.setStepRepresentation(stepRepresentation);
		outputs.setStepRepresentation(stepRepresentation);
		locals.setStepRepresentation(stepRepresentation);
	}

	@Override
	public StepRepresentation getStepRepresentation() {
		return inputs.getStepRepresentation();
	}
}
