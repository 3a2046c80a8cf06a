/*
 * Wraps one call held by native code, identified by a final native reference passed to its
 * package-private constructor. Queries and actions, from caller details and timestamps to hold,
 * answer, reject, mute, hangup and DTMF, are native methods on that reference. The Java side adds
 * only the status mapping, the timeout conversion and toString. Calls are AutoCloseable with a
 * native close.
 */
package com.cylalio.communicator.dialer;

import java.util.concurrent.TimeUnit;

public class Call implements AutoCloseable
{
    public static enum Status
    {
        NONE,
        TRYING,
        RINGING,
        ANSWERED,
        TERMINATED,
        DECLINED
    }

    public static enum RejectReason
    {
        UNAVAILABLE,
        BUSY,
        GENERIC_FAILURE
    }

    private final long nativeRef;

    Call(long nativeRef)
    {
        this.nativeRef = nativeRef;
    }

    private native int _getStatus();
    private native boolean _waitForTermination(long milliseconds) throws DialerException;

    public native void close() throws Exception;

    /**
     * Each placeholder is filled by a native getter, so printing a call makes six native calls.
     */
    public String toString()
    {
        return String.format(
            "{Call-ID=[%s], Remote-Party=[%s], Contact=[%s], Time-Started=%d, Time-Ended: %d, Time-Answered: %d}",
            this.getCallIdentifier(),
            this.getRemoteParty(),
            this.getRemoteContact(),
            this.getTimeStarted(),
            this.getTimeEnded(),
            this.getTimeAnswered()
        );
    }

    public native String getCallIdentifier();
    public native String getRemoteParty();
    public native String getRemoteClid();
    public native String getRemoteName();
    public native String getRemoteContact();
    public native long getTimeStarted();
    public native long getTimeEnded();
    public native long getTimeAnswered();
    /**
     * The native int is an index into Status in declaration order: 2 gives RINGING and 4 gives
     * TERMINATED. Reordering the constants changes the mapping, and an index outside 0 to 5 throws
     * ArrayIndexOutOfBoundsException.
     */
    public Status getStatus() { return Status.values()[_getStatus()]; }
    public native void hold() throws DialerException;
    public native void releaseHold() throws DialerException;
    public native void answer() throws DialerException;
    public native void reject(RejectReason reason) throws DialerException;
    public native boolean isMicrophoneMuted();
    public native void muteMicrophone() throws DialerException;
    public native void unmuteMicrophone() throws DialerException;
    public native void hangup() throws DialerException;
    public native int getGroupIdentifier();
    public native void sendDTMFTone(char tone_char) throws DialerException;
    /**
     * The timeout is converted to milliseconds before the native wait, so 3 SECONDS becomes 3000,
     * and finer units truncate, so 900 MICROSECONDS becomes 0.
     */
    public boolean waitForTermination(long timeout, TimeUnit unit) throws DialerException { return _waitForTermination(unit.toMillis(timeout)); }
}
