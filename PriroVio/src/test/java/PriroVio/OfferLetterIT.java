package PriroVio;

import static org.junit.jupiter.api.Assertions.*;

import jakarta.servlet.ServletContext;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Offer letters sent for signature and written back, through the built war in Tomcat, against the
 * stand-ins of SuccessFactors and the e-signature service, whose pages act for the sender and the
 * signers.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OfferLetterIT {
	static AppServer server;
	static String app;
	static String sfHome;
	static final AppServer.Browser browser = new AppServer.Browser();

	@BeforeAll
	static void start() throws Exception {
		// Clears any leftover file named PriroVio in the working directory before the server
		// starts. deleteIfExists throws if it is a non-empty directory.
		java.nio.file.Files.deleteIfExists(java.nio.file.Path.of("PriroVio"));
		// The empty hook binds no JNDI DataSource, unlike DatabaseStoreIT.
		server = new AppServer((tomcat, app) -> { });
		app = server.base + "/PriroVio";
		sfHome = server.base + "/stubs/sf/hcm.cloud.sap";
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	@AfterEach
	void resetSettings() {
		// The same context lives across all tests, so attributes set by one test would otherwise
		// stay for the next.
		ServletContext sc = server.app.getServletContext();
		sc.removeAttribute("SF_OPERATOR_AS_APPROVER");
		sc.removeAttribute("SF_OPERATOR_AS_CC");
		sc.removeAttribute("IS_OFFER_SENDER_ADMIN");
	}

	/** GET /PriroVio as the tile in SuccessFactors opens it. */
	static HttpResponse<String> open(String query) throws Exception {
		// The servlet sits at /PriroVio/PriroVio. The Referer is the SuccessFactors home, which
		// the app later offers as the way back.
		return browser.send(HttpRequest.newBuilder(URI.create(app + "/PriroVio" + query))
				.header("Referer", sfHome).build());
	}

	static String find(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		// A missing match fails the test, with the pattern and the searched text in the message.
		assertTrue(m.find(), regex + " in " + text);
		// Only &amp; is unescaped, which is enough for URLs copied out of HTML attributes to be
		// requested.
		return m.group(1).replace("&amp;", "&");
	}

	/** The authoring page that the app embeds for this job application. */
	static String authoringPage(String jobApplication) throws Exception {
		HttpResponse<String> resp = open("?JobApplication=" + jobApplication);
		assertEquals(200, resp.statusCode(), resp.body());
		// Expects the iframe's src in single quotes; a double-quoted src would not match.
		return find("<iframe [^>]*src='([^']+)'", resp.body());
	}

	/** The row of a job application on the SuccessFactors stand-in's page. */
	static String sfRow(String jobApplication) throws Exception {
		// Without DOTALL the dot stops at line breaks, so the row must be on one line. The lazy
		// .*? ends the match at the first </tr>.
		return find("(<tr id=\"app-" + jobApplication + "\">.*?</tr>)", browser.get(sfHome).body());
	}

	/** Signs or declines as the person whose esign page this is. */
	static String act(String esignUrl, String action) throws Exception {
		// Follows redirects and returns the final page, whose text shows the agreement's resulting
		// state.
		return browser.post(esignUrl, "action=" + action, true).body();
	}

	/** The agreement's external id, read from the service with the tenant's stored connection. */
	static String externalId(String agreementId) throws Exception {
		// Reads the tenant me's stored connection, which the first test created through the app.
		Admin admin = new AdminDaoProps("PriroVio").selectAdmin("me");
		// The refresh request is not redirect-followed, so its JSON body is read directly. The
		// refresh token and client id go into the form unencoded.
		String token = find("\"access_token\":\\s*\"([^\"]+)\"", browser.post(admin.get_api_point() + "/oauth/v2/refresh",
				"refresh_token=" + admin.get_refreshToken() + "&client_id=" + admin.get_clientId(), false).body());
		// The fresh access token goes in the Access-Token header, and the id nested under
		// externalId is extracted.
		return find("\"externalId\":\\s*\\{\\s*\"id\":\\s*\"([^\"]+)\"", browser.send(HttpRequest.newBuilder(URI.create(
				admin.get_api_point() + "/api/rest/v5/agreements/" + agreementId)).header("Access-Token", token).build()).body());
	}

	@Test
	@Order(1)
	void anUnconnectedTenantGetsTheErrorPage() throws Exception {
		// Before any connection exists, the app shows an error page whose link leads back to the
		// Referer.
		HttpResponse<String> resp = open("?JobApplication=101");
		assertTrue(resp.body().contains("Error: Please connect to PriroVio!"), resp.body());
		assertTrue(resp.body().contains("href=\"" + sfHome + "\""), resp.body());
		// connected from here on
		assertTrue(browser.get(app + "/AdobeAdminRecruiting").body().contains("Successfully signed in as"));
	}

	@Test
	@Order(2)
	void errorPagesForAMissingApplicationALetterNotSavedAndAFailedCandidateCheck() throws Exception {
		// An empty query gives the missing-application message.
		assertTrue(open("").body().contains("JobApplication ID is empty, wrong call!"));
		assertTrue(open("?JobApplication=102").body().contains("Please save the OfferLetter before sending"));
		assertTrue(open("?JobApplication=103").body().contains("<b>Error: JobApplication(103) is closed and cannot be edited</b>"));
	}

	@Test
	@Order(3)
	void theLatestOfferLetterGoesOutWithoutItsSuccessFactorsLink() throws Exception {
		// The setting is stored as the string false, not as a Boolean.
		server.app.getServletContext().setAttribute("IS_OFFER_SENDER_ADMIN", "false");
		String page = browser.get(authoringPage("101")).body();
		assertTrue(page.contains("<li>SIGNER: casey.candidate@localhost</li>"), page);
		// the sender is the creator of the newer of the two offer letters
		assertTrue(page.contains("Sender: hr.manager@localhost"), page);
		// Uses the raw client, so this download is neither redirect-followed nor added to visited,
		// and the PDF stays as bytes.
		HttpResponse<byte[]> pdf = browser.http.send(HttpRequest.newBuilder(URI.create(find("class=\"document\" href=\"([^\"]+)\"", page))).build(),
				HttpResponse.BodyHandlers.ofByteArray());
		// the link annotations left on the page
		com.lowagie.text.pdf.PdfReader reader = new com.lowagie.text.pdf.PdfReader(pdf.body());
		com.lowagie.text.pdf.PdfArray annots = reader.getPageN(1).getAsArray(com.lowagie.text.pdf.PdfName.ANNOTS);
		StringBuilder uris = new StringBuilder();
		// Collects each annotation's URI action, each followed by a space. Exactly one link, the
		// handbook, must remain: two links would give two space-separated URIs and fail the
		// equality check.
		for (int i = 0; i < annots.size(); i++) {
			com.lowagie.text.pdf.PdfDictionary action = ((com.lowagie.text.pdf.PdfDictionary) annots.getDirectObject(i))
					.getAsDict(com.lowagie.text.pdf.PdfName.A);
			uris.append(action.getAsString(com.lowagie.text.pdf.PdfName.URI)).append(' ');
		}
		assertEquals("https://benefits.example.org/handbook ", uris.toString());
	}

	@Test
	@Order(4)
	void backToSuccessFactorsOnlyOnTheAllowList() throws Exception {
		// An empty POST without following redirects answers with a redirect whose Location is the
		// Referer remembered from open.
		HttpResponse<String> back = browser.post(app + "/PriroVio", "", false);
		assertEquals(sfHome, back.headers().firstValue("Location").orElse(null));
		// another user's visit leaves this user's way back alone
		new AppServer.Browser().send(HttpRequest.newBuilder(URI.create(app + "/PriroVio"))
				.header("Referer", server.base + "/stubs/sf/other.cloud.sap").build());
		assertEquals(sfHome, browser.post(app + "/PriroVio", "", false).headers().firstValue("Location").orElse(null));

		// Visiting with a Referer outside the allow-list replaces the remembered address, and the
		// POST then answers 200 with the refusal page instead of a redirect.
		browser.send(HttpRequest.newBuilder(URI.create(app + "/PriroVio")).header("Referer", "https://sf.evil.com/home").build());
		HttpResponse<String> refused = browser.post(app + "/PriroVio", "", false);
		assertEquals(200, refused.statusCode());
		assertTrue(refused.body().contains("<b>Not a Valid Domain</b>"), refused.body());
	}

	@Test
	@Order(5)
	void theSignedLetterAndTheAcceptedStatusComeBack() throws Exception {
		String authoring = authoringPage("101");
		browser.post(authoring, "action=send", true);
		String row = sfRow("101");
		String esign = find("class=\"signing\" href=\"([^\"]+)\"", row);
		// The candidate's e-mail appears URL-encoded, with @ as %40.
		assertTrue(esign.contains("email=casey.candidate%40localhost"), esign);
		assertTrue(row.contains("Offer Sent"), row);

		assertTrue(act(esign, "sign").contains("SIGNED"));
		row = sfRow("101");
		assertTrue(row.contains("<td class=\"status\">Offer Accepted</td>"), row);
		assertTrue(row.contains(">Signed_OfferLetter.pdf</a>"), row);
		// Once signed, the row no longer offers a signing link.
		assertFalse(row.contains("class=\"signing\""), row);

		// the service may call again: nothing is uploaded twice
		String agreementId = find("agreementId=([\\w-]+)", authoring);
		// Repeats the signed callback for the same agreement, as the service could.
		browser.get(app + "/PriroVioCallback?documentKey=" + agreementId + "&status=SIGNED&eventType=SIGNED");
		// Splitting on the marker and subtracting one counts its occurrences. For example, one
		// attachment yields two pieces, so the count is 1.
		assertEquals(1, sfRow("101").split("class=\"attachment\"").length - 1);
		// the tenant id of the XSUAA binding in VCAP_SERVICES
		assertEquals("urn:aseid:SuccessFactors:8f3c2a1e-5b7d-4e09-a6c4-2d1f0e9b7a53:101", externalId(agreementId));
	}

	@Test
	@Order(6)
	void approversSignFirstAndTheirDeclineLeavesTheStatusAlone() throws Exception {
		ServletContext sc = server.app.getServletContext();
		// A comma-separated list of operator roles. Their order, hiring manager then coordinator,
		// is the order of the APPROVER entries checked below.
		sc.setAttribute("SF_OPERATOR_AS_APPROVER", "hiringManager, coordinator");
		sc.setAttribute("SF_OPERATOR_AS_CC", "recruiter");
		String authoring = authoringPage("101");
		String page = browser.get(authoring).body();
		assertTrue(page.contains("<li>APPROVER: hiring.manager@localhost</li><li>APPROVER: cole.coordinator@localhost</li>"
				+ "<li>SIGNER: casey.candidate@localhost</li>"), page);
		assertTrue(page.contains("CC: rita.recruiter@localhost"), page);

		browser.post(authoring, "action=send", true);
		// it is the approver's turn: no signing link for the candidate yet
		assertFalse(sfRow("101").contains("class=\"signing\""));
		String agreementId = find("agreementId=([\\w-]+)", authoring);
		// The row has no signing link while it is an approver's turn, so the approver's esign URL
		// is built by hand from the agreement id.
		String esign = server.base + "/stubs/sign/public/esign?agreementId=" + agreementId + "&email=hiring.manager%40localhost";
		assertTrue(act(esign, "decline").contains("ABORTED"));
		String row = sfRow("101");
		// The status and single attachment left by the previous test are unchanged after the
		// approver declines.
		assertTrue(row.contains("<td class=\"status\">Offer Accepted</td>"), row);
		assertEquals(1, row.split("class=\"attachment\"").length - 1);
	}

	@Test
	@Order(7)
	void aDeclineByTheCandidateSetsTheDeclinedStatus() throws Exception {
		String authoring = authoringPage("101");
		// The settings were reset after the previous test, so there are no approvers and the
		// candidate's signing link appears at once.
		browser.post(authoring, "action=send", true);
		String esign = find("class=\"signing\" href=\"([^\"]+)\"", sfRow("101"));
		act(esign, "decline");
		String row = sfRow("101");
		assertTrue(row.contains("<td class=\"status\">DECLINED OFFER</td>"), row);
		// A candidate decline also adds the declined letter, and the signing link is gone.
		assertTrue(row.contains(">Declined_OfferLetter.pdf</a>"), row);
		assertFalse(row.contains("class=\"signing\""), row);
	}
}
