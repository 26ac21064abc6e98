/*
 * Runs builds in-process through build(), which adds a CCAudits listener first and a DefaultLogger
 * writing into an in-memory log, then fires build start and finish around parsing and running the
 * target; ant() runs the same build through Ant's Main in a child JVM. Each test then reads the
 * journal file named by CCA_JOURNAL and checks its lines, in order, against the expected native
 * calls, and checks receipt files under target/test-classes. clean() runs before every test and
 * removes the journal and both receipt folders, so a test sees only its own calls and files.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs small builds with CCAudits joined as `ant -listener CCAudits` joins it, and checks the receipts,
 * the build's log and the journal of the stand-in audit library (CCA_JOURNAL).
 */
public class CCAuditsTest {

    /**
     * Made absolute because expected journal lines embed the text of AUDITS's path, which has to
     * match exactly.
     */
    private static final File BASE = new File("target/test-classes").getAbsoluteFile();
    private static final File AUDITS = new File(BASE, "CCAudits");

    private final File journal = new File(System.getenv("CCA_JOURNAL"));
    /**
     * Only builds run through build() write here; output from ant() comes back from the child
     * process instead.
     */
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();

    @Before
    public void clean() {
        System.clearProperty("basedir"); // set by the test runner, and it would stand for each project's basedir
        journal.delete();
        delete(AUDITS);
        delete(new File(BASE, "audits"));
    }

    /**
     * Children are deleted before their folder because File.delete fails on a non-empty directory;
     * listFiles returns null for a plain file or a missing path, so the loop is skipped and a
     * missing path is ignored.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    /** Runs a target the way Ant's Main does, with the listener added before the build starts. */
    private BuildException build(String file, String target, BuildListener... others) {
        Project project = new Project();
        project.addBuildListener(new CCAudits());
        for (BuildListener other : others) {
            project.addBuildListener(other);
        }
        DefaultLogger logger = new DefaultLogger();
        logger.setMessageOutputLevel(Project.MSG_INFO);
        logger.setOutputPrintStream(new PrintStream(log, true));
        logger.setErrorPrintStream(new PrintStream(log, true));
        project.addBuildListener(logger);
        BuildException failure = null;
        // Build start is fired before the project file is parsed, so at that point no project name
        // is known, which is why buildIsAuditedFromStartToEnd expects the first audit to be named
        // "Project".
        project.fireBuildStarted();
        try {
            project.init();
            ProjectHelper.configureProject(project, new File(BASE, file));
            project.executeTarget(target);
        } catch (BuildException e) {
            // The failure is kept rather than thrown so buildFinished still reaches the listener
            // and tests can inspect the stops that follow a failing task; a null return means the
            // build succeeded.
            failure = e;
        }
        project.fireBuildFinished(failure);
        return failure;
    }

    private List<String> journal() throws IOException {
        return journal.exists() ? Files.readAllLines(journal.toPath()) : Collections.<String>emptyList();
    }

    private static String stop(boolean createCR, boolean incremental, File dir, String stopped) {
        // For example stop(true, false, null, "tasks:jar") gives stopAudit(true, false, "(null)",
        // 0 build info lines) = 8, stopped "tasks:jar".
        return "stopAudit(" + createCR + ", " + incremental + ", \"" + (dir == null ? "(null)" : dir.getPath())
            + "\", 0 build info lines) = 8, stopped \"" + stopped + "\"";
    }

    /** Runs Ant's Main in a new JVM on the compile target of build.xml, and returns what it printed. */
    private static String ant(String... jvmOptions) throws Exception {
        List<String> command = new ArrayList<String>();
        // Same Java binary and classpath as this test, so the child JVM can load Ant and CCAudits;
        // jvmOptions go before the main class, so they act as JVM options such as -D.
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.addAll(Arrays.asList(jvmOptions));
        command.addAll(Arrays.asList("org.apache.tools.ant.Main", "-listener", "CCAudits",
                                     "-f", new File(BASE, "build.xml").getPath(), "compile"));
        // Standard error is merged so that warnings printed there are included in the returned
        // text.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The "\A" delimiter makes the whole stream a single token; if there is no output, hasNext
        // is false and the result is "".
        Scanner output = new Scanner(process.getInputStream(), "UTF-8").useDelimiter("\\A");
        String printed = output.hasNext() ? output.next() : "";
        // The printed text is the assertion message, so a non-zero exit shows what the child said.
        assertEquals(printed, 0, process.waitFor());
        return printed;
    }

    @Test
    public void buildIsAuditedFromStartToEnd() throws Exception {
        assertEquals(null, build("build.xml", "compile"));
        List<String> lines = journal();
        assertEquals("initialize() = 1", lines.get(0));
        assertEquals("startAudit(\"Project\", \"project Started\", \"\") = 5", lines.get(1));
        // Once the project name is known, updateBuildName renames the build audit, and its
        // stopAudit must follow on the next line with five build info lines; shutdown must be the
        // last line, seven lines later.
        int end = lines.indexOf("updateBuildName(\"demo\") = true");
        assertTrue(lines.toString(), end > 1);
        assertEquals("stopAudit(true, true, \"" + AUDITS + "\", 5 build info lines) = 8, stopped \"demo\"",
                     lines.get(end + 1));
        assertEquals("  build info: Project Name = demo", lines.get(end + 2));
        assertEquals("  build info: Listener Version = Listener version 1.0", lines.get(end + 4));
        assertEquals("shutdown(), was ready: true", lines.get(end + 7));
        assertEquals(end + 8, lines.size());
    }

    @Test
    public void withoutTheNativeLibraryTheBuildRunsUnaudited() throws Exception {
        // No library path is passed, so the listener cannot load its library, prints the warning
        // and lets the build run without any native calls or receipt folder.
        String printed = ant();
        assertTrue(printed, printed.contains("can only run with 32-bit JDK/JVM. No auditing will be conducted."));
        assertTrue(printed, printed.contains("compiling"));
        assertFalse(journal.exists());
        assertFalse(AUDITS.exists());
    }

    @Test
    public void settingsAreReadAtTheFirstTarget() throws Exception {
        // The "Auditable task" message is printed to System.out rather than the Ant log, so stdout
        // is captured, then restored in finally for later tests.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            build("settings.xml", "t");
        } finally {
            System.setOut(out);
        }
        // Receipts go to the audits folder, not CCAudits, and the target audit stops
        // non-incrementally into that folder.
        File audits = new File(BASE, "audits");
        assertTrue(new File(audits, "settings").isFile());
        assertTrue(new File(audits, "t").isFile());
        assertFalse(AUDITS.exists());
        List<String> lines = journal();
        assertTrue(lines.toString(), lines.contains("startAudit(\"t:echo\", \"echo\", \"\") = 5"));
        assertTrue(lines.toString(), lines.contains(stop(true, false, audits, "t")));
        assertTrue(printed.toString(), printed.toString().contains("(CCAudits): Auditable task: echo"));
    }

    @Test
    public void eachTargetIsAuditedWithAReceipt() throws Exception {
        build("build.xml", "compile");
        File receipt = new File(AUDITS, "compile");
        assertTrue(receipt.isFile());
        assertTrue(receipt.length() > 0);
        List<String> lines = journal();
        // A target's audit names the target and lists its tasks, space-separated, as the
        // qualifier; it is stopped incrementally into AUDITS and then saluted by the target's
        // name.
        int start = lines.indexOf("startAudit(\"compile\", \"mkdir echo\", \"\") = 5");
        assertTrue(lines.toString(), start > 0);
        assertEquals(stop(true, true, AUDITS, "compile"), lines.get(start + 1));
        assertEquals("saluteMostRecentStoppedAudit(\"compile\") = true, saluted \"compile\"", lines.get(start + 2));
    }

    @Test
    public void aTaskThatThrowsIsStoppedWithoutARecordOrSalute() throws Exception {
        assertNotNull(build("build.xml", "tasks"));
        List<String> lines = journal();
        // lastIndexOf finds the final jar audit that succeeded; after its salute, a new jar audit
        // starts, and that failing run is stopped with createCR false and no salute before the
        // target's own stop.
        int good = lines.lastIndexOf(stop(true, false, null, "tasks:jar"));
        assertTrue(lines.toString(), good > 0);
        assertEquals("saluteMostRecentStoppedAudit(\"\") = true, saluted \"tasks:jar\"", lines.get(good + 1));
        assertEquals("startAudit(\"tasks:jar\", \"jar\", \"\") = 5", lines.get(good + 2));
        assertEquals(stop(false, false, null, "tasks:jar"), lines.get(good + 3));
        assertEquals(stop(true, true, AUDITS, "tasks"), lines.get(good + 4));
    }

    @Test
    public void parallelChildAuditsOpenOneAtATime() throws Exception {
        assertEquals(null, build("parallel.xml", "par"));
        List<String> lines = journal();
        List<String> audits = new ArrayList<String>();
        for (String line : lines) {
            // Only the start and stop lines of par:sleep audits are kept, reduced to the method
            // name; strict start/stop alternation shows that no two child audits overlapped.
            if (line.startsWith("startAudit(\"par:sleep\"") || line.endsWith("stopped \"par:sleep\"")) {
                audits.add(line.substring(0, line.indexOf('(')));
            }
        }
        assertEquals(Arrays.asList("startAudit", "stopAudit", "startAudit", "stopAudit", "startAudit", "stopAudit"),
                     audits);
        assertTrue(lines.contains(stop(true, true, AUDITS, "par")));
    }

    @Test
    public void subBuildsOfOtherProjectsAuditIntoTheirOwnFolder() throws Exception {
        assertEquals(null, build("build.xml", "subs"));
        // The called target audits into AUDITS itself, while targets of other projects go into a
        // subfolder named after the project, "Project" when it has no name.
        assertTrue(new File(AUDITS, "callee").isFile());
        assertTrue(new File(AUDITS, "sub/s").isFile());
        assertTrue(new File(AUDITS, "Project/s").isFile());
        assertTrue(journal().contains(stop(true, true, AUDITS, "subs")));
    }

    @Test
    public void onWindowsTheLibraryIsShutDownAgainAtExit() throws Exception {
        // The library path points at target so the library loads; with os.name set to Windows,
        // shutdown runs once more at JVM exit and finds the library no longer ready.
        ant("-Djava.library.path=" + new File("target").getAbsolutePath(), "-Dos.name=Windows");
        List<String> lines = journal();
        assertEquals("shutdown(), was ready: true", lines.get(lines.size() - 2));
        assertEquals("shutdown(), was ready: false", lines.get(lines.size() - 1));
    }

    @Test
    public void aRefusalIsLoggedAndTheBuildGoesOn() throws Exception {
        // A second CCAudits listener makes initialize return 2; the refusal is logged and the
        // build still compiles and succeeds.
        assertEquals(null, build("build.xml", "compile", new CCAudits()));
        String logged = log.toString();
        assertTrue(logged, logged.contains("Ant ClearCase Audits initialization failed; no audits can be performed."));
        assertTrue(logged, logged.contains("compiling"));
        assertTrue(journal().contains("initialize() = 2"));
    }
}
