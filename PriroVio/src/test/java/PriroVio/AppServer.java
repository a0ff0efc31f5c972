package PriroVio;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.FileResourceSet;
import org.apache.catalina.webresources.StandardRoot;

/**
 * The built war and the stand-ins' war in an embedded Tomcat on loopback, as the start command
 * runs them; the app's settings point at this server's port.
 */
final class AppServer {
	final Tomcat tomcat = new Tomcat();
	final int port;
	final String base;
	final Context app;

	AppServer(BiConsumer<Tomcat, Context> setup) throws Exception {
		// it.port must be set. If it is not, parseInt(null) throws NumberFormatException before
		// anything is created.
		port = Integer.parseInt(System.getProperty("it.port"));
		base = "http://localhost:" + port;
		// This is a JVM-wide system property, set before the webapps start, pointing at the stubs'
		// REST v5 path on this same server.
		System.setProperty("SIGN_API_BASE_URL", base + "/stubs/sign/api/rest/v5");
		// Each server gets a fresh temporary base directory under the working directory. It also
		// serves as the app base and holds the generated settings file.
		Path work = Files.createTempDirectory(Path.of(System.getProperty("user.dir")), "tomcat");
		tomcat.setBaseDir(work.toString());
		tomcat.setHostname("localhost");
		tomcat.setPort(port);
		// Binds the connector to loopback only, so the test server is not reachable from other
		// hosts.
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		tomcat.getHost().setAppBase(work.toString());
		tomcat.addWebapp("/stubs", System.getProperty("stubs.war"));
		Path settings = work.resolve("application.properties");
		Files.writeString(settings, "ADOBE_SIGN_DOMAIN=localhost\nSAP_SF_URL_DOMAIN=localhost\n"
				+ "OAUTH_REDIRECT_URI_DOMAIN=localhost\nADOBE_SIGN_OAUTH_URL=" + base + "/stubs/sign\n");
		app = tomcat.addWebapp("/PriroVio", System.getProperty("priroVio.war"));
		// Gives the context an explicit StandardRoot, so that a pre-resource can be attached
		// before start.
		app.setResources(new StandardRoot(app));
		// Pre-resources are consulted before the war's own content. The generated file therefore
		// answers for /WEB-INF/classes/application.properties instead of the packaged one.
		app.getResources().addPreResources(new FileResourceSet(app.getResources(),
				"/WEB-INF/classes/application.properties", settings.toString(), "/"));
		// The hook sees the fully configured host and context but nothing started yet. For
		// example, DatabaseStoreIT enables naming and adds a JNDI DataSource here.
		setup.accept(tomcat, app);
		tomcat.start();
	}

	void stop() throws Exception {
		tomcat.stop();
		// Tomcat is stopped first, then destroyed, which releases its connector and components.
		tomcat.destroy();
	}

	/** A browser: keeps cookies and follows redirects, remembering each address it went to. */
	static final class Browser {
		/**
		 * Automatic redirects are off in the client so that send can follow each hop itself and
		 * record it in visited.
		 */
		final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager())
				.followRedirects(HttpClient.Redirect.NEVER).build();
		final List<String> visited = new ArrayList<>();

		HttpResponse<String> send(HttpRequest request) throws IOException, InterruptedException {
			HttpResponse<String> resp = http.send(request, HttpResponse.BodyHandlers.ofString());
			visited.add(request.uri().toString());
			// Follows at most 20 redirects, and only while the status is 3xx. For example, a 302
			// followed by a 200 adds two entries to visited and returns the 200 response.
			for (int hops = 0; hops < 20 && resp.statusCode() / 100 == 3; hops++) {
				// A relative Location is resolved against the address that produced it. A 3xx
				// response without Location throws NoSuchElementException.
				URI next = request.uri().resolve(resp.headers().firstValue("Location").orElseThrow());
				visited.add(next.toString());
				// Each follow-up is a plain GET with no body and none of the original request's
				// headers, such as Referer.
				resp = http.send(HttpRequest.newBuilder(next).build(), HttpResponse.BodyHandlers.ofString());
				// Tracks the latest request, so the next relative Location resolves against the
				// most recent address.
				request = resp.request();
			}
			return resp;
		}

		HttpResponse<String> get(String url) throws IOException, InterruptedException {
			return send(HttpRequest.newBuilder(URI.create(url)).build());
		}

		/** One request, its redirect not followed. */
		HttpResponse<String> once(HttpRequest request) throws IOException, InterruptedException {
			return http.send(request, HttpResponse.BodyHandlers.ofString());
		}

		HttpResponse<String> post(String url, String form, boolean follow) throws IOException, InterruptedException {
			HttpRequest request = HttpRequest.newBuilder(URI.create(url))
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(form)).build();
			// follow=false returns the raw response, so a caller can read its status and Location
			// header itself.
			return follow ? send(request) : once(request);
		}
	}
}
