package com.cylalio.communicator.dialer;

import static org.junit.jupiter.api.Assertions.*;

import com.cylalio.communicator.logging.Logger;
import java.io.File;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import org.junit.jupiter.api.*;

/** Runs kamailio (127.0.0.1:5060) and linphonec (127.0.0.1:5070) as the dialer's peers. */
class DialerTest
{
    static final String PEER = "sip:bob@127.0.0.1:5070";
    static Process kamailio, peer;
    static Dialer.Configuration config = new Dialer.Configuration();
    static List<String> events = new CopyOnWriteArrayList<>();

    static Process start(int port, String... command) throws Exception
    {
        Path dir = Files.createTempDirectory("peer");
        Files.createDirectories(dir.resolve(".local/share/linphone"));
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("log").toFile());
        builder.environment().put("HOME", dir.toString());
        Process p = builder.start();
        await(() -> Files.readString(Path.of("/proc/net/udp")).contains(String.format("0100007F:%04X", port)));
        return p;
    }

    static Process linphonec(String... options) throws Exception
    {
        Path rc = Files.createTempFile("linphonec", ".rc");
        Files.copy(Path.of("src/test/resources/linphonec.rc"), rc, StandardCopyOption.REPLACE_EXISTING);
        List<String> command = new ArrayList<>(List.of("linphonec", "-c", rc.toString()));
        command.addAll(List.of(options));
        return peer = start(5070, command.toArray(new String[0]));
    }

    @BeforeAll static void startAll() throws Exception
    {
        kamailio = start(5060, "kamailio", "-f", new File("src/test/resources/kamailio.cfg").getAbsolutePath(), "-DD", "-E", "-Y", ".", "-P", "pid");
        config.sipServerHost = "127.0.0.1";
        config.sipServerPort = 5060;
        config.sipLocalPort = 5080;
        config.sipUsername = "alice";
        Dialer.setCallAnsweredHandler(call -> { events.add("answered " + call.getGroupIdentifier()); throw new IllegalStateException("handler"); });
        Dialer.setCallDeclinedHandler(call -> events.add("declined " + call.getGroupIdentifier()));
        Dialer.setCallTerminatedHandler(call -> events.add("terminated " + call.getGroupIdentifier()));
        com.cylalio.communicator.util.Logger.setLoggingFunction((level, format, args) -> events.add(level + " " + String.format(format, args)));
        Dialer.start(config);
    }

    @AfterAll static void stopAll()
    {
        Dialer.stop();
        kamailio.destroy();
    }

    @AfterEach void stopPeer() throws Exception
    {
        Dialer.setInboundCallHandler(call -> false);
        if (peer != null) peer.destroy();
        peer = null;
        events.clear();
    }

    static void await(Callable<Boolean> condition) throws Exception
    {
        for (int i = 0; i < 200 && !condition.call(); i++) Thread.sleep(50);
        assertTrue(condition.call());
    }

    @Test void registersAndRestartsWithLinphoneLogs() throws Exception
    {
        List<String> logs = new CopyOnWriteArrayList<>();
        Logger.setWriter((level, message) -> logs.add(message));
        Logger.setLevel(Logger.Level.INFO);
        Dialer.restart();
        Logger.setLevel(Logger.Level.WARNING);
        Logger.setWriter(Logger.Writer.DEFAULT_WRITER);
        assertTrue(logs.stream().anyMatch(m -> m.contains("registered on core")));
        Dialer.register();
        Dialer.handleNetworkAddressChange();
        Dialer.unregister();
        config.sipTransport = 1;
        config.sipServerPort = 5999;
        try {
            Dialer.restart();
            assertThrows(DialerException.class, Dialer::register);
        }
        finally {
            config.sipTransport = 0;
            config.sipServerPort = 5060;
            Dialer.restart();
        }
    }

    @Test void callIsAnsweredControlledAndHungUp() throws Exception
    {
        linphonec("-a");
        try (Call call = Dialer.makeCall(PEER)) {
            await(() -> call.getStatus() == Call.Status.ANSWERED);
            await(() -> events.contains("ERROR onCallAnswered handler threw an exception: java.lang.IllegalStateException: handler"));
            assertEquals(List.of("answered " + call.getGroupIdentifier()), events.subList(0, 1));
            assertEquals("bob", call.getRemoteClid());
            assertEquals(PEER, call.getRemoteParty());
            assertNotNull(call.getCallIdentifier());
            assertTrue(call.getTimeAnswered() >= call.getTimeStarted() && call.getTimeEnded() == 0);
            call.hold();
            Thread.sleep(300);
            call.releaseHold();
            call.muteMicrophone();
            assertTrue(call.isMicrophoneMuted());
            call.unmuteMicrophone();
            assertFalse(call.isMicrophoneMuted());
            call.sendDTMFTone('5');
            assertFalse(call.waitForTermination(100, TimeUnit.MILLISECONDS));
            call.hangup();
            assertTrue(call.waitForTermination(5, TimeUnit.SECONDS));
            assertEquals(Call.Status.TERMINATED, call.getStatus());
            assertTrue(events.contains("terminated " + call.getGroupIdentifier()));
            assertThrows(DialerException.class, call::hold);
        }
    }

    @Test void callDeclinedByThePeer() throws Exception
    {
        linphonec();
        Call call = Dialer.makeCall(PEER);
        await(() -> call.getStatus() == Call.Status.RINGING);
        peer.getOutputStream().write("terminate\n".getBytes());
        peer.getOutputStream().flush();
        assertTrue(call.waitForTermination(5, TimeUnit.SECONDS));
        assertEquals(Call.Status.DECLINED, call.getStatus());
        assertEquals(List.of("declined " + call.getGroupIdentifier()), events);
    }

    @Test void inboundCallsAreAnsweredOrRejected() throws Exception
    {
        BlockingQueue<Call> inbound = new LinkedBlockingQueue<>();
        Dialer.setInboundCallHandler(inbound::add);
        linphonec("-s", "sip:alice@127.0.0.1:5080");
        Call call = inbound.poll(10, TimeUnit.SECONDS);
        assertEquals(Call.Status.RINGING, call.getStatus());
        call.answer();
        await(() -> call.getStatus() == Call.Status.ANSWERED);
        call.hangup();
        assertTrue(call.waitForTermination(5, TimeUnit.SECONDS));
        stopPeer();

        linphonec("-s", "sip:alice@127.0.0.1:5080");
        await(() -> events.stream().anyMatch(e -> e.startsWith("declined ")));
    }
}
