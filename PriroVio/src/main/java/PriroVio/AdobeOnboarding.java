/*
 * Serves /AdobeOnboarding for GET and POST: it resolves the tenant from the request URL and loads
 * that tenant's admin record. Without a stored refresh token it forwards to /AdobeError. Otherwise
 * it looks up the selected candidate, exchanges the refresh token for an access token, and creates
 * an Adobe Sign agreement with send-through-web authoring. The returned embed code is rewritten
 * from a script tag into a sized iframe and written out as HTML. The adminDAO field is filled in
 * init, so init must run before any request is served.
 */
package PriroVio;

import com.adobe.sign.api.AgreementsApi;
import com.adobe.sign.model.agreements.AgreementCreationInfo;
import com.adobe.sign.model.agreements.AgreementCreationResponse;
import com.adobe.sign.model.agreements.DocumentCreationInfo;
import com.adobe.sign.model.agreements.ExternalId;
import com.adobe.sign.model.agreements.FileInfo;
import com.adobe.sign.model.agreements.FileUploadOptions;
import com.adobe.sign.model.agreements.InteractiveOptions;
import com.adobe.sign.model.agreements.RecipientInfo;
import com.adobe.sign.model.agreements.RecipientSetInfo;
import com.adobe.sign.model.agreements.SendThroughWebOptions;
import com.adobe.sign.model.agreements.URLFileInfo;
import com.adobe.sign.partner.servlet.ServletDependencies;
import com.adobe.sign.utils.ApiException;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.naming.NamingException;
import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.MultipartConfig;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import javax.ws.rs.core.MultivaluedMap;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Servlet implementation class AdobeOnboarding
 */
@WebServlet("/AdobeOnboarding")
@MultipartConfig

public class AdobeOnboarding extends HttpServlet {
private static final long serialVersionUID = 1L;
    
	/**
	 * Tenant admin store, set once in init and shared by every request this servlet instance
	 * handles.
	 */
	private AdminDao adminDAO;	

	public AdobeOnboarding( ) throws IOException,ServletException {
	    super();
	    }

	@Override
	public void init() throws ServletException {
		super.init();
		// Fetched here rather than in the constructor because the servlet context is only
		// reachable once the container calls init.
		adminDAO = ServletDependencies.of(getServletContext()).get(AdminDao.class);
	}
	


	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		String realPath = getServletContext().getRealPath(File.separator);
		response.setContentType("text/html");
		PrintWriter out = response.getWriter();
	
		HttpSession session = request.getSession();		
		String base=request.getRequestURL().toString();
		PriroVioSf sf= new PriroVioSf(getServletContext());
		String tenant_ID=sf.find_tenant(base);
		
		try {
			// Calls initConnectionSuccessFactors only when the helper reports it is not yet
			// instanciated; a NamingException from that setup becomes a ServletException.
			if(!sf.is_instanciated()) sf.initConnectionSuccessFactors(true,AdobeConstants.SF_Name);
		} catch (NamingException e) {
			throw new ServletException(e);
		}
		// The $ anchor swaps only the trailing servlet name, so .../PriroVio/AdobeOnboarding
		// becomes .../PriroVio/JS/.
		base=base.replaceAll("AdobeOnboarding$","JS/");
		
		String caller=request.getParameter("caller");
				
		String call=request.getRequestURL().toString();
		call=call.replaceAll("AdobeOnboarding$", "AdobeError");
		
		Admin admin =adminDAO.selectAdmin(tenant_ID);
		
		// No access token can be derived without a refresh token, so the caller is kept in the
		// session under the SF_Name key and the error page gets its text through the ErrorSF
		// attribute. The return keeps this method from writing after the forward.
		if (admin == null || admin.get_refreshToken()==null){   //PriroVio is not connected 
			session.setAttribute(AdobeConstants.SF_Name,caller);
			request.setAttribute("ErrorSF","Error: Please connect to PriroVio!\r\n");
			request.getRequestDispatcher("/AdobeError").forward(request, response);
			return;
		}
		
		MultivaluedMap candidates= new MultivaluedMapImpl();
		try {			
			// XML parser and SAX failures while reading candidates are rethrown as
			// ServletException.
			candidates = sf.get_candidates();
		} catch (ParserConfigurationException e) {
			throw new ServletException(e);
		} catch (SAXException e) {
			throw new ServletException(e);
		}
	
		String candidate=request.getParameter("user");
		// The user parameter is the map key; each value is a String array whose element 0 is used
		// as the signer email and element 2 as the second part of the external id.
		String[] candidate_details=(String[]) candidates.get(candidate);
		
		// The value "none" counts as no selection and gets a plain-text error instead of an
		// agreement.
		if(candidate==null || candidate.equals("none")){
					        String error="Error! Please select the Employee";
							out.println(error);
							out.println("<br/>");
							return;
				}
		
		String token=null;
		//get access token from the refresh token
		try {
			// A fresh access token is requested on every call from the admin's refresh token,
			// client id, client secret and api point.
			token=sf.getToken(admin.get_refreshToken(),admin.get_clientId(),admin.get_clientSecret(),admin.get_api_point());
		} catch (Exception e) {
			throw new ServletException(e);
		}
		        String agreement= get_agreement(token,((String[])candidates.get(candidate))[0],candidate,request,candidate_details[2]);	                
				// For example, <script src=".../embed/x"> becomes <iframe  width="900" ...
				// src=".../x">: every "script" turns into "iframe", the first "embed/" is dropped,
				// and the size and style attributes are inserted before src=. An ApiException
				// message without "script" is printed unchanged.
				if (agreement.contains("script")){
					agreement=agreement.replaceAll("script", "iframe");
					agreement= agreement.replaceFirst("embed/","");
				int index=agreement.indexOf("src=");
				agreement=agreement.substring(0, index)+" width=\"900\" height=\"1090\" scrolling=\"no\" frameborder=\"0\" style=\"border: 0; overflow: hidden; min-height: 500px; min-width: 600px;\" " + agreement.substring(index);}
								
			out.println(agreement);   	
				
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// POST is handled exactly like GET.
		doGet(request, response);
	}
	
	
	
	/**
	 * Returns the embedded code of the created agreement, or the ApiException message when
	 * creation fails, so both outcomes reach the caller as plain strings.
	 */
	private String get_agreement(String token, String email, String EmpId, HttpServletRequest request,String aplID){
		

		
		List<RecipientInfo> recipientSetMemberInfos=new ArrayList<RecipientInfo>();
		RecipientInfo recipientInfo=new RecipientInfo();		
		recipientInfo.setEmail(email);
		recipientSetMemberInfos.add(recipientInfo);
				
		RecipientSetInfo recipientSetInfo= new RecipientSetInfo();		
		recipientSetInfo.setRecipientSetMemberInfos(recipientSetMemberInfos);
		// Builds one recipient set holding a single member, the candidate email, in the SIGNER
		// role.
		recipientSetInfo.setRecipientSetRole(RecipientSetInfo.RecipientSetRoleEnum.SIGNER);
		
		List<RecipientSetInfo> recipientSetInfos=new ArrayList<RecipientSetInfo>();
		recipientSetInfos.add(recipientSetInfo);
		
		FileInfo fileInfo=new FileInfo();
		URLFileInfo urlFileInfo=new URLFileInfo();
		urlFileInfo.setUrl("");
		fileInfo.setDocumentURL(urlFileInfo);
		
		List<FileInfo> fileInfos=new ArrayList<FileInfo>();
		fileInfos.add(fileInfo);
		
		DocumentCreationInfo documentCreationInfo=new DocumentCreationInfo();
		documentCreationInfo.setName("OnBoarding Document");		
		documentCreationInfo.setFileInfos(fileInfos);
		documentCreationInfo.setRecipientSetInfos(recipientSetInfos);		
		documentCreationInfo.setSignatureType(DocumentCreationInfo.SignatureTypeEnum.ESIGN);		
		// The agreement uses electronic signatures with a sequential signing flow.
		documentCreationInfo.setSignatureFlow(DocumentCreationInfo.SignatureFlowEnum.SEQUENTIAL);	
		ExternalId externalId= new ExternalId();
		DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy hh:mm:ss");
		Date current_date = new Date();		
		// The external id joins EmpId, aplID and the current time with pipes, e.g. E42|A7|
		// followed by the time in dd.MM.yyyy hh:mm:ss, where hh is the 12-hour clock.
		externalId.setId(EmpId+"|"+aplID+"|"+dateFormat.format(current_date));
		
		documentCreationInfo.setExternalId(externalId);
		String callback=request.getRequestURL().toString();
		// Signing events are reported to the sibling AdobeOnbCallback path on the same host.
		callback=callback.replaceAll("AdobeOnboarding$", "AdobeOnbCallback");
		documentCreationInfo.setCallbackInfo(callback);
		
		//Document Info 
		AgreementCreationInfo agreementCreationInfo=new AgreementCreationInfo();		
		agreementCreationInfo.setDocumentCreationInfo(documentCreationInfo);
		
		//Interactive UI Parameters
		InteractiveOptions options = new InteractiveOptions();
		options.setAutoLoginUser(true);
		options.setSendThroughWeb(true);
		
		
		SendThroughWebOptions sendThroughWebOptions=new SendThroughWebOptions();
		FileUploadOptions fileUploadOptions=new FileUploadOptions();
		// The sender may add local files or use web connectors, but not library documents.
		fileUploadOptions.setLibraryDocument(false);
		fileUploadOptions.setLocalFile(true);
		fileUploadOptions.setWebConnectors(true);
		sendThroughWebOptions.setFileUploadOptions(fileUploadOptions);		
	    options.setSendThroughWebOptions(sendThroughWebOptions);
	    // Authoring plus send-through-web gives the sender an interactive page, shown without
	    // chrome, before the agreement goes out.
	    options.setAuthoringRequested(true);
	    options.setAutoLoginUser(true);
	    options.setNoChrome(true);
		agreementCreationInfo.setOptions(options);
		
		MultivaluedMap headers = new MultivaluedMapImpl();
		// The access token travels as a request header under the AdobeConstants.Access_Name key.
		headers.put(AdobeConstants.Access_Name,token);	
		AgreementsApi agreementApi = new AgreementsApi();		
		AgreementCreationResponse agreementCreationResponse= new AgreementCreationResponse();
		try {
			agreementCreationResponse = agreementApi.createAgreement(headers, agreementCreationInfo);
		} catch (ApiException e1) {
			return e1.getMessage();
		}
		
		

		// This embed code is what doGet rewrites into an iframe.
		return agreementCreationResponse.getEmbeddedCode();
					
		
	}

}
