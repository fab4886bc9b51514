package com.valnetia.roamreaderunifiedapi;

/**
 * Library-wide settings. A manager is taken from its class's getInstance().
 */
public final class RoamReaderUnifiedAPI
{
    /**
     * volatile so a change made on one thread is seen by the threads that deliver responses.
     */
    private static volatile boolean postResponseOnUIThread = true;

    private RoamReaderUnifiedAPI()
    {
    }

    /**
     * @return true (the default) when responses, progress and status are delivered on the main
     *         thread
     */
    public static boolean postResponseOnUIThread()
    {
        return postResponseOnUIThread;
    }

    /**
     * @param enabled false delivers them on the thread the reader's reply arrives on
     */
    public static void setPostResponseOnUIThread(boolean enabled)
    {
        postResponseOnUIThread = enabled;
    }
}
