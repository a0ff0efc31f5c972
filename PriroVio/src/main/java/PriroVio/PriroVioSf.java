/*
 * Connects two remote services over plain HttpURLConnection: SuccessFactors OData v2, reached
 * through a destination that initHttpDestination stores in httpDestination, and the Sign REST v5
 * and OAuth endpoints, whose base apiPoint is passed in on each call. OData reads ask for Atom XML
 * and walk its m:properties elements with a DOM parser that rejects DOCTYPE declarations, while
 * OData writes POST a JSON body to /upsert. Every request's status goes through checkStatus, which
 * turns 4xx and 5xx answers into a RuntimeException. Sign calls carry the token as Access-Token
 * and apiClientId as x-api-client-id. Several readers fill a CandidateJobOfferInfo that later
 * calls rely on: getEmail stores the job requisition, candidate, offer letter and creator ids that
 * other methods read.
 */
package PriroVio;

import com.adobe.sign.partner.context.Dependencies;
import com.adobe.sign.partner.servlet.ServletDependencies;
import com.google.gson.Gson;
import com.sap.cloud.sdk.cloudplatform.connectivity.DestinationAccessor;
import com.sap.cloud.sdk.cloudplatform.connectivity.Header;
import com.sap.cloud.sdk.cloudplatform.connectivity.HttpDestination;
import com.sap.cloud.sdk.cloudplatform.connectivity.exception.DestinationNotFoundException;
import com.sap.cloud.sdk.cloudplatform.security.BasicCredentials;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import io.vavr.control.Option;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.naming.NamingException;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Each instance holds one destination plus settings read at construction. No method is
 * synchronized, and a later initHttpDestination replaces httpDestination for every following call
 * on the same instance.
 */
public class PriroVioSf implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = LoggerFactory.getLogger(PriroVioSf.class);

    /**
     * Built from ADOBE_SIGN_DOMAIN split on ';', with each piece trimmed and empty pieces dropped.
     * For example "a.com; b.com;" becomes [a.com, b.com].
     */
    private final List<String> priroVioDomainWhiteList;
	/**
	 * Unlike the Sign list, these entries are neither trimmed nor filtered, and the list is
	 * fixed-size because it comes from Arrays.asList.
	 */
	private final List<String> sfDomainWhiteList;
	private final Gson gson;
	/**
	 * After construction it is read only by get_refresh_token, which derives the OAuth base URL
	 * from it.
	 */
	private final Properties properties;
	/**
	 * Every OData method dereferences this field, so it must be set before they are called.
	 */
	private HttpDestination httpDestination;
	/**
	 * Holds "vendor;version" from the manifest and is sent as x-api-client-id on every Sign
	 * request.
	 */
	private String apiClientId = null;
    

	/**
	 * The two domain lists and the client id are fixed at construction. httpDestination stays null
	 * until initHttpDestination runs.
	 */
	public PriroVioSf(ServletContext sc) {
		// Gson, Properties and Manifest all come from the dependencies registered on the servlet
		// context, so they must be registered before this constructor runs.
		final Dependencies deps = ServletDependencies.of(sc);
        gson = deps.get(Gson.class);
		properties = deps.get(Properties.class);
		this.apiClientId = addApiClientId(deps.get(Manifest.class));
		// Values are stored in the order they appear in the property. Blank entries such as those
		// left by ";;" never reach the list.
		priroVioDomainWhiteList = Arrays.stream(properties.getProperty("ADOBE_SIGN_DOMAIN", "").split(";"))
			.map(String::trim)
			.filter(url -> !url.isEmpty())
			.collect(Collectors.toList());
		
		final String validOauthDomains = properties.getProperty("OAUTH_REDIRECT_URI_DOMAIN", "");
		final String validSapSfDomains = properties.getProperty("SAP_SF_URL_DOMAIN", "");
		// Both properties are joined with ';' before splitting. With SAP_SF_URL_DOMAIN "a; b" and
		// OAUTH_REDIRECT_URI_DOMAIN "c", the list is ["a", " b", "c"], keeping the leading space.
		// With the SF value empty and the OAuth value "y", the joined text is ";y" and the list is
		// ["", "y"].
		sfDomainWhiteList = Arrays.asList(validSapSfDomains.concat(";").concat(validOauthDomains).split(";"));

	}

	/**
	 * Looks up and stores the destination. It must run before any method that calls
	 * httpDestination.getUri(), or that call throws NullPointerException. A missing destination is
	 * reported as a ServletException.
	 */
	public void initHttpDestination(String connection) throws NamingException, IOException, ServletException {
		LOGGER.debug("AdobeAcrobatSignSF : Get httpDestination");
		try {
			// Only DestinationNotFoundException is converted below. Any other exception from the
			// lookup or from asHttp propagates unchanged, and the field keeps its previous value.
			httpDestination = DestinationAccessor.getDestination(connection).asHttp();
		} catch (DestinationNotFoundException e) {
			final String message = "Destination " + connection + " not found.";
			LOGGER.error(message);
			throw new ServletException(message);
		}
		LOGGER.info("AdobeAcrobatSignSF : Successfully retrieved httpDestination {} ", connection);
	}


	/**
	 * Reads the job application with its offer letters expanded and copies candidateId, jobReqId
	 * and contactEmail into candidateJobOffer. Of the entries that carry an offer letter id, it
	 * keeps the id and creator of the one whose createDate sorts highest. The application id is
	 * inserted into the key without quotes.
	 */
	public void getEmail(CandidateJobOfferInfo candidateJobOffer)
			throws IOException, ParserConfigurationException, SAXException {
		String urlMetadata = httpDestination.getUri() + "/odata/v2/JobApplication(" + candidateJobOffer.getJobApplicationId() + ")?$expand=offerLetter";
		LOGGER.info("AdobeAcrobatSignSF : Candidate Details will be retrieved by calling {}", urlMetadata);

		URL url = new URL(urlMetadata);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("GET");
		// Headers must be added before connect(), because HttpURLConnection refuses request
		// properties once the connection is open.
		injectAuthenticationHeaders(connection);
		connection.setRequestProperty("Accept", "application/atom+xml");
		connection.connect();
		// On a 4xx or 5xx answer this throws, and the method ends without changing
		// candidateJobOffer.
		checkStatus(connection);

		final InputStream stream = connection.getInputStream();
		final DocumentBuilderFactory dbFactory = getDocumentBuilderFactoryInstance();
		DocumentBuilder docBuilder = dbFactory.newDocumentBuilder();

		Document doc = docBuilder.parse(stream);

		doc.getDocumentElement().normalize();
		// getElementsByTagName searches at any depth, so the application's own properties and any
		// nested entries of the expansion are all visited in document order.
		NodeList nodeList = doc.getElementsByTagName("m:properties");
		List<Element> elementList = new ArrayList<>();

		for (int temp = 0; temp < nodeList.getLength(); temp++) {

			Node node = nodeList.item(temp);

			if (node.getNodeType() == Node.ELEMENT_NODE) {

				Element element = (Element) node;
				// An element counts as an offer letter entry when a d:offerLetterId appears
				// anywhere beneath it.
				NodeList offerLetterIdNodeList = element.getElementsByTagName("d:offerLetterId");
				if(offerLetterIdNodeList.getLength() > 0) {
					elementList.add(element);
				}
				
				//Find the candidate details
				NodeList candidateIdNodeList = element.getElementsByTagName("d:candidateId");
				NodeList jobReqIdNodeList = element.getElementsByTagName("d:jobReqId");
				NodeList contactEmailNodeList = element.getElementsByTagName("d:contactEmail");
				// The check passes if any one of the three fields exists, but all three are then
				// read. If candidateId exists and jobReqId does not, candidateId is set, the
				// item(0) lookup for jobReqId throws, and jobReqId and contactEmail keep their
				// earlier values. A later matching element overwrites values set by an earlier
				// one.
				if (candidateIdNodeList.getLength() > 0 || jobReqIdNodeList.getLength() > 0 || contactEmailNodeList.getLength() > 0) {
					LOGGER.info("Found candidateId or jobReqId or contactEmail");
					try {
						candidateJobOffer.setCandidateId(element.getElementsByTagName("d:candidateId").item(0).getTextContent());
						candidateJobOffer.setJobReqId(element.getElementsByTagName("d:jobReqId").item(0).getTextContent());
						candidateJobOffer.setContactEmail(element.getElementsByTagName("d:contactEmail").item(0).getTextContent());
					} catch (Exception e) {
						LOGGER.warn("AdobeAcrobatSignSF : Failed to retrieve candidateId or jobReqId or contactEmail from OData Api response : ", e);
					}
				}
				
				
				
			}
		}
		
		LOGGER.info("Number of Elements with OfferLetterId : {}", elementList.size());
		if(!elementList.isEmpty()) {
			try {
				if(elementList.size() > 1) {
					// createDate values are compared as plain strings in descending order, so the
					// entry whose text is greatest comes first. A missing createDate throws inside
					// the comparator, the catch below logs it, and offerLetterId stays unset.
					elementList.sort((o1,o2) -> {
						String createDate1 = o1.getElementsByTagName("d:createDate").item(0).getTextContent();
						String createDate2 = o2.getElementsByTagName("d:createDate").item(0).getTextContent();
						return createDate2.compareTo(createDate1);
					});
				}
				// Element 0 is the top of the descending sort. With a single entry it is simply
				// that entry.
				String offerLetterId = elementList.get(0).getElementsByTagName("d:offerLetterId").item(0).getTextContent();
				LOGGER.info("Latest Offer Letter Id : " + offerLetterId);
				candidateJobOffer.setOfferLetterId(offerLetterId);
				// The creator id stored here is the key that getEmailOfPersonGeneratedOfferLetter
				// later looks up.
				String offerLetterCreatedBy = elementList.get(0).getElementsByTagName("d:createdBy").item(0).getTextContent();
				candidateJobOffer.setOfferCreatedBy(offerLetterCreatedBy);
		    } catch (Exception e) {
		    	LOGGER.warn("AdobeAcrobatSignSF : Failed to retrieve offerLetterId from OData Api response: ", e);
			}
		}

		// Only reached when nothing above threw.
		connection.disconnect();
	}

	/**
	 * Reads the requisition's operator navigations and fills operatorInfoMap with title to {email,
	 * firstName, lastName}. It needs candidateJobOffer.getJobReqId() to have been set, as getEmail
	 * does.
	 */
	public void getJobRequisitionOperatorsInfo(final CandidateJobOfferInfo candidateJobOffer,
			final List<String> operatorList, final Map<String, String[]> operatorInfoMap)
			throws IOException, ParserConfigurationException, SAXException {

		// For operatorList ["hiringManager", "recruiter"] this gives
		// "$expand=hiringManager,recruiter". An empty list gives "$expand=".
		final String expandQuery = String.format("$expand=%s", operatorList.stream().collect(Collectors.joining(",")));

		// This local list shadows the properties field inside the method.
		final List<String> properties = Arrays.asList("email", "firstName", "lastName");
		// Every operator is paired with each of the three properties. The two-operator example
		// gives
		// "hiringManager/email,hiringManager/firstName,hiringManager/lastName,recruiter/email,…".
		final String select = operatorList.stream()
				.flatMap(entity -> properties.stream().map(property -> String.format("%s/%s", entity, property)))
				.collect(Collectors.joining(","));

		final String selectQuery = String.format("&$select=%s", select);

		final String urlMetadata = httpDestination.getUri() + "/odata/v2/JobRequisition("
				+ candidateJobOffer.getJobReqId() + ")?" + expandQuery + selectQuery;
		LOGGER.info("AdobeAcrobatSignSF : JobRequisition Operators Info will be retrieved by calling {}", urlMetadata);

		final URL url = new URL(urlMetadata);
		final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("GET");
		injectAuthenticationHeaders(connection);
		connection.setRequestProperty("Accept", "application/atom+xml");
		connection.connect();
		checkStatus(connection);

		final InputStream stream = connection.getInputStream();
		final DocumentBuilderFactory dbFactory = getDocumentBuilderFactoryInstance();
		DocumentBuilder docBuilder = dbFactory.newDocumentBuilder();

		Document doc = docBuilder.parse(stream);

		doc.getDocumentElement().normalize();
		// Only link elements that contain an m:inline child are used, because those carry the
		// expanded operator's data. Other links are skipped.
		NodeList linkList = doc.getElementsByTagName("link");

		for (int i = 0; i < linkList.getLength(); i++) {
			Node node = linkList.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) node;
				NodeList inlineList = element.getElementsByTagName("m:inline");
				if (inlineList.getLength() > 0) {
					try {
						final String title = element.getAttribute("title");
						final String email = element.getElementsByTagName("d:email").item(0).getTextContent();
						final String firstName = element.getElementsByTagName("d:firstName").item(0).getTextContent();
						final String lastName = element.getElementsByTagName("d:lastName").item(0).getTextContent();
						// The key is the link's title attribute. A second link with the same title
						// overwrites the first, and a link without one stores under "" because
						// getAttribute returns an empty string.
						operatorInfoMap.put(title, new String[] { email, firstName, lastName });
					} catch (Exception e) {
						LOGGER.error(
								"AdobeAcrobatSignSF : Error while retrieving email/firstName/lastName for inline operator.");
					}
				}
			}
		}
		connection.disconnect();
	}

	/**
	 * Returns the JAX-RS enum for the code so callers can test for 200. For a 404 it throws with
	 * the message "Http Connection failed with status 404 Not Found" after logging the error body.
	 */
	private Response.Status checkStatus(final HttpURLConnection connection) throws IOException {
		final int code = connection.getResponseCode();
		// fromStatusCode returns null for codes that have no enum constant. Callers that call
		// getStatusCode() on the result depend on the code being one of the listed ones.
		Response.Status httpStatusCode = Response.Status.fromStatusCode(code);
		// Only 400 to 599 inclusive are treated as failures. 1xx and 3xx codes pass through and
		// are returned like a success.
		if (400 <= code && code <= 599) {
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
			String responseBody = in.lines().collect(Collectors.joining());
			in.close();
			LOGGER.error("AdobeAcrobatSignSF : Error occurred while calling API {} : response {} ", connection.getURL(),
					responseBody);
			throw new RuntimeException(
					"Http Connection failed with status " + code + " " + httpStatusCode);
		}
		return httpStatusCode;
	}

	/**
	 * Fetches the offer letter with its PDF mail expanded and returns the decoded d:fileContent of
	 * the first m:properties that has one. It needs the offer letter id that getEmail stores.
	 */
	public byte[] getPdf(CandidateJobOfferInfo candidateJobOffer)
			throws IOException, ParserConfigurationException, SAXException {

		String urlMetadata = httpDestination.getUri() + "/odata/v2/OfferLetter(" + candidateJobOffer.getOfferLetterId() + 
					")?$expand=offerLetterPDFmail";
		LOGGER.info("AdobeAcrobatSignSF : OfferLetter PDF document will be retrieved by calling {}", urlMetadata);
		URL url = new URL(urlMetadata);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("GET");
		injectAuthenticationHeaders(connection);
		connection.setRequestProperty("Accept", "application/atom+xml");
		connection.connect();
		checkStatus(connection);

		final InputStream stream = connection.getInputStream();
		final DocumentBuilderFactory dbFactory = getDocumentBuilderFactoryInstance();
		DocumentBuilder docBuilder = dbFactory.newDocumentBuilder();

		Document doc = docBuilder.parse(stream);

		doc.getDocumentElement().normalize();
		NodeList nodeList = doc.getElementsByTagName("m:properties");
		String pdf = null;
		// Starts as an empty array, so when no element yields content the caller gets zero bytes
		// rather than null.
		byte[] bytes = new byte[0];

		for (int temp = 0; temp < nodeList.getLength(); temp++) {

			Node node = nodeList.item(temp);

			if (node.getNodeType() == Node.ELEMENT_NODE) {
				// A properties element without d:fileContent, or with text that fails to decode,
				// is logged and the search moves on to the next element.
				try {
					Element element = (Element) node;
					pdf = element.getElementsByTagName("d:fileContent").item(0).getTextContent();
					// The MIME decoder ignores characters outside the Base64 alphabet, such as the
					// line breaks often found in long encoded fields.
					bytes = Base64.getMimeDecoder().decode(pdf);
					connection.disconnect();
					return bytes.clone();
				} catch (Exception e) {
					LOGGER.warn("AdobeAcrobatSignSF : Failed to retrieve the fileContent from OData Api response : ",
							e);
				}
			}
		}
		connection.disconnect();
		return bytes.clone();
	}

	/**
	 * Exchanges a refresh token for a new access token through the refresh_token grant and returns
	 * only access_token. The result is null when that key is absent from the JSON.
	 */
	public String getToken(String refreshToken, String clientId, String clientSecret, String apiPoint)
			throws IOException, ParserConfigurationException, SAXException, Exception {
		String REFRESH_URL = apiPoint + "/oauth/v2/refresh";
		LOGGER.info("AdobeAcrobatSignSF : Acrobat Sign token will be refreshed by calling {}", REFRESH_URL);
		// Each value goes through CommonUtils.encodeUri before being joined into the form body.
		String urlParam = "grant_type=refresh_token&refresh_token=" + CommonUtils.encodeUri(refreshToken) + "&client_id="
				+ CommonUtils.encodeUri(clientId) + "&client_secret=" + CommonUtils.encodeUri(clientSecret);
		URL url = new URL(REFRESH_URL);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// Output must be enabled before connect() so the form body can be written afterwards.
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		connection.setRequestProperty("x-api-client-id", this.apiClientId);
		connection.connect();

		try (OutputStream ous = connection.getOutputStream()) {
			ous.write(urlParam.getBytes("UTF-8"));
		}
		// The body has to be written first, because asking for the response code sends the
		// request. Checking earlier would send a POST with no parameters.
		checkStatus(connection);
		String output;
		try (InputStream ins = connection.getInputStream()) {
			output = IOUtils.toString(ins, StandardCharsets.UTF_8);
		}
		// Gson parses into a raw Map. The token is cast to String, so a non-string access_token
		// would throw ClassCastException.
		Map obj = gson.fromJson(output, Map.class);
		String token = (String) obj.get("access_token");

		connection.disconnect();
		return token;
	}

	/**
	 * Returns the id inside the agreement's externalId object. If the JSON has no externalId,
	 * externalObj is null and the lookup of "id" throws NullPointerException.
	 */
	public String getExternalId(String apiPoint, String tokenKey, String agreementId) throws IOException {

		String urlMetadata = apiPoint + "/api/rest/v5/agreements/" + agreementId;
		LOGGER.info("AdobeAcrobatSignSF : Acrobat Sign Agreement will be retrieved by calling {}", urlMetadata);
		URL url = new URL(urlMetadata);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestProperty("Access-Token", tokenKey);
		connection.setRequestMethod("GET");
		connection.setRequestProperty("Content-Type", "application/json");
		connection.setRequestProperty("x-api-client-id", this.apiClientId);
		connection.connect();
		checkStatus(connection);
		String output;
		try (InputStream ins = connection.getInputStream()) {
			output = IOUtils.toString(ins, StandardCharsets.UTF_8);
		}
		Map obj = gson.fromJson(output, Map.class);
		Map externalObj = (Map) obj.get("externalId");
		String externalId = (String) externalObj.get("id");
		return externalId;
	}




	/**
	 * Sets the application's appStatusSetItemId through an upsert and returns the response body.
	 * The body is returned only when the status is exactly 200; any other passing status yields
	 * "".
	 */
	public String set_sf_application(String appSetStatus, CandidateJobOfferInfo candidateJobOffer)
			throws IOException {
		String urlMetadata = httpDestination.getUri() + "/odata/v2/upsert";
		LOGGER.info("AdobeAcrobatSignSF : OfferLetter status will be updated by calling {}", urlMetadata);
		URL url = new URL(urlMetadata);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("POST");
		injectAuthenticationHeaders(connection);
		connection.setRequestProperty("Content-Type", "application/json");
		connection.setDoOutput(true);
		connection.setDoInput(true);

		// Map.of rejects null values, so a null candidate id, job requisition id or appSetStatus
		// throws NullPointerException before anything is sent. getEmail is what normally fills the
		// first two.
		final Object parent = Map.of(
			"__metadata", Map.of(
				"type", "SFOData.JobApplication",
				"uri", "JobApplication(" + candidateJobOffer.getJobApplicationId() + ")"),
			"candidateId", candidateJobOffer.getCandidateId(),
			"jobReqId", candidateJobOffer.getJobReqId(),
			"appStatusSetItemId", appSetStatus);

		OutputStream os = connection.getOutputStream();
		// Closing the writer also closes the request body stream, so the JSON is complete before
		// checkStatus sends the request.
		try (Writer writer = new BufferedWriter(new OutputStreamWriter(os))) {
			writer.write(gson.toJson(parent));
		}
		os.flush();
		os.close();
		StringBuilder sb = new StringBuilder();
		final Response.Status status = checkStatus(connection);

		if (status.getStatusCode() == 200) {
			try (BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"))) {

				String line = null;
				while ((line = br.readLine()) != null) {
					sb.append(line + "\n");
				}
			}
		}
		connection.disconnect();
		return sb.toString();
	}

	/**
	 * Scans every application status label and returns the appStatusId of a label that equals one
	 * of the given names, ignoring case. When several labels match, the last one in document order
	 * wins. An empty list or no match yields null.
	 */
	public String get_appStatus(List<String> status)
			throws IOException, ParserConfigurationException, SAXException {
		String urlMetadata = httpDestination.getUri() + "/odata/v2/JobApplicationStatusLabel";
		LOGGER.info("AdobeAcrobatSignSF : Status of Offer Accepted will be retrieved by calling {}", urlMetadata);
		URL url = new URL(urlMetadata);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("GET");
		injectAuthenticationHeaders(connection);
		connection.setRequestProperty("Accept", "application/atom+xml");
		connection.connect();
		checkStatus(connection);

		final InputStream stream = connection.getInputStream();
		final DocumentBuilderFactory dbFactory = getDocumentBuilderFactoryInstance();
		DocumentBuilder docBuilder = dbFactory.newDocumentBuilder();

		Document doc = docBuilder.parse(stream);

		doc.getDocumentElement().normalize();
		NodeList nodeList = doc.getElementsByTagName("m:properties");
		String appStatus = null;
		for (int temp = 0; temp < nodeList.getLength(); temp++) {

			Node node = nodeList.item(temp);

			if (node.getNodeType() == Node.ELEMENT_NODE) {

				Element element = (Element) node;

				try {
					String label = element.getElementsByTagName("d:statusLabel").item(0).getTextContent();
					// Java requires label to be effectively final to use it in the lambda, which
					// is why it is a fresh local in each pass.
					if (status.stream().anyMatch(s -> label.equalsIgnoreCase(s)))
						appStatus = element.getElementsByTagName("d:appStatusId").item(0).getTextContent();

				} catch (Exception e) {
					LOGGER.warn("AdobeAcrobatSignSF : Failed to retrieve the statusLabel from OData Api response ", e);
				}
			}
		}
		connection.disconnect();
		return appStatus;
	}

	/**
	 * Returns the current appStatusSetItemId of the application, the same field that
	 * set_sf_application writes. If several properties elements carry it, the last one read wins.
	 * It returns null when none does.
	 */
	public String get_CurrappStatus(CandidateJobOfferInfo candidateJobOffer)
			throws IOException, ParserConfigurationException, SAXException {
		String urlMetadata = httpDestination.getUri() + "/odata/v2/JobApplication("
				+ candidateJobOffer.getJobApplicationId() + ")";
		LOGGER.info("AdobeAcrobatSignSF : Current Offer letter status will be retrieved by calling {}", urlMetadata);
		URL url = new URL(urlMetadata);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("GET");
		injectAuthenticationHeaders(connection);
		connection.setRequestProperty("Accept", "application/atom+xml");
		connection.connect();
		checkStatus(connection);

		final InputStream stream = connection.getInputStream();
		final DocumentBuilderFactory dbFactory = getDocumentBuilderFactoryInstance();
		DocumentBuilder docBuilder = dbFactory.newDocumentBuilder();

		Document doc = docBuilder.parse(stream);

		doc.getDocumentElement().normalize();
		NodeList nodeList = doc.getElementsByTagName("m:properties");
		String appStatus = null;

		for (int temp = 0; temp < nodeList.getLength(); temp++) {

			Node node = nodeList.item(temp);
			if (node.getNodeType() == Node.ELEMENT_NODE) {

				Element element = (Element) node;
				try {
					appStatus = element.getElementsByTagName("d:appStatusSetItemId").item(0).getTextContent();

				} catch (Exception e) {
					LOGGER.warn("AdobeAcrobatSignSF : Failed to retrieve the appStatusSetItemId from OData Api response ", e);
				}
			}
		}
		connection.disconnect();
		return appStatus;
	}

	/**
	 * Returns the firstName of the user that owns the token, from users/me. The result is null if
	 * the field is missing.
	 */
	public String getApiUser(String token, String apiPoint)
			throws IOException, ParserConfigurationException, SAXException, Exception {
		String urlMetadata = apiPoint + "/api/rest/v5/users/me";
		LOGGER.info("AdobeAcrobatSignSF : Calling {}", urlMetadata);
		URL url = new URL(urlMetadata);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("GET");
		connection.setRequestProperty("Access-Token", token);
		connection.setRequestProperty("x-api-client-id", this.apiClientId);
		connection.connect();
		checkStatus(connection);
		String output;
		try (InputStream ins = connection.getInputStream()) {
			output = IOUtils.toString(ins, StandardCharsets.UTF_8);
		}
		Map obj = gson.fromJson(output, Map.class);

		String user = (String) obj.get("firstName");
		connection.disconnect();
		return user;
	}

	/**
	 * Uses the token endpoint under the OAuth base setting, not an apiPoint as getToken does. The
	 * whole parsed JSON map is returned, so callers pick the fields they need.
	 */
	public Map get_refresh_token(String authCode, String clientId, String clientSecret, String redirectUri)
			throws IOException {
		// The base URL is derived from the properties by CommonUtils.oauthBase, so the apiPoint
		// argument used by the other Sign calls plays no part here.
		String TOKEN_URL = CommonUtils.oauthBase(properties) + "/oauth/v2/token";
		LOGGER.info("AdobeAcrobatSignSF : Acrobat Sign token will be retrieved by calling {}", TOKEN_URL);
		// Authorization-code grant. Each value goes through CommonUtils.encodeUri, and redirectUri
		// is sent along with the code.
		String url_param = "grant_type=authorization_code&code=" + CommonUtils.encodeUri(authCode) + "&client_id=" + CommonUtils.encodeUri(clientId)
				+ "&client_secret=" + CommonUtils.encodeUri(clientSecret) 
				+ "&redirect_uri=" + CommonUtils.encodeUri(redirectUri);
		URL url = new URL(TOKEN_URL);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		connection.setRequestProperty("x-api-client-id", this.apiClientId);
		connection.connect();
		// As in getToken, the body is written before checkStatus, because reading the status sends
		// the request.
		try (OutputStream ous = connection.getOutputStream()) {
			ous.write(url_param.getBytes("UTF-8"));
		}
		checkStatus(connection);
		String output;
		try (InputStream ins = connection.getInputStream()) {
			output = IOUtils.toString(ins, StandardCharsets.UTF_8);
		}
		Map obj = gson.fromJson(output, Map.class);
		connection.disconnect();
		return obj;
	}

	/**
	 * Downloads the agreement's combined document as raw bytes without parsing them. A failing
	 * status throws from checkStatus before any bytes are read.
	 */
	public byte[] get_pdf(String apiPoint, String tokenKey, String agreementId) throws IOException {

		String urlMetadata = apiPoint + "/api/rest/v5/agreements/" + agreementId + "/combinedDocument";
		LOGGER.info("AdobeAcrobatSignSF : Acrobat Sign document will be retrieved by calling {}", urlMetadata);
		URL url = new URL(urlMetadata);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("GET");
		connection.setRequestProperty("Access-Token", tokenKey);
		connection.setRequestProperty("x-api-client-id", this.apiClientId);
		connection.connect();
		checkStatus(connection);
		byte[] pdf;
		try (InputStream ins = connection.getInputStream()) {
			pdf = IOUtils.toByteArray(ins);
		}
		connection.disconnect();
		return pdf;
	}

	/**
	 * Upserts the given file content as an attachment on the job application and returns the
	 * response body when the status is exactly 200. The attachment's userId is derived from the
	 * destination's basic-auth user name.
	 */
	public String upload_sf_pdf(String pdf, String fileName, CandidateJobOfferInfo candidateJobOffer)
			throws IOException {
		String urlMetadata = httpDestination.getUri() + "/odata/v2/upsert";
		LOGGER.info("AdobeAcrobatSignSF : Upload Signed Document in SuccessFactor by calling {}", urlMetadata);
		URL url = new URL(urlMetadata);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("POST");
		injectAuthenticationHeaders(connection);
		connection.setRequestProperty("Content-Type", "application/json");
		connection.setDoOutput(true);
		connection.setDoInput(true);

		// The fallback survives only when split returns no parts, which happens only for a user
		// name made up entirely of '@' characters.
		String sfApiUser = "ExtensionServiceUser";
		// Safely retrieve and use basic credentials from the destination
		final Option<BasicCredentials> basicCredentials = httpDestination.getBasicCredentials();
		// getBasicCredentials returns a vavr Option. Calling get() on an empty Option would throw,
		// so emptiness is checked first and reported as IllegalStateException.
		if (basicCredentials.isEmpty()) {
			LOGGER.error("Basic credentials are missing for the HTTP destination.");
			throw new IllegalStateException("Basic credentials are required but not found.");
		}

		final String destConfUser = basicCredentials.get().getUsername();
		LOGGER.debug("Username successfully retrieved and set to destConfUser");
		// "user@tenant" gives "user". An empty user name splits to [""], so userId becomes "".
		final String[] strArr = destConfUser.split("@");
		if (strArr.length > 0) {
			sfApiUser = strArr[0];
		}

		// The nested Map.of throws NullPointerException if pdf or fileName is null, before any
		// request body is written.
		final Object parent = Map.of("__metadata", Map.of("type", "SFOData.JobApplication",
			"uri", "JobApplication(" + candidateJobOffer.getJobApplicationId() + ")"),
			"priroVioAttachment", Map.of(
				"description", "Offer Letter", 
				"fileContent", pdf, 
				"fileName", fileName, 
				"documentCategory", "OFFER_ATTACHMENT", 
				"module", "RECRUITING", 
				"documentEntityType", "OFFER_LETTER", 
				"userId", sfApiUser));
		OutputStream os = connection.getOutputStream();
		try (Writer writer = new BufferedWriter(new OutputStreamWriter(os))) {
			writer.write(gson.toJson(parent));
		}
		os.flush();
		os.close();
		StringBuilder sb = new StringBuilder();
		final Response.Status status = checkStatus(connection);
		if (status.getStatusCode() == 200) {
			try (BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"))) {
				String line = null;
				while ((line = br.readLine()) != null) {
					sb.append(line + "\n");
				}
			}
		}
		connection.disconnect();
		return sb.toString();
	}

	/**
	 * Returns the signing URL for candidateEmail, or "" when the status check fails, the answer
	 * has no signingUrlSetInfos, or no entry matches. Unlike the other Sign calls, a failing
	 * status is logged and swallowed here instead of being thrown.
	 */
	public String get_candidate_signing_url(String apiPoint, String tokenKey, String agreement,
			String candidateEmail) throws IOException {
		String urlMetadata = apiPoint + "/api/rest/v5/agreements/" + agreement + "/signingUrls";
		LOGGER.info("AdobeAcrobatSignSF : Signing URL will be retrieved by calling {}", urlMetadata);
		URL url = new URL(urlMetadata);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("GET");
		connection.setRequestProperty("Access-Token", tokenKey);
		connection.setRequestProperty("x-api-client-id", this.apiClientId);
		connection.connect();
		try {
			checkStatus(connection);
		} catch (RuntimeException e) {
			LOGGER.error("AdobeAcrobatSignSF : Failed to retrieve the signing Url: ", e);
			return "";
		}
		String output;
		try (InputStream ins = connection.getInputStream()) {
			output = IOUtils.toString(ins, StandardCharsets.UTF_8);
		}
		Map obj = gson.fromJson(output, Map.class);
		Optional<String> esignUrl = Optional.empty();
		List<Map<String, Object>> signingUrlSetInfos = (List<Map<String, Object>>) obj.get("signingUrlSetInfos");
		if (signingUrlSetInfos != null) {
			// Each set's signingUrls are flattened into one stream, and a set without that list
			// contributes nothing. The first entry whose email equals candidateEmail, ignoring
			// case, wins. A null candidateEmail throws as soon as an entry reaches the filter.
			esignUrl = signingUrlSetInfos
				.stream()
				.flatMap(setInfo -> {
					List<Map<String, Object>> signingUrls = (List<Map<String, Object>>) setInfo.get("signingUrls");
					return (signingUrls != null) ? signingUrls.stream() : Stream.empty();
				})
				.filter(signingUrl -> candidateEmail.equalsIgnoreCase((String) signingUrl.get("email")))
				.map(signingUrl -> (String) signingUrl.get("esignUrl"))
				.findFirst();
		}
		connection.disconnect();
		return esignUrl.isPresent() ? esignUrl.get() : "";
	}

	/**
	 * Returns a map with two keys: agreementStatus, and rejectedEventUseremail, the acting user of
	 * the first REJECTED event or null when there is none.
	 */
	public Map get_agreement_detail(String apiPoint, String tokenKey, String agreement) throws IOException {
		String urlMetadata = apiPoint + "/api/rest/v5/agreements/" + agreement;
		LOGGER.info("AdobeAcrobatSignSF : Acrobat Sign Agreement status will be fetched by calling {}", urlMetadata);
		URL url = new URL(urlMetadata);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("GET");
		connection.setRequestProperty("Access-Token", tokenKey);
		connection.setRequestProperty("x-api-client-id", this.apiClientId);
		connection.connect();
		checkStatus(connection);
		String output;
		try (InputStream ins = connection.getInputStream()) {
			output = IOUtils.toString(ins, StandardCharsets.UTF_8);
		}
		Map obj = gson.fromJson(output, Map.class);
		String agreementStatus = (String) obj.get("status");
		List<Map<String, Object>> events = (List<Map<String, Object>>) obj.get("events");
		// check if a document has rejected
		String emailOfUserRejectedAgreement = null;
		// The label is on the if block, so the break leaves both the loop and the if at the first
		// REJECTED event in list order.
		findRejectedEvent:
		if (CollectionUtils.isNotEmpty(events)) {
			for (Map<String, Object> event : events) {
				final String eventType = (String) event.get("type");
				if ("REJECTED".equalsIgnoreCase(eventType)) {
					emailOfUserRejectedAgreement = (String) event.get("actingUserEmail");
					break findRejectedEvent;
				}
			}
		}

		Map<String, String> agreementMap = new HashMap<>();
		agreementMap.put("agreementStatus", agreementStatus);
		agreementMap.put("rejectedEventUseremail", emailOfUserRejectedAgreement);
		connection.disconnect();
		return agreementMap;
	}

	/**
	 * Writes the signing link into the candidate's cust_offerLetter field as "[Sign Here][U]" for
	 * a URL U, or "[][]" for an empty string. The "" that get_candidate_signing_url returns on
	 * failure or no match therefore writes "[][]". A null signingUrl throws at equals.
	 */
	public String update_signing_url(String signingUrl, CandidateJobOfferInfo candidateJobOffer)
			throws IOException {
		String urlMetadata = httpDestination.getUri() + "/odata/v2/upsert";
		LOGGER.info("AdobeAcrobatSignSF : Update Signing URL in SuccessFactor by calling {}", urlMetadata);
		URL url = new URL(urlMetadata);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("POST");
		injectAuthenticationHeaders(connection);
		connection.setRequestProperty("Content-Type", "application/json");
		connection.setDoOutput(true);
		connection.setDoInput(true);

		// The candidate key comes from candidateJobOffer.getCandidateId(), which getEmail sets, so
		// getEmail must run first.
		final Object parent = Map.of(
			"__metadata", Map.of("type", "SFOData.Candidate",
				"uri", "Candidate(" + candidateJobOffer.getCandidateId() + ")"),
				"cust_offerLetter", signingUrl.equals("") ? "[][]" : "[Sign Here][" + signingUrl + "]");
		OutputStream os = connection.getOutputStream();
		try (Writer writer = new BufferedWriter(new OutputStreamWriter(os))) {
			writer.write(gson.toJson(parent));
		}
		os.flush();
		os.close();
		StringBuilder sb = new StringBuilder();
		final Response.Status status = checkStatus(connection);
		if (status.getStatusCode() == 200) {
			try (BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"))) {
				String line = null;
				while ((line = br.readLine()) != null) {
					sb.append(line + "\n");
				}
			}
			LOGGER.info("AdobeAcrobatSignSF : Signing Url Updated");
		}
		connection.disconnect();
		return sb.toString();
	}

	/**
	 * Revokes a token by posting "token=" followed by the token passed through
	 * CommonUtils.encodeUri. A failing status throws from checkStatus, so the success message is
	 * logged only after an accepted request.
	 */
	public void revoke_token(String apiPoint, String token) throws IOException {
		String REVOKE_TOKEN_URL = apiPoint + "/oauth/v2/revoke";
		LOGGER.info("AdobeAcrobatSignSF : Acrobat Sign Token will be revoked by calling {}", REVOKE_TOKEN_URL);
		String urlParam = "token=" + CommonUtils.encodeUri(token);
		URL url = new URL(REVOKE_TOKEN_URL);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("x-api-client-id", this.apiClientId);
		connection.connect();
		try (OutputStream ous = connection.getOutputStream()) {
			ous.write(urlParam.getBytes("UTF-8"));
		}
		checkStatus(connection);
		connection.disconnect();
		LOGGER.info("AdobeAcrobatSignSF : Token Revoked");
	}

	/**
	 * Upserts the job application with metadata only and reads the XML answer. It returns "OK", or
	 * "Error: " followed by d:message from the first properties element that has d:status. It
	 * returns "" when the status is not exactly 200 or no element carries a status.
	 */
	public String check_candidate(String jobApplication) throws IOException, ParserConfigurationException, SAXException {
		String urlMetadata = httpDestination.getUri() + "/odata/v2/upsert";

		LOGGER.info("AdobeAcrobatSignSF : Candidate will be upserted in SuccessFactor by calling {}", urlMetadata);
		URL url = new URL(urlMetadata);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("POST");
		injectAuthenticationHeaders(connection);
		connection.setRequestProperty("Content-Type", "application/json");
		connection.setDoOutput(true);
		connection.setDoInput(true);

		final Object parent = Map.of(
			"__metadata", Map.of(
				"type", "SFOData.JobApplication",
				"uri", "JobApplication(" + jobApplication + ")"));
		OutputStream os = connection.getOutputStream();
		try (Writer writer = new BufferedWriter(new OutputStreamWriter(os))) {
			writer.write(gson.toJson(parent));
		}
		os.flush();
		os.close();
		// The body is closed before this call, because the status check is what sends the request.
		final Response.Status status = checkStatus(connection);
		if (status.getStatusCode() == 200) {
			final DocumentBuilderFactory dbFactory = getDocumentBuilderFactoryInstance();
			DocumentBuilder dbuilder = dbFactory.newDocumentBuilder();

			Document doc = dbuilder.parse(connection.getInputStream());

			doc.getDocumentElement().normalize();

			NodeList nodelist = doc.getElementsByTagName("m:properties");

			for (int temp = 0; temp < nodelist.getLength(); temp++) {
				Node nnode = nodelist.item(temp);

				if (nnode.getNodeType() == Node.ELEMENT_NODE) {

					Element eelement = (Element) nnode;

					try {
						String stat = eelement.getElementsByTagName("d:status").item(0).getTextContent();
						// The first element that has d:status decides the result and returns at
						// once. Elements without it are logged and skipped.
						if (stat.equals("OK"))
							return stat;
						else
							return "Error: " + eelement.getElementsByTagName("d:message").item(0).getTextContent();
					} catch (Exception e) {
						LOGGER.warn("AdobeAcrobatSignSF : Failed to retrieve status from OData Api response: ", e);
					}
				}
			}
		}
		connection.disconnect();
		return "";
	}

	/**
	 * Copies every header of the destination onto the connection. A destination without headers
	 * throws, so no OData request is ever sent without them. It must run before connect(), because
	 * HttpURLConnection refuses new request properties afterwards.
	 */
	private void injectAuthenticationHeaders(HttpURLConnection urlConnection) {
		if (!CollectionUtils.isEmpty(httpDestination.getHeaders())) {
			for (Header authenticationHeader : httpDestination.getHeaders()) {
				urlConnection.addRequestProperty(authenticationHeader.getName(), authenticationHeader.getValue());

				LOGGER.debug("AuthenticationHeader {} added", authenticationHeader.getName());
			}
		} else {
			final String errorMessage = "AdobeAcrobatSignSF : authentication headers are not found for destination "
					+ httpDestination;

			LOGGER.error(errorMessage);
			throw new RuntimeException(errorMessage);
		}
	}

	/**
	 * Takes the text after the first '-' up to its first '.'. "a-b.c" gives "b", and "a-b-c.d"
	 * gives "b". A string with no '-' gives "me".
	 */
	public String find_tenant(String url) {
		String tenant = null;
		String[] parts = url.split("-");
		if (parts.length == 1) {
			tenant = "me";
			return tenant;
		}
		String tnt = parts[1];
		String[] parts1 = tnt.split("\\.");
		tenant = parts1[0];
		return tenant;
	}
	/**
	 * A new factory is built on every call. With disallow-doctype-decl set, any DOCTYPE in an
	 * answer makes parse throw SAXException, and external general and parameter entities stay off.
	 */
	private DocumentBuilderFactory getDocumentBuilderFactoryInstance() {
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		try {
			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			return dbFactory;
		} catch (ParserConfigurationException ex) {
	    LOGGER.error("AdobeAcrobatSignSF : Failed to add XXE checks ", ex);
			throw new RuntimeException(ex);
		}
	}

    /**
     * Both hooks only apply default serialization of the non-transient fields.
     */
    private void writeObject(ObjectOutputStream stream)
            throws IOException {
        stream.defaultWriteObject();
    }

    private void readObject(ObjectInputStream stream)
            throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
    }

    /**
     * Returns a new ArrayList each time, so callers can change their copy without touching the
     * fixed-size stored list.
     */
    public List<String> getSfDomainWhiteList() {
        return new ArrayList<String>(sfDomainWhiteList);
    }

    /**
     * Also a copy, so the stored list stays as the constructor built it.
     */
    public List<String> getPriroVioDomainWhiteList() {
        return new ArrayList<String>(priroVioDomainWhiteList);
    }

	/**
	 * Joins the main attributes' Implementation-Vendor and Implementation-Version with ';'. Vendor
	 * "V" and version "N" give "V;N". Objects.toString turns a missing attribute into "null", so a
	 * manifest without both gives "null;null".
	 */
	private String addApiClientId(final Manifest manifest) {
		Attributes appAttrs = manifest.getMainAttributes();
		return String.join(";", 
		Objects.toString(appAttrs.get(Attributes.Name.IMPLEMENTATION_VENDOR)), 
		Objects.toString(appAttrs.get(Attributes.Name.IMPLEMENTATION_VERSION)));
	}

	/**
	 * Looks up the offer creator's user account by the id getEmail stored and copies its d:email
	 * into candidateJobOffer. The key is quoted, unlike the numeric keys of the job application
	 * calls.
	 */
	public void getEmailOfPersonGeneratedOfferLetter(CandidateJobOfferInfo candidateJobOffer)
			throws IOException, ParserConfigurationException, SAXException {
		final String urlMetadata = httpDestination.getUri() + "/odata/v2/UserAccount('" + candidateJobOffer.getOfferCreatedBy() + "')"; 
		LOGGER.info("AdobeAcrobatSignSF : Email of offer letter creator will be retrieved by calling {}", urlMetadata);

		final URL url = new URL(urlMetadata);
		final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("GET");
		injectAuthenticationHeaders(connection);
		connection.setRequestProperty("Accept", "application/atom+xml");
		connection.connect();
		checkStatus(connection);

		final InputStream stream = connection.getInputStream();
		final DocumentBuilderFactory dbFactory = getDocumentBuilderFactoryInstance();
		DocumentBuilder docBuilder = dbFactory.newDocumentBuilder();

		Document doc = docBuilder.parse(stream);

		doc.getDocumentElement().normalize();
		final NodeList propertyNodeList = doc.getElementsByTagName("m:properties");
		// When the answer has no m:properties, item(0) is null and getNodeType throws
		// NullPointerException outside the try below.
		final Node node = propertyNodeList.item(0); // First item will be properties node
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			final Element element = (Element) node;
			try {
				final String email = element.getElementsByTagName("d:email").item(0).getTextContent();
				candidateJobOffer.setEmailOfOfferCreatedBy(email);
			} catch (Exception e) {
				// A missing email is only logged, and the previous value of the email field on
				// candidateJobOffer is left in place.
				LOGGER.error( "AdobeAcrobatSignSF : Error while retrieving email" + "of offer letter sender ");
			}
		}
		connection.disconnect();
	}
	/**
	 * The destination lookup of initHttpDestination, for the onboarding screens.
	 */
	public void initConnectionSuccessFactors(boolean cache, String destination)
			throws NamingException, IOException, ServletException {
		initHttpDestination(destination);
	}

	/**
	 * True once an initHttpDestination call has succeeded on this instance.
	 */
	public boolean is_instanciated() {
		return httpDestination != null;
	}

	/**
	 * The m:properties elements of an OData GET answer, read as Atom XML.
	 */
	private NodeList getSfProperties(String path) throws IOException, ParserConfigurationException, SAXException {
		String urlMetadata = httpDestination.getUri() + "/odata/v2/" + path;
		LOGGER.info("AdobeAcrobatSignSF : SuccessFactors will be read by calling {}", urlMetadata);
		HttpURLConnection connection = (HttpURLConnection) new URL(urlMetadata).openConnection();
		connection.setRequestMethod("GET");
		injectAuthenticationHeaders(connection);
		connection.setRequestProperty("Accept", "application/atom+xml");
		connection.connect();
		checkStatus(connection);
		Document doc;
		// The document is fully parsed in memory before disconnect, so the returned NodeList stays
		// usable after the connection is closed.
		try (InputStream stream = connection.getInputStream()) {
			doc = getDocumentBuilderFactoryInstance().newDocumentBuilder().parse(stream);
		}
		connection.disconnect();
		return doc.getElementsByTagName("m:properties");
	}

	/**
	 * Upserts one entity and returns the key that SuccessFactors answers, or the message of an
	 * error as an IOException.
	 */
	private String upsertSf(Map<String, Object> entity) throws IOException, ParserConfigurationException, SAXException {
		String urlMetadata = httpDestination.getUri() + "/odata/v2/upsert";
		LOGGER.info("AdobeAcrobatSignSF : SuccessFactors will be updated by calling {}", urlMetadata);
		HttpURLConnection connection = (HttpURLConnection) new URL(urlMetadata).openConnection();
		connection.setRequestMethod("POST");
		injectAuthenticationHeaders(connection);
		connection.setRequestProperty("Content-Type", "application/json");
		connection.setDoOutput(true);
		// The body is written as UTF-8 and closed here, so checkStatus afterwards sends a complete
		// request.
		try (Writer writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8))) {
			writer.write(gson.toJson(entity));
		}
		checkStatus(connection);
		Document doc;
		try (InputStream stream = connection.getInputStream()) {
			doc = getDocumentBuilderFactoryInstance().newDocumentBuilder().parse(stream);
		}
		connection.disconnect();
		// Only the first properties element of the answer is inspected. An answer without one
		// makes result null and the next line throws NullPointerException.
		Element result = (Element) doc.getElementsByTagName("m:properties").item(0);
		if (!"OK".equals(result.getElementsByTagName("d:status").item(0).getTextContent())) {
			throw new IOException(result.getElementsByTagName("d:message").item(0).getTextContent());
		}
		// The raw d:key text is returned. create_sf_attachement keeps only the part after its last
		// '='.
		return result.getElementsByTagName("d:key").item(0).getTextContent();
	}

	/**
	 * The onboarding employees: employee id to {email, firstName, lastName}.
	 */
	@SuppressWarnings("unchecked")
	public MultivaluedMap get_candidates() throws IOException, ParserConfigurationException, SAXException {
		// Each call builds a fresh map, and a later element with the same d:userId is added under
		// that key.
		MultivaluedMap candidates = new MultivaluedMapImpl();
		NodeList nodeList = getSfProperties(AdobeConstants.METADATA_ONBOARDING_CANDIDATE_INFO);
		for (int i = 0; i < nodeList.getLength(); i++) {
			// The three fields are read without a try, so a single entry missing any of them makes
			// the whole call throw.
			Element element = (Element) nodeList.item(i);
			candidates.put(element.getElementsByTagName("d:userId").item(0).getTextContent(), new String[] {
					element.getElementsByTagName("d:email").item(0).getTextContent(),
					element.getElementsByTagName("d:firstName").item(0).getTextContent(),
					element.getElementsByTagName("d:lastName").item(0).getTextContent() });
		}
		return candidates;
	}

	/**
	 * How many documents are attached to the employee: its cust_documentN fields that hold one.
	 */
	public int get_upload_index(String employeeId) throws IOException, ParserConfigurationException, SAXException {
		NodeList nodeList = getSfProperties(AdobeConstants.METADATA_ONBOARDING_CANDIDATE_INFO + "('" + employeeId + "')");
		int index = 0;
		// Only the direct children of the first properties element are examined. Whitespace text
		// nodes have names like "#text" and never match the prefix.
		NodeList fields = nodeList.item(0).getChildNodes();
		for (int i = 0; i < fields.getLength(); i++) {
			Node field = fields.item(i);
			// Filled fields are counted, not their highest number. With cust_document1 and
			// cust_document3 filled and cust_document2 empty, the result is 2.
			if (field.getNodeName().startsWith("d:cust_document") && !field.getTextContent().isEmpty()) {
				index++;
			}
		}
		return index;
	}

	/**
	 * Upserts the signed document as an Attachment of the employee and returns its id.
	 */
	public String create_sf_attachement(String employeeId, String fileName, String pdf)
			throws IOException, ParserConfigurationException, SAXException {
		Map<String, Object> attachment = new HashMap<>();
		// The type is "SFOData." followed by the attachment constant, and the uri names the entity
		// set, so the upsert creates a new attachment entity.
		attachment.put("__metadata", Map.of("type", "SFOData." + AdobeConstants.METADATA_ATTACHMENT, "uri", AdobeConstants.METADATA_ATTACHMENT));
		attachment.put("fileName", fileName);
		attachment.put("fileContent", pdf);
		attachment.put("module", "ONBOARDING");
		attachment.put("userId", employeeId);
		String key = upsertSf(attachment);
		// For a returned key "X=123" this yields "123". A key without '=' makes lastIndexOf return
		// -1, so the whole key is returned.
		return key.substring(key.lastIndexOf('=') + 1);
	}

	/**
	 * Records the attachment as the employee's document number index.
	 */
	public String link_sf_attachment(String attachmentId, String employeeId, int index)
			throws IOException, ParserConfigurationException, SAXException {
		// The index is placed in the field name, so index 3 writes attachmentId into
		// cust_document3.
		return upsertSf(Map.of("__metadata", Map.of("type", "SFOData." + AdobeConstants.METADATA_ONBOARDING_CANDIDATE_INFO,
				"uri", AdobeConstants.METADATA_ONBOARDING_CANDIDATE_INFO + "('" + employeeId + "')"), "cust_document" + index, attachmentId));
	}

	/**
	 * Marks the onboarding entry COMPLETED. Parser failures are wrapped in IOException so callers
	 * only handle one checked type.
	 */
	public String candidate_complete(String applicantId) throws IOException {
		try {
			return upsertSf(Map.of("__metadata", Map.of("type", "SFOData." + AdobeConstants.METADATA_ONBOARDING_CANDIDATE_INFO,
					"uri", AdobeConstants.METADATA_ONBOARDING_CANDIDATE_INFO + "('" + applicantId + "')"), "onboardingStatus", "COMPLETED"));
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException(e);
		}
	}

	/**
	 * One call of the REST API v5 with the access token, its JSON answer as a map.
	 */
	private Map signApi(String method, String apiPoint, String tokenKey, String path) throws IOException {
		String urlMetadata = apiPoint + "/api/rest/v5/" + path;
		LOGGER.info("AdobeAcrobatSignSF : Calling {} {}", method, urlMetadata);
		HttpURLConnection connection = (HttpURLConnection) new URL(urlMetadata).openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("Access-Token", tokenKey);
		connection.setRequestProperty("x-api-client-id", this.apiClientId);
		connection.connect();
		// A failing status throws here, before the body is read or the connection closed.
		checkStatus(connection);
		String output;
		try (InputStream ins = connection.getInputStream()) {
			output = IOUtils.toString(ins, StandardCharsets.UTF_8);
		}
		connection.disconnect();
		// An empty body, as a DELETE may return, gives an empty map instead of null. A JSON answer
		// that parses to null gives one as well.
		Map obj = output.isEmpty() ? null : gson.fromJson(output, Map.class);
		return obj == null ? new HashMap<>() : obj;
	}

	/**
	 * Goes through get_agreement_detail, so it makes the same request and discards the rejection
	 * data.
	 */
	public String get_agreement_status(String apiPoint, String tokenKey, String agreementId) throws IOException {
		return (String) get_agreement_detail(apiPoint, tokenKey, agreementId).get("agreementStatus");
	}

	/**
	 * The account's agreement ids, null when it has none.
	 */
	public List<String> get_agreements(String apiPoint, String tokenKey) throws IOException {
		List<Map<String, Object>> list = (List<Map<String, Object>>) signApi("GET", apiPoint, tokenKey, "agreements")
				.get("userAgreementList");
		if (list == null || list.isEmpty()) {
			return null;
		}
		// Each entry's agreementId is cast to String in list order, and a missing id becomes a
		// null element.
		return list.stream().map(agreement -> (String) agreement.get("agreementId")).collect(Collectors.toList());
	}

	/**
	 * One Candidate row per document of the agreement.
	 */
	public List<Candidate> get_documents(String agreementId, String apiPoint, String tokenKey) throws IOException {
		List<Candidate> result = new ArrayList<>();
		List<Map<String, Object>> documents = (List<Map<String, Object>>) signApi("GET", apiPoint, tokenKey,
				"agreements/" + agreementId + "/documents").get("documents");
		// A missing documents list yields an empty result rather than null, unlike get_agreements.
		if (documents != null) {
			for (Map<String, Object> document : documents) {
				Candidate candidate = new Candidate();
				candidate.setAgreementID(agreementId);
				candidate.setDocumentID((String) document.get("documentId"));
				candidate.setdocument((String) document.get("name"));
				result.add(candidate);
			}
		}
		return result;
	}

	/**
	 * {status, employee id (the external id's first part), date of the first event}.
	 */
	public String[] getAgreementDetails(String apiPoint, String tokenKey, String agreementId) throws IOException {
		Map obj = signApi("GET", apiPoint, tokenKey, "agreements/" + agreementId);
		Map externalObj = (Map) obj.get("externalId");
		// String.valueOf turns a missing id inside externalId into "null", while a missing
		// externalId object gives "".
		String externalId = externalObj == null ? "" : String.valueOf(externalObj.get("id"));
		List<Map<String, Object>> events = (List<Map<String, Object>>) obj.get("events");
		// The first event's date is taken as listed in the answer. Without events the third
		// element is null.
		String sent = CollectionUtils.isEmpty(events) ? null : (String) events.get(0).get("date");
		// The split on '|' keeps only the first part, so "E1|X" gives "E1". An id without '|' is
		// kept whole.
		return new String[] { (String) obj.get("status"), externalId.split("\\|")[0], sent };
	}

	public String delete_agreement(String apiPoint, String tokenKey, String agreementId) throws IOException {
		// A failing status throws from checkStatus inside signApi, so the message below is
		// returned only after the DELETE was accepted.
		signApi("DELETE", apiPoint, tokenKey, "agreements/" + agreementId);
		return "Agreement " + agreementId + " deleted";
	}
}
