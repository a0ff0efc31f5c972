/*
 * Handles a GET or POST callback whose query carries a document key and a status. It loads the
 * admin record for the tenant found from the request URL. For a status in the accepted list, it
 * gets a token and the agreement's status. Only when that status is SIGNED does it read the
 * external id, connect to SF and compare the application's target and current status. If they
 * differ, it uploads the signed PDF as Base64, updates the application status and clears the
 * signing URL. Failures either become a ServletException or end the request with no output.
 */
package PriroVio;

import com.adobe.sign.utils.ApiException;
import com.adobe.sign.utils.OAuthUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.olingo.odata2.api.exception.ODataException;
import org.json.simple.parser.ParseException;
import org.xml.sax.SAXException;

@WebServlet("/PriroVioCallback")
public class PriroVioCallback extends HttpServlet {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Assigned inside doGet before it is used. String.matches needs the whole query to fit the
	 * pattern, so the query must begin with documentKey=: "documentKey=abc&status=SIGNED" matches,
	 * but "status=SIGNED&documentKey=abc" does not.
	 */
	public String REGEX = null;
	private final String DOC = "documentKey";
	private final String STATUS = "status";
	private AdminDAO adminDAO;
	
	private AdobeConstants constant = new AdobeConstants();
	public PriroVioCallback() throws ServletException {
		// Built once for each servlet instance and reused for every request.
		adminDAO = new AdminDAO(constant.ServletName);
	}
    
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PrintWriter out = response.getWriter();
		String param = request.getQueryString();
		String jobApplication = null;
		String  agreement_status = null;		
		
		String redirect_URI = request.getRequestURL().toString();
		
    	PriroVioSF tn = new PriroVioSF();
    	// The tenant id comes from the full request URL, without the query string.
    	String tenant_ID = tn.find_tenant(redirect_URI);
    	String token_key = null;
    	Admin admin;

        try {
        	// selectAdmin runs even when the query is null; its decryption exceptions are wrapped
        	// as ServletException.
        	admin =  adminDAO.selectAdmin(tenant_ID);
        } catch (IllegalBlockSizeException e1) {
            throw new ServletException(e1);
        } catch (BadPaddingException e1) {
            throw new ServletException(e1);
        }		
		
		if (param != null) {
			REGEX = DOC + "=(.*)";
		    if (param.matches(REGEX)){
				// The pairs split on & are searched by key, so status and documentKey can appear
				// in either order after the first pair.
				String[] pairs = param.split("&");
				String status = OAuthUtils.getValueByKey(pairs, STATUS);
				String agreementId = OAuthUtils.getValueByKey(pairs, DOC);
				
				// Any status outside this list ends the request with an empty response.
				if (status.equals("SIGNED") 
					|| status.equals("ESIGNED") 
					|| status.equals("SIGNED") 
					|| status.equals("DIGSIGNED") 
					|| status.equals("APPROVED") 
					|| status.equals("ACCEPTED") 
					|| status.equals("DELIVERED") 
					|| status.equals("FORM_FILLED") 
					|| status.equals("OFFLINE_SYNC") 
					|| status.equals("UPLOADED_BY_SENDER") 
					|| status.equals("FAXED_BY_SENDER")) {
					        PriroVioSF sf = new PriroVioSF();
							try {
								// One token, built from the admin's stored refresh token, client
								// id, secret and API point, is reused for the status, external id
								// and PDF calls below.
								token_key = sf.getToken(admin.get_refreshToken(), admin.get_clientID(), admin.get_clientSecret(), admin.get_api_point()); 
							}catch(Exception e) {	
									throw new ServletException(e);
							}
							
							try {
								agreement_status = sf.get_agreement_status(admin.get_api_point(), token_key, agreementId);
							}catch(ParseException e) {
								throw new ServletException(e);
							}
							
							// The query status only gates entry; the status fetched from the
							// service must itself be SIGNED.
							if (agreement_status.equals("SIGNED")){
								//Get the External id:
								try {
									jobApplication = sf.getExternalId(admin.get_api_point(), token_key, agreementId);
									
									//We saved jobAPplication | random digit
									String[] cand_details = jobApplication.split("\\|");
									jobApplication = cand_details[0];
								}catch(ParseException e) {
									return;
								}
								
								// The id is set on the same sf object before the connection and
								// the calls that follow.
								sf.set_application_id(jobApplication);
								
								//Connect to SF
								try {
										sf.initConnectionSuccessFactors(true, "sap_hcmcloud_core_tech");
								}catch(NamingException| ODataException e) {
										return;		
								}								
								
								String appStatus = null;
								String current_status = null;
								
								try {
									// The result of getEmail is not kept; only its exceptions end
									// the request.
									sf.getEmail();
								}catch(ParserConfigurationException | SAXException e) {
									return;
								}
								
								try {
									appStatus = sf.get_appStatus();
									current_status = sf.get_CurrappStatus();
								}catch (ParserConfigurationException | SAXException e) {
									throw new ServletException(e);
								}
							
								//If status already signed: nothing to do.
								if (!current_status.equals(appStatus)) {
									byte[] signed_pdf = null;
			
									//Get PDF from Adobe
									try {
										// Only the first element of the list from get_pdf is used,
										// cast to a byte array.
										signed_pdf = (byte []) sf.get_pdf(admin.get_api_point(), token_key, agreementId).get(0);
									}catch(ApiException e) {
										return;
									}catch(ParseException e) {
										return;
									}									
									
									String signed_PDF = Base64.getEncoder().encodeToString(signed_pdf);
	
									// Upload signed PDF to SF
									String result = sf.upload_sf_pdf(signed_PDF);
									
									//Updating appStatus in JobApplication
									String res = sf.set_sf_application(appStatus);
									
									// The upload result and the status update result are written
									// together as the response body.
									out.println(result + res);
									
									//Updating signing_url field
									sf.update_signing_url("");
									
								}
							}
		    		}
				}
		} else {
			// This is reached only when there is no query string at all.
			out.println("Wrong Call!");
		}
	}


	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// A POST is handled exactly like a GET.
		doGet(request, response);
	}
}
