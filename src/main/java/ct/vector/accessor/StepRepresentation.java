package ct.vector.accessor;

/**
 * How a step is represented: by its index or by its timestamp.
 */
public enum StepRepresentation {
	INDEX, TIMESTAMP
}
