/*
 * Stand-in for the e-signature service (see README, stubs/): its OAuth sign-in and the REST API v5
 * calls the app makes, served on this machine with all state in memory. A plain stand-in of a
 * sign-in service: /public/oauth signs in the one account set by the system properties
 * stubs.sign.email, stubs.sign.firstName and stubs.sign.lastName, without a login page.
 */
package stubs.sign;

import com.google.gson.Gson;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

@WebServlet("/sign/*")
public class SignService extends HttpServlet {
	private static final long serialVersionUID = 1L;
	static final Gson GSON = new Gson();

	/** A code, a refresh token or an access token that this service issued. */
	static final class Grant {
		final String clientId;
		final String redirectUri;
		final String refreshToken;

		Grant(String clientId, String redirectUri, String refreshToken) {
			this.clientId = clientId;
			this.redirectUri = redirectUri;
			this.refreshToken = refreshToken;
		}
	}

	final Map<String, Grant> codes = new ConcurrentHashMap<>();
	final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();
	final Map<String, Grant> accessTokens = new ConcurrentHashMap<>();

	static String base(HttpServletRequest req) {
		return req.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort() + req.getContextPath()
				+ req.getServletPath();
	}

	static String enc(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	static void json(HttpServletResponse resp, int status, Object body) throws IOException {
		resp.setStatus(status);
		resp.setContentType("application/json");
		resp.setCharacterEncoding("UTF-8");
		resp.getWriter().write(GSON.toJson(body));
	}

	static void error(HttpServletResponse resp, int status, String code, String message) throws IOException {
		json(resp, status, Map.of("code", code, "message", message));
	}

	static String path(HttpServletRequest req) {
		return req.getPathInfo() == null ? "/" : req.getPathInfo().replaceAll("/+", "/");
	}

	/** The grant of the request's Access-Token header, or null after a 401 answer. */
	Grant authorize(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String token = req.getHeader("Access-Token");
		if (token != null && token.startsWith("Bearer ")) {
			token = token.substring(7);
		}
		Grant grant = token == null ? null : accessTokens.get(token);
		if (grant == null) {
			error(resp, 401, "INVALID_ACCESS_TOKEN", "Access token provided is invalid or has expired");
		}
		return grant;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String path = path(req);
		if (path.equals("/public/oauth")) {
			String redirectUri = req.getParameter("redirect_uri");
			String clientId = req.getParameter("client_id");
			if (redirectUri == null || clientId == null || !"code".equals(req.getParameter("response_type"))) {
				error(resp, 400, "INVALID_REQUEST", "redirect_uri, client_id and response_type=code are required");
				return;
			}
			String code = UUID.randomUUID().toString();
			codes.put(code, new Grant(clientId, redirectUri, null));
			String state = req.getParameter("state");
			resp.sendRedirect(redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + enc(code)
					+ (state != null ? "&state=" + enc(state) : "") + "&api_access_point=" + enc(base(req))
					+ "&web_access_point=" + enc(base(req)));
		} else if (path.equals("/public/logout")) {
			resp.setContentType("text/html");
			resp.getWriter().write("<p>You are signed out.</p>");
		} else if (path.equals("/api/rest/v5/users/me")) {
			if (authorize(req, resp) == null) {
				return;
			}
			Map<String, Object> user = new LinkedHashMap<>();
			user.put("email", System.getProperty("stubs.sign.email", "admin@localhost"));
			user.put("firstName", System.getProperty("stubs.sign.firstName", "Pat"));
			user.put("lastName", System.getProperty("stubs.sign.lastName", "Admin"));
			json(resp, 200, user);
		} else {
			error(resp, 404, "NOT_FOUND", "no such resource: " + path);
		}
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String path = path(req);
		if (path.equals("/oauth/v2/token")) {
			Grant grant = codes.remove(String.valueOf(req.getParameter("code")));
			if (grant == null || !"authorization_code".equals(req.getParameter("grant_type"))
					|| !grant.clientId.equals(req.getParameter("client_id"))
					|| !grant.redirectUri.equals(req.getParameter("redirect_uri"))) {
				json(resp, 400, Map.of("error", "invalid_request", "error_description", "invalid authorization code"));
				return;
			}
			String refreshToken = UUID.randomUUID().toString();
			Grant refresh = new Grant(grant.clientId, grant.redirectUri, refreshToken);
			refreshTokens.put(refreshToken, refresh);
			String accessToken = UUID.randomUUID().toString();
			accessTokens.put(accessToken, refresh);
			Map<String, Object> answer = new LinkedHashMap<>();
			answer.put("access_token", accessToken);
			answer.put("refresh_token", refreshToken);
			answer.put("token_type", "Bearer");
			answer.put("expires_in", 3600);
			answer.put("api_access_point", base(req));
			answer.put("web_access_point", base(req));
			json(resp, 200, answer);
		} else if (path.equals("/oauth/v2/refresh")) {
			Grant refresh = refreshTokens.get(String.valueOf(req.getParameter("refresh_token")));
			if (refresh == null || !refresh.clientId.equals(req.getParameter("client_id"))) {
				json(resp, 400, Map.of("error", "invalid_request", "error_description", "invalid refresh token"));
				return;
			}
			String accessToken = UUID.randomUUID().toString();
			accessTokens.put(accessToken, refresh);
			json(resp, 200, Map.of("access_token", accessToken, "token_type", "Bearer", "expires_in", 3600));
		} else if (path.equals("/oauth/v2/revoke")) {
			String token = String.valueOf(req.getParameter("token"));
			Grant grant = accessTokens.get(token);
			if (grant == null) {
				grant = refreshTokens.get(token);
			}
			if (grant == null) {
				json(resp, 400, Map.of("error", "invalid_request", "error_description", "unknown token"));
				return;
			}
			String refreshToken = grant.refreshToken;
			refreshTokens.remove(refreshToken);
			accessTokens.values().removeIf(g -> g.refreshToken.equals(refreshToken));
			resp.setStatus(200);
		} else {
			error(resp, 404, "NOT_FOUND", "no such resource: " + path);
		}
	}
}
