/*
 * Drives the onboarding servlets over HTTP in a fixed @Order, with one static Browser and
 * server-side state carried from test to test, so the tests cannot run alone or reordered. Test 3
 * makes the connection that later tests need. Test 5 creates the two signed agreements that test 6
 * lists, downloads and deletes. Test 7 clears the connection again. The helpers find and all pull
 * values out of returned HTML, while sendTo and addSendAndSign replay the Send tab and authoring
 * steps against the /stubs/sf pages on the same server.
 */
package PriroVio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The onboarding screens, through the built war in Tomcat with the stand-ins.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OnboardingIT {
	/**
	 * Started once in start() and stopped in stop(); its base is the root address every URL here
	 * is built on.
	 */
	static AppServer server;
	static String app;
	static String sfHome;
	/**
	 * Shared by all tests and helpers; test 4 makes a second Browser to act as another user.
	 */
	static final AppServer.Browser browser = new AppServer.Browser();

	@BeforeAll
	static void start() throws Exception {
		// Files.deleteIfExists removes the path only when it is a file or an empty directory and
		// throws for a non-empty one, so a store left by an earlier run is cleared before the
		// server starts.
		java.nio.file.Files.deleteIfExists(java.nio.file.Path.of("PriroVio"));
		server = new AppServer((tomcat, app) -> { });
		app = server.base + "/PriroVio";
		// The /stubs/sf home page: the caller that error pages link back to, and the page whose
		// employee rows test 5 reads.
		sfHome = server.base + "/stubs/sf/hcm.cloud.sap";
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	/**
	 * Matches across line breaks (DOTALL), fails the test with the pattern and text when nothing
	 * matches, and returns group 1 with &amp; turned back into &, so an href like a?x=1&amp;y=2
	 * can be requested as a?x=1&y=2.
	 */
	static String find(String regex, String text) {
		Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(text);
		assertTrue(m.find(), regex + " in " + text);
		return m.group(1).replace("&amp;", "&");
	}

	/**
	 * Collects group 1 of every match in order, without DOTALL or unescaping; no match gives an
	 * empty list, not a failure.
	 */
	static List<String> all(String regex, String text) {
		List<String> result = new ArrayList<>();
		Matcher m = Pattern.compile(regex).matcher(text);
		while (m.find()) {
			result.add(m.group(1));
		}
		return result;
	}

	/**
	 * Callers read the Location header of this reply, so the redirect is inspected rather than
	 * followed.
	 */
	static HttpResponse<String> once(String url) throws Exception {
		return browser.once(HttpRequest.newBuilder(URI.create(url)).build());
	}

	/** Chooses the employee on the Send tab and sends, as from the onboarding page. */
	static HttpResponse<String> sendTo(String employee) throws Exception {
		// The GET with a Referer records which page opened the Send tab, and the POST that follows
		// is sent back to that page, as test 4 shows for a second user.
		browser.send(HttpRequest.newBuilder(URI.create(app + "/AdobeSFOnboarding")).header("Referer", app + "/AdobeOnb").build());
		// The value none selects no employee and yields the error page; with true the final page
		// after redirects is returned, whose URI test 5 reads.
		return browser.post(app + "/AdobeSFOnboarding", "candidate=" + employee + "&send=", true);
	}

	/** Adds a PDF on the authoring page, sends, and signs as the employee. */
	static void addSendAndSign(String authoring, String fileName) throws Exception {
		// Real PDF bytes come from the /stubs/sf attachment with id 7001.
		byte[] pdf = browser.http.send(HttpRequest.newBuilder(URI.create(sfHome + "/attachment?id=7001")).build(),
				HttpResponse.BodyHandlers.ofByteArray()).body();
		// The multipart body is built by hand, so this boundary must not occur inside the PDF
		// bytes; the closing delimiter is the boundary with two trailing dashes.
		String boundary = "----onboarding-test";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"action\"\r\n\r\nupload\r\n--" + boundary
				+ "\r\nContent-Disposition: form-data; name=\"File\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/pdf\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(pdf);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		String page = browser.send(HttpRequest.newBuilder(URI.create(authoring))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build()).body();
		assertTrue(page.contains(">" + fileName + "</a>"), page);
		page = browser.post(authoring, "action=send", true).body();
		// The signing link is read from the page that the send action returns; posting sign to it
		// must produce SIGNED.
		String esign = find("class=\"esign\" href=\"([^\"]+)\"", page);
		assertTrue(browser.post(esign, "action=sign", true).body().contains("SIGNED"));
	}

	@Test
	@Order(1)
	void tileLinksToTheOnboardingAdminPage() throws Exception {
		String tile = browser.get(app + "/AdobeOnbTile").body();
		assertTrue(tile.contains("href=\"/PriroVio/AdobeAdmin\""), tile);
	}

	@Test
	@Order(2)
	void withoutAConnectionTheErrorPageAndTheAdminPage() throws Exception {
		// No connection exists yet, so the page shows the connect error and links back to the
		// caller.
		String error = browser.get(app + "/AdobeOnboarding?user=emp1001&caller=" + URLEncoder.encode(sfHome, StandardCharsets.UTF_8)).body();
		assertTrue(error.contains("<b>Error: Please connect to PriroVio!"), error);
		assertTrue(error.contains("href=\"" + sfHome + "\""), error);
		// the tenant's entry exists once the admin page was opened; without a token AdobeOnb goes back there
		once(app + "/AdobeAdmin");
		assertEquals(app + "/AdobeAdmin", once(app + "/AdobeOnb").headers().firstValue("Location").orElse(null));
	}

	@Test
	@Order(3)
	void adminConnectsAndOpensTheOnboardingPage() throws Exception {
		// get follows the whole OAuth round trip, so the final URI is the onboarding page rather
		// than AdobeAdmin.
		HttpResponse<String> page = browser.get(app + "/AdobeAdmin");
		assertEquals(app + "/AdobeOnb", page.uri().toString());
		assertTrue(page.body().contains("<option value=\"user\" selected>Pat</option>"), page.body());
		assertTrue(page.body().contains("<iframe src=\"" + app + "/AdobeOnboardingOverall?manage=1\""), page.body());
		String send = browser.get(app + "/AdobeOnb?tab=send").body();
		assertTrue(send.contains("<iframe src=\"" + app + "/AdobeSFOnboarding\""), send);
		// the next plain visit opens on Manage again
		assertTrue(browser.get(app + "/AdobeOnb").body().contains("<iframe src=\"" + app + "/AdobeOnboardingOverall?manage=1\""));
	}

	@Test
	@Order(4)
	void manageTabIsEmptyBeforeAnySendAndAnEmployeeMustBeChosen() throws Exception {
		// Runs before test 5, so no agreement exists yet.
		assertTrue(browser.get(app + "/AdobeOnboardingOverall?manage=1").body().contains("There's nothing in here"));
		String choose = browser.get(app + "/AdobeSFOnboarding").body();
		assertTrue(choose.contains("<option value=\"emp1001\">Olivia Newhire</option>"), choose);
		assertTrue(sendTo("none").body().contains("Error! Please select the Employee"));
		// each user goes back to the page that opened their own Send tab
		AppServer.Browser other = new AppServer.Browser();
		// This Browser's Send tab was opened from the /stubs/sf home, so its redirect names that
		// page, unencoded, as caller after user=emp1002.
		other.send(HttpRequest.newBuilder(URI.create(app + "/AdobeSFOnboarding")).header("Referer", sfHome).build());
		// With false the redirect is not followed, so its Location can be checked.
		String location = other.post(app + "/AdobeSFOnboarding", "candidate=emp1002&send=", false).headers().firstValue("Location").orElse("");
		assertTrue(location.endsWith("?user=emp1002&caller=" + sfHome), location);
	}

	@Test
	@Order(5)
	void theSignedDocumentsAreAttachedToTheEmployee() throws Exception {
		// The redirect carries user=emp1001 and the caller taken from the Referer that sendTo set.
		HttpResponse<String> sent = sendTo("emp1001");
		assertTrue(sent.uri().toString().startsWith(app + "/AdobeOnboarding?user=emp1001&caller="), sent.uri().toString());
		// The authoring page is the iframe whose src is in single quotes.
		String authoring = find("<iframe [^>]*src='([^']+)'", sent.body());
		addSendAndSign(authoring, "Contract.pdf");
		// a later call that names no employee sends for none
		assertTrue(browser.get(app + "/AdobeOnboarding?caller=" + URLEncoder.encode(sfHome, StandardCharsets.UTF_8)).body()
				.contains("Error! Please select the Employee"));
		// The lazy match ends at the row's first </tr>, so only that employee's document links are
		// listed.
		String row = find("(<tr id=\"emp-emp1001\">.*?</tr>)", browser.get(sfHome).body());
		assertEquals(List.of("Contract.pdf"), all("class=\"document\"[^>]*>([^<]+)</a>", row));

		// an employee with a document already attached gets the next number
		addSendAndSign(find("<iframe [^>]*src='([^']+)'", sendTo("emp1002").body()), "Handbook.pdf");
		row = find("(<tr id=\"emp-emp1002\">.*?</tr>)", browser.get(sfHome).body());
		// emp1002 already has Welcome.pdf in the /stubs/sf data, so the new file comes after it.
		assertEquals(List.of("Welcome.pdf", "Handbook.pdf"), all("class=\"document\"[^>]*>([^<]+)</a>", row));
	}

	@Test
	@Order(6)
	void manageTabListsDownloadsAndDeletes() throws Exception {
		// Shows the two agreements signed in test 5; each checkbox value holds the agreement id
		// before a | separator.
		String manage = browser.get(app + "/AdobeOnboardingOverall?manage=1").body();
		assertTrue(manage.contains("<td>Olivia Newhire</td>"), manage);
		assertTrue(manage.contains("<td>emp1001</td>"), manage);
		assertTrue(manage.contains("<td>SIGNED</td>"), manage);
		List<String> boxes = all("name=\"checkbox\" value=\"([^\"]+)\"", manage);
		assertEquals(2, boxes.size());

		// browser.http is used directly so the body arrives as bytes; a single checked box yields
		// the PDF itself with a .pdf file name.
		HttpResponse<byte[]> one = browser.http.send(HttpRequest.newBuilder(URI.create(app + "/AdobeOnboardingOverall"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("download=&checkbox=" + URLEncoder.encode(boxes.get(0), StandardCharsets.UTF_8))).build(),
				HttpResponse.BodyHandlers.ofByteArray());
		// new String with offset 0 and length 5 needs at least five bytes, so a shorter body fails
		// with an exception instead of an assertion.
		assertTrue(new String(one.body(), 0, 5, StandardCharsets.ISO_8859_1).startsWith("%PDF"));
		assertTrue(one.headers().firstValue("Content-Disposition").orElse("").endsWith(".pdf\""));

		// Two checked boxes, sent as repeated checkbox fields, yield a zip instead.
		HttpResponse<byte[]> both = browser.http.send(HttpRequest.newBuilder(URI.create(app + "/AdobeOnboardingOverall"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("download=&checkbox=" + URLEncoder.encode(boxes.get(0), StandardCharsets.UTF_8)
						+ "&checkbox=" + URLEncoder.encode(boxes.get(1), StandardCharsets.UTF_8))).build(),
				HttpResponse.BodyHandlers.ofByteArray());
		assertEquals("application/zip", both.headers().firstValue("Content-Type").orElse(null));
		int entries = 0;
		try (ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(both.body()))) {
			// readAllBytes reads only the current entry, so each pass checks one file's first four
			// bytes.
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				assertTrue(new String(zip.readAllBytes(), 0, 4, StandardCharsets.ISO_8859_1).equals("%PDF"), entry.getName());
				entries++;
			}
		}
		assertEquals(2, entries);

		// The message names the checkbox value up to its first |; for a value id|rest the page
		// must say Agreement id deleted.
		String deleted = browser.post(app + "/AdobeOnboardingOverall", "delete=&checkbox="
				+ URLEncoder.encode(boxes.get(0), StandardCharsets.UTF_8), false).body();
		assertTrue(deleted.contains("Agreement " + boxes.get(0).split("\\|")[0] + " deleted"), deleted);
		// One checkbox remains, so exactly the chosen agreement was removed.
		assertEquals(1, all("name=\"checkbox\" value=\"([^\"]+)\"", browser.get(app + "/AdobeOnboardingOverall?manage=1").body()).size());
	}

	@Test
	@Order(7)
	void signOutRevokesAndGoesToTheLogoutPage() throws Exception {
		browser.get(app + "/AdobeOnb");
		// user=signout sends the browser to the /stubs/sign logout page.
		HttpResponse<String> out = browser.post(app + "/AdobeOnb", "user=signout", false);
		assertEquals(server.base + "/stubs/sign/public/logout", out.headers().firstValue("Location").orElse(null));
		// The connection is gone, so the page redirects to AdobeAdmin again, as in test 2.
		assertEquals(app + "/AdobeAdmin", once(app + "/AdobeOnb").headers().firstValue("Location").orElse(null));
	}
}
