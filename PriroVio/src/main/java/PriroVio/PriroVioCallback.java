/*
 * Handles Acrobat Sign agreement callbacks, sent as GET or POST, and applies the agreement outcome
 * to the candidate's job application through PriroVioSf. The tenant is resolved from the request
 * URL, and that tenant's admin credentials come from the AdminDao registered at startup. A
 * callback is processed only when its query starts with documentKey=, its status is known and the
 * admin's API endpoint is whitelisted. With those met, a token is obtained and the agreement
 * details are read. When the agreement is out for signature with a SIGNATURE_REQUESTED event, the
 * candidate's signing URL is stored. When it is SIGNED or ABORTED, the PDF is uploaded, the
 * application status is changed and the signing URL is cleared.
 */
package PriroVio;

import com.adobe.sign.partner.context.Dependencies;
import com.adobe.sign.partner.servlet.ServletDependencies;
import com.adobe.sign.partner.xhtml.XmlUtil;
import com.adobe.sign.utils.OAuthUtils;

import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;

import javax.naming.NamingException;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * 
 * PriroVioCallback doGet service processes the Acrobat Sign agreement
 * asynchronous callbacks GET request to Core HXM
 */

@WebServlet("/PriroVioCallback")
public class PriroVioCallback extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = LoggerFactory.getLogger(PriroVioCallback.class);

	/**
	 * Filled once in init from the shared dependency store and then shared by all requests to this
	 * servlet instance.
	 */
	private AdminDao adminDao;
	private static final String DOC = "documentKey";
	private static final String STATUS = "status";
	private static final String EVENT_TYPE = "eventType";
	private static final String EVENT_TYPE_SIGNATURE_REQUESTED = "SIGNATURE_REQUESTED";
	private Properties properties = null;

	@Override
	public void init() throws ServletException {
		super.init();
		final Dependencies deps = ServletDependencies.of(getServletContext());
		this.adminDao = deps.get(AdminDao.class);
		this.properties = deps.get(Properties.class);
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("AdobeAcrobatSignSF : started executing Acrobat Sign status update of the candidate");
		}
		PrintWriter out = response.getWriter();
		String param = request.getQueryString();
		String agreementStatus = null, tokenKey = null;
		Admin admin = null;
		String tenantId = null;
		String redirectUri = request.getRequestURL().toString();
		PriroVioSf tn = new PriroVioSf(this.getServletContext());
		// The tenant is derived from the callback's own URL, not from any query parameter.
		tenantId = tn.find_tenant(redirectUri);

		try {
			// Only IllegalStateException is caught here, and it is rethrown unchecked so the
			// container reports the request as failed.
			admin = adminDao.selectAdmin(tenantId);
		} catch (IllegalStateException e) {
			LOGGER.error("AdobeAcrobatSignSF : Error occurred during Acrobat Sign status update while retrieving Acrobat Sign Admin details from the datasource : ",e);
			throw new RuntimeException(e);
		}

		// A request with no query string, such as a POST that carries only a body, gets "Wrong
		// Call!". A query that does not match the pattern gets an empty response.
		if (param != null) {
			String regex = "documentKey=(.*)";
			// String.matches must cover the whole query, so it has to start with documentKey=. For
			// example, "documentKey=A&status=SIGNED" passes, but "status=SIGNED&documentKey=A" is
			// ignored.
			if (param.matches(regex)) {
				String[] pairs = param.split("&");
				String status = OAuthUtils.getValueByKey(pairs, STATUS);
				String agreementId = OAuthUtils.getValueByKey(pairs, DOC);
				String eventType = OAuthUtils.getValueByKey(pairs, EVENT_TYPE);
				String offerRejectedStatus = (String) this.getServletContext()
						.getAttribute("JOB_APP_STATUS_LABEL_FOR_OFFER_REJECTED");
				// The attribute is null when the environment variable was unset at startup, so the
				// built-in rejected label applies.
				if (null == offerRejectedStatus) {
					offerRejectedStatus = "DECLINED OFFER";
				}

				LOGGER.info("Status of the Agreement in CallbackURL is : {}", status);

				// The query's status only gates processing. The branches below act on the
				// agreementStatus fetched from the Sign API.
				if (!AdobeCallbackStatus.parse(status).equals(AdobeCallbackStatus.AGREEMENT_UNKNOWN_STATUS)) {
					PriroVioSf sf = new PriroVioSf(this.getServletContext());
					final String apiPoint = admin.get_api_point();

					// The token request sends the admin's credentials to this endpoint, so it runs
					// only after the endpoint passes the whitelist. Otherwise the request ends
					// with an empty response.
					if (!CommonUtils.isValidDomain(tn.getPriroVioDomainWhiteList(), apiPoint)) {
						return;
					}

					try {
						tokenKey = sf.getToken(admin.get_refreshToken(), admin.get_clientId(), admin.get_clientSecret(),
								apiPoint);
					} catch (Exception e) {
						LOGGER.error("AdobeAcrobatSignSF : Error occurred when trying to retrieve token during Acrobat Sign status update", e);
						return;
					}

					Map<String, String> agreementMap = sf.get_agreement_detail(apiPoint, tokenKey, agreementId);

					agreementStatus = agreementMap.get("agreementStatus");

					// For statuses other than SIGNED and ABORTED, work is done only for
					// OUT_FOR_SIGNATURE together with a SIGNATURE_REQUESTED event. Every other
					// combination ends without any change.
					if (!"SIGNED".equals(agreementStatus) && !"ABORTED".equals(agreementStatus)) {

						if (AdobeCallbackStatus.OUT_FOR_SIGNATURE.name().equals(agreementStatus)
								&& "SIGNATURE_REQUESTED".equals(eventType)) {
							try {
								LOGGER.info("AdobeAcrobatSignSF : Process the event SIGNATURE_REQUESTED");
								CandidateJobOfferInfo candidateJobOffer = getCandidateJobOfferInfo(tokenKey, agreementId, sf, apiPoint);
								// Null means the connection setup or the email lookup failed, and
								// the failure has already been logged.
								if (candidateJobOffer == null) {
									return;
								}
								String signingUrl = sf.get_candidate_signing_url(apiPoint, tokenKey, agreementId,
										candidateJobOffer.getContactEmail());

								if (!StringUtils.isEmpty(signingUrl)) {
									LOGGER.info("AdobeAcrobatSignSF : Update esign url to the Candidate profile");
									sf.update_signing_url(signingUrl, candidateJobOffer);
								}

							} catch (Exception e) {
								LOGGER.error("AdobeAcrobatSignSF : Failed to update the candidate signing url : ",e);
								// Failures are rethrown unchecked, so the container returns an
								// error instead of an empty success.
								throw new RuntimeException(e);
							}

						}
					} else {
						LOGGER.info("AdobeAcrobatSignSF : Status of the Agreement {} is {}", agreementId, agreementStatus);

						CandidateJobOfferInfo candidateJobOffer = getCandidateJobOfferInfo(tokenKey, agreementId, sf, apiPoint);
						if (candidateJobOffer == null){
							return;
						}

						String appStatus = null;
						String currentStatus = null;

						LOGGER.info("AdobeAcrobatSignSF : AdobeAcrobatSignSF : Retrieving offer letter status for the candidate {}", candidateJobOffer.getCandidateId());

						String emailOfUserRejectedAgreement = agreementMap.get("rejectedEventUseremail");
						boolean isUpdateOfferStatus = true;

						// A decline by someone else leaves the offer status untouched. For
						// example, candidate email a@x with rejecter b@x gives no update. The
						// comparison ignores case, and a candidate with no email is always
						// updated.
						if ("ABORTED".equals(agreementStatus) && candidateJobOffer.getContactEmail() != null
								&& !candidateJobOffer.getContactEmail().equalsIgnoreCase(emailOfUserRejectedAgreement)) {
							isUpdateOfferStatus = false;
							LOGGER.info("AdobeAcrobatSignSF : AdobeAcrobatSignSF : offerletter not rejected by candidate. Rejected by {}", emailOfUserRejectedAgreement);
						}

						if (isUpdateOfferStatus) {
							try {
								// The target status for ABORTED is looked up from the configured
								// rejected label. For SIGNED it is looked up from "Offer Accepted"
								// and "Accepted".
								appStatus = "ABORTED".equals(agreementStatus)
										? sf.get_appStatus(Arrays.asList(offerRejectedStatus))
										: sf.get_appStatus(Arrays.asList("Offer Accepted", "Accepted"));
								currentStatus = sf.get_CurrappStatus(candidateJobOffer);
							} catch (ParserConfigurationException | SAXException e1) {
								LOGGER.warn("AdobeAcrobatSignSF : Failed while attempting to retrieve offer letter status: ", e1);
							}

							// The update runs only when the current status is known and differs
							// from the target. A repeated callback for an already-updated
							// application therefore changes nothing, and a parse failure above
							// also skips this.
							if (currentStatus != null && !currentStatus.equals(appStatus)) {
								byte[] agreementPdf = null;
								try {
									agreementPdf = sf.get_pdf(apiPoint, tokenKey, agreementId);
								} catch (IOException e2) {
									LOGGER.error("AdobeAcrobatSignSF : Failed to retrieve the Acrobat Sign agreement : ", e2);
									return;
								}

								// The PDF is Base64-encoded for upload, and its file name depends
								// on the outcome.
								String agreementPdfStr = Base64.getEncoder().encodeToString(agreementPdf);
								String result = "ABORTED".equals(agreementStatus)
										? sf.upload_sf_pdf(agreementPdfStr, "Declined_OfferLetter.pdf",candidateJobOffer)
										: sf.upload_sf_pdf(agreementPdfStr, "Signed_OfferLetter.pdf",candidateJobOffer);

								String res = null;

								// If no target status was found, the PDF is still uploaded but the
								// application status is left as is.
								if (appStatus != null) {
									res = sf.set_sf_application(appStatus,candidateJobOffer);
								}
								// Both results are XML-encoded before being echoed into the
								// response.
								String escapedResult = XmlUtil.encodeValue(result);
								String escapedRes = XmlUtil.encodeValue(res);
								out.println(escapedResult + escapedRes);
								// Clears the stored signing URL once the agreement has reached a
								// final state.
								sf.update_signing_url("", candidateJobOffer);
							}
						}
					}
				}
			}
		} else {
			out.println("Wrong Call!");
		}
	}

	/**
	 * Reads the agreement's external id to get the job application, opens the destination named
	 * here, then fills in the candidate's email. It returns null when either of those steps fails,
	 * while an IOException from getExternalId propagates to the caller.
	 */
	private CandidateJobOfferInfo getCandidateJobOfferInfo(String tokenKey, String agreementId, PriroVioSf sf, String apiPoint) throws IOException {
		String jobApplication = CommonUtils.extractJobApplicationFromExternalId(sf.getExternalId(apiPoint, tokenKey, agreementId));
		CandidateJobOfferInfo candidateJobOffer = new CandidateJobOfferInfo(jobApplication);
		// Initialize the SF connectivity
		try {
			sf.initHttpDestination("sap_hcmcloud_core_tech");
		} catch (NamingException|ServletException e1) {
			LOGGER.error("AdobeAcrobatSignSF : Failed to initialize SuccessFactor Connection: ",e1);
			return null;
		}

		try {
			sf.getEmail(candidateJobOffer);
		} catch (ParserConfigurationException|SAXException e) {
			LOGGER.error("AdobeAcrobatSignSF : An error was encountered while attempting to retrieve candidate details during Acrobat Sign status update: ",e);
			return null;
		}
		return candidateJobOffer;
	}

	/**
	 * 
	 * PriroVioCallback doPost services processes the Acrobat Sign agreement
	 * asynchronous callbacks POST request to Core HXM
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// POST is handled exactly like GET, so only the query string is read and the body is
		// ignored.
		this.doGet(request, response);
	}

	private void writeObject(ObjectOutputStream stream) throws IOException {
		stream.defaultWriteObject();
	}

	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
	}
}
