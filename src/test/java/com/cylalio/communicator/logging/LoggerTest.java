package com.cylalio.communicator.logging;

import static org.junit.jupiter.api.Assertions.*;

import com.cylalio.communicator.contacts.ContactManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class LoggerTest
{
    @Test void nativeMessagesAtOrAboveTheLevelReachTheWriter() throws Exception
    {
        List<String> lines = new ArrayList<>();
        Logger.setWriter((level, message) -> lines.add(level + " " + message));
        try {
            ContactManager.initialize();
            ContactManager.shutdown();
            assertEquals(List.of(), lines);
            Logger.setLevel(Logger.Level.INFO);
            ContactManager.initialize();
            assertEquals(List.of("INFO opened the contacts database :memory:"), lines);
            ContactManager.shutdown();
        }
        finally {
            Logger.setLevel(Logger.Level.WARNING);
            Logger.setWriter(Logger.Writer.DEFAULT_WRITER);
        }
    }

    @Test void javaSideLogReachesTheLoggingFunction()
    {
        List<String> lines = new ArrayList<>();
        com.cylalio.communicator.util.Logger.setLoggingFunction((level, format, args) -> lines.add(level + " " + String.format(format, args)));
        com.cylalio.communicator.util.Logger.write(com.cylalio.communicator.util.Logger.Level.ERROR, "%s failed", "handler");
        assertEquals(List.of("ERROR handler failed"), lines);
    }
}
