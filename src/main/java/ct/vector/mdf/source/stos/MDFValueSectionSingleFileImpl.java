/*
 * Serves the values of a fixed list of identifiers from one vector object across an evenly spaced
 * step range. Reads go through a cache manager, which is built from the same identifiers, start
 * step, step count and delta.
 */
package ct.vector.mdf.source.stos;

import ct.architecture.Identifier;
import ct.values.Value;
import ct.vector.accessor.RawValueSection;

import java.util.List;

/**
 * Implementation for a section that takes data from a single file
 *
 */

public class MDFValueSectionSingleFileImpl extends MDFValueSectionImpl implements RawValueSection {
	private long startStep;
	private long numberSteps;
	private long stepDelta;
	private MDFValueCacheManagerImpl cacheManager;

	public MDFValueSectionSingleFileImpl(MDFModifiableVectorObjectSingleFile vectorObject,
			Long startStep,
			Long numberOfSteps,
			Long stepDelta,
			List<Identifier> identifiers) {
		this.startStep = startStep;
		this.numberSteps = numberOfSteps;
		this.stepDelta = stepDelta;
		// identifiers is inherited; the given list is appended to it, not stored as is.
		this.identifiers.addAll(identifiers);
		this.cacheManager = new MDFValueCacheManagerImpl(vectorObject, identifiers, startStep, numberOfSteps, stepDelta);
		this.allIdentifiers = vectorObject.getSortedIdentifiers();
	}

	@Override
	public long getEndStep() {
		// The last step sits numberSteps - 1 deltas after the start. For example, start 5 with 4
		// steps of delta 2 gives 5 + 3*2 = 11.
		return (startStep+(numberSteps-1)*stepDelta);
	}

	@Override
	public long getStepDelta() {
		return this.stepDelta;
	}

	@Override
	public Value getValue(long step, Identifier identifier) {
		// The cache is keyed by the identifier's unique id, with the step passed through
		// unchanged.
		return this.cacheManager.getValue(identifier.getUniqueId(),step);
	}

	@Override
	public long getStartStep() {
		return startStep;
	}

}
