/*
 * Keeps one adobe_admin row per tenant and maps its columns to and from Admin objects through
 * JdbcAccess. initialInsert creates the row with the placeholder client credentials and the
 * redirect URI. updateAdmin overwrites all seven stored columns, and selectAdmin reads them back
 * in the same order. The UPDATE matches on tenant_id, so it changes nothing until initialInsert
 * has created the row.
 */
package PriroVio;

import com.adobe.sign.partner.jdbc.JdbcAccess;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * The admin store in the database behind jdbc/DefaultDB: one row a tenant in the table that
 * admin-schema.sql creates.
 */
public class AdminDaoDb implements AdminDao {

	/**
	 * The column order must match the getString indexes 1 to 7 in selectAdmin.
	 */
	static final String SELECT = "SELECT client_id, client_secret, redirect_uri, refresh_token, api_point, web_point, state"
			+ " FROM adobe_admin WHERE tenant_id = ?";
	/**
	 * Only these four columns are set at creation; the others stay unset until updateAdmin fills
	 * them after the OAuth connection.
	 */
	static final String INSERT = "INSERT INTO adobe_admin (tenant_id, client_id, client_secret, redirect_uri) VALUES (?, ?, ?, ?)";
	static final String UPDATE = "UPDATE adobe_admin SET client_id = ?, client_secret = ?, redirect_uri = ?, refresh_token = ?,"
			+ " api_point = ?, web_point = ?, state = ? WHERE tenant_id = ?";
	/**
	 * The same initial client credentials that the property-file store writes.
	 */
	static final String INITIAL_CLIENT_ID = "YOUR_CLIENT_ID";
	static final String INITIAL_CLIENT_SECRET = "YOUR_CLIENT_SECRET";

	private final JdbcAccess jdbc;

	public AdminDaoDb(JdbcAccess jdbc) {
		this.jdbc = jdbc;
	}

	@Override
	public Admin selectAdmin(String tenantId) {
		// The lambda binds the tenant id and turns every matching row into an Admin, in result
		// order.
		List<Admin> admins = jdbc.withStatement(Admin.class, SELECT, stmt -> {
			stmt.setString(1, tenantId);
			List<Admin> result = new ArrayList<>();
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					Admin admin = new Admin();
					admin.set_clientId(rs.getString(1));
					admin.set_clientSecret(rs.getString(2));
					admin.set_redirect_uri(rs.getString(3));
					admin.set_refreshToken(rs.getString(4));
					admin.set_api_point(rs.getString(5));
					admin.set_web_point(rs.getString(6));
					admin.set_state(rs.getString(7));
					result.add(admin);
				}
			}
			return result;
		});
		// Returns null when the tenant has no row, and the first row if several match.
		return admins.isEmpty() ? null : admins.get(0);
	}

	@Override
	public void initialInsert(String redirectUri, String tenantId) {
		jdbc.withStatement(INSERT, stmt -> {
			// The parameter positions follow the INSERT column list: tenant, client id, client
			// secret, redirect URI.
			stmt.setString(1, tenantId);
			stmt.setString(2, INITIAL_CLIENT_ID);
			stmt.setString(3, INITIAL_CLIENT_SECRET);
			stmt.setString(4, redirectUri);
			return stmt.executeUpdate();
		});
	}

	@Override
	public void updateAdmin(Admin admin, String tenantId) {
		jdbc.withStatement(UPDATE, stmt -> {
			// Positions 1 to 7 follow the SET list, and the tenant id binds the WHERE clause at
			// position 8.
			stmt.setString(1, admin.get_clientId());
			stmt.setString(2, admin.get_clientSecret());
			stmt.setString(3, admin.get_redirect_uri());
			stmt.setString(4, admin.get_refreshToken());
			stmt.setString(5, admin.get_api_point());
			stmt.setString(6, admin.get_web_point());
			stmt.setString(7, admin.get_state());
			stmt.setString(8, tenantId);
			return stmt.executeUpdate();
		});
	}
}
