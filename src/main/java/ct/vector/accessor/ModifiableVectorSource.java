package ct.vector.accessor;

/**
 * A source of vectors to which new vectors can be added.
 */
public interface ModifiableVectorSource<T> {
	T addVector(HeaderDefinition header);
}
