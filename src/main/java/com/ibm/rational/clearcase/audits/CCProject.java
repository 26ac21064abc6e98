package com.ibm.rational.clearcase.audits;

import java.io.File;
import java.util.Objects;

import org.apache.tools.ant.Project;

/**
 * CCProject stands for a running build project: two are equal when they have the same
 * name and the same base directory.
 * <P>
 */
public class CCProject
{
    private String name;
    private File   baseDir;

    public CCProject(Project project) {
        name = project.getName();
        baseDir = project.getBaseDir();
    }

    public boolean equals(Object other) {
        if ( !(other instanceof CCProject) ) {
            return false;
        }
        CCProject that = (CCProject) other;
        return Objects.equals(name, that.name) && Objects.equals(baseDir, that.baseDir);
    }

    public int hashCode() {
        return Objects.hash(name, baseDir);
    }
}
