/*
 * Tests the duda.a3.pbo plugin by building a Gradle project rooted in a fresh temporary folder,
 * writing addon sources into it, running one task's actions and checking the files under build/pbo
 * and build/temp along with what was printed. The helpers project(), file() and pbo() all resolve
 * paths against that same folder root.
 */
package duda.a3.pbo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the plugin's tasks on a temporary project, as Gradle does, against the AddonBuilder stand-in
 * that ARMA_TOOLS_HOME points at.
 */
public class PboPluginTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Project project() {
		// Rooting the project at the temporary folder makes relative paths such as src/addons and
		// build/pbo resolve inside it.
		Project project = ProjectBuilder.builder().withProjectDir(folder.getRoot()).build();
		project.getPluginManager().apply("duda.a3.pbo");
		return project;
	}

	private File file(String path, String content) throws IOException {
		File file = new File(folder.getRoot(), path);
		// The final false overwrites rather than appends, and FileUtils creates any missing parent
		// directories.
		FileUtils.writeStringToFile(file, content, Charset.defaultCharset(), false);
		return file;
	}

	/** Runs the task's actions and returns what they print. */
	private String run(Project project, String taskName) {
		Task task = project.getTasks().getByName(taskName);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// Executing the actions directly skips Gradle's task graph, so tasks this one depends
			// on do not run and each test must lay out its own inputs.
			for (Action<? super Task> action : task.getActions()) {
				action.execute(task);
			}
		} finally {
			// Restoring in finally keeps a failing action from leaving System.out redirected for
			// later tests.
			System.setOut(out);
		}
		return printed.toString();
	}

	private String pbo(String name) throws IOException {
		// ISO-8859-1 maps each byte to one char, so NUL-separated names in the packed file can be
		// matched with contains.
		return FileUtils.readFileToString(new File(folder.getRoot(), "build/pbo/" + name), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void pboBuildPacksEachAddonUnderItsPath() throws IOException {
		Project project = project();
		project.getExtensions().getByType(PboPluginExtension.class).setWhiteList("*.sqf");
		// The trailing CRLF is absent from the expected prefix entry, and the nested weapons/rifle
		// folder is expected as weapons_rifle.pbo.
		file("src/addons/weapons/rifle/$PBOPREFIX$", "my\\rifle\r\n");
		file("src/addons/weapons/rifle/functions/fn_fire.sqf", "hint 'fire';");
		file("src/addons/weapons/rifle/readme.txt", "left out");
		// An empty prefix file is expected to produce no prefix entry in units.pbo.
		file("src/addons/units/$PBOPREFIX$", "");
		file("src/addons/units/init.sqf", "hint 'units';");
		// Files already in build/pbo are expected to be deleted by the build.
		File stale = file("build/pbo/old.pbo", "stale");

		String output = run(project, "pboBuild");

		assertFalse(stale.exists());
		assertEquals("*.sqf", FileUtils.readFileToString(new File(folder.getRoot(), "build/temp/include.txt"),
				Charset.defaultCharset()));
		String rifle = pbo("weapons_rifle.pbo");
		assertTrue(rifle.contains("prefix\0my\\rifle\0"));
		assertTrue(rifle.contains("functions\\fn_fire.sqf\0"));
		assertFalse(rifle.contains("readme.txt"));
		String units = pbo("units.pbo");
		assertTrue(units.contains("init.sqf\0"));
		assertFalse(units.contains("prefix"));
		assertFalse(output.contains("Packing"));
	}

	@Test
	public void pboBuildWithLogsPassesFullLogsFlag() throws IOException {
		Project project = project();
		file("src/addons/units/$PBOPREFIX$", "units");
		file("src/addons/units/init.sqf", "hint 'units';");

		String output = run(project, "pboBuildWithLogs");

		assertTrue(output.contains("Packing init.sqf"));
		assertTrue(pbo("units.pbo").contains("init.sqf\0"));
	}

	@Test
	public void pboCleanEmptiesBuildAndTempButKeepsSources() throws IOException {
		Project project = project();
		File prefix = file("src/addons/units/$PBOPREFIX$", "units");
		file("build/pbo/units.pbo", "packed");
		file("build/temp/include.txt", "*.sqf");

		run(project, "pboClean");

		// The cleaned directories must still exist, since list() on a missing one returns null and
		// the comparison would fail.
		assertArrayEquals(new String[0], new File(folder.getRoot(), "build/pbo").list());
		assertArrayEquals(new String[0], new File(folder.getRoot(), "build/temp").list());
		assertTrue(prefix.exists());
	}

	@Test
	public void pboBuildFailsWithoutAddonsFolder() {
		Project project = project();

		// Exception.class accepts any exception type thrown by the task.
		assertThrows(Exception.class, () -> run(project, "pboBuild"));
	}
}
