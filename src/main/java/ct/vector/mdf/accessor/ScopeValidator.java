/*
 * A single predicate that reports whether a given scope path is valid.
 */
package ct.vector.mdf.accessor;

public interface ScopeValidator {
	boolean isScopeValid(String scope);
}
