/*
 * Renders the Adobe Sign onboarding page for a SuccessFactors tenant: a header with the signed-in
 * Adobe Sign user, Manage and Send tabs, and an iframe holding the chosen tab's page. doGet finds
 * the tenant from the request URL and loads its Admin record through adminDAO. It then fetches the
 * user name with the stored refresh token and prints the header and iframe; if that lookup fails,
 * it clears the stored tokens and redirects to AdobeAdmin. doPost handles the header form: it
 * either signs out, revoking the token and clearing the record, or stores the chosen iframe URL
 * and tab number as request attributes and calls doGet, which reads them back. Sibling pages are
 * addressed by rewriting the trailing "AdobeOnb" of this servlet's URL.
 */
package PriroVio;

import com.adobe.sign.partner.servlet.ServletDependencies;

import java.io.IOException;
import java.io.PrintWriter;

import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Servlet implementation class AdobeOnb
 */
@WebServlet("/AdobeOnb")
public class AdobeOnb extends HttpServlet {
	private static final long serialVersionUID = 1L;
	/**
	 * Per-tenant Admin store, fetched once in init from the dependencies registered on the servlet
	 * context; doGet and doPost both read the tenant's record and write it back after clearing its
	 * tokens.
	 */
	private AdminDao adminDAO;
	/**
	 * @see HttpServlet#HttpServlet()
	 */
	public AdobeOnb() throws ServletException {
		super();
	}

	@Override
	public void init() throws ServletException {
		super.init();
		adminDAO = ServletDependencies.of(getServletContext()).get(AdminDao.class);
	}
	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Calling the Onboarding page first time
		  response.setContentType("text/html");
		  PrintWriter out = response.getWriter();
		  
		  String tab_param = request.getParameter("tab");
		  String err_title = null;
		  // the tab chosen by a POST, else the default below
		  String iframe = (String) request.getAttribute("iframe");
		  // doPost sets the iframe and tab attributes together, so tab is read only when iframe is
		  // present; with no attribute, tab starts at 0 and is set by one of the two branches
		  // below.
		  int tab = iframe == null ? 0 : (Integer) request.getAttribute("tab");
		  // I need to verify which tab is going to be displayed
		  String redirect_URI = request.getRequestURL().toString();
		  PriroVioSf  tn = new PriroVioSf(getServletContext());
		  // The tenant is derived from this servlet's own request URL, the same way doPost does
		  // it.
		  String tenant_ID = tn.find_tenant(redirect_URI);
		  // A GET with ?tab=send opens the Send tab, overriding any tab chosen by doPost.
		  // getRequestURL excludes the query string, so the $ anchor matches:
		  // .../PriroVio/AdobeOnb becomes .../PriroVio/AdobeSFOnboarding.
		  if (tab_param !=null && tab_param.equals("send")) {
			  iframe = request.getRequestURL().toString();
			  iframe=iframe.replaceAll("AdobeOnb$","AdobeSFOnboarding");
			  tab=2;
		  }
		  // Default when neither doPost nor ?tab=send chose a page: the Manage tab (1), with
		  // AdobeOnb rewritten to AdobeOnboardingOverall?manage=1.
		  if (iframe==null){
			  iframe = request.getRequestURL().toString();
			  iframe=iframe.replaceAll("AdobeOnb$","AdobeOnboardingOverall?manage=1");
			  tab=1;
			  
		  }
		  // Check if error is redirected
		  err_title = request.getParameter("error");
		  // Any error parameter, whatever its value, shows the subscription error page instead; no
		  // Admin lookup or Adobe Sign call happens on this path.
		  if (err_title != null) {
			  print_header_error(out, response,request); 
		  }
		  else {
		  
		  String user;
		  Admin admin = adminDAO.selectAdmin(tenant_ID);
		  user = null;
	  		
		  // Getting the user info from Adobe Sign
		  try {
			  // Exchanges the stored refresh token for an access token and asks Adobe Sign for the
			  // user's name; any exception, such as one from an expired or already cleared token,
			  // lands in the catch below.
			  user = get_user(admin);
		  }  catch(Exception e) {
			  //Setting null user tokens if expired
			  admin.set_api_point(null);
			  admin.set_refreshToken(null);
			  admin.set_web_point(null);
			  adminDAO.updateAdmin(admin, tenant_ID);
			  // The API point, refresh token and web point have been cleared and saved, then the
			  // browser goes to AdobeAdmin; return stops doGet before any HTML is written.
			  String redirect_admin = request.getRequestURL().toString();
			  redirect_admin = redirect_admin.replaceAll("AdobeOnb$","AdobeAdmin");
			  response.sendRedirect(redirect_admin);
			  return;
		  }
		  
		  // Printing Header
		  print_header(out, user, response, tab, request, iframe);
		  // Printing iframe
		  print_iframe(out,iframe);
		  
		  }
	}
	
	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	
		  // The header's user dropdown submits the form on change; only the value signout acts
		  // here, and any other value falls through to tab selection.
		  if (request.getParameter("user") != null ) {
			  String action = request.getParameter("user");
			  // when Sign Out is pressed
			  if (action.equals("signout")) {
				  String tenant_ID = new PriroVioSf(getServletContext()).find_tenant(request.getRequestURL().toString());
				  Admin admin = adminDAO.selectAdmin(tenant_ID);
				  //Revoking Token
				  if (admin.get_api_point()!=null){ 
				  // Revocation needs a fresh access token made from the stored refresh token; it
				  // runs only while an API point is stored, so a sign-out after the tokens were
				  // cleared skips it.
				  String token;
				  try {
					  token = new PriroVioSf(getServletContext()).getToken(admin.get_refreshToken(), admin.get_clientId(), admin.get_clientSecret(), admin.get_api_point());
				  } catch (Exception e) {
					  throw new ServletException(e);
				  }
				  revoke_token(admin.get_api_point(), token);
				  }
				  // redirect user manually to Adobe Sign Logout Page, or to the admin page when already signed out
				  String url = admin.get_web_point() != null ? admin.get_web_point() + "/public/logout"
						  : request.getRequestURL().toString().replaceAll("AdobeOnb$","AdobeAdmin");
				  //Clearing the stored user tokens
				  admin.set_api_point(null);
				  admin.set_refreshToken(null);
				  admin.set_web_point(null);
				  // Tokens are cleared only after the logout URL is chosen, because that URL is
				  // built from the web point being cleared here.
				  adminDAO.updateAdmin(admin, tenant_ID);
				  response.sendRedirect(url);
				  return;
				}
		  }
		 
		  // redirect_URI for iframe
		  String iframe = request.getRequestURL().toString();
		  
		  // I need to verify which tab is going to be displayed
		  if (request.getParameter("manage") != null ) {
			  
			  // Each header button submits its own name, so the parameter present tells which tab
			  // was clicked; the page URL and tab number reach doGet as request attributes.
			  request.setAttribute("iframe", iframe.replaceAll("AdobeOnb$","AdobeOnboardingOverall?manage=1"));
			  request.setAttribute("tab", 1);
		  }
		  // Checked after manage, so if both parameters arrive the Send tab wins.
		  if (request.getParameter("send") != null ) {	  
			  request.setAttribute("iframe", iframe.replaceAll("AdobeOnb$","AdobeSFOnboarding"));
			  request.setAttribute("tab", 2);
		  }
		  
		 // doGet runs within the same request, so it sees the attributes set above and takes the
		 // tab from them.
		 doGet(request,response);
	}
	
	/**
	 * Two calls through PriroVioSf: the refresh token and client credentials become an access
	 * token, then that token yields the API user name shown in the header dropdown. Exceptions
	 * propagate to doGet, which treats any failure as expired tokens.
	 */
	private String get_user(Admin admin) throws ParserConfigurationException, SAXException, Exception{
		
		String user = null;
		PriroVioSf sf = new PriroVioSf(getServletContext());
			String token = sf.getToken(admin.get_refreshToken(), admin.get_clientId(), admin.get_clientSecret(), admin.get_api_point());
			user = sf.getApiUser(token, admin.get_api_point()); 
		return user;
	
	}
	/**
	 * Writes the header as a form posting back to this servlet, with the action passed through
	 * encodeURL, so every control in it reaches doPost. A tab of 1 draws Manage in blue with an
	 * underline; any other value highlights Send instead.
	 */
	private void print_header(PrintWriter out,String user, HttpServletResponse response, int tab, HttpServletRequest request, String frame) {
		
		out.print("<form action=\"");
	    out.print(response.encodeURL("AdobeOnb"));
	    out.print("\" ");
	    out.println("method=\"Post\">");
	    out.println("<div style=\"width:1274px;height:40px;border:0px solid #000;background-color:#F5F5F5\">");
	    out.println("<div id=\"image\" style=\"float:left;\">");
	    out.println("<img src=\"" + request.getContextPath() +  "/Images/128px_Adobe_Sign.png\" style=\"height: 25px ; width: 25px; margin: 7.5px 0px 0px 20px\"/>");
	    out.println("</div>");
	    
	    out.println("<div id=\"texts\" style=\"float:left;\">");
	    out.println("<p style=\"text-align:left;color: #707070; font-size: 14px;  margin: 11.47px 0px 0px 9.52px\">SuccessFactors Onboarding with Adobe Sign</p>");
	    out.println("</div>");
	    
	    out.println("<div id=\"dropdown\" style=\"float:right;\">");

	    // The selected option shows the user name but submits the value user; choosing Sign Out
	    // submits signout, which doPost acts on.
	    out.println("<select name=\"user\" id=\"user\" style=\"background-color:#F5F5F5;border:0px;margin: 11px 0px 0px 10px;color: #767676; font-size: 14px;\" onchange=\"document.forms[0].submit();return false;\">");
	    out.println("<option value=\"user\" selected>" +  user + "</option>");
	    out.println("<option value=\"signout\" >Sign Out</option>");
	    out.println("</select></div>");
	    
	    out.println("<div id=\"dropdown\" style=\"float:right;\">");
	    out.println("<a href=\"" + "https://helpx.adobe.com/sign/help/reference_guides.html#SuccessFactors" + "\" target=\"_self\">");
	    out.println("<img src=\"" +  request.getContextPath() +  "/Images/help.PNG\" style=\"height: 16px ; width: 16px; margin: 10px 0px 0px 0px\"/>");
	    out.println("</a></div>");
	    
	    
	    // Tab 
	    out.println("</div>");

	    out.println("<div class=\"tab\" style=\"margin: 12px 0px 0px 0px\" id=\"tab\">");
	    if (tab == 1) {
	    	out.println("<button type=\"submit\" name=\"manage\" id=\"manage\" style=\"background:none;border:none;padding:0;cursor:pointer;color:#1473E6; text-decoration: none;font-size: 14px; text-align: left; margin: 0px 0px 0px 22px; border-bottom-width: 2px;\r\n" + 
	    		"border-bottom-style: solid;padding-bottom: 11.5px;\">Manage</a>");
	    out.println("<button type=\"submit\" name=\"send\" id=\"send\" style=\"background:none;border:none;padding:0;cursor:pointer;color:#707070; text-decoration: none;font-size: 14px; text-align: left; margin: 0px 0 0 21px;\">Send</a>");
	    }
	    else {
	    	out.println("<button type=\"submit\" name=\"manage\" id=\"manage\" style=\"background:none;border:none;padding:0;cursor:pointer;color:#707070; text-decoration: none;font-size: 14px; text-align: left; margin: 0px 0px 0px 22px;\">Manage</a>");
		    out.println("<button type=\"submit\" name=\"send\" id=\"send\" style=\"background:none;border:none;padding:0;cursor:pointer;color:#1473E6; text-decoration: none;font-size: 14px; text-align: left; margin: 0px 0 0 21px;border-bottom-width: 2px;\r\n" + 
		    		"border-bottom-style: solid;padding-bottom: 11.5px;\">Send</a>");
	    }
	   
	    out.println("</div>");
	    
	    // Ending Header
	    out.println("<hr style=\"width:1274px;height:1px;border:0px solid #000;background-color:#E1E1E1; margin: 0px 0px 0px 0px\">");
	    
	    
	    // Extra Loading Gif
	    if (!frame.contains("AdobeSFOnboarding")) {
	    // The loading image is drawn only for the Manage page; print_iframe uses the same
	    // AdobeSFOnboarding test to decide whether to shift its frame.
	    out.println("<img src=\"/PriroVio/Images/Loading.gif\" name=\"preload\" id=\"preload\" style=\"height: 104.6px ; width: 110.1px; margin: 10px 0px 0px 10px\"/>");
	    }
	    
	    
	    out.print("</form>");
	    
		
	}
	
	/**
	 * Delegates revocation of the given access token at the given API point to PriroVioSf.
	 */
	private void revoke_token(String api_point, String token) throws IOException {
		PriroVioSf  sf = new PriroVioSf(getServletContext());
		sf.revoke_token(api_point, token);
		
		
	}                                                                        

	/**
	 * The Manage frame gets a 135px negative top margin, in exactly the case where print_header
	 * drew the loading image, so it is drawn upward into that space; the Send frame has no offset.
	 */
	private void print_iframe(PrintWriter out, String iFrame) {
		if (iFrame.contains("AdobeSFOnboarding")) {
			out.println("<iframe src=\"" + iFrame + "\" height=\"1200\" width=\"1280px\" style=\"border:none;\"></iframe>");
		}
		else {
			out.println("<iframe src=\"" + iFrame + "\" height=\"1200\" width=\"1280px\" style=\"border:none;margin: -135px 0px 0px 10px\"></iframe>");
			
		}
	}
	
	/**
	 * Error variant of the header: the same form target, a fixed NoUser entry and a Sign Out
	 * option that still reaches doPost's sign-out branch, followed by the paid-subscriber message.
	 */
	private void print_header_error(PrintWriter out,HttpServletResponse response, HttpServletRequest request) {
		//Error Page
		out.print("<form action=\"");
	    out.print(response.encodeURL("AdobeOnb"));
	    out.print("\" ");
	    out.println("method=\"Post\">");
	    out.println("<div style=\"width:1274px\">");

	    out.println("<div style=\"width:1274px;height:40px;border:0px solid #000;background-color:#F5F5F5\">");
	    out.println("<div id=\"image\" style=\"float:left;\">");
	    out.println("<img src=\"" + request.getContextPath() +  "/Images/128px_Adobe_Sign.png\" style=\"height: 25px ; width: 25px; margin: 7.5px 0px 0px 20px\"/>");
	    out.println("</div>");
	    
	    out.println("<div id=\"texts\" style=\"float:left;\">");
	    out.println("<p style=\"text-align:left;color: #707070; font-size: 14px;  margin: 11.47px 0px 0px 9.52px\">Adobe Sign</p>");
	    out.println("</div>");
	    
	    
	    out.println("<div id=\"dropdown\" style=\"float:right;\">");
	    out.println("<img src=\"" +  request.getContextPath() +  "/Images/help.PNG\" style=\"height: 16px ; width: 16px; margin: 10px 0px 0px 0px\"/>");
	    out.println("<select name=\"user\" id=\"user\" style=\"background-color:#F5F5F5;border:0px;margin: 0px 0px 0px 5px;color: #767676; font-size: 14px;\" onchange=\"document.forms[0].submit();return false;\">");
	    out.println("<option value=\"user\" selected>" +  "NoUser" + "</option>");
	    out.println("<option value=\"signout\" >Sign Out</option>");
	    out.println("</select></div>");
	    out.println("</div>");
	    
	    out.println("<div style=\"margin:auto;width:30%;\">");
	    out.println("<img src=\"" +  request.getContextPath() +  "/Images/unauthorized.svg\" style=\"height: 104.6px ; width: 110.1px; margin: 137px 0px 0px 100px\"/>");
	    out.println("</div>");
	    
	    out.println("<div style=\"margin:auto;width: 44%;\">");
	    out.println("<p style=\"text-align:center;color: #2C2C2C; font-size: 28px;  margin: 30px 0px 0px 0px\">You need to be a paid subscriber of Adobe Sign to use this integration with SuccessFactors.</p>");
	    out.println("</div>");
	    out.println("<div style=\"margin:auto;width: 39%;\">");
	    out.println("<p style=\"font-style: italic;text-align:center;color: #8E8E8E; font-size: 14px;  margin: 20px 0px 0px 0px\">Please contact your IT administrator to use this functionality in your workflow</p>");
	    out.println("<p style=\"font-style: italic;text-align:center;color: #8E8E8E; font-size: 14px;  margin: 0px 0px 0px 0px\">Learn more about these tools by visiting the <a style=\"font-style: italic;text-decoration:none\" href=\"#\">Document Cloud</a> site.</p>");
	    out.println("</div>");
	    out.println("</div>");
	    out.println("</form>");
		// End Error Page		
	}
	
	

}
