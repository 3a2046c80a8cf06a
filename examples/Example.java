/*
 * Runs the library from the command line in one of two modes, chosen by the first argument. The
 * contacts mode opens a store file, saves one contact built from the arguments, prints every
 * stored contact and fetches the new one again before shutting down. The dial mode configures the
 * dialer and installs its handlers before start and register. It then either calls the given URI
 * or waits for an inbound call, and hangs up if the call has not ended within ten seconds.
 */
import com.cylalio.communicator.contacts.*;
import com.cylalio.communicator.dialer.*;
import com.cylalio.communicator.logging.Logger;
import java.util.concurrent.*;

/** Tries the library: `contacts FILE FIRST LAST EMAIL PHONE`, or `dial PORT SERVER [URI]`. */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        Logger.setLevel(Logger.Level.INFO);
        if (args[0].equals("contacts")) {
            ContactManager.initialize(null, args[1]);
            Contact contact = ContactManager.createContact();
            contact.setFirstName(args[2]);
            contact.setLastName(args[3]);
            contact.addEmail().setEmail(args[4]);
            contact.addPhoneNumber().setPhoneNumber(args[5]);
            ContactManager.saveContact(contact);
            // Comparing printf's result with null only turns the print into a true return, which
            // keeps enumeration going past the first contact.
            ContactManager.enumerateContacts(null, item -> System.out.printf("%s %s %s %s %s%n", item.getUid(),
                item.getFirstName(), item.getLastName(), item.getEmail(), item.getPhoneNumber()) != null);
            System.out.println("fetched " + ContactManager.fetchContact(contact.getUid()));
            ContactManager.shutdown();
            return;
        }
        Dialer.Configuration config = new Dialer.Configuration();
        config.sipLocalPort = Integer.parseInt(args[1]);
        config.sipServerHost = args[2];
        config.sipServerPort = 5060;
        config.sipUsername = "example";
        BlockingQueue<Call> inbound = new LinkedBlockingQueue<>();
        Dialer.setInboundCallHandler(call -> inbound.add(call));
        Dialer.setCallAnsweredHandler(call -> System.out.println("answered " + call));
        Dialer.setCallDeclinedHandler(call -> System.out.println("declined " + call));
        Dialer.setCallTerminatedHandler(call -> System.out.println("terminated " + call));
        Dialer.start(config);
        Dialer.register();
        // With no URI argument this blocks until the inbound handler queues a call, and only that
        // inbound call is answered.
        Call call = args.length > 3 ? Dialer.makeCall(args[3]) : inbound.take();
        if (args.length == 3) call.answer();
        if (!call.waitForTermination(10, TimeUnit.SECONDS)) call.hangup();
        call.waitForTermination(5, TimeUnit.SECONDS);
        System.out.println(call.getStatus() + " " + call.getRemoteClid() + " " + call);
        Dialer.stop();
    }
}
