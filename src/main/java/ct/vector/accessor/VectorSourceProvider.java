/*
 * Declares how a writable vector is created from a header in a directory and how the vector source
 * in a directory is opened for reading or for writing.
 */
package ct.vector.accessor;

import java.io.File;
import java.util.Optional;

/**
 * Creates vectors and opens vector sources in a directory.
 */
public interface VectorSourceProvider {
	StepStreamWriteVector createVectorObject(HeaderDefinition headerDefinition, File path);

	ModifiableVectorSource<?> openForRead(File path, Optional<File> optionalDefinitionFile, Optional<String> signalInterpretationFilterName);

	ModifiableVectorSource<?> openForRead(File path, Optional<String> signalInterpretationFilterName);

	ModifiableVectorSource<?> openForWrite(File path, Optional<String> signalInterpretationFilterName);
}
