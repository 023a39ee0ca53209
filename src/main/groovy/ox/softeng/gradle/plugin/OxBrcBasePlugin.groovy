/*
 * Applies the base, IDEA and project-report plugins to a Gradle project, then sets up shared
 * repositories, reporting tasks and clean tasks. `apply` loads the plugins first, because
 * `configureProject` configures `clean`, `assemble` and `htmlDependencyReport`, which those
 * plugins create. The extension and most tasks are created only when absent, so existing
 * definitions are kept rather than duplicated.
 */
package ox.softeng.gradle.plugin

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.logging.Logger
import org.gradle.api.logging.Logging
import org.gradle.api.plugins.BasePlugin
import org.gradle.api.plugins.ProjectReportsPlugin
import org.gradle.api.tasks.Delete
import org.gradle.api.tasks.wrapper.Wrapper

import ox.softeng.gradle.extension.OxBrcExtension

class OxBrcBasePlugin implements Plugin<Project> {

    private static final Logger logger = Logging.getLogger(OxBrcBasePlugin)

    @Override
    void apply(Project project) {
        // BasePlugin supplies the `clean` and `assemble` tasks used below.
        project.pluginManager.apply(BasePlugin)
        project.pluginManager.apply(OxBrcIdeaPlugin)
        project.pluginManager.apply(ProjectReportsPlugin)

        configureProject(project)
    }

    static void configureProject(Project project) {
        if (!project.extensions.findByName('oxbrc')) project.extensions.create('oxbrc', OxBrcExtension)
        project.repositories {
            mavenLocal()
            mavenCentral()
        }

        project.htmlDependencyReport {
            group 'reporting'
            // The report covers every project in the build, not only this one.
            projects = project.allprojects
        }

        project.clean {
            group 'clean'
            delete 'out'
        }

        if (!project.tasks.findByName('cleanReports'))
            project.task('cleanReports', type: Delete) {
                group 'reporting'
                delete "build/reports"
            }

        if (!project.tasks.findByName('show'))
            project.task('show') {
                group 'help'
                doLast {
                    logger.quiet "All seems to be working"
                }
            }

        if (!project.tasks.findByName('cleanLogs'))
            project.task('cleanLogs', type: Delete) {
                group 'clean'
                delete 'logs', 'build/logs'
            }

        // Created only if no earlier plugin defined `compile`, since `assemble` is made to depend
        // on it below and the lookup would otherwise fail.
        if (!project.tasks.findByName('compile'))
            project.task('compile') {
                group 'build'
                description = 'Catch task for compile'
            }

        project.tasks.assemble.dependsOn project.tasks.compile

        // Pins the wrapper to the Gradle version currently running, using the ALL distribution.
        if (project.tasks.findByName('wrapper')) project.wrapper {
            gradleVersion = project.gradle.gradleVersion
            distributionType = Wrapper.DistributionType.ALL
        }
    }
}
