/*
 * Lists the tenant's signature agreements and lets the user download or delete their documents.
 * doGet finds the tenant from the request URL. Only when a manage parameter is present does it
 * build Candidate rows with get_documents. That method pulls agreement and document data using the
 * tenant's Admin credentials and fills in person names from the candidate map. doGet then writes
 * either the empty page or the header plus table. Each checkbox carries "agreementID|documentID",
 * which doPost splits to delete agreements, stream one file or zip several; any other POST
 * re-renders through doGet.
 */
package PriroVio;

import com.adobe.sign.api.AgreementsApi;
import com.adobe.sign.partner.servlet.ServletDependencies;
import com.adobe.sign.partner.xhtml.XmlUtil;
import com.adobe.sign.utils.ApiException;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import javax.ws.rs.core.MultivaluedMap;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Servlet implementation class AdobeOnboardingOverall
 */
@WebServlet("/AdobeOnboardingOverall")
public class AdobeOnboardingOverall extends HttpServlet {
	private static final long serialVersionUID = 1L;
    /**
     * Set in init from the servlet context's dependency registry; doPost and get_documents call
     * selectAdmin on it on each request to load the tenant's credentials.
     */
    private AdminDao adminDAO;
	
    /**
     * @throws ServletException 
     * @see HttpServlet#HttpServlet()
     */ 
    
    public AdobeOnboardingOverall() throws ServletException {
        super();
    }

    @Override
    public void init() throws ServletException {
        super.init();
        // Must run before any request touches adminDAO; servlet containers call init once before
        // dispatching requests.
        adminDAO = ServletDependencies.of(getServletContext()).get(AdminDao.class);
    }

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        String manage = request.getParameter("manage");
        // The tenant comes from the full request URL, not a parameter; doPost repeats the same
        // lookup.
        String redirect_URI = request.getRequestURL().toString();
        PriroVioSf tn = new PriroVioSf(getServletContext());
        String tenant_ID = tn.find_tenant(redirect_URI);
        List<Candidate> resultList = null;

        // Documents are fetched only when manage is present; otherwise resultList stays null and
        // the empty page is shown.
        if(manage!=null) {
        	out.println("");
			try {
				resultList = get_documents(tenant_ID);
			} catch (Exception e) {
				// Any failure while gathering documents, including credential or XML parsing
				// errors, aborts the page as a ServletException.
				throw new ServletException(e);
			}
			
		}
		// Null means either no manage parameter or that get_agreements returned null; an empty but
		// non-null list still gets the header and an empty table.
		if(resultList == null)
			print_empty(out, request, response);
			
		else {
			// print_header opens the form that print_table closes, so these two calls must stay
			// together and in this order.
			print_header(out, response, request);
			print_table(out, resultList, response, request);
		}
		//to remove the gif preloader when page is loaded
		out.println("<script type='text/javascript'>window.parent.document.getElementById('preload').style.visibility='hidden';</script>");
	}

	/**
	 * @throws IOException
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {	
		// Each checked box submits "agreementID|documentID"; with none checked this is null, and
		// both actions below fall through to doGet.
		String[] selected	= request.getParameterValues("checkbox");
		String agreement = "";
		String tenant_ID = new PriroVioSf(getServletContext()).find_tenant(request.getRequestURL().toString());
		// Credentials are loaded once and passed to delete_selected and get_pdf, and each of those
		// fetches its own access token from them.
		Admin admin = adminDAO.selectAdmin(tenant_ID);
		
		if(request.getParameter("delete") != null && selected != null) {
			PrintWriter out = response.getWriter();
			for (int i = 0; i < selected.length; i++) { 
				String[] details = selected[i].split("\\|");
				// Only consecutive selections with the same agreement ID are collapsed, so "A|1",
				// "A|2", "B|1" gives two deletes, one for A and one for B.
				if(!agreement.equals(details[0])){
					agreement = details[0];
					try{
						out.println(delete_selected(admin, details[0]));
					}
					catch(Exception e){
						// A failed delete prints its message and the loop moves on, so one failure
						// does not stop the remaining deletes.
						out.println(e.getMessage());
					}
				}
			}
		}
		
		else if (request.getParameter("download") != null && selected != null) {
			List<Candidate> resultList;
			try {
				// The form sends only IDs, so the list is rebuilt to look up name, sent value and
				// document name by document ID for the file name.
				resultList = get_documents(tenant_ID);
			} catch (Exception e) {
				throw new ServletException(e);
			}
		
			// Any count other than one produces a ZIP; since selected is non-null here, that means
			// two or more files.
			if(selected.length != 1){
				response.setContentType("application/zip");
				response.setHeader("Content-Disposition", "attachment; filename=\"allfiles.zip\"");
				// Content type and disposition are set before the body is opened; the ZIP stream
				// wraps the response body, so entries go to the client as they are written.
				ZipOutputStream output = new ZipOutputStream(response.getOutputStream());
				for(int i=0; i<selected.length; i++){
					String[] details = selected[i].split("\\|");
					Candidate candidate = get_candidate(details[1],resultList);
					//set pdf name to candidate_SentDate_DocumentName.pdf:
					String fileName = candidate.getname() + "_" + candidate.getsent(); 
					// Dots, colons and then all whitespace are stripped from name_sent before the
					// document name is appended. With name "A B", sent "1.2 3:4" and document
					// "x.pdf", the result is "AB_1234_x.pdf"; the extension's dot survives because
					// it is added last.
					fileName = fileName.replaceAll("\\.","");
					fileName = fileName.replaceAll("\\:","");
					fileName = fileName.trim().replaceAll("\\s+","");
					fileName = fileName + "_" + candidate.getdocument();
					byte[] pdf=null;
					try{
						pdf = get_pdf(admin, details[0],details[1]);
					} catch (ApiException e) {
		            	// By now the ZIP headers and possibly earlier entries are already sent, so
		            	// the failure surfaces as a ServletException instead of a message in the
		            	// page.
		            	throw new ServletException(e);
					}
					// putNextEntry closes the previous entry, so only the last one needs the
					// closeEntry after the loop.
					output.putNextEntry(new ZipEntry(fileName));
					output.write(pdf);
				}
				output.flush();
				output.closeEntry();		
				// Closing writes the ZIP's central directory, without which the archive cannot be
				// opened.
				output.close();
			}
			else{
				// A single selection is sent as a plain file, named by the same rule, instead of
				// zipped.
				String[] details = selected[0].split("\\|");
				Candidate candidate = get_candidate(details[1],resultList);
				//set pdf name to candidate_SentDate_DocumentName.pdf:
				String fileName = candidate.getname() + "_" + candidate.getsent();
				fileName = fileName.replaceAll("\\.","");
				fileName = fileName.replaceAll("\\:","");
				fileName = fileName.trim().replaceAll("\\s+","");
				fileName = fileName + "_" + candidate.getdocument();
				byte[] pdf=null;
				try{
					pdf = get_pdf(admin, details[0],details[1]);
				} catch (ApiException e) {
	            	// Unlike the ZIP path, no download headers have been set yet, so the error
	            	// text can still go back as the page body.
	            	PrintWriter out = response.getWriter();
	            	out.println(e.getMessage());
	            	return;
				}
				doDownload(request,response,fileName,pdf);		
			}
		}
		
		else
			doGet(request,response);
	}
	
	//Print page frame
		private void print_header(PrintWriter out, HttpServletResponse response, HttpServletRequest request){
	        // Loads jQuery and DataTables from public CDNs plus the app's jquery-ui stylesheet,
	        // then turns the #candidates table written by print_table into a DataTable.
	        out.println("<script src=\"https://code.jquery.com/jquery-1.12.4.js\"></script>");
			out.println("<script src=\"https://cdn.datatables.net/1.10.16/js/jquery.dataTables.min.js\"></script>");
			out.println("<script src=\"https://cdn.datatables.net/plug-ins/9dcbecd42ad/integration/jqueryui/dataTables.jqueryui.js\"></script>");
	        out.println("<link rel=\"stylesheet\" href=\"https://cdn.datatables.net/plug-ins/9dcbecd42ad/integration/jqueryui/dataTables.jqueryui.css\">");
			out.println("<link rel=\"stylesheet\" href=\""+request.getContextPath()+"/JS/jquery-ui.css\">");
			out.println("<script type=\"text/javascript\">");
			out.println("$(document).ready(function() {");
			out.println("$('#candidates').DataTable( {");
			out.println("initComplete: function () {");
			// Columns 1, 2 and 4 (Modified, People, Status) get a footer dropdown of that column's
			// distinct sorted values; these are the footer cells print_table labels.
			out.println("this.api().columns([1,2,4]).every( function () {");
			out.println("var column = this;");
			out.println("var select = $('<select><option value=\"\"></option></select>')");
			out.println(".appendTo( $(column.footer()).empty() )");
			out.println(".on( 'change', function () {");
			out.println("var val = $.fn.dataTable.util.escapeRegex(");
			out.println("$(this).val()");
			out.println(");");
			out.println("column");
			// The chosen value is regex-escaped and anchored with ^ and $, so picking "A" matches
			// only cells equal to "A", not "AB"; the empty option clears the filter.
			out.println(".search( val ? '^'+val+'$' : '', true, false )");
			out.println(".draw();");
			out.println("} );");
			out.println("column.data().unique().sort().each( function ( d, j ) {");
			out.println("select.append( '<option value=\"'+d+'\">'+d+'</option>' )");
			out.println("} );");
			out.println(" } );  } } ); } );");
			out.println("</script>");
	        out.print("<form action=\""); 
			// encodeURL may append the session ID when cookies are off, keeping the POST in the
			// same session.
			out.print(response.encodeURL("AdobeOnboardingOverall"));
			out.print("\" ");
			out.println("method=\"Post\">");
	        out.println("<div style=\"width:1236px;height:40px;border:0px solid #000;background-color:#FFFFFF\">");
	        out.println("<div id=\"texts\" style=\"float:right;\">");
	        out.println("<img src=\""+request.getContextPath()+"/Images/download.PNG\" style=\"height: 15.75px ; width: 14.25px; margin: 10px 0px 0px 0px\"/>");
	        // This button's name makes the download parameter non-null in doPost, which then
	        // fetches every checked row.
	        out.println("<button type=\"submit\" name=\"download\" id=\"download\" style=\"background:none;border:none;padding:0;cursor:pointer;color:#707070; text-decoration: none;font-size: 15px; text-align: left; margin: 0px 0px 5px 10px; \">Download</button>");
	        out.println("</div></div>");
		}
		
		//print documents table
		private void print_table(PrintWriter out, List<Candidate> resultList, HttpServletResponse response, HttpServletRequest request){
			out.println("<table id=\"candidates\" class=\"table table-condensed table-striped table-hover\" style=\"width: 1274px\">");
			out.println("<thead class=\"thead\"><tr><th class=\"th\">Document</th><th class=\"th\">Modified</th><th class=\"th\">People</th><th class=\"th\">Employee ID</th><th class=\"th\">Status</th></tr></thead>");
			out.println("<tfoot class=\"tfoot\"><tr><th class=\"th\"></th><th class=\"th\">Modified</th><th class=\"th\">People</th><th class=\"th\"></th><th class=\"th\">Status</th></tr></tfoot>");
			out.println("<tbody>");
			// Boxes checked in the incoming request are re-checked, so a POST that falls through
			// to doGet keeps the user's selection.
			String[] selected = request.getParameterValues("checkbox");
			for (Candidate candidate : resultList) {
				// Same format doPost splits on "|"; the value is entity-encoded for the attribute,
				// and the browser decodes it back before submitting.
				String key = candidate.getAgreementID() + "|" + candidate.getDocumentID();
				boolean found = false;
				if(selected!=null){
					for (int i = 0; i < selected.length; i++) { 
						if(key.equals(selected[i])){
							found = true;
						}
					}
				}
				out.println("<tr class=\"tr\">");
				out.println("<td><div id=\"image\" style=\"float:left;\">");
				if(found == false)
					out.println("<input type=\"checkbox\" name=\"checkbox\" value=\"" + XmlUtil.encodeValue(key) + "\" style=\"margin: 15px 0px 0px 0px\">");
				else
					out.println("<input type=\"checkbox\" name=\"checkbox\" value=\"" + XmlUtil.encodeValue(key) + "\"  style=\"margin: 15px 0px 0px 0px\" checked>");
				out.println("</div><div id=\"image\" style=\"float:left;\">");
				out.println("<img src=\""+request.getContextPath()+"/Images/row.PNG\" style=\"height: 34px ; width: 34px; margin: 0px 0px 0px 12px\"/>");
				out.println("</div><div id=\"texts\" style=\"float:left;\">");
				String document = candidate.getdocument();
				// The last three characters are taken as the type and the last four are dropped
				// from the shown name, so "offer.pdf" displays as "offer" with type "PDF".
				String file_type = document.substring(document.length() - 3, document.length());
				if(file_type.equals("pdf"))
					file_type = "PDF";
				document = document.substring(0, document.length() - 4);
				out.println("<p style=\"font-size: 17px;margin: 0px 0px 0px 10px\">" + XmlUtil.encodeValue(document) + "</p>");
				out.println("<p style=\"font-size: 13px;margin: 0px 0px 0px 10px\">" + XmlUtil.encodeValue(file_type) + "</p>");
				out.println("</div></td>");
				out.println("<td>" + XmlUtil.encodeValue(candidate.getsent()) + "</td>");
				out.println("<td>" + XmlUtil.encodeValue(candidate.getname()) + "</td>");
				out.println("<td>" + XmlUtil.encodeValue(candidate.getEmpId()) + "</td>");
				out.println("<td>" + XmlUtil.encodeValue(candidate.getsigned()) + "</td>");
				out.println("</tr>");
			}
			// Closes the form opened in print_header.
			out.println("</table></div>");
			out.print("</form>");
		}
		
		//print empty page frame
		private void print_empty(PrintWriter out, HttpServletRequest request, HttpServletResponse response){
		    out.print("<form action=\""); 
			out.print(response.encodeURL("AdobeOnboardingOverall"));
			out.print("\" ");
			out.println("method=\"Post\">");
			out.println("<div style=\"margin:auto;width:30%;\">");
	        out.println("<img src=\""+request.getContextPath()+"/Images/empty.svg\" style=\"height: 104.6px ; width: 110.1px; margin: 173.5px 0px 0px 0px\"/>");
			out.println("</div><div style=\"margin:auto;width: 40%;\">");
			out.println("<p style=\"text-align:left;color: #2C2C2C; font-size: 28px;  margin: 27.58px 0px 0px 0px\">There's nothing in here</p>");
			out.println("<p style=\"text-align:left;color: #8E8E8E; font-size: 14px;  margin: 5px 0px 0px 10px\">Send documents for signature to get started</p>");
			out.println("</div><div style=\"margin:auto;width:30%;\">");
			// The button's onclick calls openWin, defined in the script written below.
			out.println("<div style=\"width: 296px;\"> <font face=\"helvetica\"><button id=\"send\" name=\"send\" onclick=\"openWin()\" style=\"width: 110.86px; height: 25.71px; border: 0px; border-radius: 23px; background:#1473E6; cursor:pointer; margin: 20.39px 40px 0 0px\"><p style=\"color: #FFFFFF; font-size: 11px; font-weight: bold; margin: 0px 0px 0px  0px\">Send for Signature</p>");
			out.println("</button></font></div></div>");
			out.print("</form>");
			String redirect = request.getRequestURL().toString();
			// Only a trailing servlet name is swapped, so ".../AdobeOnboardingOverall" becomes
			// ".../AdobeOnb", and openWin adds "?tab=send".
			redirect = redirect.replaceAll("AdobeOnboardingOverall$", "AdobeOnb");
			out.println("<script>");
			out.println("function openWin() {");
			// Target _top replaces the whole window rather than any frame this page sits in.
			out.println("window.open(\""+redirect+"?tab=send"+"\", \"_top\");");
			out.println("}");
		    out.println("</script>");
		}
		
		//get document details from Adobe Sign and candidate names from SuccessFactors
		private List<Candidate> get_documents(String tenant_ID) throws IOException, ParserConfigurationException, SAXException, Exception {
		
			List<Candidate> resultList = new ArrayList<Candidate>();
			List<String> agreements = null;
			PriroVioSf sf = new PriroVioSf(getServletContext());
			MultivaluedMap candidates = new MultivaluedMapImpl();
			// The connection must be set up before get_candidates; the returned map is keyed by
			// the ID that getAgreementDetails returns in details[1].
			sf.initConnectionSuccessFactors(true, "sap_hcmcloud_core_odata");
			try {
				candidates = sf.get_candidates();
			} catch (ParserConfigurationException | SAXException e) {
				throw new ServletException(e);
			}
			Admin admin = adminDAO.selectAdmin(tenant_ID);
			// A fresh access token is obtained from the stored refresh token each time this method
			// runs.
			String token = sf.getToken(admin.get_refreshToken(),admin.get_clientId(),admin.get_clientSecret(),admin.get_api_point());
			
			agreements = sf.get_agreements(admin.get_api_point(),token);
			// Null makes doGet show the empty page; an empty list instead yields an empty table.
			if(agreements == null) 
				return null;
				
			// The first pass collects every document of every agreement. The second pass fills
			// per-agreement fields, so an agreement with three documents gives three rows that
			// share status, employee ID, sent value and name.
			for (String agreement : agreements){
				List<Candidate> documents = sf.get_documents(agreement,admin.get_api_point(),token);
				for (Candidate c : documents) { 
					resultList.add(c);
				}
			}
			
			for (String agreement : agreements){
				String[] details = new String[3];
				// Indexes read: 0 is the status, 1 the employee ID used for the name lookup, 2 the
				// sent value.
				details = sf.getAgreementDetails(admin.get_api_point(),token,agreement);
				for(int i=0; i<resultList.size(); i++){
					Candidate candidate = resultList.get(i);
					if(candidate.getAgreementID().equals(agreement)){
						candidate.setEmpId(details[1]);
						if(details[2] != null) {
							candidate.setsent(details[2]);
						}
						else {
							// A single space rather than null, so later string work such as the
							// file name cleanup has a value; the whitespace strip removes it
							// there.
							candidate.setsent(" ");
						}
						candidate.setsigned(details[0]);
						// Map values are String arrays whose entries 1 and 2 are joined as the
						// display name; an ID missing from the map gives a blank name.
						String[] name = (String[]) candidates.get(details[1]);
						if(name != null) 
							candidate.setname(name[1] + " " + name[2]);
						else
							candidate.setname(" ");
						// Removing then adding at i keeps the list size, so the loop index stays
						// valid; the setters above have already changed the same object.
						resultList.remove(i);
						resultList.add(i,candidate);
					}
				}
			}
			return resultList;
		}
		
		//delete the selected agreement
		private String delete_selected(Admin admin, String agreementId) throws IOException, ParserConfigurationException, SAXException, Exception{
			String output = null;
			
			PriroVioSf sf = new PriroVioSf(getServletContext());
			// Each call fetches its own token, so deleting three agreements makes three token
			// requests.
			String token = sf.getToken(admin.get_refreshToken(),admin.get_clientId(),admin.get_clientSecret(),admin.get_api_point());
			
			// Returns whatever text delete_agreement produces; doPost prints it as the response.
			output = sf.delete_agreement(admin.get_api_point(),token,agreementId);
			return output;
		}
		
		//find the list entry holding the given document ID
		private Candidate get_candidate(String documentID, List<Candidate> list){
			for(Candidate candidate : list){
				if(documentID.equals(candidate.getDocumentID())){
					return candidate;
				}
			}
			// Null when no row has that document ID.
			return null;
		}
		
		//get pdfs of selected document(s)
		private byte[] get_pdf(Admin admin, String agreementId, String documentId) throws ApiException{
			final String ACCESS_TOKEN_KEY = "Access-Token";
			String token_key = null;
			PriroVioSf sf = new PriroVioSf(getServletContext());
			MultivaluedMap headers = new MultivaluedMapImpl();
			
			try {
				token_key = sf.getToken(admin.get_refreshToken(),admin.get_clientId(),admin.get_clientSecret(),admin.get_api_point());
			}catch (Exception e){	throw new ApiException(e.getMessage());  }
			// The token is passed to getDocument in the header map under the Access-Token key.
			headers.put(ACCESS_TOKEN_KEY, token_key);
			AgreementsApi agreementApi = new AgreementsApi();
			return agreementApi.getDocument(headers, agreementId, documentId);
		}
		
		//download pdf file to user's system
		private void doDownload(HttpServletRequest req, HttpServletResponse resp, String filename, byte[] pdf) throws IOException {
			
			final int length   = pdf.length;
			ServletOutputStream op = resp.getOutputStream();
			String mimetype = "application/octet-stream";
			
			resp.setContentType(mimetype);
			// The length comes from the array, so the client knows the size in advance;
			// octet-stream with an attachment disposition makes the browser save the file rather
			// than show it.
			resp.setContentLength(length);
			resp.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
			
			op.write(pdf, 0, length);
		    op.flush();
		    // Closing ends the response, so nothing can be written to it afterwards.
		    op.close();
		}
}
