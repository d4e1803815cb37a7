/*
 * Runs a Spring Boot REST service that holds one JDBC connection to a Derby database, whose URL is
 * the first command-line argument. openDatabase loads the client driver, closes any existing
 * connection and reconnects with create=true. executeQuery opens the connection on demand, splits
 * the posted text on semicolons and passes each piece to execute. execute renders SELECT results
 * as an escaped HTML table and reports other statements as an update count.
 */
package app;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.HtmlUtils;

@RestController
@SpringBootApplication
public class DerbyController {

	static String url;

	/**
	 * One connection is shared by every request to this controller; null means it is closed.
	 */
	private Connection connect = null;

	public static void main(String... args) {

		// Requires at least one argument, or main throws before Spring starts.
		url = args[0];

		SpringApplication.run(DerbyController.class, args);
	}

	@PostMapping(value="/openDatabase")
	public String openDatabase() {

		try {
   		  	System.out.println("# Database Url: " + url);
			
			Class.forName("org.apache.derby.jdbc.ClientDriver").newInstance();

			// Closing first means a repeated open replaces the old connection instead of leaving
			// it open.
			closeDatabase();

			connect = DriverManager
        		  .getConnection(url + ";create=true");

			if(connect == null) {
				
				return "Error: Server Exception.";
			}

			return "Database Connection Successfully.";

        } catch (Exception ex) {

	        return "Exception: " + ex.getMessage();
		}
	}

	@PostMapping(value="/closeDatabase")
	public String closeDatabase() {

		try {

			if(connect != null)
				connect.close();

			connect = null;

			return "Close Database Connection Successfully.";

        } catch (Exception ex) {

	        return "Exception: " + ex.getMessage();
		}
	}

	@PostMapping(value="/executeQuery")
	public String executeQuery(@RequestParam(value="data") String data) {
		
		System.out.println("# Query: " + data);

		try {

			if(connect == null) {

				String opened = openDatabase();

				// Tests the field rather than the returned text, because openDatabase reports
				// failure only as a message.
				if(connect == null)
					return opened;
			}

			StringBuffer sb = new StringBuffer("");

			// Plain text split, so "DELETE FROM t; SELECT * FROM t" yields two statements, and
			// empty pieces such as the one in ";;" are skipped.
			for (String query : data.split(";")) {

				if(!query.isEmpty())
					sb.append(execute(query));
			}

			return sb.toString();

        } catch (Exception ex) {

	        return "Exception: " + ex.getMessage();
		}
	}

 	String execute(String data) {

		try {

			Statement statement = connect.createStatement();

			StringBuffer sb = new StringBuffer("");

			// Trimming and upper-casing let " select" count as a query; any other statement goes
			// to executeUpdate.
			if(data.trim().toUpperCase().startsWith("SELECT")) {

				ResultSet resultSet = statement.executeQuery(data);

				ResultSetMetaData rsmd = resultSet.getMetaData();

				int columnsNumber = rsmd.getColumnCount();

				sb.append("<table class='table table-bordered table-hover table-responsive'><thead><tr class='table-info'>");

				for (int i = 1; i <= columnsNumber; i++) {

					sb.append("<td>" + HtmlUtils.htmlEscape(rsmd.getColumnName(i), "UTF-8") + "</td>");
				}

				sb.append("</tr><tbody>");

				while (resultSet.next()) {

					sb.append("<tr>");

					for (int i = 1; i <= columnsNumber; i++) {

						// String.valueOf turns a SQL NULL into the text "null" before escaping.
						sb.append("<td>" + HtmlUtils.htmlEscape(String.valueOf(resultSet.getString(i)), "UTF-8") + "</td>");
					}

					sb.append("</tr>");
				}
				sb.append("</tbody></table>");
			}
			else {

				int updatedRows = statement.executeUpdate(data);

				sb.append("Query Execute Successfully. UpdatedRows: " + updatedRows + "<br/>");
			}

			statement.close();
			
            return sb.toString();
				
		} catch (Exception ex) {

	        // The error text is appended to the combined output, so later statements still run.
	        return "Exception: " + ex.getMessage();
		}

	}
}
