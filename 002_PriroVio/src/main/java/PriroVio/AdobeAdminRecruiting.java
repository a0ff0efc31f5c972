/*
 * Connects a tenant to Adobe Sign through the OAuth authorization-code flow, and shows the result
 * as an HTML page. A GET finds the tenant from the request URL and loads or creates its Admin
 * record through the shared AdminDAO. It then takes one of four paths: it swaps an incoming code
 * for a refresh token and stores it, shows the refusal page when an error parameter is present,
 * shows the connected page when a refresh token is stored, or sends the browser toward the
 * authorize page. A POST either signs out or redirects to the help page.
 */
package PriroVio;

import java.io.IOException;
import java.io.PrintWriter;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;

import org.json.simple.parser.ParseException;
import org.xml.sax.SAXException;

/**This servlet authenticates the Tenant during SuccessFactors Integration with Adobe Sign
 */

@WebServlet("/AdobeAdminRecruiting")
public class AdobeAdminRecruiting extends HttpServlet {
	private static final long serialVersionUID = 1L;
	/**
	 * CALLER is the name of the query parameter that carries this servlet's URL. SIGN_HOST is used
	 * both to build the authorize URL and, from its first dot onward, as the required domain
	 * suffix for the access points.
	 */
	private String CALLER="caller",SIGN_HOST="secure.eu1.echosign.com";
	/**
	 * One DAO serves every request, because the container normally makes one servlet instance and
	 * shares it across requests.
	 */
	private AdminDAO adminDAO;
	private AdobeConstants constant =new AdobeConstants();
       
    /**
     * @throws ServletException If the AdminDAO cannot be created
     * @see HttpServlet#HttpServlet()
     */
    public AdobeAdminRecruiting() throws ServletException {
        super();
        // The DAO is built from constant.prop, so creating the servlet fails with ServletException
        // if the DAO cannot be set up.
        adminDAO=new AdminDAO(constant.prop);
    }

	/**
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setContentType("text/html");
		PrintWriter out= response.getWriter();
		
		String error=request.getParameter("error_description");
		String err_title=request.getParameter("error");
		String redirect_URI = request.getRequestURL().toString();
		PriroVioSF tn = new PriroVioSF();
		// The tenant is taken from the request URL, so every later DAO call is keyed by it.
		String tenant_ID=tn.find_tenant(redirect_URI);
		// The $ anchor means only a trailing servlet name is swapped, e.g.
		// ".../AdobeAdminRecruiting" becomes ".../PriroVioOauth". Any earlier occurrence stays as
		// it is.
		redirect_URI=redirect_URI.replaceAll("AdobeAdminRecruiting$", "PriroVioOauth");
		Admin admin;
		try{
			admin=adminDAO.selectAdmin(tenant_ID);
		}catch(IllegalBlockSizeException | BadPaddingException e){
			throw new ServletException(e);
		}
		// A missing record or missing client ID makes the DAO create the tenant's properties, and
		// the record is then read again. Later branches read the client ID and redirect URI from
		// that reread record.
		if(admin==null || admin.get_clientID()==null)
			try {
				adminDAO.createProperty(redirect_URI,tenant_ID);
				admin=adminDAO.selectAdmin(tenant_ID);
			} catch (IllegalBlockSizeException | BadPaddingException e) {	
				throw new ServletException(e);
			}
		
		String auth_code=request.getParameter("code");
		if(auth_code!=null){
			// the access points must be on the sign-in host's domain before any credential is sent there
			for (String point : new String[] {"api_access_point", "web_access_point"}) {
				// String.valueOf turns a missing parameter into "null", which has no host, so an
				// absent access point is rejected too.
				String host = java.net.URI.create(String.valueOf(request.getParameter(point))).getHost();
				// The suffix is ".eu1.echosign.com", so "api.eu1.echosign.com" passes while
				// "evil.com" or a bare "echosign.com" throws.
				if (host == null || !host.endsWith(SIGN_HOST.substring(SIGN_HOST.indexOf('.'))))
					throw new ServletException("Not a Valid Domain");
			}
			admin.set_api_point(request.getParameter("api_access_point"));
			admin.set_web_point(request.getParameter("web_access_point"));
			String refreshToken;
			try {
				// The access points must be set on admin first, because the token exchange uses
				// the API point stored there.
				refreshToken=get_refresh_token(admin, auth_code);
			} catch (ParseException e) {
				throw new ServletException(e);
			}
			admin.set_refreshToken(refreshToken);
			try {
				adminDAO.updateAdmin(admin,tenant_ID);
				// The record is read back after the update, so the in-memory Admin matches what
				// was stored.
				admin=adminDAO.selectAdmin(tenant_ID);
			} catch (IllegalBlockSizeException e) {
				throw new ServletException(e);
			}catch (BadPaddingException e) {
				throw new ServletException(e);
			}
			String caller = request.getRequestURL().toString(); //Adobe Sign URL
			// getRequestURL leaves out the query string, so the browser returns without code. With
			// a refresh token now stored, that request ends on the connected page.
			response.sendRedirect(caller);
		}
		else if(err_title!=null){
			print_error_state(out,request,response);
		}
		else if(admin.get_refreshToken()!=null){
			String user=null;
			try {
				// Any failure while fetching the email is swallowed, so user stays null and the
				// connected page is still drawn.
				user=get_user(admin);
			}catch (Exception e){}
			print_connected_state(out,request, response,user);
		}
		else{
			String caller = request.getRequestURL().toString(); //Adobe Sign URL
			String fromAdobe=request.getParameter("fromAdobe");
			// A request without fromAdobe is first sent to the PriroVioOauth path with caller set
			// to this URL. Only requests that carry fromAdobe get the authorize redirect.
			if(fromAdobe==null){
				response.sendRedirect(redirect_URI+"?"+CALLER+"="+caller);
				return;
			}
			// The authorize request uses the tenant's stored redirect URI and client ID, and asks
			// for an authorization code with the listed scopes.
			String redirect ="https://"+SIGN_HOST+"/public/oauth?redirect_uri="
					+admin.get_redirect_uri()
					+ "&response_type=code&client_id="
					+ admin.get_clientID()
					+ "&scope=user_login:self+agreement_send:group+agreement_write:group+agreement_read:group+user_read:self";
			 response.sendRedirect(redirect);

		}
	}

	/**This servlet is used to do sign out of user
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Buttons in the connected page submit their name as a parameter with an empty value,
		// which is not null, so the name alone picks the action.
		if(request.getParameter("signout")!=null){
			String tenant_ID=new PriroVioSF().find_tenant(request.getRequestURL().toString());
			Admin admin;
			try{
				admin=adminDAO.selectAdmin(tenant_ID);
			}catch(IllegalBlockSizeException | BadPaddingException e){
				throw new ServletException(e);
			}
			// Revocation needs the API point, so it runs only when one is stored. Any failure is
			// ignored, so sign-out still clears the record.
			if(admin.get_api_point()!=null){
				try{
					revoke_token(admin);
				}catch(Exception e){} //Ignore revoke token
			}
			// The logout URL must be built before the web point is set to null below.
			String url=admin.get_web_point()+"/public/logout";
			admin.set_api_point(null);
			admin.set_refreshToken(null);
			admin.set_web_point(null);
			// Clearing the API point, refresh token and web point sends the next GET back through
			// the authorize path.
			adminDAO.updateAdmin(admin,tenant_ID);
			response.sendRedirect(url); 
		}
		else if(request.getParameter("learn")!=null)
			response.sendRedirect(constant.HELP);
	}

	/**This method return the email of user
	 * @return	email of the Adobe Sign API user
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws Exception
	 */
	private String get_user(Admin admin) throws ParserConfigurationException, SAXException,
			Exception {
		String email =null;
		PriroVioSF sf = new PriroVioSF();
		String token = null;
		// The stored refresh token is first exchanged for an access token, which the API-user call
		// then uses.
		token = sf.getToken(admin.get_refreshToken(), admin.get_clientID(), admin.get_clientSecret(), admin.get_api_point());
		email = sf.getApiUser(token, admin.get_api_point());
		return email;
	}

	/**This function gets the refresh token for the received auth code
	 * @return	refresh token of user
	 * @throws IOException
	 * @throws ParseException 
	 */
	private String get_refresh_token(Admin admin, String auth_code) throws IOException, ParseException { 
		String refresh_token=null;
		PriroVioSF sf =new PriroVioSF();
		// The stored redirect URI is passed again because OAuth 2.0 requires it to match the one
		// sent in the authorize request.
		refresh_token=sf.get_refresh_token(admin.get_api_point(), auth_code,admin.get_clientID(),
							admin.get_clientSecret(),admin.get_redirect_uri());
		return refresh_token;
			}
	
	/**This function calls the revoke token function of PriroVioSF
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws Exception
	 */
	private void revoke_token(Admin admin) throws ParserConfigurationException, SAXException, Exception{
		String token = null;
		PriroVioSF sf = new PriroVioSF();
		// A fresh access token is obtained from the refresh token, and that access token is the
		// one revoked.
		token = sf.getToken(admin.get_refreshToken(), admin.get_clientID(), admin.get_clientSecret(), admin.get_api_point());
		sf.revoke_token(admin.get_api_point(), token);
	}
	
	/**This is function display page to user if access to Adobe Sign is refused
	 * @param out
	 * @param request
	 * @param response
	 */
	private void print_error_state(PrintWriter out,HttpServletRequest request,HttpServletResponse response){
		// The page is wrapped in a POST form that targets this servlet, and encodeURL can add a
		// session ID to the action.
		out.print("<form action=\"");
		 out.print(response.encodeURL("AdobeAdminRecruiting"));
		 out.print("\" ");
		 out.println("method=POST>");
		 out.println("<div style=\"width:1274px;\">");
		 out.println("<div style=\"margin:auto;width:25%;text-align:center;\">");
		 out.println("<div id=\"image\" style=\"float:left;\">");
		 out.println("<img src=\""+request.getContextPath()+"/Images/128px_Adobe_Sign.png\" style=\"height: 50px ; width: 50px; margin: 7.5px 0px 0px 40px; border-radius:10px\"/>");
		 out.println("</div><div id=\"image\" style=\"float:left;\">");
		 out.println("<p style=\"text-align:left;color: #1A1A1A; font-size: 34px;  margin: 11.47px 0px 0px 9.52px\">Adobe Sign</p>");
		 out.println("</div></div>"); //end image
		 out.println("<img src=\""+request.getContextPath()+"/Images/unauthorized.svg\" style=\"height: 104.6px ; width: 110.1px; margin: 137px 0px 0px -150px\"/>");
		 out.println("<div style=\"margin:auto;width: 44%;\">");
		 out.println("<p style=\"text-align:center;color: #2C2C2C; font-size: 28px;  margin: 30px 0px 0px 0px\">You need to be a paid subscriber of Adobe Sign to use this integration with SuccessFactors.</p>");
		 out.println("</div><div style=\"margin:auto;width: 39%;\">");
		 out.println("<p style=\"font-style: italic;text-align:center;color: #8E8E8E; font-size: 14px;  margin: 20px 0px 0px 0px\">Please contact your IT administrator to use this functionality in your workflow</p>");
		 out.println("<p style=\"font-style: italic;text-align:center;color: #8E8E8E; font-size: 14px;  margin: 0px 0px 0px 0px\">Learn more about these tools by visiting the <a style=\"font-style: italic;text-decoration:none\" href=\"#\">Document Cloud</a> site.</p>");
		 out.println("</div></div></form>"); //end middle
	}
	
	/**This is function display page to user if access to Adobe Sign was granted
	 * @param out
	 * @param request
	 * @param response
	 * @param user 
	 */
	private void print_connected_state(PrintWriter out,HttpServletRequest request,HttpServletResponse response,String user){
		// Both buttons sit inside the POST form, so clicking "learn" or "signout" submits to
		// doPost with that button's name set.
		out.print("<form action=\"");
		 out.print(response.encodeURL("AdobeAdminRecruiting"));
		 out.print("\" ");
		 out.println("method=POST>");
		 out.println("<div style=\"width:1274px;\">");
		 out.println("<div style=\"margin:auto;width:30%;text-align:center;\" >");
		 out.println("<div id=\"image\" style=\"float:left;\">");
		 out.println("<img src=\""+request.getContextPath()+"/Images/128px_Adobe_Sign.png\"      style=\"height: 50px ; width: 50px; margin: 7.5px 0px 0px 60px; border-radius:10px\"/>");
		 out.println("</div><div id=\"image\" style=\"float:left;\">");
		 out.println("<p style=\"text-align:left;color: #1A1A1A; font-size: 34px;  margin: 11.47px 0px 0px 9.52px\">Adobe Sign</p>");
		 out.println("</div>"); //end image
		 out.println("<img src=\""+request.getContextPath()+"/Images/Adobe_Sign_Confirmation.svg\" style=\"height: 245.1px ; width: 245.1px; margin: 137px 0px 0px -123px\"/>");
		 out.println("</div><div style=\"margin:auto;width: 30%; \">");
		 out.println("<p style=\"text-align:center;color: #2C2C2C; font-size: 18px;  margin: 30px 0px 0px 0px\">Successfully signed in as "+user+"</p>");
		 out.println("</div><div style=\"margin:auto;width: 39%;text-align:center;\">");
		 out.println("<p style=\"text-align:center;color: #8E8E8E; font-size: 14px;  margin: 9px 0px 0px 0px\">Close this tab to get started with SuccessFactors</p>");
		 out.println("<button id=\"learn\" name=\"learn\" style=\"width: 104px; height: 32px; border: 0px; border-radius: 23px; background:#1473E6; cursor:pointer; margin: 40px 40px 0 40px\">");
		 out.println("<p style=\"color: #FFFFFF; font-size: 15px; font-weight: bold; margin: 0px 0px 0px 0px\">Learn More</p>");
		 out.println("</button></div><div style=\"margin:auto;width: 30%;text-align:center; \">");
		 out.println("<button id=\"signout\" name=\"signout\" style=\"width: 104px; height: 32px; border: 0px; border-radius: 23px; background:#FFFFFF; cursor:pointer; margin: 14px 40px 0 40px\">");
		 out.println("<p style=\"color: #707070; font-size: 15px; font-weight: bold; margin: 0px 0px 0px 0px\">Sign Out</p>");
		 out.println("</button></div></div></form>");
	}
}
