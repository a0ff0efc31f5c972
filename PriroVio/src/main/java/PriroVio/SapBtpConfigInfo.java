package PriroVio;

/**
 * The SAP BTP settings read at start-up: the tenant id of the XSUAA binding, null without one.
 */
public class SapBtpConfigInfo {
	private final String sapTenantId;

	public SapBtpConfigInfo(String sapTenantId) {
		this.sapTenantId = sapTenantId;
	}

	public String getSapTenantId() {
		return sapTenantId;
	}
}
