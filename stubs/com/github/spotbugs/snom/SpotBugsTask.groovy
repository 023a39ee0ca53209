// Stand-in for the unserved SpotBugs Gradle plugin: only what StaticCodeAnalysisPlugin uses; the analysis is SpotBugs' own.
package com.github.spotbugs.snom

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.FileCollection
import org.gradle.api.tasks.Classpath
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.SkipWhenEmpty
import org.gradle.api.tasks.TaskAction
import org.gradle.process.ExecResult

class SpotBugsTask extends DefaultTask {

    @InputFiles
    @SkipWhenEmpty
    FileCollection classes

    @Classpath
    FileCollection auxClassPaths

    @Internal
    final SpotBugsReports reports = new SpotBugsReports()

    void reports(Closure closure) {
        project.configure(reports, closure)
    }

    @TaskAction
    void run() {
        SpotBugsExtension extension = project.extensions.getByType(SpotBugsExtension)
        [xml: '-xml:withMessages', html: '-html'].each {name, option ->
            SpotBugsReport report = reports."$name"
            if (!report.required) return
            report.destination.parentFile.mkdirs()
            ExecResult result = project.javaexec {
                classpath = project.configurations.spotbugs
                mainClass.set('edu.umd.cs.findbugs.FindBugs2')
                if (extension.maxHeapSize) maxHeapSize = extension.maxHeapSize
                args option, '-output', report.destination.path, '-exitcode',
                     '-auxclasspath', auxClassPaths.files.findAll {it.exists()}.join(File.pathSeparator)
                args classes.files*.path
                ignoreExitValue = true
            }
            if (result.exitValue != 0 && !extension.ignoreFailures) {
                throw new GradleException("SpotBugs found problems, see ${report.destination}")
            }
        }
    }
}

class SpotBugsReports {
    final SpotBugsReport xml = new SpotBugsReport()
    final SpotBugsReport html = new SpotBugsReport()

    void xml(Closure closure) {
        configure(xml, closure)
    }

    void html(Closure closure) {
        configure(html, closure)
    }

    private static void configure(SpotBugsReport report, Closure closure) {
        closure.delegate = report
        closure.resolveStrategy = Closure.DELEGATE_FIRST
        closure.call(report)
    }
}

class SpotBugsReport {
    /**
     * required is a plain boolean here, while the public plugin's required is a Property of
     * Boolean. setEnabled only copies its argument into it.
     */
    boolean required
    File destination

    void setEnabled(boolean enabled) {
        required = enabled
    }
}
