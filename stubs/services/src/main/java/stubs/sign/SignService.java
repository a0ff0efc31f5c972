/*
 * Stand-in for the e-signature service (see README, stubs/): its OAuth sign-in and the REST API v5
 * calls the app makes, served on this machine with all state in memory. A plain stand-in of a
 * sign-in service: /public/oauth signs in the one account set by the system properties
 * stubs.sign.email, stubs.sign.firstName and stubs.sign.lastName, without a login page.
 */
package stubs.sign;

import com.google.gson.Gson;

import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.MultipartConfig;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import jakarta.servlet.http.Part;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@WebServlet("/sign/*")
@MultipartConfig
public class SignService extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(SignService.class.getName());
	static final Gson GSON = new Gson();
	static final Pattern AGREEMENT = Pattern.compile("/api/rest/v5/agreements/([\\w-]+)(/signingUrls|/combinedDocument|/documents(?:/([\\w-]+))?)?");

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
	final Map<String, Document> transientDocuments = new ConcurrentHashMap<>();
	final Map<String, Agreement> agreements = new ConcurrentHashMap<>();

	static final class Document {
		final String id = UUID.randomUUID().toString();
		final String name;
		final String mimeType;
		final byte[] content;

		Document(String name, String mimeType, byte[] content) {
			this.name = name;
			this.mimeType = mimeType;
			this.content = content;
		}
	}

	/** One participant set: its role and members, in signing order. */
	static final class Participant {
		final String role;
		final List<String> emails;

		Participant(String role, List<String> emails) {
			this.role = role;
			this.emails = emails;
		}
	}

	static final class Agreement {
		final String id = UUID.randomUUID().toString();
		String name;
		String status;
		String externalId;
		String callbackInfo;
		String sender;
		final List<Document> documents = new ArrayList<>();
		final List<Participant> participants = new ArrayList<>();
		final List<String> ccs = new ArrayList<>();
		final List<Map<String, Object>> events = new ArrayList<>();
		int current;

		void event(String type, String actingUserEmail) {
			Map<String, Object> event = new LinkedHashMap<>();
			event.put("type", type);
			event.put("actingUserEmail", actingUserEmail);
			event.put("date", Instant.now().toString());
			events.add(event);
		}

		/** The request event for the participant whose turn it is. */
		String requestNext() {
			Participant next = participants.get(current);
			String type = next.role.equals("APPROVER") ? "APPROVAL_REQUESTED" : "SIGNATURE_REQUESTED";
			event(type, sender);
			return type;
		}
	}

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
			// A code here has no time limit and stays valid until it is exchanged once at
			// /oauth/v2/token, whereas authorization codes from the real service expire shortly
			// after they are issued.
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
		} else if (path.equals("/api/rest/v5/agreements")) {
			if (authorize(req, resp) == null) {
				return;
			}
			List<Map<String, Object>> list = new ArrayList<>();
			for (Agreement agreement : agreements.values()) {
				Map<String, Object> item = new LinkedHashMap<>();
				item.put("agreementId", agreement.id);
				item.put("name", agreement.name);
				item.put("status", agreement.status);
				item.put("displayDate", agreement.events.get(0).get("date"));
				list.add(item);
			}
			json(resp, 200, Map.of("userAgreementList", list));
		} else if (AGREEMENT.matcher(path).matches()) {
			Matcher m = AGREEMENT.matcher(path);
			m.matches();
			if (authorize(req, resp) == null) {
				return;
			}
			Agreement agreement = agreements.get(m.group(1));
			if (agreement == null) {
				error(resp, 404, "INVALID_AGREEMENT_ID", "The agreement ID specified is invalid");
			} else if (m.group(2) == null) {
				json(resp, 200, describe(agreement));
			} else if (m.group(2).equals("/combinedDocument")) {
				if (agreement.documents.size() != 1) {
					// a stand-in: it combines no PDF files
					error(resp, 400, "NOT_SUPPORTED", "the stand-in gives the combined document of one document only");
					return;
				}
				resp.setContentType("application/pdf");
				resp.getOutputStream().write(agreement.documents.get(0).content);
			} else if (m.group(2).startsWith("/documents")) {
				documents(resp, agreement, m.group(3));
			} else {
				signingUrls(req, resp, agreement);
			}
		} else if (path.endsWith("/public/authoringPage") || path.equals("/public/esign") || path.equals("/public/document")) {
			Agreement agreement = agreements.get(String.valueOf(req.getParameter("agreementId")));
			if (agreement == null) {
				resp.sendError(404);
			} else if (path.equals("/public/document")) {
				documents(resp, agreement, req.getParameter("documentId"));
			} else {
				page(req, resp, agreement, path.endsWith("/public/authoringPage"));
			}
		} else {
			error(resp, 404, "NOT_FOUND", "no such resource: " + path);
		}
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String path = path(req);
		if (path.equals("/oauth/v2/token")) {
			Grant grant = codes.remove(String.valueOf(req.getParameter("code")));
			// Only the code, grant_type, client_id and redirect_uri are checked here. The
			// client_secret parameter is ignored, so any secret or none is accepted, whereas the
			// real token endpoint rejects a request without the right client secret.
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
			// The stub reports a one-hour lifetime but never expires an access token: it stays
			// valid until revoked or until the process stops, whereas the real service rejects an
			// access token once its stated lifetime has passed.
			answer.put("expires_in", 3600);
			answer.put("api_access_point", base(req));
			answer.put("web_access_point", base(req));
			json(resp, 200, answer);
		} else if (path.equals("/oauth/v2/refresh")) {
			Grant refresh = refreshTokens.get(String.valueOf(req.getParameter("refresh_token")));
			// As with the code exchange, client_secret is ignored here, whereas the real refresh
			// endpoint requires it. Each refresh also adds one more access token without dropping
			// the earlier ones, so all of them stay valid together until the refresh token is
			// revoked.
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
		} else if (path.equals("/api/rest/v5/transientDocuments")) {
			if (authorize(req, resp) == null) {
				return;
			}
			Part file;
			try {
				file = req.getPart("File");
			} catch (ServletException | IllegalStateException e) {
				file = null;
			}
			if (file == null) {
				error(resp, 400, "MISSING_REQUIRED_PARAM", "File is required");
				return;
			}
			String name = req.getParameter("File-Name") != null ? req.getParameter("File-Name") : file.getSubmittedFileName();
			String mimeType = req.getParameter("Mime-Type") != null ? req.getParameter("Mime-Type") : file.getContentType();
			String id = UUID.randomUUID().toString();
			try (InputStream ins = file.getInputStream()) {
				transientDocuments.put(id, new Document(name, mimeType, ins.readAllBytes()));
			}
			json(resp, 201, Map.of("transientDocumentId", id));
		} else if (path.equals("/api/rest/v5/agreements")) {
			if (authorize(req, resp) == null) {
				return;
			}
			create(req, resp);
		} else if (path.endsWith("/public/authoringPage") || path.equals("/public/esign")) {
			act(req, resp, path.endsWith("/public/authoringPage"));
		} else {
			error(resp, 404, "NOT_FOUND", "no such resource: " + path);
		}
	}

	/**
	 * An agreement from transient documents; it waits in authoring when authoring is requested,
	 * else goes out for signature at once.
	 */
	@SuppressWarnings("unchecked")
	void create(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Map<String, Object> body;
		try {
			body = GSON.fromJson(new InputStreamReader(req.getInputStream(), StandardCharsets.UTF_8), Map.class);
		} catch (RuntimeException e) {
			error(resp, 400, "INVALID_JSON", e.getMessage());
			return;
		}
		Map<String, Object> info = body == null ? null : (Map<String, Object>) body.get("documentCreationInfo");
		List<Map<String, Object>> files = info == null ? null : (List<Map<String, Object>>) info.get("fileInfos");
		if (files == null || files.isEmpty()) {
			error(resp, 400, "MISSING_REQUIRED_PARAM", "fileInfos is required");
			return;
		}
		List<Document> documents = new ArrayList<>();
		for (Map<String, Object> file : files) {
			// a document URL without an address leaves the documents to the authoring page
			if (file.get("transientDocumentId") != null) {
				Document document = transientDocuments.get(String.valueOf(file.get("transientDocumentId")));
				if (document == null) {
					error(resp, 400, "INVALID_TRANSIENT_DOCUMENT_ID", "The transient document ID is invalid");
					return;
				}
				documents.add(document);
			}
		}
		List<Map<String, Object>> sets = new ArrayList<>((List<Map<String, Object>>) info.getOrDefault("recipientSetInfos", List.of()));
		sets.sort((a, b) -> Double.compare(a.get("signingOrder") == null ? Double.MAX_VALUE : (Double) a.get("signingOrder"),
				b.get("signingOrder") == null ? Double.MAX_VALUE : (Double) b.get("signingOrder")));
		Agreement agreement = new Agreement();
		for (Map<String, Object> set : sets) {
			List<String> emails = new ArrayList<>();
			for (Map<String, Object> member : (List<Map<String, Object>>) set.getOrDefault("recipientSetMemberInfos", List.of())) {
				emails.add(String.valueOf(member.get("email")));
			}
			if (emails.isEmpty() || emails.contains("null")) {
				error(resp, 400, "MISSING_REQUIRED_PARAM", "every recipient needs an email");
				return;
			}
			agreement.participants.add(new Participant(String.valueOf(set.get("recipientSetRole")), emails));
		}
		if (agreement.participants.isEmpty()) {
			error(resp, 400, "MISSING_REQUIRED_PARAM", "recipientSetInfos is required");
			return;
		}
		agreement.name = String.valueOf(info.get("name"));
		agreement.documents.addAll(documents);
		agreement.callbackInfo = (String) info.get("callbackInfo");
		Map<String, Object> externalId = (Map<String, Object>) info.get("externalId");
		agreement.externalId = externalId == null ? null : (String) externalId.get("id");
		agreement.ccs.addAll((List<String>) info.getOrDefault("ccs", List.of()));
		String apiUser = req.getHeader("x-api-user");
		agreement.sender = apiUser != null && apiUser.startsWith("email:") ? apiUser.substring(6)
				: System.getProperty("stubs.sign.email", "admin@localhost");
		agreement.event("CREATED", agreement.sender);
		Map<String, Object> options = (Map<String, Object>) body.get("options");
		boolean authoring = options != null && Boolean.TRUE.equals(options.get("authoringRequested"));
		if (!authoring && documents.isEmpty()) {
			error(resp, 400, "MISSING_REQUIRED_PARAM", "an agreement sent at once needs a document");
			return;
		}
		agreement.status = authoring ? "AUTHORING" : "OUT_FOR_SIGNATURE";
		String eventType = authoring ? null : agreement.requestNext();
		agreements.put(agreement.id, agreement);
		String page = base(req) + "/embed/public/authoringPage?agreementId=" + agreement.id;
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("agreementId", agreement.id);
		answer.put("embeddedCode", "<script type='text/javascript' language='JavaScript' src='" + page + "'></script>");
		answer.put("url", page);
		json(resp, 201, answer);
		resp.flushBuffer();
		if (eventType != null) {
			callback(agreement, eventType);
		}
	}

	static Map<String, Object> describe(Agreement agreement) {
		Map<String, Object> answer = new LinkedHashMap<>();
		synchronized (agreement) {
			answer.put("agreementId", agreement.id);
			answer.put("name", agreement.name);
			answer.put("status", agreement.status);
			answer.put("externalId", agreement.externalId == null ? null : Map.of("id", agreement.externalId));
			answer.put("events", new ArrayList<>(agreement.events));
		}
		return answer;
	}

	void signingUrls(HttpServletRequest req, HttpServletResponse resp, Agreement agreement) throws IOException {
		List<Map<String, Object>> urls = new ArrayList<>();
		synchronized (agreement) {
			if (!"OUT_FOR_SIGNATURE".equals(agreement.status)) {
				error(resp, 404, "AGREEMENT_NOT_SIGNABLE", "The agreement is not currently waiting for anyone to sign it");
				return;
			}
			for (String email : agreement.participants.get(agreement.current).emails) {
				urls.add(Map.of("email", email, "esignUrl",
						base(req) + "/public/esign?agreementId=" + enc(agreement.id) + "&email=" + enc(email)));
			}
		}
		json(resp, 200, Map.of("signingUrlSetInfos", List.of(Map.of("signingUrls", urls))));
	}

	/** The authoring page (recipients, CCs, the document, Send) or the esign page of one person. */
	void page(HttpServletRequest req, HttpServletResponse resp, Agreement agreement, boolean authoring) throws IOException {
		String email = req.getParameter("email");
		StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><title>").append(esc(agreement.name))
				.append("</title></head><body><h1>").append(esc(agreement.name)).append("</h1><p id=\"status\">")
				.append(esc(agreement.status)).append("</p><ol id=\"recipients\">");
		synchronized (agreement) {
			for (Participant participant : agreement.participants) {
				html.append("<li>").append(esc(participant.role)).append(": ").append(esc(String.join(", ", participant.emails))).append("</li>");
			}
			html.append("</ol><p id=\"sender\">Sender: ").append(esc(agreement.sender)).append("</p><p id=\"ccs\">CC: ").append(esc(String.join(", ", agreement.ccs))).append("</p>")
					.append("<ul id=\"documents\">");
			for (Document document : agreement.documents) {
				html.append("<li><a class=\"document\" href=\"").append(esc(base(req) + "/public/document?agreementId=" + agreement.id
						+ "&documentId=" + document.id)).append("\">").append(esc(document.name)).append("</a></li>");
			}
			html.append("</ul>");
			String action = base(req) + (authoring ? "/public/authoringPage?agreementId=" + enc(agreement.id)
					: "/public/esign?agreementId=" + enc(agreement.id) + "&email=" + enc(String.valueOf(email)));
			if (authoring && "AUTHORING".equals(agreement.status)) {
				html.append("<form method=\"post\" enctype=\"multipart/form-data\" action=\"").append(esc(action))
						.append("\"><input type=\"file\" name=\"File\" accept=\"application/pdf\"> <button name=\"action\" value=\"upload\">Add</button></form>")
						.append("<form method=\"post\" action=\"").append(esc(action)).append("\"><button name=\"action\" value=\"send\">Send</button></form>");
			} else if (authoring && "OUT_FOR_SIGNATURE".equals(agreement.status)) {
				// the service would e-mail them: their pages, to act for them
				for (String next : agreement.participants.get(agreement.current).emails) {
					html.append("<p>Waiting for <a class=\"esign\" href=\"").append(esc(base(req) + "/public/esign?agreementId="
							+ enc(agreement.id) + "&email=" + enc(next))).append("\">").append(esc(next)).append("</a></p>");
				}
			} else if (!authoring && "OUT_FOR_SIGNATURE".equals(agreement.status)
					&& agreement.participants.get(agreement.current).emails.contains(email)) {
				html.append("<form method=\"post\" action=\"").append(esc(action)).append("\">")
						.append("<button name=\"action\" value=\"sign\">")
						.append(agreement.participants.get(agreement.current).role.equals("APPROVER") ? "Approve" : "Sign")
						.append("</button> <button name=\"action\" value=\"decline\">Decline</button></form>");
			}
		}
		html.append("</body></html>");
		resp.setContentType("text/html;charset=utf-8");
		resp.getWriter().write(html.toString());
	}

	/** Send from the authoring page; sign or decline on the esign page. Each change calls back. */
	void act(HttpServletRequest req, HttpServletResponse resp, boolean authoring) throws IOException {
		Agreement agreement = agreements.get(String.valueOf(req.getParameter("agreementId")));
		String action = req.getParameter("action");
		String email = req.getParameter("email");
		String eventType;
		if (agreement == null) {
			resp.sendError(404);
			return;
		}
		synchronized (agreement) {
			if (authoring && "upload".equals(action) && "AUTHORING".equals(agreement.status)) {
				Part file;
				try {
					file = req.getPart("File");
				} catch (ServletException | IllegalStateException e) {
					file = null;
				}
				if (file == null || file.getSize() == 0) {
					resp.sendError(400, "choose a file to add");
					return;
				}
				try (InputStream ins = file.getInputStream()) {
					agreement.documents.add(new Document(file.getSubmittedFileName(), "application/pdf", ins.readAllBytes()));
				}
				eventType = null;
			} else if (authoring && "send".equals(action) && "AUTHORING".equals(agreement.status) && !agreement.documents.isEmpty()) {
				agreement.status = "OUT_FOR_SIGNATURE";
				eventType = agreement.requestNext();
			} else if (!authoring && "OUT_FOR_SIGNATURE".equals(agreement.status)
					&& agreement.participants.get(agreement.current).emails.contains(email)
					&& ("sign".equals(action) || "decline".equals(action))) {
				Participant participant = agreement.participants.get(agreement.current);
				if ("decline".equals(action)) {
					agreement.status = "ABORTED";
					agreement.event(eventType = "REJECTED", email);
				} else {
					agreement.event(participant.role.equals("APPROVER") ? "APPROVED" : "ESIGNED", email);
					if (++agreement.current < agreement.participants.size()) {
						eventType = agreement.requestNext();
					} else {
						agreement.status = "SIGNED";
						agreement.event(eventType = "SIGNED", email);
					}
				}
			} else {
				resp.sendError(409, "nothing to do for this agreement now");
				return;
			}
		}
		if (eventType != null) {
			callback(agreement, eventType);
		}
		page(req, resp, agreement, authoring);
	}

	/** The list of the agreement's documents, or the content of one. */
	static void documents(HttpServletResponse resp, Agreement agreement, String documentId) throws IOException {
		List<Map<String, Object>> list = new ArrayList<>();
		for (Document document : agreement.documents) {
			if (document.id.equals(documentId)) {
				resp.setContentType(document.mimeType);
				resp.getOutputStream().write(document.content);
				return;
			}
			list.add(Map.of("documentId", document.id, "name", document.name, "mimeType", document.mimeType));
		}
		if (documentId != null) {
			error(resp, 404, "INVALID_DOCUMENT_ID", "The document ID specified is invalid");
		} else {
			json(resp, 200, Map.of("documents", list));
		}
	}

	@Override
	protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Matcher m = AGREEMENT.matcher(path(req));
		if (!m.matches() || m.group(2) != null) {
			error(resp, 404, "NOT_FOUND", "no such resource: " + path(req));
		} else if (authorize(req, resp) != null) {
			if (agreements.remove(m.group(1)) == null) {
				error(resp, 404, "INVALID_AGREEMENT_ID", "The agreement ID specified is invalid");
			} else {
				resp.setStatus(204);
			}
		}
	}

	/** Calls the agreement's callback URL, as the service does after each change. */
	static void callback(Agreement agreement, String eventType) {
		if (agreement.callbackInfo == null) {
			return;
		}
		String url = agreement.callbackInfo + (agreement.callbackInfo.contains("?") ? "&" : "?") + "documentKey="
				+ enc(agreement.id) + "&status=" + enc(agreement.status) + "&eventType=" + enc(eventType);
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10_000);
			conn.setReadTimeout(60_000);
			int status = conn.getResponseCode();
			InputStream ins = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (ins != null) {
				ins.readAllBytes();
			}
			LOGGER.info("callback " + url + " answered " + status);
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "callback " + url + " failed", e);
		}
	}

	static String esc(Object value) {
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
}
