package duda.a3.pbo;

import java.io.IOException;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;

/**
 * Task {pboClean} implementation to clean Arma temp and build directories.
 */
public class PboCleanTask extends DefaultTask {

    /**
     * Execute the cleaning of Arma build and temp directories.
     *
     * @throws IOException
     */
    @TaskAction
    public void pboClean() throws IOException {
        // Empties and recreates build/pbo and build/temp; source files under src/addons are
        // untouched.
        final PboBuilder builder = new PboBuilder(getProject());
        builder.pboClean();
    }
}
