package duda.a3.pbo;

import java.io.IOException;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;

/**
 * Task {pboBuild} implementation to pack the Arma addons into PBO files.
 */
public class PboBuildTask extends DefaultTask {

    /**
     * Execute the packing of the Arma addons.
     *
     * @throws IOException
     */
    @TaskAction
    public void pboBuild() throws IOException {
        // Each run builds from the current project, and the build first empties build/pbo,
        // dropping earlier output.
        final PboBuilder builder = new PboBuilder(getProject());
        builder.pboBuild();
    }
}
