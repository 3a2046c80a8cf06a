/*
 * Static SIP dialer front end backed by the "communicator" native library. start takes a
 * Configuration, and other native methods stop, restart, register, unregister, react to network
 * address changes and place outbound calls. Call events go to four replaceable handlers kept in
 * static fields; three start as no-ops and the inbound one starts by returning false. The private
 * on* methods run these handlers inside a catch of every Throwable and log it at ERROR, so a
 * faulty handler does not throw back into the code that raised the event.
 */
package com.cylalio.communicator.dialer;

import com.cylalio.communicator.util.Logger;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

public class Dialer
{
    static { System.loadLibrary("communicator"); }

    /**
     * Plain holder for start settings; every field is public and keeps its Java default (null, 0,
     * false) until the caller sets it.
     */
    public static class Configuration
    {
        public String sipServerHost;
        public int    sipLocalPort;
        public int    sipServerPort;
        public String sipUsername;
        public String sipPassword;
        public String sipRealm;
        public int    sipTransport;
        public String turnHost;
        public String turnUsername;
        public String turnPassword;
        public String turnRealm;
        public String stunHost;
        public boolean enableICE;
        public boolean enableSRTP;
        public float answerTimeout;
        public String ringbackAudioFile;
        public String[] desiredCodecs;
        public String deviceId;
    }

    private static Consumer<Call> _callAnsweredHandler = (call) -> {};
    private static Consumer<Call> _callDeclinedHandler = (call) -> {};
    private static Consumer<Call> _callTerminatedHandler = (call) -> {};
    private static Function<Call, Boolean> _inboundCallHandler = (call) -> { return false; };

    /**
     * Each setter rejects null with a NullPointerException, so the handler fields never hold null
     * and the on* methods can call them without checks.
     */
    public static void setCallAnsweredHandler(Consumer<Call> callback) { _callAnsweredHandler = Objects.requireNonNull(callback); }
    public static void setCallDeclinedHandler(Consumer<Call> callback) { _callDeclinedHandler = Objects.requireNonNull(callback); }
    public static void setCallTerminatedHandler(Consumer<Call> callback) { _callTerminatedHandler = Objects.requireNonNull(callback); }
    public static void setInboundCallHandler(Function<Call, Boolean> callback) { _inboundCallHandler = Objects.requireNonNull(callback); }
    public static native void start(Configuration configuration) throws DialerException;
    public static native void stop();
    public static native void handleNetworkAddressChange() throws DialerException;
    public static native void restart() throws DialerException;
    public static native Call makeCall(String remoteParty) throws DialerException;
    public static native void register() throws DialerException;
    public static native void unregister() throws DialerException;

    private static void onCallAnswered(Call call)
    {
        try {
            _callAnsweredHandler.accept(call);
        }
        catch(Throwable t) {
            Logger.write(Logger.Level.ERROR, "onCallAnswered handler threw an exception: %s", t);
        }
    }

    private static void onCallDeclined(Call call)
    {
        try {
            _callDeclinedHandler.accept(call);
        }
        catch(Throwable t) {
            Logger.write(Logger.Level.ERROR, "onCallDecline handler threw an exception: %s", t);
        }
    }

    private static void onCallTerminated(Call call)
    {
        try {
            _callTerminatedHandler.accept(call);
        }
        catch(Throwable t) {
            Logger.write(Logger.Level.ERROR, "onCallTerminated handler threw an exception: %s", t);
        }
    }

    private static boolean onInboundCall(Call call)
    {
        try {
            // The Boolean is unboxed on return; a handler that returns null throws
            // NullPointerException here, which the catch logs before falling through to false.
            return _inboundCallHandler.apply(call);
        }
        catch(Throwable t) {
            Logger.write(Logger.Level.ERROR, "onInboundCall handler threw an exception: %s", t);
        }

        // Reached only after a handler exception, so a failing inbound handler yields the same
        // result as the default one.
        return false;
    }
}
