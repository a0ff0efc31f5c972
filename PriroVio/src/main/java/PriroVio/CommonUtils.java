package PriroVio;

import com.adobe.sign.partner.servlet.ServletDependencies;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Helpers shared by the servlets: domain allow-lists, the app router, and the steps of the Sign
 * OAuth connection.
 */
public final class CommonUtils {

	static final String OAUTH_SCOPE = "user_login:self+agreement_send:group+agreement_write:group+agreement_read:group+user_read:self";
	private static final SecureRandom RANDOM = new SecureRandom();

	private CommonUtils() {
	}

	/**
	 * True when the url's host is one of the (non-empty) domains or a sub-domain of one.
	 */
	public static boolean isValidDomain(List<String> domains, String url) {
		if (url == null) {
			return false;
		}
		String host;
		try {
			host = URI.create(url.trim()).getHost();
		} catch (IllegalArgumentException e) {
			return false;
		}
		if (host == null) {
			return false;
		}
		for (String domain : domains) {
			String d = domain == null ? "" : domain.trim();
			if (!d.isEmpty() && (host.equalsIgnoreCase(d) || host.toLowerCase().endsWith("." + d.toLowerCase()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * With the app router set, the url's scheme and authority become the app router's.
	 */
	public static String replaceWithAppRouterUrl(String url, Object appRouterUrl) {
		if (appRouterUrl == null || appRouterUrl.toString().trim().isEmpty()) {
			return url;
		}
		URI router = URI.create(appRouterUrl.toString().trim());
		URI given = URI.create(url);
		return router.getScheme() + "://" + router.getRawAuthority() + given.getRawPath()
				+ (given.getRawQuery() != null ? "?" + given.getRawQuery() : "");
	}

	public static String encodeUri(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	/**
	 * The job application id, the last part of "urn:aseid:SuccessFactors:tenant:jobApplication".
	 */
	public static String extractJobApplicationFromExternalId(String externalId) {
		return externalId == null ? null : externalId.substring(externalId.lastIndexOf(':') + 1);
	}

	/**
	 * Sends a first call through PriroVioOauth, which remembers this page as the caller and comes
	 * back with fromAdobe; returns true only on that return.
	 */
	public static boolean signOauthRedirect(HttpServletRequest request, HttpServletResponse response,
			String redirectUri, Object appRouterUrl) throws IOException {
		if (request.getParameter("fromAdobe") != null) {
			return true;
		}
		String caller = replaceWithAppRouterUrl(request.getRequestURL().toString(), appRouterUrl);
		response.sendRedirect(replaceWithAppRouterUrl(redirectUri, appRouterUrl) + "?" + AdobeConstants.CALLER + "="
				+ encodeUri(caller));
		return false;
	}

	public static Admin generateState(Admin admin) {
		byte[] bytes = new byte[24];
		RANDOM.nextBytes(bytes);
		admin.set_state(Base64.getUrlEncoder().withoutPadding().encodeToString(bytes));
		return admin;
	}

	/**
	 * The service's OAuth base URL, from the ADOBE_SIGN_OAUTH_URL setting.
	 */
	static String oauthBase(Properties properties) {
		String base = properties.getProperty(AdobeConstants.ADOBE_SIGN_OAUTH_URL_KEY, "").trim();
		return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
	}

	public static void sign_login(HttpServletRequest request, HttpServletResponse response, Admin admin)
			throws IOException {
		Properties properties = ServletDependencies.of(request.getServletContext()).get(Properties.class);
		response.sendRedirect(oauthBase(properties) + "/public/oauth?redirect_uri=" + encodeUri(admin.get_redirect_uri())
				+ "&response_type=code&client_id=" + encodeUri(admin.get_clientId())
				+ "&scope=" + OAUTH_SCOPE
				+ "&state=" + encodeUri(admin.get_state()));
	}

	/**
	 * Exchanges the code for a refresh token once the state is the stored one.
	 */
	public static Admin get_refresh_token(Admin admin, PriroVioSf sf, String code, String state) throws IOException {
		if (admin.get_state() == null || !admin.get_state().equals(state)) {
			throw new IllegalStateException(AdobeConstants.INVALID_STATE);
		}
		Map<?, ?> answer = sf.get_refresh_token(code, admin.get_clientId(), admin.get_clientSecret(),
				admin.get_redirect_uri());
		admin.set_refreshToken((String) answer.get("refresh_token"));
		admin.set_api_point((String) answer.get("api_access_point"));
		admin.set_web_point((String) answer.get("web_access_point"));
		return admin;
	}
}
