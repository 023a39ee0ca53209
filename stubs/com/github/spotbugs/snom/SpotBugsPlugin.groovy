// Stand-in for the unserved SpotBugs Gradle plugin: only what StaticCodeAnalysisPlugin uses; the analysis is SpotBugs' own.
package com.github.spotbugs.snom

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.plugins.JavaBasePlugin
import org.gradle.api.tasks.SourceSet

class SpotBugsPlugin implements Plugin<Project> {

    @Override
    void apply(Project project) {
        SpotBugsExtension extension = project.extensions.create('spotbugs', SpotBugsExtension)
        project.configurations.create('spotbugs') {
            visible = false
            defaultDependencies {
                it.add(project.dependencies.create("com.github.spotbugs:spotbugs:${extension.toolVersion}"))
            }
        }
        project.plugins.withType(JavaBasePlugin) {
            project.sourceSets.all {SourceSet sourceSet ->
                SpotBugsTask task = project.tasks.create(sourceSet.getTaskName('spotbugs', null), SpotBugsTask)
                task.description = "Runs SpotBugs on the ${sourceSet.name} classes"
                task.dependsOn sourceSet.classesTaskName
                task.classes = sourceSet.output.classesDirs.asFileTree
                task.auxClassPaths = sourceSet.compileClasspath
                task.reports.xml.destination = project.file("${project.buildDir}/reports/spotbugs/${sourceSet.name}.xml")
                task.reports.html.destination = project.file("${project.buildDir}/reports/spotbugs/${sourceSet.name}.html")
                project.tasks.check.dependsOn task
            }
        }
    }
}

class SpotBugsExtension {
    /**
     * toolVersion has no default in this stub, unlike the public SpotBugs plugin, which supplies
     * its own version. Left unset here, the spotbugs dependency asks for version null.
     */
    String toolVersion
    boolean ignoreFailures
    boolean showStackTraces
    String maxHeapSize
}
