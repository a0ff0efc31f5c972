/*
 * Creates an agreement from an SF offer letter and serves it as an embedded page, then sends the
 * user back to SF. GET checks the referer domain and the tenant's admin record, then fetches the
 * candidate email and offer PDF through PriroVioSf. It removes this app's own links from the PDF,
 * uploads it as a transient document and creates an agreement, optionally with approver and cc
 * operators. It then writes the embed code as an iframe plus a "Back to SF" form. POST checks the
 * SF URL saved in the session under "sap_hcmcloud_core_odata" against a whitelist and redirects to
 * it. Every failure is forwarded to /AdobeError with an ErrorSF request attribute.
 */
package PriroVio;

import com.adobe.sign.api.AgreementsApi;
import com.adobe.sign.api.TransientDocumentsApi;
import com.adobe.sign.model.agreements.AgreementCreationInfo;
import com.adobe.sign.model.agreements.AgreementCreationResponse;
import com.adobe.sign.model.agreements.DocumentCreationInfo;
import com.adobe.sign.model.agreements.ExternalId;
import com.adobe.sign.model.agreements.FileInfo;
import com.adobe.sign.model.agreements.InteractiveOptions;
import com.adobe.sign.model.agreements.RecipientInfo;
import com.adobe.sign.model.agreements.RecipientSetInfo;
import com.adobe.sign.model.transientDocuments.TransientDocumentResponse;
import com.adobe.sign.partner.context.Dependencies;
import com.adobe.sign.partner.servlet.ServletDependencies;
import com.adobe.sign.utils.ApiException;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.naming.NamingException;
import javax.ws.rs.core.MultivaluedMap;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Servlet implementation class PriroVio
 */
@WebServlet("/PriroVio")
public class PriroVio extends HttpServlet {

	private static final long serialVersionUID = 1L;
	/**
	 * The "AdobeAcrobatSignSF" prefix is added by hand to each message.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(PriroVio.class);

	/**
	 * Supplies the tenant id used in the agreement's external ID.
	 */
	private SapBtpConfigInfo sapBtpConfigInfo;
	/**
	 * Looked up in init; selectAdmin may return null or throw IllegalStateException, and doGet
	 * handles both.
	 */
	private AdminDao adminDao;
	private Properties properties = null;

	@Override
	public void init() throws ServletException {
		super.init();
		Dependencies deps = ServletDependencies.of(getServletContext());
		this.adminDao = deps.get(AdminDao.class);
		this.properties = deps.get(Properties.class);
		this.sapBtpConfigInfo = deps.get(SapBtpConfigInfo.class);
	}

	/**
	 * This is triggered from SF Offer Letter custom tile .Creates an agreement in
	 * Acrobat Sign.
	 * 
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		int i;
		String agreementId = null;
		Admin admin = null;

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("AdobeAcrobatSignSF : started agreement creation process");
		}
		response.setContentType("text/html");
		request.getSession(true);
		String jobApplication = request.getParameter("JobApplication");
		// This object is filled by the PriroVioSf calls in get_agreement (email, offer letter id,
		// PDF, operators) and read back between them.
		CandidateJobOfferInfo candidateJobOffer = new CandidateJobOfferInfo(jobApplication);
		LOGGER.info("AdobeAcrobatSignSF : Job Application = " + jobApplication);

		String call = request.getRequestURL().toString();

		PriroVioSf tn = new PriroVioSf(getServletContext());

		String tenantId = tn.find_tenant(call); // Tenant ID is required to retrieve Admin information such as Adobe
												// Sign User details and configuration from the database.

		RequestDispatcher dispatcher = request.getRequestDispatcher("/AdobeError"); // all errors go thru the AdobeError
																					// servlet

		call = call.replaceAll("PriroVio$", "/AdobeError");

		// A missing referer becomes "", which matches no suffix and is rejected.
		String sfUrl = Objects.toString(request.getHeader("referer"), ""); // dot before uri is mandatory

		if ((i = sfUrl.indexOf(".com")) > 0) {
			i = i + 4;
		} else if ((i = sfUrl.indexOf(".eu")) > 0) {
			i = i + 3;
		} else if ((i = sfUrl.indexOf(".cn")) > 0) { // China server
			i = i + 3;
		} else if ((i = sfUrl.indexOf(".cloud.sap")) > 0) {
			i = i + 10;
		} else {
			request.setAttribute("ErrorSF", "Not a Valid Domain");
			dispatcher.forward(request, response);
			return;
		}
		sfUrl = sfUrl.substring(0, i); // URL from which request for offer letter job posting components.

		// doPost reads this URL back, checks it against the whitelist and redirects to it.
		request.getSession().setAttribute("sap_hcmcloud_core_odata", sfUrl);

		/* Check Admin */

		try {
			// IllegalStateException is what the store throws on a read or decryption failure.
			admin = adminDao.selectAdmin(tenantId);
		} catch (IllegalStateException e) {
			LOGGER.error(
					"AdobeAcrobatSignSF : Error occurred during agreement creation while retrieving Acrobat Sign Admin Details from the datasource : ",
					e);
			request.setAttribute("ErrorSF", e.getMessage());
			dispatcher.forward(request, response);
			return;
		}

		// A null admin means the tenant has no stored record; both cases ask the user to connect
		// first.
		if (admin == null || admin.get_refreshToken() == null) { // refresh_token is required here in order to proceed : Access token
												// will be derived from the
												// refresh token
			request.setAttribute("ErrorSF", "Error: Please connect to PriroVio!\r\n");
			dispatcher.forward(request, response);
			return;
		}

		/* Check Offer Letter to OfferLetter.pdf */
		if (jobApplication == null) {
			request.setAttribute("ErrorSF", "JobApplication ID is empty, wrong call!\r\n");
			dispatcher.forward(request, response);
			return;
		}

		// For example, tenant "T1" and job application "42" give "urn:aseid:SuccessFactors:T1:42".
		// CommonUtils.extractJobApplicationFromExternalId recovers "42" from the text after the
		// last colon.
		String externalId = String.format("urn:aseid:SuccessFactors:%s:%s", sapBtpConfigInfo.getSapTenantId(),
				jobApplication);

		try {
			// The result is an embed code or a message; only XML parser failures arrive as
			// exceptions.
			agreementId = get_agreement(candidateJobOffer, admin, request, externalId);
		} catch (ParserConfigurationException | SAXException e) {
			LOGGER.error("AdobeAcrobatSignSF : Error occurred while creating agreement : ", e);
			request.setAttribute("ErrorSF", e.getMessage());
			dispatcher.forward(request, response);
			return;
		}

		// The failure messages built in get_agreement begin with "Error".
		if (agreementId.startsWith("Error")) {
			request.setAttribute("ErrorSF", agreementId); // informative error message if on server to transfer to the
															// browser
			dispatcher.forward(request, response);
			return;
		}

		// Anything without a script tag, such as a check_candidate message, is not an embed code
		// and is shown as an error.
		if (!agreementId.contains("script")) {
			request.setAttribute("ErrorSF", agreementId);
			dispatcher.forward(request, response);
			return;
		}

		agreementId = agreementId.replaceAll("script", "iframe");
		agreementId = agreementId.replaceFirst("embed/", "");
		i = agreementId.indexOf("src=");
		agreementId = agreementId.substring(0, i)
				+ " width=\"100%\" height=\"90%\" frameborder=\"0\" style=\"border: 0; "
				+ "overflow: hidden; min-height: 500px; min-width: 600px;\" " + agreementId.substring(i);
		
		// Output starts only after every forwarding branch, since a forward needs a response that
		// has not been committed.
		PrintWriter out = response.getWriter();
		out.println(agreementId);
		out.println("<p style=\"padding-left: 50px;\">Please click on the below button to return to SF</p>");

		out.print("<form action=\"");
		// The form posts to this servlet's doPost; encodeURL may add the session id so the stored
		// SF URL is found.
		out.print(response.encodeURL("PriroVio"));
		out.print("\" ");
		out.println("method=POST style=\"padding-left: 50px;\">");

		// The link submits the first form on the page, the one written just above.
		out.println(
				"<a id=\"successf\" name=\"successf\" href=\"#\" onclick=\"document.forms[0].submit();return false;\" "
						+ "TITLE=\"Back to SF\"><img " + "alt=\"Back to SF\" src=\"" + request.getContextPath()
						+ "/Images/successfactors.png\" "
						+ "width=\"177\" height=\"30\"/></a>");
		out.println("</form>");
        out.println("<br/>");
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("AdobeAcrobatSignSF : ended executing create agreement process");
		}
	}

	/**
	 * Triggered by the "Back to SF" button of the agreement page. Redirects to the
	 * stored SuccessFactors URL if its domain is whitelisted.
	 * 
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("AdobeAcrobatSignSF : started agreement retrieval process");
		}

		// Created only to read the SF domain whitelist.
		PriroVioSf tn = new PriroVioSf(getServletContext());
		String sfUrl = (String) request.getSession().getAttribute("sap_hcmcloud_core_odata");
		// isValidDomain returns false for a null URL, so a session without a prior GET also ends
		// on the error page.
		if (CommonUtils.isValidDomain(tn.getSfDomainWhiteList(), sfUrl)) {
			// CR/LF pairs are stripped before the URL goes into the Location header.
			response.sendRedirect(response.encodeRedirectURL(sfUrl.replace("\r\n", "")));
		} else {
			RequestDispatcher dispatcher = request.getRequestDispatcher("/AdobeError");
			// The rejected URL is passed on to the error page along with the message.
			request.setAttribute("sap_hcmcloud_core_odata", sfUrl);
			request.setAttribute("ErrorSF", "Not a Valid Domain");
			dispatcher.forward(request, response);
		}

	}

	/**
	 * Runs the steps in a fixed order and returns "Error: <message>\r\n" text instead of throwing
	 * for most failures. After the PDF file is created, each failure path deletes it, and it is
	 * deleted again once the agreement call returns.
	 */
	private String get_agreement(CandidateJobOfferInfo candidateJobOffer, Admin admin, HttpServletRequest request,
			String externalId) throws IOException, ParserConfigurationException, SAXException {
		String tokenKey = null;
		String email = null;
		String agreementId = null;
		String agreementSenderEmail=null;
		PriroVioSf sf = new PriroVioSf(getServletContext());

		try {
			// The SF destination must be set up before any candidate, PDF or operator lookup
			// below.
			sf.initHttpDestination("sap_hcmcloud_core_odata");
		} catch (NamingException | IOException | ServletException e) {
			LOGGER.error(
					"AdobeAcrobatSignSF : Failed to initialize SuccessFactor Connection during PriroVio agreement Creation : ",
					e);
			return "Error: " + e.getMessage() + "\r\n";
		}

		try {
			// getEmail fills candidateJobOffer, including the offer letter id checked below.
			sf.getEmail(candidateJobOffer);
			email = candidateJobOffer.getContactEmail();
		} catch (IOException | ParserConfigurationException | SAXException e) {
			LOGGER.error(
					"AdobeAcrobatSignSF : An error was encountered while attempting to retrieve candidate details during the agreement creation process : ",
					e);
			return "Error: " + e.getMessage() + "\r\n";
		}

		// bail out if there is no Offer Letter attachment
		if (candidateJobOffer.getOfferLetterId() == null) {
			return "Error: Please save the OfferLetter before sending for ESignature to PriroVio!\r\n";
		}

		// check the candidate of the job application
		String candidateOk = sf.check_candidate(candidateJobOffer.getJobApplicationId());
		if (!candidateOk.equals("OK")) {
			return candidateOk;
		}

		// Retrieve Offer Letter PDF
		byte[] pdf = null;
		try {
			// getPdf returns the offer letter bytes that generateDocument rewrites to a file.
			pdf = sf.getPdf(candidateJobOffer);
		} catch (ParserConfigurationException | SAXException e) {
			LOGGER.error("AdobeAcrobatSignSF : Failed to retrieve the OfferLetter PDF document from SuccessFactor: ",
					e);
			return "Error: " + e.getMessage() + "\r\n";
		} catch (IOException e) {
			LOGGER.error("AdobeAcrobatSignSF : Failed to retrieve the OfferLetter PDF document from SuccessFactor: ",
					e);
			return "Error: " + e.getMessage() + "\r\n";
		}

		// Create "OfferLetter.pdf" in ServletContext here with itext
		String fileName = "OfferLetter_" + email + ".pdf";
		// The file lives under the web application's real path, and the name comes from the
		// candidate email.
		final String contextPath = getServletContext().getRealPath(File.separator);
		// normalize resolves ".." segments. For example, email "a/../../y" gives
		// "OfferLetter_a/../../y.pdf", which resolves to y.pdf one level above contextPath. Its
		// canonical path then no longer starts with contextPath, so it is rejected.
		Path path = Paths.get(contextPath + fileName).normalize();
		File file = path.toFile();
		if (!file.getCanonicalPath().startsWith(contextPath)) {
			return "Error: Invalid email";
		}

		try {
			// generateDocument writes the edited PDF to this file; a partly written file is
			// deleted if it fails.
			generateDocument(pdf, file);
		} catch (DocumentException e) {
			file.delete();
			LOGGER.error("AdobeAcrobatSignSF : Failed to generate PDF document : ", e);
			return "Error: " + e.getMessage() + "\r\n";
		}
		// *******************************************************************
		// Code block starts Adobe Acrobat Sign part of agreement creation
		// *******************************************************************

		// Retrieve 1st Acrobat Sign access token using OAUTH
		String apiPoint = admin.get_api_point();
		// The token request goes to apiPoint, so that domain must be on the whitelist first.
		if (CommonUtils.isValidDomain(sf.getPriroVioDomainWhiteList(), apiPoint)) {
			try {
				tokenKey = sf.getToken(admin.get_refreshToken(), admin.get_clientId(), admin.get_clientSecret(),
						apiPoint);
			} catch (Exception e1) {
				file.delete();
				LOGGER.error(
						"AdobeAcrobatSignSF : An error was encountered while attempting to retrievea token during the agreement creation process: ",
						e1);
				return "Error: " + e1.getMessage() + "\r\n";
			}
 
		} else {
			file.delete();
			return "Error: " + "Invalid Adobe Acrobat Sign API Access Point !" + "\r\n";
		}

		
		// A comma-separated list of operator names from a context attribute. For example, " A, B "
		// gives ["A", "B"], and null or blank gives an empty list.
		String operatorsAsApprover=(String)this.getServletContext().getAttribute("SF_OPERATOR_AS_APPROVER");
		List<String> operatorAsApproverList = operatorsAsApprover != null && !operatorsAsApprover.trim().isEmpty() ? Arrays.stream(operatorsAsApprover.split(",")).map(String::trim).collect(Collectors.toList()): Collections.emptyList();
		
		
		String operatorsAsCc=(String)this.getServletContext().getAttribute("SF_OPERATOR_AS_CC");
		List<String> operatorAsCcList = operatorsAsCc != null && !operatorsAsCc.trim().isEmpty() ? Arrays.stream(operatorsAsCc.split(",")).map(String::trim).collect(Collectors.toList()) : Collections.emptyList();
		
		// Approver and cc names are looked up together, and only when at least one is set. The
		// call fills operatorInfoMap with one String[] per known name, and the first element is
		// later used as the email.
		List<String> operatorList= Stream.concat(operatorAsApproverList.stream(), operatorAsCcList.stream()).collect(Collectors.toList());
		Map<String,String[]> operatorInfoMap=new HashMap<>();
		if(!CollectionUtils.isEmpty(operatorList)) {
			sf.getJobRequisitionOperatorsInfo(candidateJobOffer, operatorList,operatorInfoMap);
		}
		
		// Only the text "false", in any case, makes the offer letter's creator the sender; null or
		// any other value leaves agreementSenderEmail null and the default sender applies.
		String isOfferSenderAdmin=(String)this.getServletContext().getAttribute("IS_OFFER_SENDER_ADMIN");
		LOGGER.info("isOfferSenderAdmin : {}", isOfferSenderAdmin);
		if("false".equalsIgnoreCase(isOfferSenderAdmin)) {
          sf.getEmailOfPersonGeneratedOfferLetter(candidateJobOffer);
          agreementSenderEmail=candidateJobOffer.getEmailOfOfferCreatedBy();
		}
        
		// Create a transient document from the offer letter
		String documentId = get_transient(tokenKey,file); 
		if (documentId.startsWith("Error")) {
			file.delete();
			return documentId;
		}

		// Create the agreement
			    agreementId = get_agreement_adobe(email, tokenKey, request, externalId, documentId,operatorAsApproverList,operatorAsCcList,operatorInfoMap,agreementSenderEmail);
	  		    
		// The local PDF is removed whether or not the agreement call succeeded.
		file.delete();
          
		  return agreementId;

	}
	
	/**
	 * Builds the recipients in signing order and adds cc emails and the optional sender header,
	 * then returns the embed code or "Error:" text. For example, approvers [A, B] with info for A
	 * only give A at order 1 (B is logged and skipped) and the candidate at order 2.
	 */
	private String get_agreement_adobe(String email, String tokenKey,
			HttpServletRequest request, String externalId, String documentId,List<String> operatorAsApproverList,List<String> operatorAsCcList,Map<String,String[]> operatorInfoMap,String agreementSenderEmail){
		
		String agreementId = null;
		List<RecipientSetInfo> recipientSetInfos=new ArrayList<>();
		int signingOrder=0;
		 
		for(String operatorsAsApprover:operatorAsApproverList) {
			String[] operatorInfo=operatorInfoMap.get(operatorsAsApprover);
			// An operator without looked-up info, or with an empty array, gets no recipient set.
			if(null!=operatorInfo && operatorInfo.length>0) {
				List<RecipientInfo> approverSetMemberInfos=new ArrayList<>();
				RecipientInfo approverInfo=new RecipientInfo();
				approverInfo.setEmail(operatorInfo[0]);
				approverSetMemberInfos.add(approverInfo);
				
				RecipientSetInfo approverSetInfo=new RecipientSetInfo();
				approverSetInfo.setRecipientSetMemberInfos(approverSetMemberInfos);
				approverSetInfo.setRecipientSetRole(RecipientSetInfo.RecipientSetRoleEnum.APPROVER);
				
				// The pre-increment numbers approvers from 1 in list order.
				approverSetInfo.setSigningOrder(++signingOrder);
				recipientSetInfos.add(approverSetInfo);
			}else {
				LOGGER.info("AdobeAcrobatSignSF : " + operatorsAsApprover + " is null or empty");
			}
			
		}	
		 
		List<RecipientInfo> recipientSetMemberInfos=new ArrayList<>();
		RecipientInfo recipientInfo=new RecipientInfo();
		recipientInfo.setEmail(email);
		recipientSetMemberInfos.add(recipientInfo);
		
		RecipientSetInfo recipientSetInfo=new RecipientSetInfo();
		recipientSetInfo.setRecipientSetMemberInfos(recipientSetMemberInfos);
		recipientSetInfo.setRecipientSetRole(RecipientSetInfo.RecipientSetRoleEnum.SIGNER);
		// The signer comes after all approvers; with no approvers no order is set, and the flow
		// below applies instead.
		if(signingOrder!=0) recipientSetInfo.setSigningOrder(++signingOrder);
		recipientSetInfos.add(recipientSetInfo);
			
		FileInfo fileInfo = new FileInfo();
		fileInfo.setTransientDocumentId(documentId);
		List<FileInfo> fileInfos = new ArrayList<>();
		fileInfos.add(fileInfo);
		
		DocumentCreationInfo documentCreationInfo = new DocumentCreationInfo();
		documentCreationInfo.setName("Offer Letter");
		documentCreationInfo.setFileInfos(fileInfos);
		documentCreationInfo.setRecipientSetInfos(recipientSetInfos);
		
		documentCreationInfo.setSignatureType(DocumentCreationInfo.SignatureTypeEnum.ESIGN);
		// The sender-signature-not-required flow is set only when there are no approvers.
		if(signingOrder==0) documentCreationInfo.setSignatureFlow(DocumentCreationInfo.SignatureFlowEnum.SENDER_SIGNATURE_NOT_REQUIRED);
		
		ExternalId externalIdObj = new ExternalId();
		externalIdObj.setId(externalId);
		
		documentCreationInfo.setExternalId(externalIdObj);
		
		String callback = request.getRequestURL().toString();
		// Points the callback at the sibling servlet by replacing "PriroVio" at the very end of
		// the request URL.
		callback = callback.replaceAll("PriroVio$", "PriroVioCallback");
		
		documentCreationInfo.setCallbackInfo(callback);
		
		if(operatorAsCcList!=null) {
			// Each cc name is mapped to its first info entry, and names with no info are dropped.
			// For example, ["C", "D"] with info for D only gives [D's email].
			List<String> ccEmailList=operatorAsCcList.stream().map(operatorAsCC->operatorInfoMap.get(operatorAsCC)).filter(Objects::nonNull).map(operatorInfo->operatorInfo[0]).collect(Collectors.toList());
			documentCreationInfo.setCcs(ccEmailList);
		}
		
		AgreementCreationInfo agreementCreationInfo = new AgreementCreationInfo();
		agreementCreationInfo.setDocumentCreationInfo(documentCreationInfo);
		
		InteractiveOptions options = new InteractiveOptions();
		options.setSendThroughWeb(true);
		options.setAuthoringRequested(true);
		options.setAutoLoginUser(true); 
		options.setNoChrome(true);
		
		agreementCreationInfo.setOptions(options);
		
		MultivaluedMap headers = new MultivaluedMapImpl();
		// Both service calls authenticate with the access token in this header.
		headers.put("Access-Token", tokenKey);
		
		LOGGER.debug("agreementSenderEmail : {}", agreementSenderEmail);

		if (agreementSenderEmail != null && !agreementSenderEmail.isEmpty()) {
			// With a sender email set, the "x-api-user" header names that user as the sender, in
			// the form "email:<address>".
			headers.put("x-api-user", "email:" + agreementSenderEmail);
		}
		AgreementsApi agreementApi = new AgreementsApi();
		AgreementCreationResponse agreementCreationResponse;
		try {
			agreementCreationResponse = agreementApi.createAgreement(headers, agreementCreationInfo);
		} catch (ApiException e) {
			LOGGER.error("AdobeAcrobatSignSF : Agreement Creation Failed in Acrobat Sign : ", e);
			return "Error: " + e.getMessage() + "\r\n";
		}

		// doGet turns this embedded code into the iframe.
		agreementId = agreementCreationResponse.getEmbeddedCode();
		LOGGER.info("AdobeAcrobatSignSF : Acrobat Sign Agreement created");
		return agreementId;

	}

	/**
	 * Used to create a transient document id against the offer letter document using
	 * a 1st Acrobat Sign API access token
	 */
	private String get_transient(String token, File inputFile) {

		// Uploads the file under its own name with content type application/pdf, and returns the
		// transient document id or "Error:" text that the caller checks by prefix.
		MultivaluedMap headers = new MultivaluedMapImpl();
		headers.put("Access-Token", token);

		TransientDocumentsApi tda = new TransientDocumentsApi();
		TransientDocumentResponse tdr;
		try {
			tdr = tda.createTransientDocument(headers, inputFile.getName(), inputFile.getAbsoluteFile(),
					"application/pdf");
		} catch (ApiException e) {
			LOGGER.error("AdobeAcrobatSignSF : Transient document Failed in AcrobatSign: ", e);
			return "Error: " + e.getMessage() + "\r\n";
		}

		String documentId = tdr.getTransientDocumentId();
		LOGGER.info("AdobeAcrobatSignSF : Transient Acrobat Sign document {} created", documentId);
		return documentId;
	}

	/**
	 * Generate file from pdf in byte array.
	 * 
	 * @param pdf  is byte array of the offer letter pdf document.
	 * @param file is created against which pdf byte to be written is generated.
	 */

	protected void generateDocument(byte[] pdf, File file) throws IOException, DocumentException {
		// Copies the PDF to file through a stamper while removing every link annotation whose URI
		// contains one of the two subUrl texts. Edits made to the reader's page dictionaries are
		// written out when the stamper closes.
		PdfReader reader = new PdfReader(pdf);
		PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(file));
		 List<String> subUrl=Arrays.asList("Images/Recruiting - Offer Letter.png","PriroVio?JobApplication");
		
		int numPages = reader.getNumberOfPages();
		
		// PDF page numbers start at 1, so the loop runs through numPages inclusive.
		for (int i = 1; i <= numPages; i++) {
			PdfDictionary pageDict = reader.getPageN(i);
            PdfArray annotsArray = pageDict.getAsArray(PdfName.ANNOTS);
            if (annotsArray != null) {
                for (int j = 0; j < annotsArray.size(); j++) {
                    PdfObject annot = annotsArray.getDirectObject(j);
                    if (annot instanceof PdfDictionary) {
                        PdfDictionary linkDict = (PdfDictionary) annot;
                        if (linkDict.contains(PdfName.A)) {
                            PdfObject action = linkDict.get(PdfName.A);
                            if (action instanceof PdfDictionary) {
                                PdfDictionary actionDict = (PdfDictionary) action;
                                if (actionDict.contains(PdfName.URI)) {
                                    PdfString url = actionDict.getAsString(PdfName.URI);
                                    if (url != null && subUrl.stream().anyMatch(s -> url.toString().contains(s))) {
                                       // The decrement keeps the index on the element that shifts
                                       // into the removed slot. For example, with annots [L1, L2]
                                       // and L1 removed, j goes back to 0 and L2 is then checked.
                                       annotsArray.remove(j);
                                       j--;
                                    }
                                }
                            }
                        }
                    }
                }
            }

		}		
      
        // Closing the stamper writes the output file; the reader is closed after it.
        stamper.close();
        reader.close();
	}
	 
	/**
	 * Uses only the default field serialization.
	 */
	private void writeObject(ObjectOutputStream stream) throws IOException {
		stream.defaultWriteObject();
	}

	/**
	 * Restores fields with the default deserialization only.
	 */
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
	}

	
}
