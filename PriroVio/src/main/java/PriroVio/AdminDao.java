package PriroVio;

/**
 * The store of each tenant's Sign connection. Failures surface as IllegalStateException.
 */
public interface AdminDao {

	/**
	 * @return the tenant's admin, or null when the tenant has no entry
	 */
	Admin selectAdmin(String tenantId);

	/**
	 * Stores a new entry for the tenant with the redirect URI and the initial client credentials.
	 */
	void initialInsert(String redirectUri, String tenantId);

	void updateAdmin(Admin admin, String tenantId);
}
