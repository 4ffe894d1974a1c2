/*
 * Presents four single-file MDF sources, one each for inputs, parameters, outputs and locals, as
 * one modifiable vector source. The constructor derives the four file names and builds a
 * single-file source for each kind in the same directory. It then writes a marker file naming the
 * multiple-file format. open, close, save, addVector and the resource and length queries pass
 * through to the four sources in the order inputs, parameters, outputs, locals. open joins their
 * first vectors into one combined vector object.
 */
package ct.vector.mdf.source.stos;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import ct.architecture.Identifier;
import ct.vector.accessor.HeaderDefinition;
import ct.vector.accessor.ModifiableVectorSource;
import ct.vector.mdf.accessor.MDFAccessService;
import ct.vector.mdf.source.services.MDFVectorSourceProvider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;

/**
 * Modifiable vector source that keeps inputs, parameters, outputs and locals in separate MDF files.
 */
public class MDFModifiableVectorSourceMultipleFiles extends MDFModifiableVectorSource implements ModifiableVectorSource<MDFModifiableVectorObject> {

    /**
     * Set only by open and null until the first open, so getVectors returns an empty list before
     * that.
     */
    private MDFModifiableVectorObjectMultipleFiles vectorObject = null;
    private MDFModifiableVectorSourceSingleFile inputs = null;
    private MDFModifiableVectorSourceSingleFile outputs = null;
    private MDFModifiableVectorSourceSingleFile params = null;
    private MDFModifiableVectorSourceSingleFile locals = null;
    /**
     * Always lies in the directory given to the constructor, and getResources reports it whether
     * or not open was called.
     */
    private File fileHandlingMarker = null;
    private File path;
    public static final String DEFAULT_MDF_INPUTS_FILE_NAME = "v_i.mdf";
    public static final String DEFAULT_MDF_PARMETERS_FILE_NAME = "v_p.mdf";
    public static final String DEFAULT_MDF_OUTPUTS_FILE_NAME = "v_o.mdf";
    public static final String DEFAULT_MDF_LOCALS_FILE_NAME = "v_l.mdf";
    /**
     * Name of the marker file read by isMultipleFileHandlingMarkerSet and written by
     * setMultipleFileHandlingMarker.
     */
    private static final String FILE_HANDLING_MARKER = "btc_mdf_file_handling.txt";

    public MDFModifiableVectorSourceMultipleFiles(MDFAccessService mdfAccessService, File path,
            Optional<String> optFileName) {
        Preconditions.checkArgument(path != null && path.isDirectory(), "Given file path must be a directory.");
        this.path = path;

        // Indexes 0 to 3 of this array follow the order evaluateMdfFileNames returns: inputs,
        // parameters, outputs, locals.
        String[] evaluatedFileNames = evaluateMdfFileNames(optFileName);

        inputs = new MDFModifiableVectorSourceSingleFile(mdfAccessService, path,
                Optional.of(evaluatedFileNames[0]));
        params = new MDFModifiableVectorSourceSingleFile(mdfAccessService, path,
                Optional.of(evaluatedFileNames[1]));
        outputs = new MDFModifiableVectorSourceSingleFile(mdfAccessService, path,
                Optional.of(evaluatedFileNames[2]));
        locals = new MDFModifiableVectorSourceSingleFile(mdfAccessService, path,
                Optional.of(evaluatedFileNames[3]));

        fileHandlingMarker = new File(path, FILE_HANDLING_MARKER);
        // The marker is rewritten only when no line of an existing marker names the multiple
        // format, so a marker that already holds it stays untouched.
        if (!isMultipleFileHandlingMarkerSet(path)) {
            setMultipleFileHandlingMarker(path);
        }
    }

    @Override
    public void open() {
        // These flags record which sources opened, so a failure part way closes only those; for
        // example, if params.open throws, only inputs is closed.
        boolean iOpen = false;
        boolean pOpen = false;
        boolean oOpen = false;
        boolean lOpen = false;

        try {
            inputs.open();
            iOpen = true;
            params.open();
            pOpen = true;
            outputs.open();
            oOpen = true;
            locals.open();
            lOpen = true;

            // Element 0 is taken as the vector of each single-file source; if building the
            // combined object throws, all four opened sources are closed again.
            this.vectorObject = new MDFModifiableVectorObjectMultipleFiles(this,
                    inputs.getVectors().get(0),
                    params.getVectors().get(0),
                    outputs.getVectors().get(0),
                    locals.getVectors().get(0));
        }
        catch (RuntimeException e) {
            // close() saves pending interface changes of each opened source before releasing it,
            // and the original exception is rethrown afterwards.
            if (iOpen) inputs.close();
            if (pOpen) params.close();
            if (oOpen) outputs.close();
            if (lOpen) locals.close();
            throw e;
        }
    }

    @Override
    public void close() {
        close(true);
    }

    @Override
    public void close(boolean saveChanges) {
        // Each source is closed in its own try block, so one failure does not leave the later
        // files open; if several fail, only the last exception is kept and wrapped.
        Exception failure = null;

        try {
            inputs.close(saveChanges);
        }
        catch (Exception e) {
            failure = e;
        }
        try {
            params.close(saveChanges);
        }
        catch (Exception e) {
            failure = e;
        }
        try {
            outputs.close(saveChanges);
        }
        catch (Exception e) {
            failure = e;
        }
        try {
            locals.close(saveChanges);
        }
        catch (Exception e) {
            failure = e;
        }

        if (failure != null) {
            throw new RuntimeException(failure);
        }
    }

    @Override
    public boolean isOpen() {
        // A partly opened set counts as not open, because all four sources must report open.
        return inputs.isOpen() && outputs.isOpen() && params.isOpen() && locals.isOpen();
    }

    @Override
    public MDFModifiableVectorObject addVector(HeaderDefinition definition) {
        // The same header definition goes to each file, wrapped with that file's identifier kind;
        // the combined object is returned but not stored in vectorObject, so getVectors does not
        // list it.
        MDFModifiableVectorObject inputVecObj = inputs
                .addVector(new MDFHeaderDefinition(definition, Identifier.IdentifierKind.INPUT));
        MDFModifiableVectorObject paramVecObj = params
                .addVector(new MDFHeaderDefinition(definition, Identifier.IdentifierKind.PARAMETER));
        MDFModifiableVectorObject outVecObj = outputs
                .addVector(new MDFHeaderDefinition(definition, Identifier.IdentifierKind.OUTPUT));
        MDFModifiableVectorObject locVecObj = locals
                .addVector(new MDFHeaderDefinition(definition, Identifier.IdentifierKind.LOCAL));

        return new MDFModifiableVectorObjectMultipleFiles(this, inputVecObj, paramVecObj, outVecObj,
                locVecObj);
    }

    @Override
    public void save() {
        inputs.save();
        params.save();
        outputs.save();
        locals.save();
    }

    @Override
    public File[] getResources() {
        // Order of the result is the files of inputs, parameters, outputs and locals, then the
        // marker file, which is listed whether or not it exists on disk.
        List<File> fileList = Arrays.stream(inputs.getResources()).collect(Collectors.toList());
        fileList.addAll(Arrays.stream(params.getResources()).collect(Collectors.toList()));
        fileList.addAll(Arrays.stream(outputs.getResources()).collect(Collectors.toList()));
        fileList.addAll(Arrays.stream(locals.getResources()).collect(Collectors.toList()));
        fileList.add(fileHandlingMarker);

        return fileList.toArray(new File[fileList.size()]);
    }

    @Override
    public void saveVectorLengthProp(Long newVectorLength) {
        // Always throws; on this source, lengths are only read, through loadVectorLengthProp over
        // the four files.
        throw new IllegalStateException("Should never be called.");
    }

    @Override
    public Long loadVectorLengthProp() {
        // Sources without a stored length give null and are dropped; the result is the largest
        // remaining length, e.g. 100, null, 120, null gives 120, and all null gives null.
        List<Long> sizes = Arrays
                .asList(inputs.loadVectorLengthProp(), params.loadVectorLengthProp(),
                        outputs.loadVectorLengthProp(), locals.loadVectorLengthProp())
                .stream().filter(l -> l != null).collect(Collectors.toList());

        return sizes.isEmpty() ? null : Collections.max(sizes);
    }

    @Override
    public List<MDFModifiableVectorObject> getVectors() {
        if (vectorObject == null) {
            return new ArrayList<>();
        }
        return Lists.newArrayList(vectorObject);
    }


    private String[] evaluateMdfFileNames(Optional<String> optFileName) {
        // Without a given name, the four fixed default names are used.
        if (!optFileName.isPresent()) return new String[] { DEFAULT_MDF_INPUTS_FILE_NAME, DEFAULT_MDF_PARMETERS_FILE_NAME,
                DEFAULT_MDF_OUTPUTS_FILE_NAME, DEFAULT_MDF_LOCALS_FILE_NAME };

        // add appendix to all filenames
        String inputFileName = new File(optFileName.get()).getName();
        // Any directory part of the given name has already been dropped; e.g. "out/vec.mdf" gives
        // vec_i.mdf, vec_p.mdf, vec_o.mdf and vec_l.mdf, while "vec" without an extension gives
        // "vec_i." with a trailing dot.
        String nameOfTheFileWithoutExt = FilenameUtils.removeExtension(inputFileName);
        String fileExt = FilenameUtils.getExtension(inputFileName);

        return new String[] { nameOfTheFileWithoutExt + "_i." + fileExt,
                nameOfTheFileWithoutExt + "_p." + fileExt,
                nameOfTheFileWithoutExt + "_o." + fileExt,
                nameOfTheFileWithoutExt + "_l." + fileExt };
    }

    public static boolean isMultipleFileHandlingMarkerSet(File path) {
        try {
            File f = new File(path, FILE_HANDLING_MARKER);
            if (!f.exists()) return false;
            List<String> lines = Files.readAllLines(f.toPath());
            // True if any line contains the name of the multiple format; a missing marker or any
            // read error gives false.
            return lines.stream().filter(s -> s.contains(MDFVectorSourceProvider.Format.MULTIPLE.toString())).findFirst()
                    .isPresent();
        }
        catch (Exception e) {
            return false;
        }
    }

    public static void setMultipleFileHandlingMarker(File path) {
        try {
            File f = new File(path, FILE_HANDLING_MARKER);
            // Files.write with no options creates or truncates the file, so the marker ends up
            // holding exactly this one line.
            Files.write(f.toPath(), Arrays.asList(MDFVectorSourceProvider.Format.MULTIPLE.toString()));
        }
        catch (IOException e) {
            throw new RuntimeException("Multiple file handling marker could not be set!", e);
        }
    }


    /**
     * Returns the directory where all four MDF files and the marker live.
     */
    public File getTmpDir() {
        return path;
    }
}
