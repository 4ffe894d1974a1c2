package ct.vector.accessor;

import ct.architecture.Identifier;
import ct.core.ProgressMonitor;

import java.util.List;

/**
 * A vector that is written step by step and read back in sections.
 */
public interface StepStreamWriteVector {
	ModifiableVectorSource<?> getSource();

	long getLength();

	RawValueSection getValueSection(long startStep, long endStep, long offset, List<Identifier> identifiers, ProgressMonitor monitor);
}
