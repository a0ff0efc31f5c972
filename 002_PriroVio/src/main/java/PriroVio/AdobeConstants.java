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
	public final String METADATA1="JobApplication(";
	public final String METADATA11="OfferLetter(";
	public final String METADATA2=")?$expand=offerLetter";
	public final String METADATA3=")?$expand=offerLetterPDFmail";
	public final String METADATA4="upsert";
	public final String METADATA5="OnboardingCandidateInfo";
	public final String METADATA6="JobApplicationStatusLabel";
	public final String METADATA7="JobApplication";
	public final String METADATA8="Attachment";
	public final String HTTP_HEADER_CONTENT_TYPE="Content-Type";
	public final String APPLICATION_XML="application/xml";
	public final String APPLICATION_JSON="application/json";
	public final String APPLICATION_ATOM_XML="application/atom+xml";
	public final String SUCCESSFACTORS="sap_hcmcloud_core_odata";
	public final String SUCCESSFACTORS_TECH="sap_hcmcloud_core_tech";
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
	public final String HELP="https://helpx.adobe.com/sign/help/reference_guides.html#SuccessFactors";
	public final String apiUser="ExtensionServiceUser";
	public final String prop="PriroVio";
}
