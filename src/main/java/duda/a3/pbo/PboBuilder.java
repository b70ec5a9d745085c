package duda.a3.pbo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.NameFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.gradle.api.Project;

/**
 * Packs Arma addons into PBO files using AddonBuilder.
 */
public class PboBuilder {
	private Project project;

	public PboBuilder(Project project) {
		this.project = project;
	}

	/**
	 * Execute the cleaning of Arma build and temp directories.
	 *
	 * @throws IOException
	 */
	public void pboClean() throws IOException {		
		// Both directories end up existing and empty, not removed.
		cleanBuildDirectory();
		cleanTempDirectory();
	}

	/**
	 * Execute the packing of the addons.
	 *
	 * @throws IOException
	 */
	public void pboBuild() throws IOException {
		buildAddons(false);
	}

	/**
	 * Execute the packing of the addons with full binarize logs.
	 *
	 * @throws IOException
	 */
	public void pboBuildWithLogs() throws IOException {
		buildAddons(true);
	}

	/**
	 * Clean the build directory and pack every addon folder holding a $PBOPREFIX$ file.
	 *
	 * @throws IOException
	 */
	private void buildAddons(boolean generateLogs) throws IOException {
		PboPluginExtension extension = getExtension();
		
		// Empties build/pbo so renamed files from earlier runs don't linger; build/temp is left in
		// place.
		cleanBuildDirectory();

		// Generating temp include file to group all white list extensions in the PBO
		Path includeFilePath = createTempIncludeFile(extension.getWhiteList());

		// Getting all $PBOPREFIX$ files across addon source path
		Collection<File> prefixFiles = FileUtils.listFiles(getAddonsSourcePath().toFile(),
				new NameFileFilter("$PBOPREFIX$"), TrueFileFilter.INSTANCE);
		// For each $PBOPREFIX$ file...
		for (File prefixFile : prefixFiles) {			
			// The file content, without trailing line breaks, becomes the prefix; an empty file
			// adds no -prefix argument.
			String prefix = FileUtils.readFileToString(prefixFile, Charset.defaultCharset()).replaceAll("[\r\n]+$", "");
			File pboSourceDirectory = prefixFile.getParentFile();
			
			// Building the command...
			List<String> addonBuilderCommand = new ArrayList<String>();
			addonBuilderCommand.add(this.getAddonBuilderExePath().toString());
			addonBuilderCommand.add(pboSourceDirectory.getCanonicalPath());
			// All addons write into one directory, and each output is renamed before the next
			// addon is built.
			addonBuilderCommand.add(this.getDestinationPath().toString());			
			addonBuilderCommand.add("-temp=" + this.getTempPath());
			addonBuilderCommand.add("-project=" + this.getAddonsSourcePath());			
			addonBuilderCommand.add("-include=" + includeFilePath);
			if (generateLogs) {
				addonBuilderCommand.add("-binarizeFullLogs");
			}
			if (prefix != null && !prefix.isEmpty()) {
				addonBuilderCommand.add("-prefix=" + prefix);
			}
			
			//prepare the task to be run   
			ProcessBuilder probuilder = new ProcessBuilder(addonBuilderCommand);
			// Warnings and errors come through the output below, so the error pipe never fills.
			probuilder.redirectErrorStream(true);
			
			//start the task
			Process process = probuilder.start();
			
			//print the process output, then wait for it to complete
			InputStream is = process.getInputStream();
			InputStreamReader isr  = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String line;
			// Reads stdout to the end before waitFor, so the child can't stall on a full output
			// pipe.
			while ((line = br.readLine()) != null) {
			  System.out.println(line);
			}
			br.close();
			process.getOutputStream().close();
			try {
				// The exit value is only printed; a failed addon stops neither the loop nor the
				// task.
				int exitValue = process.waitFor();
				System.out.println("\n\nExit Value is " + exitValue);
			} catch (InterruptedException e) {
				// Keeps the interrupt and stops the build instead of going on to the next addon.
				Thread.currentThread().interrupt();
				throw new IOException(e);
			}
			try {
				// Rename pbo files in order to make the file path relative to source path
				String oldFileName = pboSourceDirectory.getName() + ".pbo";
				Path pathRelative = getAddonsSourcePath().relativize(pboSourceDirectory.toPath());			
				String newFileName = pathRelative.toString().replace("\\", "_").replace("/", "_") + ".pbo";
				File oldFile = this.getDestinationPath().resolve(oldFileName).toFile();
				// If the old file is missing, renameTo returns false and the loop goes on.
				oldFile.renameTo(this.getDestinationPath().resolve(newFileName).toFile());
			}catch(Throwable t) {
				t.printStackTrace();
			}
		}
	}

	private Path createTempIncludeFile(String whiteList) throws IOException {
		// Overwritten, not appended, on each build; missing parent directories are created.
		Path includeFilePath = this.getTempPath().resolve("include.txt");
		FileUtils.writeStringToFile(includeFilePath.toFile(), whiteList, Charset.defaultCharset(), false);
		return includeFilePath;
	}

	private PboPluginExtension getExtension() {		
		PboPluginExtension extension = project.getExtensions().findByType(PboPluginExtension.class);
		// Falls back to the default white list when the pbo extension isn't registered.
		if (extension == null) {
			extension = new PboPluginExtension();
		}
		return extension;
	}

	private Path getBuildPath() {
		return Paths.get(project.getBuildDir().toURI());
	}

	private Path getDestinationPath() {
		return getBuildPath().resolve("pbo");
	}

	private Path getTempPath() {
		return getBuildPath().resolve("temp");
	}

	private Path getProjectPath() {
		return Paths.get(project.getProjectDir().toURI());
	}

	private Path getAddonsSourcePath() {
		return this.getProjectPath().resolve("src").resolve("addons");
	}

	private static final String DEFAULT_ARMA_TOOLS_HOME = "C:\\Program Files (x86)\\Steam\\SteamApps\\common\\Arma 3 Tools";

	
	private Path getArmaToolsPath() {
		String armaToolsHome =  System.getenv("ARMA_TOOLS_HOME");
		// ARMA_TOOLS_HOME, when set, overrides the default Steam install path.
		if(armaToolsHome == null){
			armaToolsHome = DEFAULT_ARMA_TOOLS_HOME;
		}
		return Paths.get(new File(armaToolsHome).toURI());
	}

	private Path getAddonBuilderExePath() {
		return this.getArmaToolsPath().resolve("AddonBuilder").resolve("AddonBuilder.exe");
	}

	/**
	 * Execute the cleaning of Arma build directory.
	 *
	 * @throws IOException
	 */
	private void cleanBuildDirectory() throws IOException {
		// deleteQuietly tolerates a missing directory; forceMkdir then ensures an empty one
		// exists.
		FileUtils.deleteQuietly(this.getDestinationPath().toFile());
		FileUtils.forceMkdir(this.getDestinationPath().toFile());
	}

	/**
	 * Execute the cleaning of Arma temp directory.
	 *
	 * @throws IOException
	 */
	private void cleanTempDirectory() throws IOException {
		FileUtils.deleteQuietly(this.getTempPath().toFile());
		FileUtils.forceMkdir(this.getTempPath().toFile());
	}
}
