import com.ibm.saf.ipd.eventMgmt.EventManagementSettings;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.prefs.Preferences;

/**
 * Alert mail settings of one solution, or the system-wide ones, written into the agent's
 * preferences once EventManagementSettings has validated them and sent each contact a test mail
 * (Mailman.sendTestEmail). Run with the agent's doc root (see README.md):
 * 
 * java -Dcom.ibm.saf.rootDirectory=DOCROOT -Djava.util.prefs.systemRoot=DOCROOT/prefs -cp "DOCROOT/lib/*"
 *      005_ipd/example/MailSettings.java SOLUTION|-systemWide SMTPHOST SMTPPORT FROM EMAIL=LOCALE...
 */
public class MailSettings {

	public static void main(String[] args) throws Exception {
		Hashtable<String, String> contacts = new Hashtable<String, String>();
		for (int i = 4; i < args.length; i++) {
			String[] contact = args[i].split("=", 2);
			contacts.put(contact[0], contact.length > 1 ? contact[1] : "");
		}
		ArrayList<String> msgs = new ArrayList<String>();
		EventManagementSettings.validateEmailData(msgs, args[1], args[2], contacts, Locale.getDefault(), true, args[3]);
		if (!msgs.isEmpty()) {
			System.out.println("refused: " + msgs);
			System.exit(1);
		}
		String solution = args[0].equals("-systemWide") ? null : args[0];
		Preferences node = (solution == null) ? Preferences.systemRoot().node("/com/ibm/saf/server/systemWideSettings/localhost") : null;
		EventManagementSettings.setEmailNotificationInfo(msgs, solution, "", "", "", args[1], args[2], contacts, null, "localhost", node, args[3]);
		System.out.println(msgs.isEmpty() ? "saved" : "not saved: " + msgs);
	}
}
