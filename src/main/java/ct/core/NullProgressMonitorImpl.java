package ct.core;

/**
 * A progress monitor that ignores all progress.
 */
public class NullProgressMonitorImpl implements ProgressMonitor {
}
