package ct.core;

/**
 * Is notified of the progress of a long-running operation.
 */
public interface ProgressMonitor {
}
