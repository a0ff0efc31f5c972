/*
 * Exercises the database-backed admin store against a live PostgreSQL. The test opens a connection
 * from the environment settings, runs the bundled schema script and clears rows whose tenant id
 * starts with test-. It then drives AdminDaoDb through a first insert, a read, an update and a
 * rejected second insert. Each check reads back through selectAdmin, so the asserted values are
 * what the store returns.
 */
package PriroVio;

import static org.junit.jupiter.api.Assertions.*;

import com.adobe.sign.partner.jdbc.JdbcAccess;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * The database admin store on the PostgreSQL that .ci/postgres starts (settings: PGHOST, PGPORT,
 * PGDATABASE, PGUSER, PGPASSWORD, each defaulting to the one that script makes).
 */
class AdminDaoDbTest {

	/**
	 * An empty variable counts as unset: with PGPORT set to "" this returns the default "5432".
	 * The database integration test reuses this helper.
	 */
	static String env(String name, String dflt) {
		String value = System.getenv(name);
		return value == null || value.isEmpty() ? dflt : value;
	}

	@Test
	void storesEachTenantsConnection() throws Exception {
		PGSimpleDataSource ds = new PGSimpleDataSource();
		ds.setServerNames(new String[] {env("PGHOST", "127.0.0.1")});
		ds.setPortNumbers(new int[] {Integer.parseInt(env("PGPORT", "5432"))});
		ds.setDatabaseName(env("PGDATABASE", "prirovio"));
		ds.setUser(env("PGUSER", "prirovio"));
		ds.setPassword(env("PGPASSWORD", "prirovio"));
		try (Connection conn = ds.getConnection(); Statement stmt = conn.createStatement()) {
			stmt.execute(new String(getClass().getResourceAsStream("/admin-schema.sql").readAllBytes(), StandardCharsets.UTF_8));
			// Only rows prefixed test- are removed, so a rerun starts with no row for test-a, and
			// the later first insert does not collide with an earlier run.
			stmt.execute("DELETE FROM adobe_admin WHERE tenant_id LIKE 'test-%'");
		}
		AdminDao dao = new AdminDaoDb(new JdbcAccess(ds));
		// Reading an unknown tenant yields null rather than throwing.
		assertNull(dao.selectAdmin("test-a"));

		// After the first insert, the row holds the placeholder client id and the given redirect
		// URI, but no refresh token yet.
		dao.initialInsert("http://localhost/PriroVio/PriroVioOauth", "test-a");
		Admin admin = dao.selectAdmin("test-a");
		assertEquals("YOUR_CLIENT_ID", admin.get_clientId());
		assertEquals("http://localhost/PriroVio/PriroVioOauth", admin.get_redirect_uri());
		assertNull(admin.get_refreshToken());

		// The quote in the state value checks that such characters are stored and read back
		// unchanged.
		admin.set_state("s'1");
		admin.set_refreshToken("r1");
		admin.set_api_point("http://api");
		dao.updateAdmin(admin, "test-a");
		Admin stored = dao.selectAdmin("test-a");
		assertEquals("s'1", stored.get_state());
		assertEquals("r1", stored.get_refreshToken());
		assertEquals("http://api", stored.get_api_point());
		// The update for test-a must not create a row for any other tenant.
		assertNull(dao.selectAdmin("test-b"));

		// A second first insert for an existing tenant is rejected as an IllegalStateException
		// that keeps the underlying failure as its cause.
		IllegalStateException dup = assertThrows(IllegalStateException.class,
				() -> dao.initialInsert("x", "test-a"));
		assertNotNull(dup.getCause());
	}
}
