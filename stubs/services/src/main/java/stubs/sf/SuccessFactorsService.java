/*
 * Stand-in for SuccessFactors (see README, stubs/): the OData v2 calls the app makes, answered as
 * Atom XML, and upserts kept in memory; data from stubs/sf/data.json. Its page
 * /stubs/sf/hcm.cloud.sap stands in for the SuccessFactors screens: the job applications with the
 * link that sends an offer letter, the candidate's signing link, the status and the attachments.
 */
package stubs.sf;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@WebServlet("/sf/*")
public class SuccessFactorsService extends HttpServlet {
	private static final long serialVersionUID = 1L;
	static final Gson GSON = new Gson();
	static final String HOME = "/hcm.cloud.sap";
	/**
	 * A compound key such as (a=1,b=2) is taken whole as one key string, so it finds no row,
	 * unlike OData v2, which reads named key parts.
	 */
	static final Pattern ENTITY = Pattern.compile("/odata/v2/(\\w+)(?:\\('?([^')]*)'?\\))?");
	static final Pattern URI_KEY = Pattern.compile("(\\w+)\\('?([^')]*)'?\\)");

	Map<String, Object> data;

	@Override
	public void init() throws ServletException {
		try (InputStream ins = getClass().getResourceAsStream("/stubs/sf/data.json")) {
			data = GSON.fromJson(new InputStreamReader(ins, StandardCharsets.UTF_8),
					new TypeToken<Map<String, Object>>() { }.getType());
		} catch (IOException e) {
			throw new ServletException(e);
		}
	}

	@SuppressWarnings("unchecked")
	List<Map<String, Object>> rows(String name) {
		return (List<Map<String, Object>>) data.get(name);
	}

	Map<String, Object> find(String table, String keyName, String key) {
		for (Map<String, Object> row : rows(table)) {
			if (String.valueOf(row.get(keyName)).equals(key)) {
				return row;
			}
		}
		return null;
	}

	/** The table and key field behind an OData entity set. */
	static String[] table(String entity) {
		switch (entity) {
		case "JobApplication": return new String[] {"jobApplications", "applicationId"};
		case "Candidate": return new String[] {"candidates", "candidateId"};
		case "JobRequisition": return new String[] {"jobRequisitions", "jobReqId"};
		case "UserAccount": return new String[] {"userAccounts", "username"};
		case "JobApplicationStatusLabel": return new String[] {"statusLabels", "appStatusId"};
		case "OnboardingCandidateInfo": return new String[] {"onboardingCandidates", "userId"};
		case "Attachment": return new String[] {"attachments", "attachmentId"};
		default: return null;
		}
	}

	static String esc(Object value) {
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/** An Atom entry whose m:properties hold the scalar fields, plus the given inline links. */
	static String entry(String uri, Map<String, Object> row, String links) {
		StringBuilder props = new StringBuilder();
		for (Map.Entry<String, Object> field : row.entrySet()) {
			Object value = field.getValue();
			if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
				props.append("<d:").append(field.getKey()).append('>').append(value == null ? "" : esc(value))
						.append("</d:").append(field.getKey()).append('>');
			}
		}
		return "<entry><id>" + esc(uri) + "</id>" + links + "<content type=\"application/xml\"><m:properties>" + props
				+ "</m:properties></content></entry>";
	}

	static String inline(String title, String body) {
		return "<link rel=\"http://schemas.microsoft.com/ado/2007/08/dataservices/related/" + title + "\" title=\""
				+ title + "\" type=\"application/atom+xml;type=feed\"><m:inline>" + body + "</m:inline></link>";
	}

	static String feed(List<String> entries) {
		return "<feed>" + String.join("", entries) + "</feed>";
	}

	static void atom(HttpServletResponse resp, int status, String body) throws IOException {
		resp.setStatus(status);
		resp.setContentType("application/atom+xml;charset=utf-8");
		resp.getWriter().write("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + body.replaceFirst("<(entry|feed)>",
				"<$1 xmlns=\"http://www.w3.org/2005/Atom\" xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\""
				+ " xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\">"));
	}

	static void odataError(HttpServletResponse resp, int status, String message) throws IOException {
		resp.setStatus(status);
		resp.setContentType("application/xml;charset=utf-8");
		resp.getWriter().write("<?xml version=\"1.0\" encoding=\"utf-8\"?><error xmlns=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\">"
				+ "<code>COE_GENERAL_BAD_REQUEST</code><message lang=\"en-US\">" + esc(message) + "</message></error>");
	}

	/** Checks the destination's basic credentials; answers 401 when they are not the stand-in's. */
	@SuppressWarnings("unchecked")
	boolean authorized(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// Only the one Basic credential from data.json is accepted here, while SuccessFactors also
		// accepts OAuth bearer tokens, which get 401 from this stub.
		Map<String, Object> cred = (Map<String, Object>) data.get("credentials");
		String expected = "Basic " + Base64.getEncoder().encodeToString(
				(cred.get("user") + ":" + cred.get("password")).getBytes(StandardCharsets.UTF_8));
		if (expected.equals(req.getHeader("Authorization"))) {
			return true;
		}
		resp.setHeader("WWW-Authenticate", "Basic realm=\"SuccessFactors\"");
		odataError(resp, 401, "Unauthorized");
		return false;
	}

	static List<String> list(String param) {
		List<String> result = new ArrayList<>();
		if (param != null) {
			for (String item : param.split(",")) {
				if (!item.trim().isEmpty()) {
					result.add(item.trim());
				}
			}
		}
		return result;
	}

	/**
	 * Every answer here is Atom XML whatever $format or Accept asks for, unlike OData v2, which
	 * can also answer JSON; of the query options only $expand and $select are read.
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String path = req.getPathInfo() == null ? "/" : req.getPathInfo();
		if (path.equals(HOME)) {
			home(req, resp);
			return;
		}
		if (path.equals(HOME + "/attachment")) {
			attachment(req, resp);
			return;
		}
		Matcher m = ENTITY.matcher(path);
		if (!m.matches()) {
			odataError(resp, 404, "Resource not found for the segment '" + path + "'.");
			return;
		}
		if (!authorized(req, resp)) {
			return;
		}
		String entity = m.group(1);
		String key = m.group(2);
		List<String> expand = list(req.getParameter("$expand"));
		// A collection read returns every row in one feed: $filter, $top, $skip and $orderby are
		// ignored and nothing is paged, whereas an OData v2 service applies these options.
		if (key == null && table(entity) != null) {
			List<String> entries = new ArrayList<>();
			synchronized (this) {
				for (Map<String, Object> row : rows(table(entity)[0])) {
					entries.add(entry(entity + "(" + row.get(table(entity)[1]) + ")", row, ""));
				}
			}
			atom(resp, 200, feed(entries));
			return;
		}
		if (entity.equals("OfferLetter") && key != null) {
			for (Map<String, Object> app : rows("jobApplications")) {
				for (Map<String, Object> letter : letters(app)) {
					if (key.equals(letter.get("offerLetterId"))) {
						String links = "";
						if (expand.contains("offerLetterPDFmail")) {
							Map<String, Object> pdf = new LinkedHashMap<>();
							pdf.put("fileName", letter.get("pdf"));
							pdf.put("fileContent", Base64.getMimeEncoder().encodeToString(resource((String) letter.get("pdf"))));
							links = inline("offerLetterPDFmail", entry("Attachment(" + key + ")", pdf, ""));
						}
						atom(resp, 200, entry("OfferLetter(" + key + ")", letter, links));
						return;
					}
				}
			}
			odataError(resp, 404, "OfferLetter(" + key + ") not found");
			return;
		}
		String[] table = table(entity);
		Map<String, Object> row = table == null || key == null ? null : find(table[0], table[1], key);
		if (row == null) {
			odataError(resp, 404, entity + "(" + key + ") not found");
			return;
		}
		StringBuilder links = new StringBuilder();
		// Only two expansions are known here, offerLetter on JobApplication and a requisition's
		// operator names; any other navigation property gives 400, even where the real entity has
		// it.
		for (String nav : expand) {
			if (entity.equals("JobApplication") && nav.equals("offerLetter")) {
				List<String> entries = new ArrayList<>();
				for (Map<String, Object> letter : letters(row)) {
					entries.add(entry("OfferLetter(" + letter.get("offerLetterId") + ")", letter, ""));
				}
				links.append(inline(nav, feed(entries)));
			} else if (entity.equals("JobRequisition") && operators(row).containsKey(nav)) {
				Map<String, Object> operator = new LinkedHashMap<>();
				for (String select : list(req.getParameter("$select"))) {
					if (select.startsWith(nav + "/")) {
						String field = select.substring(nav.length() + 1);
						operator.put(field, operators(row).get(nav).get(field));
					}
				}
				links.append(inline(nav, feed(List.of(entry("User(" + nav + ")", operator, "")))));
			} else {
				odataError(resp, 400, "Invalid property names: " + nav);
				return;
			}
		}
		// $select is not applied to the entity itself, so all its scalar fields come back, unlike
		// OData v2, where $select limits the returned properties.
		atom(resp, 200, entry(entity + "(" + key + ")", row, links.toString()));
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> letters(Map<String, Object> app) {
		Object letters = app.get("offerLetters");
		return letters == null ? List.of() : (List<Map<String, Object>>) letters;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Map<String, Object>> operators(Map<String, Object> requisition) {
		return (Map<String, Map<String, Object>>) requisition.get("operators");
	}

	byte[] resource(String name) throws IOException {
		try (InputStream ins = getClass().getResourceAsStream("/stubs/sf/" + name)) {
			return ins.readAllBytes();
		}
	}

	/**
	 * The upsert of one entity: scalar fields are set, an object field (such as an attachment) is
	 * added to the entity's list of that name. A closed job application cannot be edited.
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String path = req.getPathInfo() == null ? "/" : req.getPathInfo();
		// Only the upsert function is served; a POST to an entity set, which creates an entity in
		// OData v2, gets 405 here.
		if (!path.equals("/odata/v2/upsert")) {
			odataError(resp, 405, "Method not allowed");
			return;
		}
		if (!authorized(req, resp)) {
			return;
		}
		Map<String, Object> body;
		try {
			body = GSON.fromJson(new InputStreamReader(req.getInputStream(), StandardCharsets.UTF_8),
					new TypeToken<Map<String, Object>>() { }.getType());
		} catch (RuntimeException e) {
			odataError(resp, 400, "Invalid JSON: " + e.getMessage());
			return;
		}
		Map<String, Object> meta = body == null ? null : (Map<String, Object>) body.get("__metadata");
		Matcher m = URI_KEY.matcher(meta == null ? "" : String.valueOf(meta.get("uri")));
		String uri = meta == null ? "" : String.valueOf(meta.get("uri"));
		String message;
		synchronized (this) {
			String[] table = m.matches() ? table(m.group(1)) : null;
			Map<String, Object> row = table == null ? null : find(table[0], table[1], m.group(2));
			if (uri.equals("Attachment")) {
				// a new attachment: its id is given by this service
				row = new LinkedHashMap<>();
				row.put("attachmentId", String.valueOf(7000 + rows("attachments").size() + 1));
				rows("attachments").add(row);
				uri = "Attachment/attachmentId=" + row.get("attachmentId");
			}
			if (row == null) {
				message = uri + " not found";
			} else if ("Closed".equals(row.get("status"))) {
				message = uri + " is closed and cannot be edited";
			} else {
				for (Map.Entry<String, Object> field : body.entrySet()) {
					if (field.getKey().equals("__metadata")) {
						continue;
					}
					if (field.getValue() instanceof Map) {
						((List<Object>) row.computeIfAbsent(field.getKey(), k -> new ArrayList<>())).add(field.getValue());
					} else {
						// Scalar values are stored as strings, so a number or boolean written by
						// an upsert is read back as text, unlike the real service, which keeps
						// each property's declared type.
						row.put(field.getKey(), field.getValue() == null ? null : String.valueOf(field.getValue()));
					}
				}
				message = null;
			}
		}
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("key", uri);
		result.put("status", message == null ? "OK" : "ERROR");
		result.put("editStatus", message == null ? "UPSERTED" : null);
		result.put("message", message);
		result.put("httpCode", message == null ? 200 : 500);
		atom(resp, 200, feed(List.of(entry("UpsertResult", result, ""))));
	}

	/** The SuccessFactors screens' stand-in: every job application and what the app wrote back. */
	@SuppressWarnings("unchecked")
	void home(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String appUrl = System.getProperty("stubs.sf.appUrl", "/PriroVio/PriroVio");
		StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><title>SuccessFactors</title></head><body>"
				+ "<h1>Job applications</h1><table border=\"1\"><tr><th>Application</th><th>Candidate</th><th>Status</th>"
				+ "<th>Offer letter to sign</th><th>Attachments</th><th></th></tr>");
		synchronized (this) {
			for (Map<String, Object> app : rows("jobApplications")) {
				String id = String.valueOf(app.get("applicationId"));
				Map<String, Object> candidate = find("candidates", "candidateId", String.valueOf(app.get("candidateId")));
				Map<String, Object> label = find("statusLabels", "appStatusId", String.valueOf(app.get("appStatusSetItemId")));
				Matcher link = Pattern.compile("\\[(.*)\\]\\[(.*)\\]").matcher(String.valueOf(candidate.get("cust_offerLetter")));
				html.append("<tr id=\"app-").append(esc(id)).append("\"><td>").append(esc(id)).append("</td><td>")
						.append(esc(candidate.get("firstName") + " " + candidate.get("lastName"))).append("</td><td class=\"status\">")
						.append(esc(label == null ? app.get("appStatusSetItemId") : label.get("statusLabel"))).append("</td><td>");
				if (link.matches() && !link.group(2).isEmpty()) {
					html.append("<a class=\"signing\" href=\"").append(esc(link.group(2))).append("\">").append(esc(link.group(1))).append("</a>");
				}
				html.append("</td><td>");
				Object attachments = app.get("priroVioAttachment");
				if (attachments != null) {
					int index = 0;
					for (Map<String, Object> attachment : (List<Map<String, Object>>) attachments) {
						html.append("<a class=\"attachment\" href=\"").append(esc(req.getContextPath() + req.getServletPath() + HOME
								+ "/attachment?application=" + id + "&index=" + index++)).append("\">")
								.append(esc(attachment.get("fileName"))).append("</a> ");
					}
				}
				html.append("</td><td><a href=\"").append(esc(appUrl + "?JobApplication=" + id))
						.append("\">Send offer letter for signature</a></td></tr>");
			}
		}
		html.append("</table><h1>Onboarding</h1><table border=\"1\"><tr><th>Employee</th><th>Name</th><th>Documents</th></tr>");
		synchronized (this) {
			for (Map<String, Object> employee : rows("onboardingCandidates")) {
				html.append("<tr id=\"emp-").append(esc(employee.get("userId"))).append("\"><td>").append(esc(employee.get("userId")))
						.append("</td><td>").append(esc(employee.get("firstName") + " " + employee.get("lastName"))).append("</td><td>");
				for (int index = 1; employee.get("cust_document" + index) != null; index++) {
					Map<String, Object> attachment = find("attachments", "attachmentId", String.valueOf(employee.get("cust_document" + index)));
					html.append("<a class=\"document\" href=\"").append(esc(req.getContextPath() + req.getServletPath() + HOME
							+ "/attachment?id=" + employee.get("cust_document" + index))).append("\">")
							.append(esc(attachment == null ? "?" : attachment.get("fileName"))).append("</a> ");
				}
				html.append("</td></tr>");
			}
		}
		html.append("</table></body></html>");
		resp.setContentType("text/html;charset=utf-8");
		resp.getWriter().write(html.toString());
	}

	@SuppressWarnings("unchecked")
	void attachment(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		if (req.getParameter("id") != null) {
			Map<String, Object> attachment = find("attachments", "attachmentId", req.getParameter("id"));
			if (attachment == null) {
				resp.sendError(404);
				return;
			}
			resp.setContentType("application/pdf");
			resp.getOutputStream().write(attachment.get("pdf") != null ? resource(String.valueOf(attachment.get("pdf")))
					: Base64.getMimeDecoder().decode(String.valueOf(attachment.get("fileContent"))));
			return;
		}
		Map<String, Object> app = find("jobApplications", "applicationId", String.valueOf(req.getParameter("application")));
		List<Map<String, Object>> attachments = app == null ? null : (List<Map<String, Object>>) app.get("priroVioAttachment");
		int index;
		try {
			index = Integer.parseInt(String.valueOf(req.getParameter("index")));
		} catch (NumberFormatException e) {
			index = -1;
		}
		if (attachments == null || index < 0 || index >= attachments.size()) {
			resp.sendError(404);
			return;
		}
		resp.setContentType("application/pdf");
		resp.getOutputStream().write(Base64.getMimeDecoder().decode(String.valueOf(attachments.get(index).get("fileContent"))));
	}
}
