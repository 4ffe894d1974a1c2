/*
 * Supplies the MDF data behind the generic discretized value section: the base class obtains its
 * rows through getValueSection, which here reads the steps between the two timestamps from the
 * wrapped vector object with an interval length of 1, so at most steps sharing one timestamp are
 * skipped.
 */
package ct.vector.mdf.source.stos;

import ct.architecture.Identifier;
import ct.core.ProgressMonitor;
import ct.vector.accessor.DiscretizedtValueSection;
import ct.vector.accessor.RawValueSection;

import java.util.List;

public class MDFDiscretizedtValueSection extends DiscretizedtValueSection<MDFModifiableVectorObject> implements RawValueSection {

	public MDFDiscretizedtValueSection(MDFModifiableVectorObject rawVector, long startTime, long endTime,
			int deltaInMs, List<Identifier> orderedIdentifiers, ProgressMonitor progressMonitor) {
		super(rawVector, startTime, endTime, deltaInMs, orderedIdentifiers, progressMonitor);
	}

	protected RawValueSection getValueSection(long startTime, long endTime, List<Identifier> orderedIdentifiers, ProgressMonitor progressMonitor) {
		return rawVector.getValueSection(startTime, endTime, 1L, orderedIdentifiers, progressMonitor);
	}
	
}
