/*
 * Gives RawValueSection a base that subclasses complete with the step range, the step delta and
 * the lookup of a value per identifier. Index-based and latest-defined lookups both end in the
 * abstract getValue(step, identifier). getSteps lists the raster from the start step in delta
 * increments.
 */
package ct.vector.mdf.source.stos;

import com.google.common.base.Preconditions;

import ct.architecture.Identifier;
import ct.values.Value;
import ct.vector.accessor.RawValueSection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

public abstract class MDFValueSectionImpl implements RawValueSection {
    /**
     * Not set here; subclasses must fill it before getValue(step, index) is used, and indexes
     * refer to this list, not to identifiers.
     */
    protected List<Identifier> allIdentifiers;
    protected List<Identifier> identifiers;

    public MDFValueSectionImpl() {
        // Starts empty; getIdentifiers exposes it only as a read-only view.
        this.identifiers = new ArrayList<Identifier>();
    }

    @Override
    public List<Identifier> getIdentifiers() {
        return Collections.unmodifiableList(identifiers);
    }

    @Override
    public Value getValue(long step, int index) {
        Preconditions.checkArgument(index >= 0 && index < allIdentifiers.size());
        return getValue(step, allIdentifiers.get(index));
    }

    @Override
    public Value getLatestDefinedValue(long step, Identifier identifier) {
        // Does not search back to earlier steps; it returns exactly the value at this step.
        return getValue(step, identifier);
    }

    @Override
    public abstract Value getValue(long step, Identifier identifier);

    @Override
    public abstract long getEndStep();

    @Override
    public abstract long getStartStep();

    @Override
    public abstract long getStepDelta();

    /**
     * The count is (endStep - startStep) / delta + 1, e.g. start 10, end 16 and delta 2 give 4
     * steps: 10, 12, 14, 16.
     */
    public List<Long> getSteps() {
        // Integer division drops a partial last delta; e.g. start 10, end 15 and delta 2 give 3
        // steps: 10, 12, 14.
        return LongStream
                .iterate(getStartStep(), (step) -> step + getStepDelta())
                .limit((getEndStep() - getStartStep()) / getStepDelta() + 1)
                .boxed()
                .collect(Collectors.toList());
    }

}
