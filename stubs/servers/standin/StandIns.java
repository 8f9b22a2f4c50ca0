/*
 * Starts the STAND-IN servers on localhost: the Instance Manager, the Service Manager with its
 * token endpoint, and H2's TCP server for their databases. Settings are system properties (see
 * InstanceManagerStandIn, ServiceManagerStandIn; db.port for H2, 0 for a free port).
 */
package standin;

public class StandIns {

	public static void main(String[] args) throws Exception {
		Databases databases = new Databases(Integer.getInteger("db.port", 0));
		InstanceManagerStandIn instanceManager = new InstanceManagerStandIn(System.getProperties(), databases);
		ServiceManagerStandIn serviceManager = new ServiceManagerStandIn(System.getProperties(), databases);
		System.out.println("Instance Manager stand-in: http://localhost:" + instanceManager.getPort() + "/managed_instances/{guid}");
		System.out.println("Service Manager stand-in and token endpoint: http://localhost:" + serviceManager.getPort());
	}
}
