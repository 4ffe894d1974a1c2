package ct.vector.accessor;

import ct.architecture.Identifier;
import ct.core.ProgressMonitor;
import ct.values.Value;
import ct.values.types.TypeFloat64;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

/**
 * A section of a vector sampled at a fixed period: its steps are startTime, startTime + delta and
 * so on up to endTime, and the value at a sample point is the raw section's latest defined value
 * at the last raw step at or before it.
 */
public abstract class DiscretizedtValueSection<T> implements RawValueSection {
	protected T rawVector;
	private final long startTime;
	private final long endTime;
	private final int deltaInMs;
	private final List<Identifier> identifiers;
	private final RawValueSection rawSection;
	private final List<Long> rawSteps;

	public DiscretizedtValueSection(T rawVector, long startTime, long endTime, int deltaInMs,
			List<Identifier> identifiers, ProgressMonitor progressMonitor) {
		this.rawVector = rawVector;
		this.startTime = startTime;
		this.endTime = endTime;
		this.deltaInMs = deltaInMs;
		this.identifiers = new ArrayList<>(identifiers);
		this.rawSection = getValueSection(startTime, endTime, identifiers, progressMonitor);
		this.rawSteps = rawSection.getSteps();
	}

	/**
	 * @return the raw section that is sampled
	 */
	protected abstract RawValueSection getValueSection(long startTime, long endTime, List<Identifier> identifiers,
			ProgressMonitor progressMonitor);

	@Override
	public List<Identifier> getIdentifiers() {
		return Collections.unmodifiableList(identifiers);
	}

	@Override
	public Value getValue(long step, Identifier identifier) {
		int pos = Collections.binarySearch(rawSteps, step);
		if (pos < 0) {
			pos = -pos - 2;
		}
		if (pos < 0) {
			return TypeFloat64.createUndefinedValue();
		}
		return rawSection.getLatestDefinedValue(rawSteps.get(pos), identifier);
	}

	@Override
	public Value getValue(long step, int index) {
		return getValue(step, identifiers.get(index));
	}

	@Override
	public Value getLatestDefinedValue(long step, Identifier identifier) {
		return getValue(step, identifier);
	}

	@Override
	public long getStartStep() {
		return startTime;
	}

	@Override
	public long getEndStep() {
		return startTime + (endTime - startTime) / deltaInMs * deltaInMs;
	}

	@Override
	public long getStepDelta() {
		return deltaInMs;
	}

	@Override
	public List<Long> getSteps() {
		return LongStream.rangeClosed(0, (endTime - startTime) / deltaInMs)
				.map(i -> startTime + i * deltaInMs)
				.boxed()
				.collect(Collectors.toList());
	}
}
