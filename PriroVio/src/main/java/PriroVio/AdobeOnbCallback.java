/*
 * Receives Adobe Sign agreement notifications and copies signed documents into SuccessFactors.
 * doGet reads documentKey and status from the query string and gets an access token for the
 * tenant's Admin record. Only when Adobe Sign itself reports the agreement as SIGNED does it read
 * the external ID, download every document and upload each one as a Base64 attachment linked to
 * the candidate. The external ID is split on "|": part 0 addresses the attachments and the upload
 * index, part 1 the onboarding completion. doPost does the same as doGet.
 */
package PriroVio;

import com.adobe.sign.api.AgreementsApi;
import com.adobe.sign.partner.servlet.ServletDependencies;
import com.adobe.sign.utils.ApiException;
import com.adobe.sign.utils.OAuthUtils;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.naming.NamingException;
import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import javax.ws.rs.core.MultivaluedMap;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Servlet implementation class AdobeOnbCallback
 */
@WebServlet("/AdobeOnbCallback")
public class AdobeOnbCallback extends HttpServlet {
	private static final long serialVersionUID = 1L;
    private String REGEX = null;
	private final String DOC = "documentKey";
	private final String STATUS = "status";
	private AdminDao adminDAO;
	
    public AdobeOnbCallback() throws IOException, ServletException {
        super();
    }

    @Override
    public void init() throws ServletException {
        super.init();
        adminDAO = ServletDependencies.of(getServletContext()).get(AdminDao.class);
    }
    
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PrintWriter out = response.getWriter();
 
		String param = request.getQueryString();
		
		String externalID = null;
		String agreement_status = null;
		
		// Get all Tenant, clientId, Secret
		String redirect_URI = request.getRequestURL().toString();
		PriroVioSf  tn = new PriroVioSf(getServletContext());
		String tenant_ID = tn.find_tenant(redirect_URI);
		Admin admin = adminDAO.selectAdmin(tenant_ID);
		String token_key = null;
		  		
		
		if (param != null) {
			// String.matches needs the whole query string to match, so it must begin with
			// documentKey=; any other non-empty query string gets an empty response.
			this.REGEX = "documentKey=(.*)";
			if (param.matches(REGEX))
			{
		    	String[] pairs = param.split("&");
		    	String status = OAuthUtils.getValueByKey(pairs, this.STATUS);
		    	String agreementId = OAuthUtils.getValueByKey(pairs, this.DOC);

		       // Only continue for statuses that may mean the agreement is complete
		       if (status.equals("SIGNED") || status.equals("ESIGNED") || status.equals("SIGNED") || status.equals("DIGSIGNED") 
		        	|| status.equals("APPROVED") || status.equals("ACCEPTED") || status.equals("DELIVERED")
		        	|| status.equals("FORM_FILLED") || status.equals("OFFLINE_SYNC") || status.equals("UPLOADED_BY_SENDER")
		        	|| status.equals("FAXED_BY_SENDER") )
		       { 	
		        	// The notification's status is only a filter; the agreement's state is queried
		        	// again below, and documents move only when that state is SIGNED.
		        	PriroVioSf sf = new PriroVioSf(getServletContext());
		        	try {
						token_key = sf.getToken(admin.get_refreshToken(), admin.get_clientId(), admin.get_clientSecret(), admin.get_api_point());
					} catch (Exception e1) {
						throw new ServletException(e1);
					}
		        		
		            agreement_status = sf.get_agreement_status(admin.get_api_point(), token_key, agreementId);
		            if (agreement_status.equals("SIGNED")) {   
			            // An external ID of the form X|Y yields X as cand_details[0] and Y as
			            // cand_details[1]; the pipe is escaped because split reads its argument as
			            // a regex, where a bare | means alternation.
			            externalID = sf.getExternalId(admin.get_api_point(),token_key, agreementId);
		            	// Split the externalId into its parts
		            	String [] cand_details = externalID.split("\\|");
		            	// Open Connection with SuccessFactors
		            	try {
							// A NamingException ends the request with an empty response, before
							// any document is fetched.
							sf.initConnectionSuccessFactors(true, "sap_hcmcloud_core_tech");
						} catch (NamingException e1) {
							// fail silently.
							return;
						}
		            	// Get latest Upload Index
		            	int index = 0;
		            	try {
							// The candidate's latest upload index; on a parse failure, numbering
							// restarts from 0.
							index = sf.get_upload_index(cand_details[0]);
						} catch (ParserConfigurationException | SAXException e1) {
							index=0;
						}
		            	
		            	List<byte[]> signed_pdf = new ArrayList<byte[]>();
		            	List<Candidate> candidates = new ArrayList<Candidate>();
		            	
		            	
		            	// Get each document's PDF and its Candidate row
		            	try {
							// candidates and signed_pdf are filled in the same order, so position
							// i in one matches position i in the other; an ApiException on any
							// document ends the request before anything is uploaded.
							candidates = sf.get_documents(agreementId, admin.get_api_point(), token_key);
							MultivaluedMap headers = new MultivaluedMapImpl();
							headers.put(AdobeConstants.Access_Name, token_key);
							for (Candidate document : candidates) {
								signed_pdf.add(new AgreementsApi().getDocument(headers, agreementId, document.getDocumentID()));
							}
						} catch (ApiException e1) {
							// fail silently.
							return;
						} 
		            	// Get PDF and attach it to SuccessFactors
		            	boolean all_signed = false;
		            	int i = -1; 	
		            	for (byte[] pdf_signed : signed_pdf) {
		            		i = i + 1;
		            		String signed_PDF = Base64.getEncoder().encodeToString(pdf_signed);
		            		// Send it to SuccessFactors
			            	String attach_ID = null;
			            	// Each PDF is sent Base64-encoded together with its Candidate's
			            	// document value; a parse failure aborts with ServletException, and
			            	// attachments already sent stay in place.
			            	try {
			            		attach_ID = sf.create_sf_attachement(cand_details[0], candidates.get(i).getdocument()
			            				, signed_PDF);
			            		// The index is raised before linking, so attachments take the
			            		// numbers after the latest one: with a latest index of 3 and two
			            		// documents, they are linked as 4 and 5.
			            		index = index + 1;
								sf.link_sf_attachment(attach_ID, cand_details[0], index);
							} catch (ParserConfigurationException | SAXException e) {
								// Failed to send back the PDF
								throw new ServletException(e);
							}		            		   	
		            	}
		            	//Complete the Onboarding
		            	// Assuming that all documents need to be signed
		            	if (all_signed == true) {
		            		sf.candidate_complete(cand_details[1]);
		            	}
		            	
       	
		            }
		       }
		       else{
		          	return;
		       }

		    }
			
		}
		else {
			// Reached only when the request has no query string at all.
			out.println("Wrong Call!");
		}
		
	}
	
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		this.doGet(request, response);
		
	}

}
