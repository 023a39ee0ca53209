/*
 * Applies IntelliJ IDEA defaults to a Gradle build. apply() adds the IDEA plugin and then changes
 * its generated files through withXml hooks, so each change lands when the idea tasks write the
 * file, not when the plugin is applied. Every project gets module (.iml) settings, while project
 * (.ipr) and workspace (.iws) settings are set up only on the root project. The .ipr hook rebuilds
 * the GradleSettings component from the module content roots. The .iws hook points the default
 * JUnit and Application run configurations at the module directory and turns on the dynamic
 * classpath.
 */
package ox.softeng.gradle.plugin

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.plugins.ide.idea.IdeaPlugin

class OxBrcIdeaPlugin implements Plugin<Project> {

    @Override
    void apply(Project target) {
        target.pluginManager.apply IdeaPlugin
        // Only the root project gets .ipr and .iws settings; a subproject gets module settings
        // alone.
        if (target == target.rootProject) {
            configureProjectDefaults(target)
            configureWorkspaceDefaults(target)
        }
        configureModuleDefaults(target)
    }

    void configureModuleDefaults(Project target) {
        target.idea.module {
            excludeDirs += target.file('.idea')
            excludeDirs += target.file('deploy')
            excludeDirs += target.file('.shelf')
            excludeDirs += target.file('classes')
            excludeDirs += target.file('logs')
            excludeDirs += target.file('.ideaDataSources')
            excludeDirs += target.file('dataSources')
            excludeDirs += target.file('reports')
            downloadJavadoc = true
            downloadSources = true
            // The output directory is redirected to build/classes/main only when this
            // persistence.xml file exists.
            if (target.file('src/main/resources/META-INF/persistence.xml').exists()) {
               outputDir = target.file("build/classes/main")
            }

            iml.withXml {
                // These attributes link the .iml to Gradle, using the module directory as both the
                // linked and the root path; the version is read from target.version when the XML
                // is written.
                it.node.@'external.linked.project.path' = '$MODULE_DIR$'
                it.node.@'external.root.project.path' = '$MODULE_DIR$'
                it.node.@'external.system.id' = 'GRADLE'
                it.node.@'external.system.module.group' = ''
                it.node.@'external.system.module.version' = target.version
            }
        }
    }

    void configureProjectDefaults(Project target) {
        target.idea.project {
            // A root without the java plugin keeps IDEA's level, taken from the subprojects
            if (target.rootProject.hasProperty('sourceCompatibility')) languageLevel = target.rootProject.sourceCompatibility
            vcs = 'Git'

            ipr.withXml {
                // When GRADLE_HOME is unset or empty, an empty string is used, so the gradleHome
                // option still gets a value.
                String gradleHome = System.getenv('GRADLE_HOME') ?: ''
                def moduleList = modules.collect {
                    // With rootDir /work/app and content root /work/app/core, this gives
                    // file:/work/app/core/, the root gives file:/work/app/, and the replace yields
                    // $PROJECT_DIR$/core/; the trailing slash is then removed. The root module
                    // itself reduces to $PROJECT_DIR$.
                    String contRoot = it.contentRoot.toURI().toURL().toString()
                    String root = target.rootDir.toURI().toURL().toString()
                    String path = contRoot.replace(root, '$PROJECT_DIR$/')
                    path.endsWith('/') ? path.substring(0, path.lastIndexOf('/')) : path
                }
                // Register project as a gradle project
                def gradleSettings = {
                    option(name: "linkedExternalProjectsSettings") {
                        GradleProjectSettings {
                            option(name: 'distributionType', value: 'DEFAULT_WRAPPED')
                            option(name: 'externalProjectPath', value: '$PROJECT_DIR$')
                            option(name: 'gradleHome', value: gradleHome)
                            option(name: 'modules') {
                                set(comment: "${modules.collect {it.name}.join(',')}") {
                                    // Each module path becomes one option, while the set's comment
                                    // holds the module names joined by commas.
                                    for (String m in moduleList) {
                                        option(value: m)
                                    }
                                }
                            }
                            option(name: 'useAutoImport', value: 'true')
                        }
                    }
                }
                // Remove any existing gradle settings
                Node gradleNode = it.node.component.find { it.@name == "GradleSettings" }
                // Dropping the old component first leaves exactly one GradleSettings after each
                // regeneration.
                if (gradleNode != null)
                    it.node.remove(gradleNode)
                // Add new gradle settings
                it.node.component[0] + {
                    // Node.plus inserts the new component as a sibling directly after the first
                    // component element.
                    component(name: 'GradleSettings', gradleSettings)
                }
                //Ensure the GradleUISettings is present
                if (it.node.component.find { it.@name == "GradleUISettings" } == null) it.node.component[0] + {
                    // An existing GradleUISettings component is kept unchanged; a new one is added
                    // only when none is present.
                    component(name: 'GradleUISettings') {
                        setting(name: 'root')
                    }
                }
            }
        }
    }

    void configureWorkspaceDefaults(Project target) {
        target.idea.workspace.iws.withXml {
            // Set working directory of junit tests to be $MODULE_DIR$
            def runManager = it.node.component.find { it.@name == 'RunManager' }
            def junitDefaults = runManager.configuration.find { it.@type == 'JUnit' }
            // find returns null when there is no JUnit default configuration, and then this step
            // is skipped.
            if (junitDefaults != null) {
                def workingDir = junitDefaults.option.find { it.@name == 'WORKING_DIRECTORY' }
                workingDir.@value = '$MODULE_DIR$'
            }
            def applicationDefaults = runManager.configuration.find { it.@type == 'Application' }
            if (applicationDefaults != null) {
                def workingDir = applicationDefaults.option.find { it.@name == 'WORKING_DIRECTORY' }
                workingDir.@value = '$MODULE_DIR$'
            }

            // Set dynamic classpath to true
            def propertiesComponent = it.node.component.find { it.@name == 'PropertiesComponent' }
            def dynamicClasspath = propertiesComponent.property.find { it.@name == "dynamic.classpath" }
            // When no such property exists, a new one is inserted after the last existing property
            // element.
            if (dynamicClasspath != null) {
                dynamicClasspath.@value = 'true'
            } else {
                propertiesComponent.property[-1] + {
                    property(name: "dynamic.classpath", value: 'true')
                }
            }
        }
    }
}
