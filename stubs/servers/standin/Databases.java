/*
 * STAND-IN for the HANA databases behind the stand-in servers' credentials: in-memory H2
 * databases, served to other JVMs by H2's TCP server on localhost. The stand-in keeps an owner
 * connection open per database, which keeps it alive; each set of credentials is a new user of it.
 */
package standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.h2.tools.Server;

public class Databases {
	private final Server tcpServer;
	private final Map<String, Connection> owners = new HashMap<>();
	private int users;

	/**
	 * @param port the port of H2's TCP server, 0 for a free one
	 */
	public Databases(int port) throws SQLException {
		tcpServer = Server.createTcpServer("-tcpPort", String.valueOf(port)).start();
	}

	/**
	 * @return a new database's name; the database is made with its first credentials
	 */
	public String newDatabase() {
		return "db_" + UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * Makes a new user of the database and gives its credentials: driver, url, user and password.
	 */
	public synchronized Map<String, Object> newCredentials(String database) throws SQLException {
		Connection owner = owners.get(database);
		if (owner == null) {
			owner = DriverManager.getConnection("jdbc:h2:mem:" + database, "OWNER", UUID.randomUUID().toString());
			owners.put(database, owner);
		}
		String user = "USER_" + (++users);
		String password = UUID.randomUUID().toString();
		try (PreparedStatement statement = owner.prepareStatement("CREATE USER " + user + " PASSWORD ? ADMIN")) {
			statement.setString(1, password);
			statement.execute();
		}
		Map<String, Object> credentials = new LinkedHashMap<>();
		credentials.put("driver", "org.h2.Driver");
		// The trailing ';' lets H2 ignore parameters that a client appends in HANA's form
		// ("?sessionVariable:APPLICATION=...").
		credentials.put("url", "jdbc:h2:tcp://localhost:" + tcpServer.getPort() + "/mem:" + database
				+ ";IGNORE_UNKNOWN_SETTINGS=TRUE;");
		credentials.put("user", user);
		credentials.put("password", password);
		return credentials;
	}

	/**
	 * Drops the user of the given credentials, so that they no longer connect.
	 */
	public synchronized void dropUser(String database, Map<?, ?> credentials) throws SQLException {
		Connection owner = owners.get(database);
		if (owner != null) {
			try (Statement statement = owner.createStatement()) {
				statement.execute("DROP USER IF EXISTS " + credentials.get("user"));
			}
		}
	}

	/**
	 * Closes the database's owner connection, which ends the in-memory database.
	 */
	public synchronized void drop(String database) throws SQLException {
		Connection owner = owners.remove(database);
		if (owner != null) {
			owner.close();
		}
	}

	public void stop() {
		tcpServer.stop();
	}
}
