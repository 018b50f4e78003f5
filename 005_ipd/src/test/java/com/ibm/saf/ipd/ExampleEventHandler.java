package com.ibm.saf.ipd;

import com.ibm.saf.client.BaseUser;
import com.ibm.saf.client.IAdminUser;
import com.ibm.saf.coreTasks.ITaskContext;
import com.ibm.saf.server.util.ServerUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Example of the event handler the product that hosts the agent supplies: name it in
 * com.ibm.saf.properties as defaultICustomEventHandler=com.ibm.saf.ipd.ExampleEventHandler and put
 * it on the agent's class path. It gives solution display names, the system user that auto-run
 * symptoms run their steps as (exampleHandler.user / exampleHandler.password), the SMTP server
 * used when the mail settings name no reachable one (exampleHandler.smtpHost /
 * exampleHandler.smtpPort, a missing port is 0 = not given), and prints the alerts it is told of.
 * Everything else is BaseEventHandler's default.
 */
public class ExampleEventHandler extends BaseEventHandler {

	private static final ExampleEventHandler INSTANCE = new ExampleEventHandler();

	/** "new uid" and "closed uid", in the order the handler was told */
	public static final List<String> told = Collections.synchronizedList(new ArrayList<String>());

	public static ExampleEventHandler getDefaultInstance() {
		return INSTANCE;
	}

	@Override
	public String getSolutionDisplayName(String solutionId, Locale locale, ITaskContext context) {
		return "Solution " + solutionId.toUpperCase(Locale.ROOT);
	}

	@Override
	public void handleNewEvent(Alert event, ITaskContext context) {
		tell("new " + event.getAlertUid());
	}

	@Override
	public void handleCloseEvent(Alert event, ITaskContext context) {
		tell("closed " + event.getAlertUid());
	}

	private static void tell(String what) {
		told.add(what);
		System.out.println("ExampleEventHandler: " + what);
	}

	@Override
	public IAdminUser getSystemUserCredentials() {
		Properties props = ServerUtils.getProperties();
		String user = props.getProperty("exampleHandler.user");
		return (user == null) ? null : new BaseUser(user, props.getProperty("exampleHandler.password"));
	}

	@Override
	public SMTPSettings getSmtpSettings() {
		Properties props = ServerUtils.getProperties();
		if (props.getProperty("exampleHandler.smtpHost") == null) {
			return null;
		}
		SMTPSettings settings = new SMTPSettings();
		settings.setSmtpHost(props.getProperty("exampleHandler.smtpHost"));
		settings.setSmtpPort(Integer.parseInt(props.getProperty("exampleHandler.smtpPort", "0")));
		return settings;
	}
}
