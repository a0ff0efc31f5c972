package PriroVio;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.tomcat.util.descriptor.web.ContextResource;
import org.junit.jupiter.api.Test;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * Start-up with the JNDI DataSource jdbc/DefaultDB: the admin store is the database, and the
 * recruiting admin page connects through it.
 */
class DatabaseStoreIT {

	@Test
	void withJdbcDefaultDbTheConnectionIsStoredInTheDatabase() throws Exception {
		PGSimpleDataSource ds = new PGSimpleDataSource();
		ds.setServerNames(new String[] {AdminDaoDbTest.env("PGHOST", "127.0.0.1")});
		ds.setPortNumbers(new int[] {Integer.parseInt(AdminDaoDbTest.env("PGPORT", "5432"))});
		ds.setDatabaseName(AdminDaoDbTest.env("PGDATABASE", "prirovio"));
		ds.setUser(AdminDaoDbTest.env("PGUSER", "prirovio"));
		ds.setPassword(AdminDaoDbTest.env("PGPASSWORD", "prirovio"));
		try (Connection conn = ds.getConnection(); Statement stmt = conn.createStatement()) {
			// This runs the same schema script as the unit test, but decodes it with the
			// platform's default charset instead of UTF-8.
			stmt.execute(new String(getClass().getResourceAsStream("/admin-schema.sql").readAllBytes()));
			// Removing the me row makes the admin page go through a full connect, so the row
			// checked at the end is written by this run.
			stmt.execute("DELETE FROM adobe_admin WHERE tenant_id = 'me'");
		}
		AppServer server = new AppServer((tomcat, app) -> {
			// Naming must be enabled before start for the context's resource to be bound and found
			// by the application.
			tomcat.enableNaming();
			ContextResource resource = new ContextResource();
			resource.setName("jdbc/DefaultDB");
			resource.setType(PGSimpleDataSource.class.getName());
			// PGObjectFactory builds the PGSimpleDataSource from the string properties that
			// follow, which mirror the test's own connection settings.
			resource.setProperty("factory", "org.postgresql.ds.common.PGObjectFactory");
			resource.setProperty("serverName", ds.getServerNames()[0]);
			resource.setProperty("portNumber", String.valueOf(ds.getPortNumbers()[0]));
			resource.setProperty("databaseName", ds.getDatabaseName());
			resource.setProperty("user", ds.getUser());
			resource.setProperty("password", ds.getPassword());
			app.getNamingResources().addResource(resource);
		});
		try {
			// The application publishes its chosen admin store as the context attribute
			// PriroVio.AdminDao. With the DataSource bound, that store must be AdminDaoDb.
			assertEquals("AdminDaoDb", server.app.getServletContext().getAttribute("PriroVio.AdminDao").getClass().getSimpleName());
			String page = new AppServer.Browser().get(server.base + "/PriroVio/AdobeAdminRecruiting").body();
			// The page text is also the failure message, so a failed sign-in shows what the page
			// said.
			assertTrue(page.contains("Successfully signed in as Pat"), page);
		} finally {
			// The server is stopped even when an assertion fails, so a failed run does not leave
			// the port taken.
			server.stop();
		}
		try (Connection conn = ds.getConnection(); Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT refresh_token, api_point FROM adobe_admin WHERE tenant_id = 'me'")) {
			assertTrue(rs.next());
			assertNotNull(rs.getString(1));
			assertTrue(rs.getString(2).endsWith("/stubs/sign"), rs.getString(2));
		}
	}
}
