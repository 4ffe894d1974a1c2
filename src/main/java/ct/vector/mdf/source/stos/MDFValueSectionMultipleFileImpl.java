/*
 * Merges four value sections (inputs, parameters, outputs, locals) into one section, read through
 * a single interface. The constructor records which section each identifier came from, and
 * getValue uses that record to forward each read to the owning section. The step range spans the
 * earliest start and the latest end of the four sections. The reported step delta is the largest
 * of their deltas.
 */
package ct.vector.mdf.source.stos;

import ct.architecture.Identifier;
import ct.architecture.Identifier.IdentifierKind;
import ct.values.Value;
import ct.values.types.TypeFloat64;
import ct.vector.accessor.RawValueSection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Implementation for a section that is stitched together with values
 *
 */

public class MDFValueSectionMultipleFileImpl extends MDFValueSectionImpl implements RawValueSection {
	
	/**
	 * Each of the four sections is fixed at construction, and getValue reads through them on every
	 * call.
	 */
	private RawValueSection inputs;
    private RawValueSection outputs;
    private RawValueSection params;
    private RawValueSection locals;
    /**
     * Filled in the order inputs, params, outputs, locals, so an identifier present in several
     * sections maps to the kind of the last one that lists it.
     */
    private HashMap<Identifier, IdentifierKind> mapId2Kind;
    
    public MDFValueSectionMultipleFileImpl(MDFModifiableVectorObjectMultipleFiles vectorObject,
                                          RawValueSection inputs,
                                          RawValueSection params,
                                          RawValueSection outputs,
                                          RawValueSection locals
                                           ) {
       this.inputs = inputs;
       this.params = params;
       this.outputs = outputs;
       this.locals = locals;
       // identifiers and allIdentifiers are inherited fields; here identifiers is replaced by a
       // new list instead of being appended to.
       this.allIdentifiers = vectorObject.getSortedIdentifiers();

       // The list keeps the section order and does not remove duplicates, so an identifier listed
       // by two sections appears twice.
       identifiers = new ArrayList<>(inputs.getIdentifiers());
       identifiers.addAll(params.getIdentifiers());
       identifiers.addAll(outputs.getIdentifiers());
       identifiers.addAll(locals.getIdentifiers());
       mapId2Kind = new HashMap<>();
       inputs.getIdentifiers().stream().forEach(id-> mapId2Kind.put(id, IdentifierKind.INPUT));
       params.getIdentifiers().stream().forEach(id-> mapId2Kind.put(id, IdentifierKind.PARAMETER));
       outputs.getIdentifiers().stream().forEach(id-> mapId2Kind.put(id, IdentifierKind.OUTPUT));
       locals.getIdentifiers().stream().forEach(id-> mapId2Kind.put(id, IdentifierKind.LOCAL));
    }
	
	@Override
	public long getEndStep() {
       // Each array here has four elements, so getAsLong always finds a value. For example, end
       // steps 100, 0, 120 and 90 give 120.
       long[] endSteps = new long[] {
				inputs.getEndStep(),
				params.getEndStep(),
				outputs.getEndStep(),
				locals.getEndStep()
		};
		return Arrays.stream(endSteps).max().getAsLong();
	}

	@Override
	public long getStepDelta() {
       long[] stepDeltas = new long[] {
				inputs.getStepDelta(),
				params.getStepDelta(),
				outputs.getStepDelta(),
				locals.getStepDelta()
		};
		return Arrays.stream(stepDeltas).max().getAsLong();
	}

	@Override
	public Value getValue(long step, Identifier identifier) {
       // An identifier not listed by any of the four sections falls to the default branch.
       IdentifierKind idKind = (mapId2Kind.get(identifier) != null? mapId2Kind.get(identifier) : IdentifierKind.UNKNOWN);
       switch(idKind) {
         case INPUT:
        	return inputs.getValue(step, identifier);
         case PARAMETER:
        	// Parameters are always read at step 0, whatever step is requested.
        	return params.getValue(0L, identifier);
         case OUTPUT:
           	return outputs.getValue(step, identifier);
         case LOCAL:
           	return locals.getValue(step, identifier);
         default: 
           	// Unknown identifiers yield an undefined float64 value instead of an exception.
           	return TypeFloat64.createUndefinedValue();
	   }
	}

	@Override
	public long getStartStep() {
		long[] startSteps = new long[] {
				inputs.getStartStep(),
				params.getStartStep(),
				outputs.getStartStep(),
				locals.getStartStep()
		};
        return Arrays.stream(startSteps).min().getAsLong();
	}

}
