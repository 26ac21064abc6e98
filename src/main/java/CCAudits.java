import com.ibm.rational.clearcase.audits.CCA;
import com.ibm.rational.clearcase.audits.CCMutex;
import com.ibm.rational.clearcase.audits.CCProject;
import com.ibm.rational.clearcase.audits.CCShutdown;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.SubBuildListener;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.Task;

/**
 * CCAudits is a custom Ant build listener that works with ClearCase
 * to record the dependencies (cleartext & derived) of a build task in ClearCase.
 * <P>
 */
public class CCAudits
    implements SubBuildListener
{

    private static final String PRINTABLE_ERROR_SOURCE = "Ant ClearCase Audits";
    private static final String LISTENER_VERSION       = "Listener version 1.0";

    /** Base ClearCase Audits jni support */
    private CCA                cca;
    private boolean            ccaInitialized          = false;
    private int                ccaStatus               = 0;
    private boolean            debug                   = false;

    /** Variables used for holding the required properties. */
    private Project            project                 = null;
    private File               baseDir                 = null;
    private File               ccauditsDir             = null;

    /** Audit book keeping variables */
    private boolean            firstTargetTaskStarted  = false;
    private String[]           auditTaskList           = { "javac", "java", "javah", "jar", "war", "ear" };
    private boolean            incremental             = true;
    private ArrayList          projectList             = null;

    /** CCAudit MultiThread support  */
    private CCMutex            ccMutex                 = new CCMutex();
    private boolean            parallel                = false;
    private ThreadGroup        childThreadGroup        = null;

    /**
     * Prints debugging messages when so requested
     * @param msg String - the message to print
     */
    private void debugPrintMsg(String msg) {
        if ( debug ) {
            System.out.println("(CCAudits): " + msg);
        }
    }

    /**
     * Constructor - loads the native ClearCase Audits support; if it cannot be loaded,
     * no auditing is conducted
     */
    public CCAudits() {
        debugPrintMsg("construction");
        try {
            // If the native library fails to load, cca and projectList stay null. buildStarted
            // then returns early and no handler does any auditing.
            cca = new CCA();
        }  catch (UnsatisfiedLinkError ule ) {
            // A non-32 mode reported by either the standard or the IBM bitmode property is
            // reported as the cause. Otherwise the failure is reported as a library path problem.
            String bitMode = System.getProperty("sun.arch.data.model");
            if (bitMode != null && bitMode.length()>0 && bitMode.compareTo("32")!=0) {
                System.out.println("Ant ClearCase Audits Error: ClearCase Audits can only run with 32-bit JDK/JVM. No auditing will be conducted.");
                return;
            }
            bitMode = System.getProperty("com.ibm.vm.bitmode");
            if (bitMode != null && bitMode.length()>0 && bitMode.compareTo("32")!=0) {
                System.out.println("Ant ClearCase Audits Error: ClearCase Audits can only run with 32-bit JDK/JVM. No auditing will be conducted.");
                return;
            }
            System.out.println("Ant ClearCase Audits Error: Failed to load native library. Make sure LD_LIBRARY_PATH is set right.\nNo auditing will be conducted.");
            System.out.println(ule);
            return;
        }

        /* Build supported */
        projectList = new ArrayList();
        String os = System.getProperty("os.name");
        if ( os.startsWith("Windows") ) {
           // The shutdown hook is registered only on Windows.
           Runtime.getRuntime().addShutdownHook(new CCShutdown(cca));
        }
    }


    /**
     * Handler for build start events - calls back into ClearCase Audits to initialize
     * @param event BuildEvent
     */
    public void buildStarted(BuildEvent event) {
        debugPrintMsg("buildStarted");

        int status = 0;
        if (event == null) {
            ccaStatus = 2;
            ccaInitialized = false;
            return;
        }

        // skip out early if ClearCase Audits is not enabled
        if ( cca == null ) {
            debugPrintMsg("no audits, skipping");
            return;
        }

        // Any result other than 1 ends setup here and leaves ccaInitialized false, which disables
        // every other handler. A result of 3 ends it without a log line.
        status = cca.initialize();
        if ( status != 1 ) {
            if ( status != 3 ) {
                event.getProject().log("Ant ClearCase Audits initialization failed; no audits can be performed.");
            }
            return;
        }

        String buildQualifier = "project Started";
        String buildPrimaryDependencyPath = "";
        String projectName = "Project";

        project = event.getProject();
        if (project == null) {
            System.out.println("project is null");
        }

        // The whole-build audit starts under the fixed name "Project" and the qualifier "project Started".
        // The real project name is applied in buildFinished through updateBuildName.
        status = cca.startAudit(projectName, buildQualifier, buildPrimaryDependencyPath);
        if (status != 5) {
            event.getProject().log("Ant ClearCase Audits Project " + projectName + " failed to start successfully; " +
                                        " no config record is possible.");
            return;
        }
        // This is set only after both initialize and the project-level startAudit succeed.
        ccaInitialized = true;
        debugPrintMsg("buildStarted initialization succeeded");
    }


   /**
    * Handler for target start events - starts an audit of the target.
    * In this case the "target" means the ant target in the build.xml file
    */
    public void targetStarted(BuildEvent event)
    {
        if (event == null) {
            ccaStatus = 2;
            ccaInitialized = false;
            return;
        }

        // skip out early if ClearCase Audits is not enabled
        if ( ccaInitialized != true ) {
            debugPrintMsg("no audits, skipping");
            return;
        }

        // The rest of initialization is deferred to the first target or task because the
        // CCAudits.* properties are not yet defined at buildStarted.
        if (!firstTargetTaskStarted) {
			continueToInitialize();
            firstTargetTaskStarted = true;
        }

        String targetName = event.getTarget().getName();
        String buildName = targetName;
        debugPrintMsg("targetStarted " + buildName);

        if ( !isTargetAuditable(targetName) ) {
            debugPrintMsg("not distinctly auditable, skipping");
            return;
        }

        // ccaStatus is set before the call, so if startAudit throws, the field holds this value
        // rather than the previous result.
        ccaStatus = 6;
        // build  qualifier - a default name for records on entry:
        String buildQualifier = getTargetBuildQualifier(event.getTarget());
        String buildPrimaryDependencyPath = "";
        ccaStatus = cca.startAudit(buildName, buildQualifier, buildPrimaryDependencyPath);
        if (ccaStatus != 5) {
            event.getProject().log("Ant ClearCase Audits audit of target " + event.getTarget().getName() + " failed to start successfully; " +
                                        " no config record is possible.");
            return;
        } else {
            // A receipt file named after the target is written into the audit directory,
            // containing the current time.
            createEmptyFile(ccauditsDir, targetName);
        }
    }


    /**
     * Handler for "finished" events - call ClearCase Audits to clean up, and give
     * a bit of status output
     * Target
     * @param event BuildEvent
     */
    public void targetFinished(BuildEvent event) {
        if (event == null) {
            ccaStatus = 2;
            ccaInitialized = false;
            return;
        }

        String targetName = event.getTarget().getName();
        debugPrintMsg("targetfinished " + targetName);

        // skip out early if ClearCase Audits is not enabled
        if ( ccaInitialized != true ) {
            debugPrintMsg("no audits, skipping");
            return;
        }

        // let ClearCase Audits look at the end of this action, which may be a "final answer"
        // with respect to the original intent of this task.
        if ( !isTargetAuditable(targetName) ) {
            debugPrintMsg("not distinctly auditable, skipping");
            return;
        }

        boolean createCRsAndDos = true;

        ccaStatus = 7;
        ccaStatus = cca.stopAudit(createCRsAndDos,incremental,ccauditsDir.getAbsolutePath(),null);
        if (ccaStatus != 8) {
            event.getProject().log("Ant ClearCase Audits audit of target " + event.getTarget().getName() + " failed to stop correctly; " +
                                        " a config record may not have been created.");
            return;
        } else {
            // The salute is attempted only after a stop that returned 8.
            if (cca.saluteMostRecentStoppedAudit(targetName)== false) {
                event.getProject().log("Ant ClearCase Audits salute target " + event.getTarget().getName() + " failed");
            }
        }
    }


    /**
     * Handler for "finished" events -write out the build info and shut down ClearCase Audits
     * @param event BuildEvent
     */

    public void buildFinished(BuildEvent event) {
        debugPrintMsg("buildFinished");

        if (event == null) {
            ccaStatus = 2;
            ccaInitialized = false;
            return;
        }

        if (ccaInitialized != true ) {
            debugPrintMsg("no audits, skipping");
            return;
        }

        ccaStatus = 7;
        String[] buildInfo = new String[5];
        buildInfo[0] = "Project Name = " + project.getName();
        buildInfo[1] = "Ant Version = " + project.getProperty("ant.version");
        buildInfo[2] = "Listener Version = " + LISTENER_VERSION;
        buildInfo[3] = "Java Version = " + System.getProperty("java.version");
        buildInfo[4] = "Java Home = " + System.getProperty("java.home");

        boolean result = cca.updateBuildName(project.getName());
        if(result == false) {
            event.getProject().log("Ant ClearCase Audits Project failed to update build name; ");
        }

        // If no target or task ever ran, continueToInitialize never set the audit directory, so
        // the project base directory is used.
        if (ccauditsDir == null) {
            ccauditsDir = project.getBaseDir();
        }

        // Only the build-level stop carries the five buildInfo lines.
        ccaStatus = cca.stopAudit(true, incremental,ccauditsDir.getAbsolutePath(), buildInfo);
        if (ccaStatus != 8) {
            event.getProject().log("Ant ClearCase Audits Project failed to stop correctly; "+
                                    " a config record may not have been created.");
        }

        // shut 'er down
        cca.shutdown();
        // Reset so that a later buildStarted on this listener must initialize again.
        ccaInitialized = false;
        ccaStatus = 0;
    }

    /**
     * Handler for task start events - starts an audit of an auditable task
     * @param event BuildEvent
     *
     */
    public void taskStarted(BuildEvent event) {
        boolean taskParallel = false;
        if (event == null) {
            ccaStatus = 2;
            ccaInitialized = false;
            return;
        }

        // skip out early if ClearCase Audits is not enabled
        if ( ccaInitialized != true ) {
            debugPrintMsg("no audits, skipping");
            return;
        }

        String taskName = event.getTask().getTaskName();
        debugPrintMsg("taskStarted " + taskName);

        // Settings are read at the first task that is not a property task. By then the top-level
        // property tasks have defined the CCAudits.* properties that continueToInitialize reads.
        if(!firstTargetTaskStarted && (!taskName.equals("property")) ) {
	        continueToInitialize();
            firstTargetTaskStarted = true;
        }

        if ( taskName.equals("parallel") ) {
            taskParallel = true;
            parallel = true;
            childThreadGroup = null;  //init
        }

        // Builds the audit name as "target:task", for example "compile:javac".
        String buildName = event.getTask().getOwningTarget().getName();
        buildName += ":";
        buildName += taskName;

        // ask ClearCase Audits if we should do this one
        if ( !isTaskAuditable(taskName) ) {
            debugPrintMsg("not distinctly auditable, skipping");
            return;
        }

        // While a parallel task is running, each auditable child task takes ccMutex before
        // starting its audit, so only one child audit is open at a time. The lock is given back in
        // taskFinished. The parallel task itself never takes it. If the wait is interrupted, the
        // exception is printed and the audit starts anyway.
        if ( (parallel==true ) && (taskParallel != true) ) {
            if (childThreadGroup == null)
                childThreadGroup =  Thread.currentThread().getThreadGroup(); // only the first level children are looked at
            try {
                ccMutex.acquire(20L);
            } catch( java.lang.InterruptedException ie) {
                System.out.println(ie);
            }
        }

        ccaStatus = 6;

        // build  qualifier - a default name for records on entry:
        String buildQualifier = getTaskBuildQualifier(event.getTask());
        String buildPrimaryDependencyPath = "";
        ccaStatus = cca.startAudit(buildName, buildQualifier, buildPrimaryDependencyPath);
        if (ccaStatus != 5) {
            event.getProject().log("Ant ClearCase Audits audit of task: " + event.getTarget().getName() + " - " + event.getTask().getTaskName()
                                        + " failed to start successfully; " +
                                        " no config record is possible.");
        }
    }


    /**
     * Handler for "finished" events - call ClearCase Audits to clean up, and give
     * a bit of status output
     * A task is job (ant call a job task) like javac targe, 
     * which is an element in the target group.
     * A build target may have more than 1 tasks and a task
     * may have more than 1 jobs (ant call a target task)
     * @param event BuildEvent
     */
    public void taskFinished(BuildEvent event) {
        if (event == null) {
            ccaStatus = 2;
            ccaInitialized = false;
            return;
        }

        // skip out early if ClearCase Audits is not enabled
        if ( ccaInitialized != true ) {
            debugPrintMsg("no audits, skipping");
            return;
        }

        String taskName = event.getTask().getTaskName();
        debugPrintMsg("taskFinished " + taskName);

        // This check runs before the auditable check, so the wait for child threads happens even
        // when "parallel" is not in the auditable list.
        if (taskName.equals("parallel")) {
            // wait for the child threads of the parallel task to finish
            try {
                if (childThreadGroup != null) {
                    while(childThreadGroup.activeCount()>0) {
                        Thread.sleep(100);
                    }
                }
            } catch (java.lang.InterruptedException ie) {
                System.out.println(ie);
            }
            parallel = false;
        }

        // ask ClearCase Audits if we should do this one
        if ( !isTaskAuditable(taskName) ) {
            debugPrintMsg("not distinctly auditing, skipping");
            return;
        }

        ccaStatus = 7;

        // let ClearCase Audits look at the end of this action, which may be a "final answer"
        // with respect to the original intent of this task.
        Throwable e = event.getException();
        boolean createCRsAndDos = true;
        // If the task threw, no config record or derived objects are created and the salute below
        // is skipped.
        if(e!=null)
            createCRsAndDos = false;

        // Task-level audits are stopped non-incrementally and with no directory or build info.
        // Only target-level and build-level stops write into ccauditsDir.
        ccaStatus = cca.stopAudit(createCRsAndDos,false, null, null);
        if (ccaStatus != 8) {
            event.getProject().log("Ant ClearCase Audits audit of task: " + event.getTarget().getName() + " - " + event.getTask().getTaskName()
                                   + " failed to stop correctly; " +
                                   " a config record may not have been created.");
        }

        // salute only if we made a CR and didn't have an exception
	    if(createCRsAndDos && ccaStatus == 8) {
        	if (cca.saluteMostRecentStoppedAudit("")== false)
                event.getProject().log("Ant ClearCase Audits salute task " + taskName + " failed");
        }

        // The parallel task clears the flag above before it gets here, so it never releases. Only
        // child tasks that acquired the mutex release it.
        if ( parallel ) {
            ccMutex.release();
        }
    }


    /**
     * Handler for build-specific messages. Not currently used by ClearCase Audits code in any way.
     * @param event BuildEvent
     */
    public void messageLogged(BuildEvent event) {
    }


    /**
     * Handler for start event of build targets in subproject.
     */
    public void subBuildStarted(BuildEvent event) {
        debugPrintMsg("subBuildStarted ");
        if (event == null) {
            ccaStatus = 2;
            ccaInitialized = false;
            return;
        }

        // skip out early if ClearCase Audits is not enabled
        if ( ccaInitialized != true ) {
            debugPrintMsg("no audits, skipping");
            return;
        }

        String projectName = event.getProject().getName();
        if (projectName == null) projectName = "Project";
        if ( projectList != null && !(projectList.isEmpty())  ) {
            CCProject parent,current;

            //Always listen to sub-project's event unless its the Same project that the parent is.
            parent = (CCProject) projectList.get( (projectList.size()-1) );
            current = new CCProject(event.getProject());

            projectList.add(current);
            if (parent.equals(current)) {
                    debugPrintMsg("sub project is the same project as parent");
                    return;
            }
            // The audit directory moves down into a folder named after the sub-project and is
            // created if missing. For example, base/CCAudits becomes base/CCAudits/sub.
            ccauditsDir = resolveDir(ccauditsDir,projectName);
        }
    }


    /**
     * Handler for finished events of build targets in subproject - call ClearCase Audits
     * to clean up.
     */
    public void subBuildFinished(BuildEvent event) {

        debugPrintMsg("subBuildFinished ");
        if (event == null) {
            ccaStatus = 2;
            ccaInitialized = false;
            return;
        }

        // skip out early if ClearCase Audits is not enabled
        if ( ccaInitialized != true ) {
            debugPrintMsg("no audits, skipping");
            return;
        }

        // Fewer than two entries means no sub-build was pushed, for example before
        // continueToInitialize ran.
        if (projectList==null || projectList.size() < 2) return;

        int size = projectList.size();  //the list contains at least a parent and itself
        CCProject parent,current; //parent and current project in the list

        current = (CCProject)projectList.get(size-1);
        parent = (CCProject)projectList.get(size-2);

        // The pop mirrors the push in subBuildStarted. The directory only steps back up when it
        // stepped down, meaning the two entries differ.
        projectList.remove(size-1);

        if (parent.equals(current)) {
            debugPrintMsg("sub project is the same project as parent");
            return;
        }
        ccauditsDir = ccauditsDir.getParentFile();
    }


    /**
     * Set debug variable
     * @param enabled boolean - true turns on debug messages; false turns them off
     */
    public void setDebug( boolean enabled ) {
        debug = enabled;
    }

    /**
     * Get ClearCase Audits status
     */
    public int getCCAStatus() {
		return ccaStatus;
    }

    /**
     * Fill-in the variables of the first target/task to start.
     * At this point, all the necessary properties should have been
     * defined and stored.
     */
    public void continueToInitialize() {
        debugPrintMsg("continue to initialize");

        if(project == null) {
            System.out.println("project is null");
        }

        if (project == null) return;

        //Add first project
		projectList.add(new CCProject(project));

		String debugValue = project.getProperty("CCAudits.debug");
		if ( debugValue != null ) {
		    // Only the exact values yes, Yes, On and on turn debugging on. Any other value leaves
		    // it unchanged.
		    if ( (debugValue.equals("yes")) || (debugValue.equals("Yes")) || (debugValue.equals("On")) || (debugValue.equals("on")) ) {
			    debug = true;
			}
		}

        String projectName = project.getName();
        if (projectName == null) projectName = "Project";
        debugPrintMsg("ProjectName: " + projectName);

        baseDir = project.getBaseDir();
        if ( baseDir == null ) baseDir = new File(".");
        debugPrintMsg("Project Base direcotry: " + baseDir);

        String ccauditsStr = project.getProperty("CCAudits.ccaudits_dir");
        ccauditsDir = baseDir;
		if ( ccauditsStr != null ) {
            // resolveDir appends the value to the base directory's absolute path, so the property
            // is always treated as relative. For example, base /b with "out" gives /b/out.
            ccauditsDir = resolveDir(baseDir,ccauditsStr);
		} else {
		    ccauditsDir = resolveDir(baseDir,"CCAudits");  //Set default
		}
        debugPrintMsg("Project CCAudits direcotry: " + ccauditsDir);

        // give some feedback to users about property: ant.file
        String antFile = project.getProperty("ant.file");
        debugPrintMsg("Ant file: " + antFile);


		//Auditable Task list
		String taskList = project.getProperty("CCAudits.auditable_task_list");
		if ( taskList != null ) {
              debugPrintMsg("Auditable Task List: " + taskList);
			  ArrayList list= new ArrayList();
			  // The list is colon-separated and replaces the default list entirely. "javac: jar"
			  // gives {"javac","jar"}. StringTokenizer drops empty tokens, and an empty property
			  // leaves no auditable tasks.
			  StringTokenizer st = new StringTokenizer(taskList, ":");
			  while ( st.hasMoreTokens() ) {
				  String token = st.nextToken().trim();
				  list.add(token);
              }
		      int count = list.size();
			  auditTaskList = new String[count];
			  for (int i=0; i<count; i++) {
				  auditTaskList[i] = list.get(i).toString();
                  debugPrintMsg("Auditable task: " + auditTaskList[i]);
			  }
		}

		//incremental
        String incrementalStr = project.getProperty("CCAudits.incremental");
        if(incrementalStr!=null) {
            // Only "Yes" or "yes" enable incremental mode. Any other value disables it, and an
            // absent property keeps the default of true.
            if((incrementalStr.equals("Yes"))||(incrementalStr.equals("yes"))) {
                incremental = true;
            } else {
                incremental = false;
            }
        }

        // create the receipt
         createEmptyFile(ccauditsDir, projectName);
    }

    /**
     * A utility routine: provides a mechanism to create a file
     * @param path File directory of the ClearCase Audits files
     * @param fileName String - name of the file to be opened
     * @return false if the arguments are invalid or the file could not be created/written; true otherwise.
     */
    private boolean createEmptyFile(File path, String fileName)  {
        // A null directory or a null or empty name returns false without touching the disk.
        if ((path != null) && (fileName != null) && (fileName.length() > 0))  {

            File file = resolveFile(path, fileName);

            if(file == null)
                return true;

            if(file.exists() == false) {
                try    {
                    if(file.createNewFile() == false)    {
                        project.log("Ant ClearCase Audits failed to create file " + fileName);
                        return false;
                    }
                }
                catch(IOException ioe) {
                    project.log("Ant ClearCase Audits failed to create file " + fileName);
                    return false;
                }
            }
            if(file.exists()) {
                try (FileWriter fw = new FileWriter(file)) {
                    // FileWriter truncates, so an existing file is overwritten with a fresh
                    // timestamp.
                    if(fw == null)
                        project.log("Ant ClearCase Audits out of memory - failed to create filewriter");
                    // write the current time stamp into the file
                    Calendar c = Calendar.getInstance();
                    Date d = c.getTime();

                    fw.write(d.toString());
                }
                catch(IOException ioe)  {
                    project.log("Ant ClearCase Audits failed to create and write file " + fileName);
                    return false;
                }
            }
            else   {
                    project.log("Ant ClearCase Audits failed to create file " + fileName);
            }
        }
        else {
            return false;
        }

        return true;
    }


    /**
     * A utility routine:  provides a mechanism to decide whether or not an Ant target
     * should be used in a ClearCase Audits build
     * @param targetName String - name of the target in question
     * @return true if this target is auditable; false otherwise
     */
    private boolean isTargetAuditable(String targetName) {
        // Every target is treated as auditable.
        debugPrintMsg("isTargetAuditable: " + true);
        return true;
    }


    /**
     * A utility routine provides a mechanism to decide whether or not an Ant task should
     * be called for stop/salute on the ClearCase Audits base obj.
     * @param taskName String - name of the task in question
     * @return true if the task is auditable; false otherwise
     */
    private boolean isTaskAuditable(String taskName) {
        int i;
        for ( i=0; auditTaskList!=null && i<auditTaskList.length; i++ ) {
            // Matching is exact and case-sensitive.
            if ( taskName.equals (auditTaskList[i]) ) {
                debugPrintMsg(taskName + " isTaskAuditable: " + true);
                return true;
            }
        }
        debugPrintMsg(taskName + " isTaskAuditable: " + false);
        return false;
    }


    /**
     * A utility routine that builds a ClearCase Audits "target build qualifier" - a string
     * used to aid the clearcase user in selecting a class of ClearCase Audits records
     * @param target
     * @return the space-separated names of the target's tasks
     */
    private String getTargetBuildQualifier(Target target) {
        Task[] tasks = target.getTasks();

        String qualifier = "";
        int i;
        for ( i=0; i<tasks.length; i++ ) {
            // Separators are added by index, so a null task still leaves its space. Tasks mkdir
            // and javac give "mkdir javac".
            if ( i > 0 ) {
                qualifier += " ";
            }
            if ( tasks[i] != null ) {
                qualifier += tasks[i].getTaskName();
            }
        }

        debugPrintMsg("target build qualifier is \"" + qualifier + "\"");
        return qualifier;
    }


    /**
     * Builds a qualifier string from a task.
     * @param task Task that's causing us to ask for a qualifier
     * @return String a basic version of a qualified build name
     */
    private String getTaskBuildQualifier(Task task) {
        String qualifier = task.getTaskName();
        debugPrintMsg("task build qualifier is \"" + qualifier + "\"");
        return qualifier;
    }

    private File resolveFile(File file, String fileName) {
        File rtnFile = null;

        if ( (file != null) && (fileName != null) ) {
            // The file is not created or checked here. Only the path is built.
            String newFile = file.getAbsolutePath() + File.separator + fileName;
            rtnFile = new File(newFile);
        }

        if (rtnFile == null) {
            project.log("Ant ClearCase Audits failed to create file " + fileName);
        }
        return rtnFile;
    }

    private File resolveDir(File file, String dir) {
        File rtnDir = null;

        if ( (file != null) && (dir != null) ) {
            String newDir = file.getAbsolutePath() + File.separator + dir;
            rtnDir = new File(newDir);
            if(rtnDir != null) {
                if(!rtnDir.exists()) {
                    // Only the last path level is created. The File is returned whether or not
                    // mkdir succeeded.
                    rtnDir.mkdir();
                }
            } else {
                project.log("Ant ClearCase Audits failed to create dir " + newDir);
            }
        }
        return rtnDir;
    }

}
