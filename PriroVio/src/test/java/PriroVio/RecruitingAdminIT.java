/*
 * Checks, in a fixed order, the start-up registrations, the recruiting tile, the OAuth error and
 * mismatched-state cases, a full connect and sign-out, and the PriroVioOauth relay. Each test
 * makes its own Browser, so only server-side state passes between tests. Test 5 ends with the
 * connection cleared.
 */
package PriroVio;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Start-up, the recruiting tile and admin page, the OAuth relay and the error page, through the
 * built war in Tomcat, with the property-file admin store and the e-signature service's stand-in.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RecruitingAdminIT {
	static AppServer server;
	static String app;

	@BeforeAll
	static void start() throws Exception {
		// the property-file store of an earlier run
		java.nio.file.Files.deleteIfExists(java.nio.file.Path.of("PriroVio"));
		server = new AppServer((tomcat, app) -> { });
		app = server.base + "/PriroVio";
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	/**
	 * Percent-encodes a query value in UTF-8, as the caller and redirect_uri values need.
	 */
	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	@Test
	@Order(1)
	void startUpRegistersTheDependencies() throws Exception {
		// The context keeps each dependency under its class name, so every listed name must appear
		// among the attribute names.
		List<String> names = Collections.list(server.app.getServletContext().getAttributeNames());
		for (String name : List.of("com.google.gson.Gson", "java.util.jar.Manifest", "java.util.Properties",
				"com.adobe.sign.utils.ApiClient", "PriroVio.AdminDao", "PriroVio.SapBtpConfigInfo")) {
			assertTrue(names.contains(name), name);
		}
		// The admin store is the property-file implementation.
		assertEquals("AdminDaoProps", server.app.getServletContext().getAttribute("PriroVio.AdminDao").getClass().getSimpleName());
		Object apiClient = server.app.getServletContext().getAttribute("com.adobe.sign.utils.ApiClient");
		// getDefaultHeaders is called through reflection and its map printed; with a single entry
		// the printed order is fixed.
		assertEquals("{x-api-client-id=PriroVio;1.0-SNAPSHOT}",
				apiClient.getClass().getMethod("getDefaultHeaders").invoke(apiClient).toString());
	}

	@Test
	@Order(2)
	void tileLinksToTheAdminPage() throws Exception {
		HttpResponse<String> resp = new AppServer.Browser().get(app + "/AdobeRecruitingTile");
		assertEquals(200, resp.statusCode());
		assertTrue(resp.body().contains("href=\"/PriroVio/AdobeAdminRecruiting\""), resp.body());
	}

	@Test
	@Order(3)
	void oauthErrorShowsTheErrorState() throws Exception {
		// An OAuth error reply reaching the admin page as error and error_description shows the
		// unauthorized image with status 200.
		HttpResponse<String> resp = new AppServer.Browser().get(app + "/AdobeAdminRecruiting?error=access_denied&error_description=no");
		assertEquals(200, resp.statusCode());
		assertTrue(resp.body().contains("/Images/unauthorized.svg"), resp.body());
	}

	@Test
	@Order(4)
	void aStateOtherThanTheStoredOneIsRefused() throws Exception {
		// A code whose state does not match the stored one ends with status 500.
		HttpResponse<String> resp = new AppServer.Browser().get(app + "/AdobeAdminRecruiting?code=abc&state=forged");
		assertEquals(500, resp.statusCode());
	}

	@Test
	@Order(5)
	void adminConnectsShowsTheUserAndSignsOut() throws Exception {
		AppServer.Browser browser = new AppServer.Browser();
		// get follows the whole sign-in chain, and browser.visited keeps its URLs in order for the
		// checks below.
		HttpResponse<String> resp = browser.get(app + "/AdobeAdminRecruiting");
		assertEquals(200, resp.statusCode());
		assertTrue(resp.body().contains("Successfully signed in as Pat"), resp.body());
		String chain = String.join("\n", browser.visited);
		// The chain passes through the relay with a caller, the /stubs/sign page with the relay as
		// encoded redirect_uri, and back to the admin page with a code.
		assertTrue(chain.contains("/PriroVio/PriroVioOauth?caller="), chain);
		assertTrue(chain.contains("/stubs/sign/public/oauth?redirect_uri=" + enc(app + "/PriroVioOauth")), chain);
		assertTrue(chain.contains("/PriroVio/AdobeAdminRecruiting?code="), chain);

		// a new visit finds the stored connection
		assertTrue(new AppServer.Browser().get(app + "/AdobeAdminRecruiting").body().contains("Successfully signed in as Pat"));

		// learn= redirects to the help address.
		HttpResponse<String> learn = browser.post(app + "/AdobeAdminRecruiting", "learn=", false);
		assertEquals(AdobeConstants.HELP, learn.headers().firstValue("Location").orElse(null));

		HttpResponse<String> out = browser.post(app + "/AdobeAdminRecruiting", "signout=", false);
		assertEquals(server.base + "/stubs/sign/public/logout", out.headers().firstValue("Location").orElse(null));
		// signing out again from a stale page finds the connection already cleared
		assertEquals(200, browser.post(app + "/AdobeAdminRecruiting", "signout=", false).statusCode());
		// once does not follow the redirect, so the 302 to the relay shows that no connection is
		// stored.
		HttpResponse<String> again = browser.once(java.net.http.HttpRequest.newBuilder(
				java.net.URI.create(app + "/AdobeAdminRecruiting")).build());
		assertEquals(302, again.statusCode());
		assertTrue(again.headers().firstValue("Location").orElse("").contains("/PriroVioOauth?caller="));
	}

	@Test
	@Order(6)
	void relayRemembersTheCallerAndRefusesOthers() throws Exception {
		AppServer.Browser browser = new AppServer.Browser();
		String caller = app + "/AdobeAdminRecruiting";
		// The first relay call stores the caller and redirects to it with fromAdobe=1.
		HttpResponse<String> first = browser.once(java.net.http.HttpRequest.newBuilder(
				java.net.URI.create(app + "/PriroVioOauth?caller=" + enc(caller))).build());
		// a new session's id may be written into the address
		assertTrue(first.headers().firstValue("Location").orElse("").matches(
				java.util.regex.Pattern.quote(caller) + "(;jsessionid=\\w+)?\\?fromAdobe=1"), first.headers().toString());
		// The same Browser then brings code and state, which are passed on unchanged to the stored
		// caller.
		HttpResponse<String> relayed = browser.once(java.net.http.HttpRequest.newBuilder(
				java.net.URI.create(app + "/PriroVioOauth?code=c1&state=s1")).build());
		assertEquals(caller + "?code=c1&state=s1", relayed.headers().firstValue("Location").orElse(null));

		// A fresh Browser naming an outside caller gets an empty 200 page, and its later code and
		// state get the Not a Valid Domain page with a link back.
		AppServer.Browser stranger = new AppServer.Browser();
		HttpResponse<String> off = stranger.get(app + "/PriroVioOauth?caller=" + enc("https://evil.example.org/x"));
		assertEquals(200, off.statusCode());
		assertEquals("", off.body());
		HttpResponse<String> error = stranger.get(app + "/PriroVioOauth?code=c1&state=s1");
		assertEquals(200, error.statusCode());
		assertTrue(error.body().contains("<b>Not a Valid Domain</b>"), error.body());
		assertTrue(error.body().contains("title=\"Back to SF\""), error.body());
	}
}
