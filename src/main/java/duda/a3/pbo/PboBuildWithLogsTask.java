package duda.a3.pbo;

import java.io.IOException;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;

/**
 * Task {pboBuildWithLogs} implementation to pack the Arma addons into PBO files
 * with full binarize logs.
 */
public class PboBuildWithLogsTask extends DefaultTask {

    /**
     * Execute the packing of the Arma addons with full binarize logs.
     *
     * @throws IOException
     */
    @TaskAction
    public void pboBuildWithLogs() throws IOException {
        // Same as pboBuild, except every AddonBuilder call also gets -binarizeFullLogs for full
        // binarize output.
        final PboBuilder builder = new PboBuilder(getProject());
        builder.pboBuildWithLogs();
    }
}
