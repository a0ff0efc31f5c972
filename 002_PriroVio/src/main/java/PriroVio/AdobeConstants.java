/*
 * Holds the fixed strings the application shares: HTTP verbs and headers, media types, entity
 * names, session and property keys, and links. The values are instance fields rather than static
 * ones, so each user creates an AdobeConstants object first, as the servlets do in their field
 * initializers.
 */
package PriroVio;

/**This class defines all the constants used in the application
 *
 */
public class AdobeConstants {
	public final String JOBAPPLICATION="JobApplication";
	public final String HTTP_HEADER_ACCEPT="Accept";
	public final String HTTP_METHOD_PUT="PUT";
	public final String HTTP_METHOD_POST="POST";
	public final String HTTP_METHOD_GET="GET";
	public final String HTTP_METHOD_DELETE="DELETE";
	/**
	 * The entity prefixes end with "(" and the expand suffixes start with ")". Putting a key
	 * between them gives, for a key of 42, "JobApplication(42)?$expand=offerLetter".
	 */
	public final String METADATA_JOB_APPLICATION="JobApplication(";
	public final String METADATA_OFFER_LETTER="OfferLetter(";
	public final String METADATA_EXPAND_OFFER_LETTER=")?$expand=offerLetter";
	public final String METADATA_EXPAND_OFFER_LETTER_PDF_MAIL=")?$expand=offerLetterPDFmail";
	public final String METADATA_UPSERT="upsert";
	public final String METADATA_ONBOARDING_CANDIDATE_INFO="OnboardingCandidateInfo";
	public final String METADATA_JOB_APPLICATION_STATUS_LABEL="JobApplicationStatusLabel";
	public final String METADATA_JOB_APPLICATION_ENTITY="JobApplication";
	public final String METADATA_ATTACHMENT="Attachment";
	public final String HTTP_HEADER_CONTENT_TYPE="Content-Type";
	public final String APPLICATION_XML="application/xml";
	public final String APPLICATION_JSON="application/json";
	public final String APPLICATION_ATOM_XML="application/atom+xml";
	public final String SUCCESSFACTORS="sap_hcmcloud_core_odata";
	public final String SUCCESSFACTORS_TECH="sap_hcmcloud_core_tech";
	/**
	 * ERRORSF and SUCCESSFACTORS are also used as session keys, for the error text and the return
	 * link.
	 */
	public final String ERRORSF="ErrorSF";
	public final String APPLICATION_FORM="application/x-www-form-urlencoded";
	public final String SEPARATOR="/";
	public final boolean PRINT_RAW_CONTENT=true;
	public final String CLIENTID="clientID";
	public final String CLIENTSECRET="clientSecret";
	public final String REFRESHTOKEN="refreshToken";
	public final String APIPOINT="api_point";
	public final String PRIROVIO="PriroVio";
	public final String ADOBEERROR="AdobeError";
	public final String ACCESSTOKEN="Access-Token";
	public final String APPLICATIONPDF="application/pdf";
	public final String ADOBESIGNCALLBACK="PriroVioCallback";
	/**
	 * The POST "learn" action redirects here.
	 */
	public final String HELP="https://helpx.adobe.com/sign/help/reference_guides.html#SuccessFactors";
	public final String apiUser="ExtensionServiceUser";
	/**
	 * Passed to the AdminDAO constructor.
	 */
	public final String prop="PriroVio";
}
