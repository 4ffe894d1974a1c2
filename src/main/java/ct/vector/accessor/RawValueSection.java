package ct.vector.accessor;

import ct.architecture.Identifier;
import ct.values.Value;

import java.util.List;

/**
 * A read-only view of the values of some identifiers at the steps from the start step to the end
 * step, in steps of the step delta.
 */
public interface RawValueSection {
	List<Identifier> getIdentifiers();

	Value getValue(long step, Identifier identifier);

	Value getValue(long step, int index);

	Value getLatestDefinedValue(long step, Identifier identifier);

	long getStartStep();

	long getEndStep();

	long getStepDelta();

	/**
	 * @return the steps of this section, in order
	 */
	List<Long> getSteps();
}
