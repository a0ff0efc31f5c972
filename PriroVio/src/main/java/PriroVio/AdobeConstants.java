/*
 * Holds the string keys and values the servlets share: query parameter names, HTTP header and
 * method names, OData path pieces, property and environment keys, and status labels.
 * AdobeAdminRecruiting reads the OAuth code, state and error parameters by these names, gets the
 * app-router URL as a servlet context attribute under ENV_APP_ROUTER_URL, and redirects to HELP.
 * AdobeError takes its return link from the session under SUCCESSFACTORS and its message from the
 * request under ERRORSF. The interface has no methods, only constants.
 */
package PriroVio;

/**
 * Shared keys and values. Interface fields are implicitly public static final, so implementing
 * classes can use them unqualified.
 */
public interface AdobeConstants {

    /* SuccessFactors constants */
    public static final String JOBAPPLICATION = "JobApplication";
    public static final String HTTP_HEADER_ACCEPT = "Accept";
    /**
     * The header name is lower case, unlike its neighbours. HTTP header names are
     * case-insensitive, so it still matches a 'Referer' header.
     */
    public static final String HTTP_HEADER_REFERER = "referer";
    /**
     * Upper case because HTTP method tokens are case-sensitive.
     */
    public static final String HTTP_METHOD_PUT = "PUT";
    public static final String HTTP_METHOD_POST = "POST";
    public static final String HTTP_METHOD_GET = "GET";
    public static final String HTTP_METHOD_DELETE = "DELETE";
    /**
     * Concatenated around a key. With id 42, METADATA_JOB_APPLICATION + 42 +
     * METADATA_EXPAND_OFFER_LETTER gives 'JobApplication(42)?$expand=offerLetter'.
     */
    public final static String METADATA_JOB_APPLICATION = "JobApplication(";
    public final static String METADATA_OFFER_LETTER = "OfferLetter(";
    public final static String METADATA_EXPAND_OFFER_LETTER = ")?$expand=offerLetter";
    /**
     * Built the same way as METADATA_EXPAND_OFFER_LETTER. With id 42 it gives
     * 'JobApplication(42)?$expand=offerLetterPDFmail'.
     */
    public final static String METADATA_EXPAND_OFFER_LETTER_PDF_MAIL = ")?$expand=offerLetterPDFmail";
    public final static String METADATA_UPSERT ="upsert";
    public static final String METADATA_ONBOARDING_CANDIDATE_INFO = "OnboardingCandidateInfo";
    public static final String METADATA_JOB_APPLICATION_STATUS_LABEL = "JobApplicationStatusLabel";
    public static final String METADATA_JOB_APPLICATION_ENTITY = "JobApplication";
    public static final String METADATA_ATTACHMENT = "Attachment";
    public static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";
    public static final String APPLICATION_XML = "application/xml";
    public static final String APPLICATION_JSON = "application/json";
    public static final String APPLICATION_ATOM_XML = "application/atom+xml";
    /**
     * Same value as the literal 'text/html' that both servlets pass to setContentType directly.
     */
    public static final String CONTENT_TYPE_HTML = "text/html";
    /**
     * Servlet context attribute that AdobeError reads as the link target for returning to
     * SuccessFactors.
     */
    public static final String SUCCESSFACTORS = "sap_hcmcloud_core_odata";
    public static final String SUCCESSFACTORS_TECH = "sap_hcmcloud_core_tech";
    /**
     * The SuccessFactors destination and the token header, under the names the onboarding screens
     * read.
     */
    public static final String SF_Name = "sap_hcmcloud_core_odata";
    /**
     * Access_Name and ACCESSTOKEN hold the same 'Access-Token' value.
     */
    public static final String Access_Name = "Access-Token";
	/**
	 * Request attribute holding the message AdobeError shows in bold.
	 */
	public static final String ERRORSF="ErrorSF";
    public static final String APPLICATION_FORM = "application/x-www-form-urlencoded";
    /**
     * Starts and ends with a slash. Joined to a base URL that has no trailing slash, it leaves
     * exactly one slash on each side.
     */
    public static final String SEPARATOR = "/odata/v2/";
    /**
     * Implicitly public static final like the other fields, even without the modifiers.
     */
    boolean PRINT_RAW_CONTENT = true;

    public static final String CLIENTID = "clientID";
    public static final String CLIENTSECRET = "clientSecret";
    public static final String REFRESHTOKEN = "refreshToken";
    public static final String APIPOINT = "api_point";
    public static final String X_API_CLIENT_ID = "x-api-client-id";
    public static final String PRIROVIO = "PriroVio";
    /**
     * Matches the '/AdobeError' mapping of the AdobeError servlet, leading slash included.
     */
    public static final String ADOBEERROR = "/AdobeError";
    public static final String ACCESSTOKEN = "Access-Token";
    public static final String APPLICATIONPDF = "application/pdf";
    /**
     * Unlike ADOBEERROR, this value has no leading slash.
     */
    public static final String ADOBESIGNCALLBACK = "PriroVioCallback";
    /**
     * Redirect target of the Learn More button in AdobeAdminRecruiting.doPost.
     */
    public static final String HELP = "https://helpx.adobe.com/sign/help/reference_guides.html#SuccessFactors";
    public static final String apiUser = "ExtensionServiceUser";
    public static final String prop = "PriroVio";
    public static final String OAUTH_REFERRER_DOMAIN_KEY = "OAUTH_REDIRECT_URI_DOMAIN";
    public static final String SF_DOMAIN_KEY = "SAP_SF_URL_DOMAIN";
    public static final String ADOBE_SIGN_DOMAIN_KEY = "ADOBE_SIGN_DOMAIN";
    public static final String ADOBE_SIGN_OAUTH_URL_KEY = "ADOBE_SIGN_OAUTH_URL";
    public static final String DOMAIN_ERROR_MESSAGE = "Not a Valid Domain";
    public static final String CALLER = "caller";
    public static final String NOT_CONNECTED = "Not connected";
    public static final String ENC_ALGORITHM = "AES";
    /**
     * A request carrying 'code' is taken as the OAuth callback in AdobeAdminRecruiting.doGet. It
     * wins over any error parameter, and its value goes with the 'state' value into the
     * refresh-token exchange.
     */
    public static final String QUERY_PARAM_CODE = "code";
    public static final String QUERY_PARAM_STATE = "state";
    /**
     * Also read with the suffix '_description' to get the provider's error text.
     */
    public static final String QUERY_PARAM_ERROR = "error";
    public static final String INVALID_STATE = "Not a valid state";
    /**
     * A semicolon, while OPERATOR_LIST_DELIMITER below is a comma, so the two are not
     * interchangeable.
     */
    public static final String DOMAIN_LIST_DELIMITER = ";";
    /**
     * Read as a servlet context attribute, not a request parameter. The value goes into both the
     * post-callback redirect rewrite and the OAuth start in the admin servlet.
     */
    public static final String ENV_APP_ROUTER_URL = "APP_ROUTER_URL";
    public static final String AGREEMENT_EXTERNAL_ID_PARAM = "externalId";
    /**
     * Has two %s slots, so String.format(template, "a", "b") gives 'urn:aseid:SuccessFactors:a:b'.
     */
    public static final String AGREEMENT_EXTERNAL_ID_TEMPLATE = "urn:aseid:SuccessFactors:%s:%s";
    public static final String SAP_TENANT_ID_KEY = "tenantid";
    /**
     * There is no leading slash, so as a URL it resolves relative to the requesting page's path.
     */
    public static final String OFFER_LETTER = "Images/Recruiting - Offer Letter.png";
    public static final String ADOBE_JOB_APPLICATION = "PriroVio?JobApplication";
    public static final String ENV_SF_OPERATOR_AS_APPROVER = "SF_OPERATOR_AS_APPROVER";
    public static final String ENV_SF_OPERATOR_AS_CC = "SF_OPERATOR_AS_CC";
    public static final String ENV_JOB_APP_STATUS_LABEL_FOR_OFFER_REJECTED = "JOB_APP_STATUS_LABEL_FOR_OFFER_REJECTED";
    public static final String OPERATOR_LIST_DELIMITER = ",";
    public static final String METADATA_JOB_REQUISITION = "JobRequisition(";
    /**
     * Status labels are upper case, and String.equals is case-sensitive, so only exact upper-case
     * text matches them.
     */
    public static final String STATUS_ABORTED = "ABORTED";
    public static final String STATUS_SIGNED = "SIGNED";
    public static final String AGREEMENT_STATUS = "agreementStatus";
    public static final String REJECTED_EVENT_USER_EMAIL = "rejectedEventUseremail";
    public static final String STATUS = "status";
    public static final String EVENTS = "events";
    public static final String EVENT_TYPE = "type";
    public static final String REJECTED_EVENT = "REJECTED";
    public static final String ACTING_USER_EMAIL = "actingUserEmail";
    public static final String ENV_IS_OFFER_SENDER_ADMIN = "IS_OFFER_SENDER_ADMIN";
    public static final String METADATA_USER_ACCOUNT = "UserAccount(";
    public static final String X_API_USER = "x-api-user";
    /**
     * This is the text 'false', not a boolean. Boolean.parseBoolean gives false for it, and equals
     * matches only this exact lower-case text.
     */
    public static final String FALSE = "false";
}
