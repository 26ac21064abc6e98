package com.ibm.rational.clearcase.audits;

/**
 * CCShutdown is a shutdown hook that shuts the native audit support down when the JVM exits.
 * <P>
 */
public class CCShutdown
    extends Thread
{
    private CCA cca;

    public CCShutdown(CCA cca) {
        this.cca = cca;
    }

    public void run() {
        cca.shutdown();
    }
}
