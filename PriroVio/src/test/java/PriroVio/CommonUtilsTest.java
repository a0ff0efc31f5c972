/*
 * Unit checks on the shared helpers. They cover domain allow-list matching, swapping a URL's
 * scheme and authority for an app-router address, and taking the job application number from an
 * external id. They also check how PriroVioSf derives a tenant from a request URL's host name.
 * PriroVioSf is built on a proxy ServletContext that answers every call by looking up its first
 * argument in a map keyed by class name.
 */
package PriroVio;

import static org.junit.jupiter.api.Assertions.*;

import jakarta.servlet.ServletContext;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;

import com.google.gson.Gson;

class CommonUtilsTest {

	@Test
	void validDomainsAreListedHostsAndTheirSubDomains() {
		// The entries include an empty string and one padded with spaces. The next assertion uses
		// an upper-case host, so matching trims entries and ignores case.
		List<String> domains = List.of("", "successfactors.com", " sapsf.eu ");
		assertTrue(CommonUtils.isValidDomain(domains, "https://successfactors.com/x"));
		assertTrue(CommonUtils.isValidDomain(domains, "https://hcm-eu10.SAPSF.eu/sf/home?x=1"));
		// A listed domain must match the whole host or a dot-separated suffix; a host that merely
		// ends with the same letters is refused.
		assertFalse(CommonUtils.isValidDomain(domains, "https://evilsuccessfactors.com/"));
		// The listed name appearing at the start of a longer host does not count.
		assertFalse(CommonUtils.isValidDomain(domains, "https://successfactors.com.evil.org/"));
		assertFalse(CommonUtils.isValidDomain(domains, "not a url"));
		assertFalse(CommonUtils.isValidDomain(domains, null));
		// an empty entry allows nothing
		assertFalse(CommonUtils.isValidDomain(List.of(""), "https://x.org/"));
	}

	@Test
	void appRouterReplacesSchemeAndAuthority() {
		// Only the scheme and authority change; the path and query are kept. The router URL's
		// trailing slash does not produce a double slash.
		assertEquals("https://router.example:8443/PriroVio/PriroVioOauth?caller=a",
				CommonUtils.replaceWithAppRouterUrl("http://localhost:8080/PriroVio/PriroVioOauth?caller=a",
						"https://router.example:8443/"));
		// A null router URL leaves the input unchanged.
		assertEquals("http://localhost/a", CommonUtils.replaceWithAppRouterUrl("http://localhost/a", null));
		// The job application is the last colon-separated part of the external id, here 42.
		assertEquals("42", CommonUtils.extractJobApplicationFromExternalId("urn:aseid:SuccessFactors:t1:42"));
	}

	@Test
	void tenantComesFromTheHostName() {
		Map<String, Object> attrs = new HashMap<>();
		attrs.put(Gson.class.getName(), new Gson());
		attrs.put(Properties.class.getName(), new Properties());
		attrs.put(Manifest.class.getName(), new Manifest());
		// Every call on this ServletContext returns the map entry for its first argument.
		// getAttribute with a class name therefore yields the Gson, Properties and Manifest
		// objects put above.
		ServletContext sc = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {ServletContext.class}, (proxy, m, args) -> attrs.get(args[0]));
		PriroVioSf sf = new PriroVioSf(sc);
		// The tenant comes from the first host label, taken after its first hyphen: app-acme gives
		// acme.
		assertEquals("acme", sf.find_tenant("https://app-acme.cfapps.eu10.hana.ondemand.com/PriroVio/AdobeAdminRecruiting"));
		// On localhost the tenant is me, the tenant id the integration tests clear and inspect.
		assertEquals("me", sf.find_tenant("http://localhost:8080/PriroVio/AdobeAdminRecruiting"));
	}
}
