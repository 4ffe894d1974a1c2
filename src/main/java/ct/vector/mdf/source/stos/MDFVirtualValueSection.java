/*
 * Extends a real section's step range up to a later virtual end. Steps after the real end, up to
 * and including the virtual end, read as undefined float64 values. All other steps, including
 * those before virtualStart, are forwarded to the real section. The step delta and the identifiers
 * come from the real section.
 */
package ct.vector.mdf.source.stos;

import com.google.common.base.Preconditions;

import ct.architecture.Identifier;
import ct.values.Value;
import ct.values.types.TypeFloat64;
import ct.vector.accessor.RawValueSection;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

public class MDFVirtualValueSection implements RawValueSection {

    /**
     * A single undefined value shared by every read in the virtual part.
     */
    private static final Value UNDEF_VALUE = TypeFloat64.createUndefinedValue();

    private final RawValueSection realSection;
    private final long realEnd;
    private final long virtualStart;
    private final long virtualEnd;

    public MDFVirtualValueSection(RawValueSection realSection, long realEnd, long virtualStart, long virtualEnd) {
        // Both checks throw IllegalArgumentException; a realEnd equal to virtualEnd leaves no
        // virtual part.
        Preconditions.checkArgument(virtualStart <= virtualEnd);
        Preconditions.checkArgument(realEnd <= virtualEnd);

        this.realSection = realSection;
        this.realEnd = realEnd;
        this.virtualStart = virtualStart;
        this.virtualEnd = virtualEnd;
    }

    @Override
    public long getStartStep() {
        return virtualStart;
    }

    /*
     * The end of the section is the end of the virtual part
     */
    @Override
    public long getEndStep() {
        return virtualEnd;
    }

    @Override
    public long getStepDelta() {
        return realSection.getStepDelta();
    }

    /**
     * Lists the steps from start to end spaced by the delta, dropping any partial last interval.
     * For example, start 0, end 10 and delta 3 give a limit of 10/3 + 1 = 4, so the steps are 0,
     * 3, 6 and 9. A delta of 0 makes the division throw ArithmeticException.
     */
    public List<Long> getSteps() {
        return LongStream.iterate(getStartStep(), s -> s + getStepDelta())
            .limit(((getEndStep() - getStartStep()) / getStepDelta()) + 1)
            .boxed()
            .collect(Collectors.toList());
    }

    @Override
    public List<Identifier> getIdentifiers() {
        return realSection.getIdentifiers();
    }

    @Override
    public Value getValue(long step, Identifier identifier) {
        if (isInVirtualPart(step)) {
            return UNDEF_VALUE;
        } else {
            return realSection.getValue(step, identifier);
        }
    }

    @Override
    public Value getValue(long step, int index) {
        if (isInVirtualPart(step)) {
            return UNDEF_VALUE;
        } else {
            return realSection.getValue(step, index);
        }
    }

    @Override
    public Value getLatestDefinedValue(long step, Identifier identifier) {
        if (isInVirtualPart(step)) {
            return UNDEF_VALUE;
        }
        return realSection.getLatestDefinedValue(step, identifier);
    }

    /*
     * Step is in virtual part if it is larger than the last real step
     * If the step is equal to the last real step, the last real step is returned
     */
    private boolean isInVirtualPart(long step) {
        // A step past virtualEnd is not virtual, so it is forwarded to the real section.
        return (step > realEnd) && (step <= virtualEnd);
    }

}
