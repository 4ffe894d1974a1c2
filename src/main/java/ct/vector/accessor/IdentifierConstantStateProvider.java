package ct.vector.accessor;

import ct.architecture.Identifier;
import ct.core.ProgressMonitor;
import ct.values.Value;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the identifiers of a vector that keep one value over all its steps.
 */
public class IdentifierConstantStateProvider {

	private IdentifierConstantStateProvider() {
	}

	/**
	 * @return for each identifier, true when it holds the same value at every step of the vector
	 */
	public static Map<Identifier, Boolean> computeConstantState(StepStreamWriteVector vector,
			Collection<Identifier> identifiers, ProgressMonitor monitor) {
		List<Identifier> ids = new ArrayList<>(identifiers);
		Map<Identifier, Boolean> constantState = new HashMap<>();
		long length = vector.getLength();
		RawValueSection section = length > 0 && !ids.isEmpty()
				? vector.getValueSection(0, length - 1, 1, ids, monitor) : null;
		for (Identifier id : ids) {
			boolean isConstant = true;
			if (section != null) {
				Value first = section.getValue(section.getStartStep(), id);
				for (long step : section.getSteps()) {
					if (!first.equals(section.getValue(step, id))) {
						isConstant = false;
						break;
					}
				}
			}
			constantState.put(id, isConstant);
		}
		return constantState;
	}
}
