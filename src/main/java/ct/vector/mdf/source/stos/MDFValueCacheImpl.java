/*
 * Holds the values of a set of identifiers for a fixed raster of steps, read from one MDF file in
 * a single pass when the object is built. The constructor fixes the range and drops identifiers
 * whose signal is absent from the file. fillCache then reads all rows and stores them per step and
 * unique id after fixed-point alignment. getValue answers only for steps inside the range that
 * were read; isApplicable tells a caller whether a step lies in the range.
 */
package ct.vector.mdf.source.stos;

import com.google.common.base.Preconditions;

import ct.architecture.Identifier;
import ct.values.Type;
import ct.values.Value;
import ct.values.types.TypeFixedPoint;
import ct.values.types.TypeFloat64;
import ct.vector.mdf.accessor.MDFFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class MDFValueCacheImpl {

    /**
     * Deviation, measured in units of the fixed-point LSB, below which an inexact conversion is
     * snapped to its integer representation.
     */
    public final static double TREAT_AS_EXACT_IF_RELATIVE_FIXED_POINT_DEVIATION_IS_LESS_THAN = 1e-3;


    private long startStep;
    private long endStep;

    private Map<Long, Map<String, Value>> values;
    private MDFModifiableVectorObjectSingleFile vectorObject;

    private MDFFile file;

    private List<Identifier> identifiers;

    public MDFValueCacheImpl(MDFModifiableVectorObjectSingleFile vectorObject,
            List<Identifier> identifiers, long startStep, long numberOfSteps, long offset) {
        Preconditions.checkArgument(startStep >= 0);
        Preconditions.checkArgument(offset >= 1);
        Preconditions.checkArgument(numberOfSteps >= 1);
        this.startStep = startStep;
        // Last step covered; e.g. start 10, offset 2 and 4 steps give 10 + 2 * 3 = 16.
        this.endStep = startStep + offset * (numberOfSteps - 1);
        this.vectorObject = vectorObject;
        this.file = vectorObject.getMDFFile();
        this.file.assumeReadAccess();
        // The filter reads file and vectorObject, so it must run after they are set.
        this.identifiers = filterExistingIdentifiers(identifiers);
        this.values = new HashMap<>();

        fillCache(startStep, numberOfSteps, offset);
    }

    protected List<Identifier> filterExistingIdentifiers(List<Identifier> identifiers) {
        MDFInterface mdfInterface = vectorObject.getInterface();
        List<Identifier> ret = new ArrayList<>();
        for (Identifier identifier : identifiers) {
            // The file is searched by the static id from the interface, while the caller's
            // identifier is what is kept and later used as the map key.
            Identifier internalIdentifier = mdfInterface.translateToStaticId(identifier);
            if (file.getSignalIndex(internalIdentifier.getUniqueId()) >= 0) {
                ret.add(identifier);
            }
        }

        return ret;
    }

    protected void fillCache(long startStep, long numberOfSteps, long offset) {
        MDFInterface mdfInterface = vectorObject.getInterface();
        List<Identifier> internalIdentifiers = identifiers.stream()
                .map(id -> mdfInterface.translateToStaticId(id)).collect(Collectors.toList());
        file.assumeReadAccess();
        // The index order follows identifiers, so column signalIdx of each returned row belongs to
        // the identifier at that position.
        int[] signals = getMDFIndexArray(file, internalIdentifiers);
        Value[][] mdfValues = file.getValues(signals, startStep,
                numberOfSteps, offset);
        for (int stepIdx = 0; stepIdx < numberOfSteps; stepIdx++) {
            int signalIdx = 0;
            // Step of the row being read; e.g. start 10 and offset 2 make row 3 step 16.
            Long step = startStep + stepIdx * offset;
            // Rows at or past the vector length are not stored, so getValue for such steps throws.
            if (step >= vectorObject.getLength()) {
                break;
            }

            Map<String, Value> idValueMap = values.get(step);
            if (idValueMap == null) {
                idValueMap = new HashMap<>();
                values.put(step, idValueMap);
            }
            for (Identifier identifier : identifiers) {
                Type type = identifier.getType();
                Value origValue = mdfValues[stepIdx][signalIdx];
                Value value = applyFixedPointAlignment(origValue, type);
                idValueMap.put(identifier.getUniqueId(), value);
                signalIdx++;
            }
        }

    }

    protected static Value applyFixedPointAlignment(Value orig, Type type) {
        Value value = orig;
        // A null read value passes through unchanged.
        if (orig != null) {
            // For types that are not fixed point, the converted value is discarded and the read
            // value is returned as is.
            Value converted = type.valueOf(orig);
            if (type.isFixedPoint()) {
                // An inexact conversion is snapped only when the deviation is below the threshold;
                // otherwise the read value is kept. E.g. LSB 0.5 and deviation 0.0001 give a
                // factor of 0.0002, below 1e-3, so the value is rebuilt from
                // converted.longValue().
                if (!converted.isExact()) {
                    TypeFixedPoint typeFxp = (TypeFixedPoint) type;
                    double diff = Math.abs(converted.sub(orig).doubleValue());
                    double factor = diff / typeFxp.getScalingLSB();
                    if (factor < TREAT_AS_EXACT_IF_RELATIVE_FIXED_POINT_DEVIATION_IS_LESS_THAN) {
                        value = type.valueOf(converted.longValue());
                    }
                }
                else {
                    value = converted;
                }
            }
        }

        return value;
    }

    protected int[] getMDFIndexArray(MDFFile file, List<Identifier> identifiers) {
        // The result must line up with the identifier list position by position.
        int[] ret = new int[identifiers.size()];
        for (int idx = 0; idx < identifiers.size(); idx++) {
            ret[idx] = file.getSignalIndex(identifiers.get(idx).getUniqueId());
        }
        return ret;
    }

    public Value getValue(String identifier, long step) {
        // These are range checks only; a step inside the range but off the raster, e.g. 11 with
        // start 10 and offset 2, has no map and throws below.
        Preconditions.checkArgument(step >= startStep);
        Preconditions.checkArgument(step <= endStep);
        Map<String, Value> idValues = values.get(step);
        if (idValues == null) {
            throw new RuntimeException(
                    "Step " + step + " was not read out. Not fitting into offset raster?");
        }
        Value value = idValues.get(identifier);
        // An identifier without a stored value, such as one dropped by the filter, gives an
        // undefined Float64 value rather than null.
        if (value == null) {
            return TypeFloat64.createUndefinedValue();
        }
        return value;
    }

    public boolean isApplicable(long step) {
        // Checks the range only, not whether the step falls on the offset raster.
        return startStep <= step && step <= endStep;
    }

}
