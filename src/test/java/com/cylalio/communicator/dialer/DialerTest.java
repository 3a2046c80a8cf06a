/*
 * Runs the dialer against a local kamailio server and linphonec peers started as child processes.
 * All tests share one static configuration, registered as alice on port 5080, and one events list.
 * That list collects both handler events and library log lines, so the two can be checked in
 * order. Any peer a test starts is left for stopPeer, which kills it, makes inbound calls decline
 * and clears the events.
 */
package com.cylalio.communicator.dialer;

import static org.junit.jupiter.api.Assertions.*;

import com.cylalio.communicator.logging.Logger;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import org.junit.jupiter.api.*;

class DialerTest
{
    static final String BOB = "sip:bob@127.0.0.1:5070", ALICE = "sip:alice@127.0.0.1:5080", R = "src/test/resources/";
    static final Dialer.Configuration config = new Dialer.Configuration();
    static final List<String> events = new CopyOnWriteArrayList<>();
    static Process kamailio, peer;

    /** Starts kamailio (port 5060) or linphonec (5070) in a folder of its own. */
    static Process start(int port, String... command) throws Exception
    {
        Path dir = Files.createTempDirectory("peer");
        Files.createDirectories(dir.resolve(".local/share/linphone"));
        Files.copy(Path.of(R + "linphonec.rc"), dir.resolve("rc"));
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("log").toFile());
        builder.environment().put("HOME", dir.toString());
        Process p = builder.start();
        // Readiness means a UDP socket on the port appears in /proc/net/udp, which lists ports as
        // four uppercase hex digits, e.g. 5070 becomes 13CE.
        await(() -> Files.readString(Path.of("/proc/net/udp")).contains(String.format("0100007F:%04X", port)));
        return p;
    }

    static void await(Callable<Boolean> condition) throws Exception
    {
        // Polls every 50 ms and fails after 200 tries, which is about ten seconds.
        for (int i = 0; !condition.call(); i++) {
            assertTrue(i < 200);
            Thread.sleep(50);
        }
    }

    @BeforeAll static void startAll() throws Exception
    {
        kamailio = start(5060, "kamailio", "-f", Path.of(R + "kamailio.cfg").toAbsolutePath().toString(), "-DD", "-E", "-Y", ".", "-P", "pid");
        config.sipServerHost = "127.0.0.1";
        config.sipServerPort = 5060;
        config.sipLocalPort = 5080;
        config.sipUsername = "alice";
        // The answered handler throws on purpose, so the call test can find the logged exception
        // as the second event.
        Dialer.setCallAnsweredHandler(call -> { events.add("answered"); throw new IllegalStateException("handler"); });
        Dialer.setCallDeclinedHandler(call -> events.add("declined"));
        Dialer.setCallTerminatedHandler(call -> events.add("terminated"));
        // Routing library log lines into events keeps them in order with the handler events.
        com.cylalio.communicator.util.Logger.setLoggingFunction((level, format, args) -> events.add(String.format(format, args)));
        Dialer.start(config);
    }

    @AfterAll static void stopAll()
    {
        Dialer.stop();
        kamailio.destroy();
    }

    @AfterEach void stopPeer() throws Exception
    {
        // A false return makes later inbound calls decline, and the inbound test relies on this
        // for its second peer.
        Dialer.setInboundCallHandler(call -> false);
        if (peer != null) peer.destroyForcibly().waitFor();
        events.clear();
    }

    @Test void registersRestartsAndLogsAtTheLevelSet() throws Exception
    {
        List<String> logs = new CopyOnWriteArrayList<>();
        Logger.setWriter((level, message) -> logs.add(level + " " + message));
        Logger.setLevel(Logger.Level.INFO);
        Dialer.restart();
        Logger.setLevel(Logger.Level.WARNING);
        assertTrue(logs.toString().matches(".*INFO Core callbacks .* registered on core .*"));
        logs.clear();
        Dialer.register();
        Dialer.handleNetworkAddressChange();
        Dialer.unregister();
        assertFalse(logs.toString().contains("INFO "));
        // Transport 1 with server port 5999 must make register fail. The settings are then
        // restored and the dialer restarted, because later tests share config.
        config.sipTransport = 1;
        config.sipServerPort = 5999;
        Dialer.restart();
        assertThrows(DialerException.class, Dialer::register);
        config.sipTransport = 0;
        config.sipServerPort = 5060;
        Dialer.restart();
    }

    @Test void callIsAnsweredControlledAndHungUp() throws Exception
    {
        peer = start(5070, "linphonec", "-c", "rc", "-a");
        try (Call call = Dialer.makeCall(BOB)) {
            // Two events are expected: the answered event and the log line for the handler's
            // exception.
            await(() -> events.size() == 2);
            assertEquals(List.of(Call.Status.ANSWERED, "answered", "onCallAnswered handler threw an exception: java.lang.IllegalStateException: handler", "bob", BOB),
                List.of(call.getStatus(), events.get(0), events.get(1), call.getRemoteClid(), call.getRemoteParty()));
            assertTrue(call.getTimeAnswered() >= call.getTimeStarted() && call.getTimeEnded() == 0 && call.getCallIdentifier() != null);
            call.hold();
            Thread.sleep(300);
            call.releaseHold();
            call.muteMicrophone();
            assertTrue(call.isMicrophoneMuted());
            call.sendDTMFTone('5');
            // The call is still active, so a short wait times out and returns false.
            assertFalse(call.waitForTermination(100, TimeUnit.MILLISECONDS));
            call.hangup();
            assertTrue(call.waitForTermination(5, TimeUnit.SECONDS));
            assertEquals(List.of(Call.Status.TERMINATED, "terminated"), List.of(call.getStatus(), events.get(2)));
            // Once terminated, the call refuses further control.
            assertThrows(DialerException.class, call::hold);
        }
    }

    @Test void inboundCallsAreAnsweredOrRejectedAndPeersDecline() throws Exception
    {
        var inbound = new LinkedBlockingQueue<Call>();
        Dialer.setInboundCallHandler(inbound::add);
        peer = start(5070, "linphonec", "-c", "rc", "-s", ALICE);
        Call call = inbound.poll(10, TimeUnit.SECONDS);
        call.answer();
        await(() -> call.getStatus() == Call.Status.ANSWERED);
        call.hangup();
        // Kills the first peer and sets inbound calls to decline, so the second peer's call to
        // alice ends as declined.
        stopPeer();
        peer = start(5070, "linphonec", "-c", "rc", "-s", ALICE);
        await(() -> events.contains("declined"));
        Call out = Dialer.makeCall(BOB);
        await(() -> out.getStatus() == Call.Status.RINGING);
        // Typing terminate into the ringing peer's console turns the outbound call down, which
        // gives a second declined event.
        peer.getOutputStream().write("terminate\n".getBytes());
        peer.getOutputStream().flush();
        assertTrue(out.waitForTermination(5, TimeUnit.SECONDS));
        assertEquals(List.of(Call.Status.DECLINED, "declined", "declined"), List.of(out.getStatus(), events.get(0), events.get(1)));
    }
}
