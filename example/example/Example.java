/*
 * Runs the client library end to end against the Instance Manager and Service Manager servers at
 * the configured host. It first assembles a VCAP_SERVICES JSON text from system properties. From
 * that text it builds an Instance Manager client through InstanceManagerClientFactory. It builds a
 * Service Manager client from the credentials of the "service-manager" entry. Both clients go
 * through walkThrough as InstanceManagerClient. walkThrough acts on one tenant id in a fixed
 * order: create, get, list, rebind, read again, open a JDBC connection from the new credentials,
 * query, then delete.
 */
package example;

import com.sap.xsa.core.instancemanager.client.InstanceManagerClient;
import com.sap.xsa.core.instancemanager.client.ManagedServiceInstance;
import com.sap.xsa.core.instancemanager.client.ServiceAccess;
import com.sap.xsa.core.instancemanager.client.impl.InstanceManagerClientFactory;
import com.sap.xsa.core.instancemanager.client.impl.servicemanager.ServiceInstanceImpl;
import com.sap.xsa.core.instancemanager.client.impl.servicemanager.ServiceManagerClientImpl;
import com.sap.xsa.core.instancemanager.util.Json;

import java.sql.Connection;
import java.sql.ResultSet;

/**
 * Uses the library as a caller does, against the stand-in servers: an Instance Manager client and a
 * Service Manager client from a VCAP_SERVICES text, with each a managed instance created, read,
 * listed, rebound and deleted, and a query on a JDBC connection from an instance's credentials.
 * Settings (system properties, with defaults): host (localhost), im.port (8091), im.user (im-user),
 * im.password (im-password), sm.port (8092), sm.clientId (sm-client), sm.clientSecret (sm-secret).
 */
public class Example {

	public static void main(String[] args) throws Exception {
		String host = System.getProperty("host", "localhost");
		String imUrl = "http://" + host + ":" + System.getProperty("im.port", "8091") + "/managed_instances/example-guid";
		String smUrl = "http://" + host + ":" + System.getProperty("sm.port", "8092");
		// Two entries: "managed-hana", tagged xsa-instancemanager, with the user, password and
		// four managed-instance URLs, and "service-manager" with client id, secret, sm_url, url
		// and xsappname; property values are inserted as plain text.
		String vcapServices = "{\"managed-hana\": [{\"name\": \"example-im\", \"tags\": [\"xsa-instancemanager\"], \"credentials\": {"
				+ "\"user\": \"" + System.getProperty("im.user", "im-user") + "\", \"password\": \"" + System.getProperty("im.password", "im-password")
				+ "\", \"get_all_managed_instances_url\": \"" + imUrl + "\", \"get_managed_instance_url\": \"" + imUrl + "/{id}\","
				+ " \"post_managed_instance_url\": \"" + imUrl + "/{id}\", \"delete_managed_instance_url\": \"" + imUrl + "/{id}\"}}],"
				+ " \"service-manager\": [{\"name\": \"example-sm\", \"tags\": [\"service-manager\"], \"credentials\": {"
				+ "\"clientid\": \"" + System.getProperty("sm.clientId", "sm-client") + "\", \"clientsecret\": \""
				+ System.getProperty("sm.clientSecret", "sm-secret") + "\", \"sm_url\": \"" + smUrl + "\", \"url\": \"" + smUrl
				+ "\", \"xsappname\": \"example\"}}]}";

		// The text holds a single Instance Manager entry, so the first client returned is the one
		// the walkthrough uses.
		InstanceManagerClient imClient = InstanceManagerClientFactory.getInstances(vcapServices).get(0);
		System.out.println("Instance Manager version: " + imClient.getInstanceManagerVersion());
		walkThrough("Instance Manager", imClient);

		// The path "service-manager[0]" picks the first element of that array and maps it onto
		// ServiceInstanceImpl; parsing and validation run before the getters below supply the
		// constructor.
		ServiceInstanceImpl smEntry = Json.fromString(vcapServices).get("service-manager[0]").getAs(ServiceInstanceImpl.class);
		smEntry.parseAndValidateCredentials();
		// The container name "example-container" is passed along with the SM URL, token URL,
		// client id and client secret taken from the parsed entry.
		ServiceManagerClientImpl smClient = new ServiceManagerClientImpl("example-container", smEntry.getSMUrl(),
				smEntry.getTokenUrl(), smEntry.getClientId(), smEntry.getClientSecret());
		// The same aliveness call as on the Instance Manager client, since
		// ServiceManagerClientImpl is used through the InstanceManagerClient interface in
		// walkThrough.
		System.out.println("Service Manager alive: " + smClient.isInstanceManagerAlive());
		walkThrough("Service Manager", smClient);
	}

	/**
	 * Creates, gets, lists, rebinds, queries and deletes a managed instance, printing what came back.
	 */
	private static void walkThrough(String name, InstanceManagerClient client) throws Exception {
		// Every step uses this one id, so each call after the create acts on the instance it made.
		String id = "example-tenant";
		ManagedServiceInstance created = client.createManagedInstance(id);
		System.out.println(name + ": created '" + created.getId() + "': " + created.getStatus() + ", user " + created.getCredentials().get("user"));
		ManagedServiceInstance got = client.getManagedInstance(id);
		System.out.println(name + ": got '" + got.getId() + "' from " + got.getSource());
		// The count covers every instance the client can list, not only the one created here.
		System.out.println(name + ": listed " + client.getManagedInstances().size() + " instance(s)");
		client.rebindManagedInstance(id);
		// Read again after the rebind so the printed user comes from the new credentials rather
		// than those of the create.
		ManagedServiceInstance rebound = client.getManagedInstance(id, true);
		System.out.println(name + ": rebound '" + id + "', new user " + rebound.getCredentials().get("user"));
		// The connection is opened from the rebound credentials; try-with-resources closes the
		// result set first, then the connection.
		ServiceAccess access = InstanceManagerClientFactory.getServiceAccess(rebound);
		try (Connection connection = access.getDBConnection();
				ResultSet result = connection.createStatement().executeQuery("SELECT CURRENT_USER, DATABASE()")) {
			// The SELECT has no FROM, so it yields one row; columns are read by index in SELECT
			// order.
			result.next();
			System.out.println(name + ": query as " + result.getString(1) + " on database " + result.getString(2));
		}
		client.deleteManagedInstance(id);
		// Prints whatever a read returns after deletion; for the Instance Manager client the tests
		// expect null here.
		System.out.println(name + ": deleted '" + id + "', now " + client.getManagedInstance(id, true));
	}
}
