/*
 * Gradle plugin that applies maven-publish right away, then after the project is evaluated fills
 * in every Jar task's manifest and sets UTF-8 encoding and unchecked/deprecation lint on every
 * JavaCompile task. Waiting for afterEvaluate lets the manifest read the group, name and version
 * that the build script sets. An Artifactory Maven repository is added only when both credential
 * properties exist. Otherwise the root project prints a hint.
 */
package ox.softeng.gradle.plugin

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.logging.Logger
import org.gradle.api.logging.Logging
import org.gradle.api.publish.maven.plugins.MavenPublishPlugin
import org.gradle.api.JavaVersion
import org.gradle.api.tasks.bundling.Jar
import org.gradle.api.tasks.compile.JavaCompile

/**
 * Applies maven-publish, configures jar manifests and Java compilation, and adds an Artifactory
 * publishing repository when the Artifactory credentials are defined
 */
@Deprecated
class OxBrcArtifactoryPlugin implements Plugin<Project> {

    private static final Logger logger = Logging.getLogger(OxBrcArtifactoryPlugin)

    @Override
    void apply(Project project) {
        // The project.publishing block below needs the extension that maven-publish adds, so this
        // plugin must be applied first.
        project.pluginManager.apply(MavenPublishPlugin)

        project.afterEvaluate {
            // Each jar also goes into the 'archives' task group.
            project.tasks.withType(Jar) {
                manifest {
                    // Implementation-Version adds ".dev", so version 1.2 gives "1.2.dev".
                    attributes('Created-By'             : "${JavaVersion.current()} JVM, ${project.gradle.gradleVersion} Gradle",
                               'Specification-Title'    : "${project.rootProject.name} ${project.name} Classes",
                               'Specification-Version'  : project.version,
                               'Implementation-Title'   : "${project.group.toLowerCase()}.${project.name.toLowerCase()}",
                               'Implementation-Version' : "${project.version}.dev",
                               'Implementation-Vendor'  : 'Example Vendor'
                    )
                }
                group 'archives'
            }

            project.tasks.withType(JavaCompile) {JavaCompile compile ->
                compile.options.encoding = 'UTF-8'
                compile.options.compilerArgs.add('-Xlint:unchecked')
                compile.options.compilerArgs.add('-Xlint:deprecation')
            }
        }

        // Both properties must be set, because one alone skips the repository.
        if (project.hasProperty('artifactory_user') && project.hasProperty('artifactory_apiKey')) {

            project.publishing {
                repositories {
                    maven {
                        name 'artifactory'
                        credentials {
                            username "${project.artifactory_user}"
                            password "${project.artifactory_apiKey}"
                        }
                        // The version is read when the URL is, after the build script has set it:
                        // "1.0-SNAPSHOT" picks the snapshot repository and "1.0" the release one.
                        url {project.version.endsWith('SNAPSHOT') ?
                        'https://repo.example/artifactory/libs-snapshot-local' :
                        'https://repo.example/artifactory/libs-release-local'}
                    }

                }

            }
        } else if (project.rootProject == project) {
            // Only the root project logs this, so a multi-project build prints it once.
            logger.quiet 'Artifactory publishing not available as properties \'artifactory_user\' & \'artifactory_apiKey\' need to be defined in ' +
            '~/.gradle/gradle.properties'
        }

    }
}
