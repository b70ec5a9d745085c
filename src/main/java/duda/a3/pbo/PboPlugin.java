/*
 * Registers the "pbo" extension, which PboBuilder finds by type to read the white list, and the
 * pboBuild, pboBuildWithLogs and pboClean tasks.
 */
package duda.a3.pbo;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

public class PboPlugin implements Plugin<Project> {

    @Override
    public void apply(Project project) {
    	// extension
        project.getExtensions().create("pbo", PboPluginExtension.class);
        
    	// tasks
        project.getTasks().create("pboBuild", PboBuildTask.class);
        project.getTasks().create("pboBuildWithLogs", PboBuildWithLogsTask.class);
        project.getTasks().create("pboClean", PboCleanTask.class);
    }
}
