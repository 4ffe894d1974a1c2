package ct.vector.accessor;

import ct.architecture.Identifier;
import ct.values.Value;

/**
 * One step of a vector: a value for each identifier.
 */
public interface Step {
	Value getValue(Identifier identifier);
}
