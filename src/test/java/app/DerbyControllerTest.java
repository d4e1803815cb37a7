/*
 * Starts a loopback Derby network server and the controller, then posts form requests to the
 * controller and checks the response bodies. Both servers and their ports sit in static fields
 * shared by all tests, which run in method-name order, so the test that stops Derby runs last.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.apache.derby.drda.NetworkServerControl;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.MethodName.class)
class DerbyControllerTest {

	static NetworkServerControl derby;

	static int port;

	@BeforeAll
	static void start() throws Exception {

		int derbyPort = freePort();

		derby = new NetworkServerControl(InetAddress.getLoopbackAddress(), derbyPort);
		derby.start(null);

		port = freePort();

		// The controller gets a network JDBC URL for an in-memory database on that server, plus
		// its HTTP port.
		DerbyController.main("jdbc:derby://localhost:" + derbyPort + "/memory:demo", "--server.port=" + port);
	}

	static int freePort() throws Exception {

		// Port 0 lets the OS pick a free port; the socket closes on return, so the number is only
		// known free at that moment.
		try (ServerSocket socket = new ServerSocket(0)) {

			return socket.getLocalPort();
		}
	}

	static String post(String path, String data) throws Exception {

		// The text goes in the single URL-encoded form field data; the body is returned whatever
		// the status code.
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
			.header("Content-Type", "application/x-www-form-urlencoded")
			.POST(HttpRequest.BodyPublishers.ofString("data=" + URLEncoder.encode(data, StandardCharsets.UTF_8))).build();

		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
	}

	@Test
	void closeDatabaseEndsTheConnection() throws Exception {

		// SET SCHEMA SYS moves the session off the default APP, so seeing APP after closing shows
		// the next query used a new connection.
		post("/executeQuery", "SET SCHEMA SYS");

		assertEquals("Close Database Connection Successfully.", post("/closeDatabase", ""));
		assertTrue(post("/executeQuery", "SELECT CURRENT SCHEMA FROM SYSIBM.SYSDUMMY1").contains("<td>APP</td>"));
	}

	@Test
	void executeQueryRunsEachStatement() throws Exception {

		post("/openDatabase", "");

		// Each result is joined with <br/>; INSERT ... SELECT copies the one existing row, so it
		// reports 1, and '<b>Ann' comes back escaped.
		assertEquals("Query Execute Successfully. UpdatedRows: 0<br/>Query Execute Successfully. UpdatedRows: 1<br/>"
			+ "Query Execute Successfully. UpdatedRows: 1<br/>"
			+ "<table class='table table-bordered table-hover table-responsive'><thead><tr class='table-info'><td>NAME</td></tr>"
			+ "<tbody><tr><td>&lt;b&gt;Ann</td></tr><tr><td>Bob</td></tr></tbody></table>",
			post("/executeQuery", "CREATE TABLE person (name VARCHAR(20));INSERT INTO person VALUES '<b>Ann';"
				+ "INSERT INTO person SELECT 'Bob' FROM person;SELECT name FROM person"));
		assertTrue(post("/executeQuery", "SELECT * FROM missing").startsWith("Exception: "));
	}

	@Test
	void openDatabaseConnects() throws Exception {

		assertEquals("Database Connection Successfully.", post("/openDatabase", ""));
	}

	@Test
	void openDatabaseWithoutServerFails() throws Exception {

		derby.shutdown();

		assertTrue(post("/openDatabase", "").startsWith("Exception: "));
	}
}
