/*
 * Creates and opens MDF vector sources on a directory, choosing a single-file or multiple-file
 * source by the requested Format or, for AUTO, by whether the directory carries the multiple-file
 * handling marker. The createVectorObject overloads build a source through initMDFVectorSource and
 * add a vector for the given header; one of them also copies four given files into the directory
 * under the multiple-file default names. openForRead opens the source before returning it, while
 * openForWrite returns it without calling open. isApplicable accepts a file, or a directory
 * holding at least one file, with the mf4 extension, and getInstance lazily builds one shared
 * provider wired to the MDFAccessService instance.
 */
package ct.vector.mdf.source.services;

import com.google.common.base.Preconditions;
import com.google.common.io.Files;

import ct.vector.accessor.HeaderDefinition;
import ct.vector.accessor.StepStreamWriteVector;
import ct.vector.accessor.VectorSourceProvider;
import ct.vector.mdf.accessor.MDFAccessService;
import ct.vector.mdf.source.stos.MDFModifiableVectorObject;
import ct.vector.mdf.source.stos.MDFModifiableVectorSource;
import ct.vector.mdf.source.stos.MDFModifiableVectorSourceMultipleFiles;
import ct.vector.mdf.source.stos.MDFModifiableVectorSourceSingleFile;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.io.FilenameUtils;

public class MDFVectorSourceProvider implements VectorSourceProvider {

	private static MDFVectorSourceProvider instance = null;
	
	public enum Format {
		SINGLE,
		MULTIPLE,
		AUTO
	}
	
	/**
	 * Passed as-is into every source created by initMDFVectorSource; getInstance sets it right
	 * after construction.
	 */
	private MDFAccessService mdfAccessService;
	
	public void setMdfAccessService(MDFAccessService mdfAccessService) {
		this.mdfAccessService = mdfAccessService;
	}

	/**
	 * Uses equals, so only StepStreamWriteVector itself matches; subtypes or other vector types
	 * return false.
	 */
	public boolean providesVectorObjectType(Class<?> cls) {		
		return cls.equals(StepStreamWriteVector.class);
	}
	
	@Override
	public MDFModifiableVectorObject createVectorObject(HeaderDefinition headerDef, File path) {
		// Defaults to the multiple-file layout and no vector name.
		return createVectorObject(headerDef, path, null, Format.MULTIPLE);
	}

	public MDFModifiableVectorObject createVectorObject(HeaderDefinition headerDef, File path, String vectorName, Format format) {
		// A null path fails here with NullPointerException from isDirectory, before the null check
		// in initMDFVectorSource is reached.
		Preconditions.checkArgument(path.isDirectory(), "Given file path must be a directory.");

		// The vector name goes in as the signal interpretation filter name argument; a null name
		// becomes an empty Optional.
		return initMDFVectorSource(format, path, Optional.empty(), Optional.ofNullable(vectorName))
				.addVector(headerDef);
	}
	
	public MDFModifiableVectorObject createVectorObject(HeaderDefinition headerDef, File path, File fileOfI, File fileOfP, 
			File fileOfO, File fileOfL) {
		Preconditions.checkArgument(path.isDirectory(), "Given file path must be a directory.");
		// The source and vector are created first, then the four files are copied in under the
		// multiple-file default names, replacing any files already there with those names.
		MDFModifiableVectorObject vectorObject = initMDFVectorSource(Format.MULTIPLE, path, 
				Optional.empty(), Optional.empty()).addVector(headerDef);
		try {
			Files.copy(fileOfI, new File(path, MDFModifiableVectorSourceMultipleFiles.DEFAULT_MDF_INPUTS_FILE_NAME));
			Files.copy(fileOfP, new File(path, MDFModifiableVectorSourceMultipleFiles.DEFAULT_MDF_PARMETERS_FILE_NAME));
			Files.copy(fileOfO, new File(path, MDFModifiableVectorSourceMultipleFiles.DEFAULT_MDF_OUTPUTS_FILE_NAME));
			Files.copy(fileOfL, new File(path, MDFModifiableVectorSourceMultipleFiles.DEFAULT_MDF_LOCALS_FILE_NAME));
		} catch (IOException e) {
			// Any copy failure is rethrown unchecked; files copied before it stay in the directory
			// and no vector object is returned.
			throw new RuntimeException(e);
		}
		return vectorObject;
	}

	
	@Override
	public MDFModifiableVectorSource openForRead(File path, Optional<File> optionalDefinitionFile, Optional<String> signalInterretationFilterName) {
		// Reading defaults to AUTO so the marker in the existing directory decides the layout.
		return openForRead(path, Format.AUTO, optionalDefinitionFile, signalInterretationFilterName);
	}
	
	@Override
	public MDFModifiableVectorSource openForRead(File path,	Optional<String> signalInterretationFilterName) {
		return openForRead(path, Optional.empty(), signalInterretationFilterName);
	}
	
	@Override
	public MDFModifiableVectorSource openForWrite(File path, Optional<String> signalInterretationFilterName) {
		// Writing defaults to the multiple-file layout.
		return openForWrite(path, Format.MULTIPLE, signalInterretationFilterName);
	}
	
	public MDFModifiableVectorSource openForRead(File path, Format format, Optional<File> optionalDefinitionFile, Optional<String> signalInterretationFilterName) {
		MDFModifiableVectorSource source = initMDFVectorSource(format, path, optionalDefinitionFile, signalInterretationFilterName);
		// Only the read path calls open; openForWrite returns the source without it.
		source.open();
		return source;
	}
	
	public MDFModifiableVectorSource openForWrite(File path, Format format, Optional<String> signalInterretationFilterName) {
		MDFModifiableVectorSource source = initMDFVectorSource(format, path, Optional.empty(), signalInterretationFilterName);
		return source;
	}
	
	public MDFModifiableVectorSource initMDFVectorSource(Format format, File path, Optional<File> optionalDefinitionFile, Optional<String> signalInterretationFilterName) {
		Preconditions.checkArgument(path != null && path.isDirectory(), "Given file path must be a directory");
		// Example: SINGLE gives a single-file source; AUTO gives one only when the marker is
		// absent; MULTIPLE, and AUTO with the marker set, give a multiple-file source.
		if (format == Format.SINGLE || (format == Format.AUTO && !MDFModifiableVectorSourceMultipleFiles.isMultipleFileHandlingMarkerSet(path))) {
			return new MDFModifiableVectorSourceSingleFile(mdfAccessService, path, optionalDefinitionFile, signalInterretationFilterName);
		} else {
			// The definition file is not passed here, so optionalDefinitionFile only takes effect
			// for single-file sources.
			return new MDFModifiableVectorSourceMultipleFiles(mdfAccessService, path, signalInterretationFilterName);
		}
	}


	public boolean isApplicable(URI uri, Map<String, Object> additionalInfo) {
		File file = new File(uri);
		if (file.isDirectory()) {
			// Only the direct children of the directory are checked, not subdirectories.
			List<File> files = Arrays.asList(file.listFiles());
			return files.stream().anyMatch(this::matchesMDFExtension);
		}
		return matchesMDFExtension(file);
	}

	private boolean matchesMDFExtension(File file) {
		// The comparison is case-sensitive, so a name ending in .MF4 is not accepted.
		String ext = FilenameUtils.getExtension(file.toString());		
		return getAcceptedFileExtensions().contains(ext);
	}

	private List<String> getAcceptedFileExtensions() {
		return Arrays.asList("mf4");
	}

	public String getKind() {
		return "MDF";
	}

	public String getName() {
		return "MDF4";
	}

	public boolean isDefault() {
		return true;
	}

	public String getDisplayName() {
		return "MDF";
	}

	public static MDFVectorSourceProvider getInstance() {
		// Created on the first call and reused after that.
		if (instance == null) {
			instance = new MDFVectorSourceProvider();
			instance.setMdfAccessService(MDFAccessService.getInstance());
		}
		return instance;
	}

}
