/*
 * Wraps one MDF file as a modifiable vector source that holds at most one vector object. addVector
 * makes a new file, while open loads an existing file together with its saved interface changes;
 * both leave the source open with mdfFile and vectorObject set. Interface changes and the vector
 * length property are kept in side files in the temporary directory, written by save, close(true)
 * and saveVectorLengthProp. close releases the MDF file and drops the vector object, so open must
 * be called again before further access.
 */
package ct.vector.mdf.source.stos;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import ct.architecture.Identifier;
import ct.core.mdf.MDFType;
import ct.vector.accessor.HeaderDefinition;
import ct.vector.accessor.ModifiableVectorSource;
import ct.vector.mdf.accessor.MDFAccessService;
import ct.vector.mdf.accessor.MDFFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class MDFModifiableVectorSourceSingleFile extends MDFModifiableVectorSource
        implements ModifiableVectorSource<MDFModifiableVectorObject> {

    /**
     * Null while closed; isOpen tests this together with mdfFile.
     */
    private MDFModifiableVectorObjectSingleFile vectorObject;
    private final MDFAccessService mdfAccessService;
    /**
     * Read from the external directory when one is given, otherwise from the temporary directory.
     */
    private final File sourceMdfFile;
    /**
     * Side files always sit in tmpDir, even when the MDF file is elsewhere.
     */
    private final File changesFile;
    private final File vectorLengthPropFile;
    private MDFFile mdfFile;
    private File tmpDir;

    private static final String DEFAULT_MDF_FILE_NAME = "v.mdf";

    public MDFModifiableVectorSourceSingleFile(MDFAccessService mdfAccessService, File path,
            Optional<String> optFileName) {
        this(mdfAccessService, path, Optional.empty(), optFileName);
    }


    public MDFModifiableVectorSourceSingleFile(MDFAccessService mdfAccessService, File tmpDir, Optional<File> optExtDir, Optional<String> optMdfFileName) {
        Preconditions.checkArgument(tmpDir != null && tmpDir.isDirectory(),
                "Given file path must be a directory.");
        this.tmpDir = tmpDir;
        this.mdfAccessService = mdfAccessService;
        // With no external directory and no name, this is tmpDir/v.mdf.
        this.sourceMdfFile = new File(optExtDir.orElse(tmpDir), optMdfFileName.orElse(DEFAULT_MDF_FILE_NAME));
        String mdfFileName = this.sourceMdfFile.getName();
        this.changesFile = new File(tmpDir, getChangesFileNameFromMainFileName(mdfFileName));
        this.vectorLengthPropFile = new File(tmpDir,
                getVectorLengthPropFileNameFromMainFileName(mdfFileName));
    }

    private static String getChangesFileNameFromMainFileName(String mainFileName) {
        // Dots are replaced so the side-file name carries no extension of the MDF file; e.g. v.mdf
        // becomes v_mdf followed by the postfix.
        return mainFileName.replace(".", "_") + CHANGES_FILE_POSTFIX;
    }

    private static String getVectorLengthPropFileNameFromMainFileName(String mainFileName) {
        return mainFileName.replace(".", "_") + VEC_LENGTH_PROP_FILE_POSTFIX;
    }

    @Override
    public void open() {
        // Opening an already open source does nothing, so the loaded state and any unsaved changes
        // are kept.
        if (isOpen()) {
            return;
        }
        Preconditions.checkState(sourceMdfFile.exists(), "Open not possible. MDF file is missing.");
        // Changes are loaded before the MDF file, and the vector object gets a null identifier
        // list here, unlike after addVector.
        MDFInterfaceChanges changes = MDFInterfaceChanges.load(changesFile);
        mdfFile = mdfAccessService.loadMDFFile(sourceMdfFile);
        vectorObject = new MDFModifiableVectorObjectSingleFile(this, mdfAccessService, mdfFile,
                changes, null);

    }

    @Override
    public void close() {
        close(true);
    }

    @Override
    public void close(boolean saveChanges) {
        // Closing a closed source does nothing, so close can be called more than once.
        if (!isOpen()) {
            return;
        }

        if (saveChanges) {
            // Changes are written before the MDF file is closed, while vectorObject still holds
            // them.
            saveChanges(vectorObject, changesFile);
        }

        mdfFile.close();
        // Clearing both references makes isOpen false.
        mdfFile = null;
        vectorObject.clearOnClose();
        vectorObject = null;
    }

    @Override
    public boolean isOpen() {
        return mdfFile != null && vectorObject != null;
    }

    private static void saveChanges(MDFModifiableVectorObjectSingleFile vectorObject, File file) {
        if (vectorObject != null) {
            MDFInterfaceChanges changes = vectorObject.getInterface().getChanges();
            changes.save(file);
        }
    }


    @Override
    public MDFModifiableVectorObject addVector(HeaderDefinition definition) {
        // Only a file that does not exist yet can be created; adding to an existing MDF file
        // throws.
        if (sourceMdfFile.exists()) {
            throw new RuntimeException(
                    "Adding a vector to an existing MDF file is not supported.");
        }


        String metaData = null;

        List<Identifier> identifiers = definition.getIdentifiers();

        // Names and types are taken from the identifiers in the same order, so signal i of the new
        // file belongs to identifier i.
        String[] signalNames = identifiers.stream().map(id -> id.getUniqueId())
                .toArray(String[]::new);
        MDFType[] signalTypes = identifiers.stream()
                .map(id -> MDFType.getMDFType(id.getType()))
                .toArray(MDFType[]::new);

        // After these two assignments the source counts as open, with an empty change set, and the
        // vector object keeps the identifiers it was created with.
        this.mdfFile = mdfAccessService.createMDFFile(sourceMdfFile, signalTypes, signalNames,
                definition.getName(), definition.getScope(), metaData);
        this.vectorObject = new MDFModifiableVectorObjectSingleFile(this, mdfAccessService,
                mdfFile, new MDFInterfaceChanges(), identifiers);
        return vectorObject;
    }

    @Override
    public void save() {
        // Unlike close, save fails on a closed source instead of returning quietly.
        Preconditions.checkState(isOpen(), "Cannot save a vector source that is not open.");
        saveChanges(vectorObject, changesFile);
    }

    @Override
    public File[] getResources() {
        List<File> fileList = new ArrayList<>();
        // The MDF file is listed even if absent; the side files are listed only when they exist.
        fileList.add(sourceMdfFile);
        if (changesFile.exists()) fileList.add(changesFile);
        if (vectorLengthPropFile.exists()) fileList.add(vectorLengthPropFile);

        return fileList.toArray(new File[fileList.size()]);
    }

    @Override
    public void saveVectorLengthProp(Long newVectorLength) {
        FileOutputStream out;
        try {
            out = new FileOutputStream(vectorLengthPropFile);
        }
        catch (FileNotFoundException e) {
            // Only the message of the FileNotFoundException is kept; the exception itself is not
            // attached as the cause.
            throw new RuntimeException(e.getMessage());
        }

        try (ObjectOutputStream oout = new ObjectOutputStream(out)) {
            // The length is stored as a serialized Long object and replaces any earlier value in
            // the file.
            oout.writeObject(newVectorLength);
            oout.close();
        }
        catch (Exception ex) {
            throw new RuntimeException("Saving MDF vector length property to file failed.", ex);
        }
    }

    @Override
    public Long loadVectorLengthProp() {
        // A missing property file means no stored length and gives null; a read or cast failure
        // throws.
        if (vectorLengthPropFile == null || !vectorLengthPropFile.exists()) {
            return null;
        }

        try (FileInputStream in = new FileInputStream(vectorLengthPropFile);
                ObjectInputStream ois = new ObjectInputStream(in);) {
            return (Long) ois.readObject();
        }
        catch (Exception ex) {
            throw new RuntimeException("Loading MDF vector length property failed.", ex);
        }
    }

    @Override
    public List<MDFModifiableVectorObject> getVectors() {
        // Holds at most one vector, and the list is empty while closed.
        if (vectorObject == null) {
            return new ArrayList<>();
        }
        return Lists.newArrayList(vectorObject);
    }

    public File getTmpDir() {
        return this.tmpDir;
    }

}
