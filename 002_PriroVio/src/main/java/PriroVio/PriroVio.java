/*
 * Turns a job application into an embedded signing page and later sends the user back to the SF
 * site. On GET it reads the tenant's admin record and the referer's base URL. It then fetches the
 * candidate email and offer letter PDF through PriroVioSF and blanks a region of page one. It
 * uploads the PDF as a transient document, creates an agreement, and writes the returned embed
 * code as an iframe with a form that posts back here. On POST it reads the PriroVioSF object,
 * admin, external ID and SF URL that the GET left in the session, so a GET must come first in the
 * same session. It then polls for the agreement and its signing URL, stores that URL and redirects
 * to the SF URL.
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
import com.adobe.sign.utils.ApiException;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.pdfcleanup.PdfCleanUpLocation;
import com.itextpdf.text.pdf.pdfcleanup.PdfCleanUpProcessor;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.ws.rs.core.MultivaluedMap;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.olingo.odata2.api.exception.ODataException;
import org.json.simple.parser.ParseException;
import org.xml.sax.SAXException;

@WebServlet("/PriroVio")
public class PriroVio extends HttpServlet {
	private static final long serialVersionUID = 1L;
	
    /**
     * Supplies the servlet name, parameter names, error path, header key and content type used
     * throughout.
     */
    private AdobeConstants constant = new AdobeConstants();
	/**
	 * Created once per servlet instance and keyed by the servlet name; every GET reads the
	 * tenant's admin record through it.
	 */
	private AdminDAO adminDAO;
	
    /**
     * The data store is bound to the servlet name here, so it exists before any request arrives.
     */
    public PriroVio() throws ServletException {
    	adminDAO = new AdminDAO(constant.ServletName);
    }  
	
	/**
	 * Each failure branch stores a message in the session under msg_error_SF and redirects to the
	 * error URL, then stops; the error page reads the message after the redirect.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		HttpSession session = request.getSession();
		response.setContentType("text/html");
		
		request.getSession(true);
		PrintWriter out = response.getWriter();
		// The job application id is read here but only checked for null after the domain and admin
		// checks have passed.
		String jobApplication = request.getParameter(constant.value_job_Application);
		
        String call = request.getRequestURL().toString();
    	PriroVioSF tn = new PriroVioSF();
    	// The tenant ID is derived from the full request URL and selects which admin record is
    	// loaded.
    	String tenant_ID = tn.find_tenant(call);

		// Builds the error page URL by replacing the servlet name at the very end of the URL (the
		// regex is anchored with $) with the error path.
		call = call.replaceAll(constant.ServletName + "$", constant.adobe_error);
		int i;
		// String.valueOf turns a missing referer into the text "null", which contains none of the
		// suffixes, so that request fails the domain check.
		String sf_URL = String.valueOf(request.getHeader("referer"));
		i = sf_URL.indexOf(".com");
		if (i > 0) {
			i += 4;
		} else {
			i = sf_URL.indexOf(".eu");
			if (i > 0) {
				i += 3;
			} else {
				i = sf_URL.indexOf(".cn");
				if (i>0) {
					i += 3;
				}
			}
		}
		// indexOf returns -1 when no suffix matched, which leaves i non-positive and sends the
		// request to the error page.
		if (i <= 0) {
			session.setAttribute(constant.msg_error_SF, "Not a Valid Domain");
			response.sendRedirect(call);
			return;
		}
		sf_URL = sf_URL.substring(0, i);
		// doPost reads this base URL from the session and redirects back to it.
		session.setAttribute("sap_hcmcloud_core_odata", sf_URL);
		
    	
	    Admin admin;
	    // A decryption failure while reading the stored credentials is reported the same way as an
	    // unconnected tenant.
	    try {
	    	admin = adminDAO.selectAdmin(tenant_ID);
	    }catch (IllegalBlockSizeException e) {
	    		session.setAttribute(constant.msg_error_SF, "Error: Please connect to PriroVio!\r\n");
	    		response.sendRedirect(call);
	    		return;
	    } catch (BadPaddingException e) {
	    		session.setAttribute(constant.msg_error_SF, "Error: Please connect to PriroVio!\r\n");
	    		response.sendRedirect(call);
	    		return;
	    }
	    
	    
		// The refresh token is the only way to obtain an access token later, so without it nothing
		// can be sent.
		if (admin.get_refreshToken() == null) {
			session.setAttribute(constant.msg_error_SF, "Error: Please connect to PriroVio!\r\n");
			response.sendRedirect(call);
			return;
		}		
		
		
		
		if (jobApplication == null) {
			session.setAttribute(constant.msg_error_SF, "JobApplication ID is empty, wrong call!\r\n");
			response.sendRedirect(call);
			return;
		}
		String agreementID;
		try {
			// Returns either the service's embed code or a message; failures come back as text
			// rather than exceptions, except XML parsing errors.
			agreementID = get_agreement(jobApplication, admin, request,tenant_ID);
		} catch (ParserConfigurationException|SAXException e) {
			session.setAttribute(constant.msg_error_SF, e.getMessage());
			response.sendRedirect(call);
			return;
		}		
		
		
		// Every failure text built in get_agreement begins with "Error".
		if (agreementID.startsWith("Error")) {
			session.setAttribute(constant.msg_error_SF, agreementID);
			response.sendRedirect(call);
			return;
		}

		// A result with no script tag is not an embed code, for example a message from
		// check_candidate, so it is shown as an error too.
		if (!agreementID.contains("script")) {
			session.setAttribute(constant.msg_error_SF, agreementID);
			response.sendRedirect(call);
			return;
		}


		//change the code to retrieve a iframe
		agreementID = agreementID.replaceAll("script", "iframe");
		agreementID = agreementID.replaceFirst("embed/", "");
		i = agreementID.indexOf("src=");
		agreementID = agreementID.substring(0, i) + " width=\"900\" height=\"1080\" frameborder=\"0\" style=\"border: 0; overflow: hidden; min-height: 500px; min-width: 600px;\" " + agreementID.substring(i);

		out.println(agreementID);


		out.println("<p>Please click on the below button to return to SF</p>");
		// The form posts back to this servlet, which runs doPost; encodeURL may append the session
		// id so the session attributes are found.
		out.print("<form action=\"");
		out.print(response.encodeURL("PriroVio"));
		out.print("\" ");
		out.println("method=POST>");

		// The link submits the first form on the page, which is the one written just above.
		out.println("<a id=\"successf\" name=\"successf\" href=\"#\" onclick=\"document.forms[0].submit();return false;\" TITLE=\"Back to SF\"><img alt=\"Back to SF\" src=\"" + request.getContextPath() + "/Images/successfactors.png\" width=\"177\" height=\"30\"/></a>"); 
		out.println("</form>");
		out.println("<br/>");
		agreementID = null;
	}

	/**
	 * Relies wholly on session state written by get_agreement during the earlier GET in the same
	 * session.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String TOKEN_KEY = null;
		// what this user's GET created
		HttpSession session = request.getSession();
		// A missing PriroVioSF attribute means no agreement was created in this session, so the
		// call is refused.
		PriroVioSF sf = (PriroVioSF) session.getAttribute("PriroVioSF");
		Admin admin = (Admin) session.getAttribute("admin");
		String external_ID = (String) session.getAttribute("external_ID");
		String sf_URL = (String) session.getAttribute("sap_hcmcloud_core_odata");
		if (sf == null) {
			response.getWriter().println("Wrong Call!");
			return;
		}
		
		try {
			// Obtains a fresh access token from the stored refresh token; any failure is rethrown
			// wrapped in a ServletException.
			TOKEN_KEY = sf.getToken(admin.get_refreshToken(), admin.get_clientID(), admin.get_clientSecret(), admin.get_api_point());
		}catch(Exception e) {	
			throw new ServletException(e);
		}
		
		try {
			//Giving 3 attempts
			String agreement = "";
			// Looks up the agreement by the external ID up to three times. An empty string means
			// it is not available yet, so the loop waits one second before the next try; it also
			// waits after the third empty result.
			for (int i=0; i<3;i++) {
				agreement = sf.get_agreement(admin.get_api_point(), TOKEN_KEY, external_ID);
				if (!agreement.equals("")) {
					break;
				}
				TimeUnit.SECONDS.sleep(1);
			}
			
			// The signing URL is fetched only when an agreement was found, using the same three
			// tries spaced one second apart.
			if (!agreement.equals("")) {
				String signing_url = "";
				//Giving 3 attempts
				for (int i=0; i<3;i++) {
					signing_url = sf.get_signing_url(admin.get_api_point(), TOKEN_KEY, agreement);
					if (!signing_url.equals("")) {
						break;
					}
					TimeUnit.SECONDS.sleep(1);
				}
				
				//Updating signing_url field
				sf.update_signing_url(signing_url);
			}
		}catch(ParseException e) {				
		}catch (InterruptedException e) {
		}

		
		// Sends the browser back to the SF base URL that doGet stored.
		response.sendRedirect(sf_URL);
		sf_URL = null;
	}

	/**
	 * Runs the creation steps in a fixed order. Each step's failure returns an "Error:
	 * <message>\r\n" string instead of throwing, so doGet can display it.
	 */
	private String get_agreement (String jobApplication, Admin admin, HttpServletRequest request, String tenantID) throws IOException, ParserConfigurationException, SAXException {
		String TOKEN_KEY = null;
		String email = null;
		String fileName = null;
		String agreement_id = null;

		// This object is bound to the job application and later stored in the session for doPost.
		PriroVioSF sf = new PriroVioSF(jobApplication);
		try {
			// The SF connection must be open before the email, offer letter and PDF lookups below.
			sf.initConnectionSuccessFactors(true, constant.connection_lookup_odata);
		}catch(NamingException| ODataException e) {
			agreement_id = "Error: " + e.getMessage() + "\r\n";
			return agreement_id;
					
		}catch (IOException e) {
			agreement_id = "Error: " + e.getMessage() + "\r\n";
			return agreement_id;
		}

		try {
			// getEmail loads the candidate data that get_contactEmail and get_offerletterID read
			// afterwards.
			sf.getEmail();
			email = sf.get_contactEmail();
		}catch(IOException | ParserConfigurationException | SAXException e) {
			agreement_id = "Error: " + e.getMessage() + "\r\n";
			return agreement_id;
		}
		
		//Making sure the PDF has been created
		if (sf.get_offerletterID() == null) {
			agreement_id = "Error: Please save the OfferLetter before sending for ESignature to PriroVio!" + "\r\n";
			return agreement_id;
		}
		
		// Any answer other than the exact text "OK" is passed back as is and shown by doGet.
		String candidate_ok = sf.check_candidate(jobApplication); 
		if (!candidate_ok.equals("OK")) {
			return candidate_ok;
		}
		
		byte[] pdf = null;
		try {
			pdf = sf.getPDF();
		} catch (ParserConfigurationException|SAXException e) {
			agreement_id = "Error: " + e.getMessage() + "\r\n";
			return agreement_id;
		}catch (IOException e) {
			agreement_id = "Error: " + e.getMessage() + "\r\n";
			return agreement_id;
		}

		fileName = "OfferLetter_" + email +".pdf";  

		String contextPath = getServletContext().getRealPath(File.separator);
		
		// Area cleared on the first page
		double[] rectangle = {10, 800, 600, 110}; 		//x - y- width - height
		
		// The reader is built from the PDF bytes fetched above.
		PdfReader reader = new PdfReader(pdf);
		
		// The cleanup runs only when both x and y are positive; with the values above, x is 10 and
		// y is 800, so it runs.
		boolean b1 = (rectangle[0] > 0 ? true : false);
		boolean b2 = (rectangle[1] > 0 ? true : false);
		
		if (b1&b2){
			try {
				PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(contextPath + fileName));
	
				//------------- cleanup parameters --------------------------
				List<PdfCleanUpLocation> cleanUpLocations = new ArrayList<PdfCleanUpLocation>();
		
				// The corners span x from 10 to 610 and y from 800 down to 690, so the cleared
				// strip is 600 wide and 110 high, with its top edge at y=800.
				Rectangle rectangle1 = new Rectangle((float)rectangle[0], (float)rectangle[1], (float)(rectangle[0]+rectangle[2]), (float)(rectangle[1]-rectangle[3]));
				// The location targets page 1 and fills the cleared area with white.
				PdfCleanUpLocation clean = new PdfCleanUpLocation(1, rectangle1, BaseColor.WHITE);
				cleanUpLocations.add(clean);
		
				//------------- cleanup start --------------------------
				PdfCleanUpProcessor cleaner = new PdfCleanUpProcessor(cleanUpLocations, stamper);
				// Removes the content inside the area, and the stamper writes the result to the
				// output file.
				cleaner.cleanUp();
		
				//------------- file close operation ---------------
				stamper.close();
				// Closing the stamper first completes the file on disk that get_transient uploads.
				reader.close();
			} catch (DocumentException e) {
				agreement_id = "Error: " + e.getMessage() + "\r\n";
				return agreement_id;
			}
		}	

		

		
		try {
			// Fetches the access token only after the local PDF exists.
			TOKEN_KEY = sf.getToken(admin.get_refreshToken(), admin.get_clientID(), admin.get_clientSecret(), admin.get_api_point());
		}catch(Exception e) {
			agreement_id = "Error: " + e.getMessage() + "\r\n";
			return agreement_id;
		}
		
		//Obtain id of document in Adobe Sign
		String documentID = get_transient(TOKEN_KEY, contextPath, fileName);
		// On an upload failure the local copy is deleted before the error is returned.
		if (documentID.startsWith("Error")) {
			new File(contextPath + fileName).delete();
			return documentID;
		}
		
		Random ran = new Random();
		// The external ID is the job application id, a bar and a random number from 0 to 9999, for
		// example "1234|57". doPost uses it to find the agreement.
		int random = ran.nextInt(10000);
		String external_ID = jobApplication + "|" + Integer.toString(random);
		// These three attributes are exactly what doPost reads back.
		request.getSession().setAttribute("PriroVioSF", sf);
		request.getSession().setAttribute("admin", admin);
		request.getSession().setAttribute("external_ID", external_ID);
		
		// The result is either the embed code or an "Error:" text.
		agreement_id = get_agreement_adobe(email, TOKEN_KEY, request, external_ID, documentID);

		// The local PDF is deleted once the agreement call returns, whatever its outcome.
		File file = new File(contextPath + fileName); 
		file.delete();

		return agreement_id;
	}
	
	/**
	 * Builds a request with one signer set holding only the candidate email, the single transient
	 * document, e-signature and no sender signature. It adds the external ID and a callback URL,
	 * then returns the embed code or an "Error:" text.
	 */
	private String get_agreement_adobe(String email, String TOKEN_KEY, HttpServletRequest request, String externalID, String documentID) {

		String agreement_id = null;

		//Start by configuring the email to send the signature to
		List<RecipientInfo> recipientSetMemberInfos = new ArrayList<RecipientInfo>();
		
		RecipientInfo recipientInfo = new RecipientInfo();
		recipientInfo.setEmail(email);
		recipientSetMemberInfos.add(recipientInfo);
		
		RecipientSetInfo recipientSetInfo = new RecipientSetInfo();
		recipientSetInfo.setRecipientSetMemberInfos(recipientSetMemberInfos);
		// The candidate's set is the only recipient set, with the SIGNER role.
		recipientSetInfo.setRecipientSetRole(RecipientSetInfo.RecipientSetRoleEnum.SIGNER);
		
		List<RecipientSetInfo> recipientSetInfos = new ArrayList<RecipientSetInfo>();
		recipientSetInfos.add(recipientSetInfo);
		
		//Continue by defining the document's information such as the id and name
		FileInfo fileInfo = new FileInfo();
		fileInfo.setTransientDocumentId(documentID);
		
		List<FileInfo> fileInfos = new ArrayList<FileInfo>();
		fileInfos.add(fileInfo);
		
		DocumentCreationInfo documentCreationInfo = new DocumentCreationInfo();
		documentCreationInfo.setName("Offer Letter");
		documentCreationInfo.setFileInfos(fileInfos);
		documentCreationInfo.setRecipientSetInfos(recipientSetInfos);

		documentCreationInfo.setSignatureType(DocumentCreationInfo.SignatureTypeEnum.ESIGN);					//eSign
		documentCreationInfo.setSignatureFlow(DocumentCreationInfo.SignatureFlowEnum.SENDER_SIGNATURE_NOT_REQUIRED);
		
		ExternalId externalId = new ExternalId();
		externalId.setId(externalID);
		
		documentCreationInfo.setExternalId(externalId);
		
		String callback = request.getRequestURL().toString();
		// The callback points to the sibling servlet: the servlet name at the end of this request
		// URL is replaced by the callback name.
		callback = callback.replaceAll(constant.ServletName + "$", constant.ServletCallback);
		documentCreationInfo.setCallbackInfo(callback);

		AgreementCreationInfo agreementCreationInfo = new AgreementCreationInfo();
		agreementCreationInfo.setDocumentCreationInfo(documentCreationInfo);
		
		// Asks for an interactive web send with authoring; the embedded code returned is what
		// doGet rewrites into an iframe.
		InteractiveOptions options = new InteractiveOptions();
        options.setSendThroughWeb(true);
        options.setAuthoringRequested(true);
        options.setAutoLoginUser(true);
        options.setNoChrome(true);

		agreementCreationInfo.setOptions(options);

		MultivaluedMap headers = new MultivaluedMapImpl();
		// The access token goes in the header named by token_key, and both service calls in this
		// class use that header.
		headers.put(constant.token_key, TOKEN_KEY);
		
		AgreementsApi agreementApi = new AgreementsApi();
		AgreementCreationResponse agreementCreationResponse = new AgreementCreationResponse();

		try {
			agreementCreationResponse = agreementApi.createAgreement(headers, agreementCreationInfo);
		} catch (ApiException e1) {
			agreement_id = "Error: " + e1.getMessage() + "\r\n";
			return agreement_id;
		}

		// This is the embedded code that doGet checks for a script tag.
		agreement_id = agreementCreationResponse.getEmbeddedCode();
		return agreement_id;		
	}
	
	/**
	 * Uploads the file at contextPath plus fileName under its file name. It returns the transient
	 * document id, or an "Error:" text that the caller checks by prefix.
	 */
	private String get_transient(String token, String contextPath, String fileName) {
		File inputFile = new File(contextPath + fileName); 
		
		MultivaluedMap headers = new MultivaluedMapImpl();
		headers.put(constant.token_key, token);
		
		TransientDocumentsApi TDA = new TransientDocumentsApi();
		TransientDocumentResponse TDR = new TransientDocumentResponse();
		
		try {
			TDR = TDA.createTransientDocument(headers, fileName, inputFile.getAbsoluteFile(), constant.file_content_type);
		} catch (ApiException e1) {
			return "Error: " + e1.getMessage() + "\r\n";
		}

		String documentID = TDR.getTransientDocumentId();
		return documentID;
	}
}
