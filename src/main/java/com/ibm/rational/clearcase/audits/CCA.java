package com.ibm.rational.clearcase.audits;

/**
 * CCA is the jni support for audits: it loads the native audit library "ccaudits"
 * and declares the calls that CCAudits makes into it.
 * <P>
 */
public class CCA
{
    /**
     * Constructor - loads the native audit library
     * @throws UnsatisfiedLinkError if the library cannot be found or loaded
     */
    public CCA() {
        System.loadLibrary("ccaudits");
    }

    public native int initialize();

    public native int startAudit(String buildName, String buildQualifier, String buildPrimaryDependencyPath);

    public native int stopAudit(boolean createCRsAndDos, boolean incremental, String ccauditsDir, String[] buildInfo);

    public native boolean saluteMostRecentStoppedAudit(String name);

    public native boolean updateBuildName(String name);

    public native void shutdown();
}
