package ct.architecture;

/**
 * Key of a piece of metadata attached to a signal.
 */
public interface SignalMetaData {
}
