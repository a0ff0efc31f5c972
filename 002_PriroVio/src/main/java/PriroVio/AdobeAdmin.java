package PriroVio;

import java.io.IOException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.parser.ParseException;

@WebServlet("/AdobeAdmin")
public class AdobeAdmin extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private String connection = "Not connected"; 
	private String auth_code = null;
	private String refreshToken = null;
	private String redirect_URI = null;
	private String redirect_CONN = null;
	private String CALLER = "caller";
	private String error = null;
	private String err_title = null;
	private Admin admin;
	private AdminDAO adminDAO;
	private String tenant_ID = null;
	private AdobeConstants constant = new AdobeConstants();

	
	public AdobeAdmin() throws ServletException {
		super();
		constant.getClass();
		adminDAO = new AdminDAO("PriroVio");
	}

	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setContentType("text/html");
		
		if(error == null) {
			error = request.getParameter("error_description");
			err_title = request.getParameter("error");
		}
	
		redirect_URI = request.getRequestURL().toString();
		
		PriroVioSF tn = new PriroVioSF();
		tenant_ID = tn.find_tenant(redirect_URI);
		
		redirect_CONN = redirect_URI;
		redirect_URI = redirect_URI.replaceAll("AdobeAdmin$","PriroVioOauth" );
		redirect_CONN = redirect_CONN.replaceAll("AdobeAdmin$","AdobeOnb" );	
		
		try {
			admin = adminDAO.selectAdmin(tenant_ID);
		} catch (IllegalBlockSizeException | BadPaddingException e1) {
			
		}
	
		if(admin == null ||  admin.get_clientID() == null ) {
			try {
				adminDAO.createProperty(redirect_URI, tenant_ID);
				admin = adminDAO.selectAdmin(tenant_ID);
			} catch (IllegalBlockSizeException | BadPaddingException e) {
				throw new ServletException(e);
			}
		}
		
		auth_code = request.getParameter("code");	
		if(auth_code != null) {
			error = null;
			err_title = null;
			admin.set_api_point(request.getParameter("api_access_point"));
			admin.set_web_point(request.getParameter("web_access_point"));
			try {
				refreshToken = get_refresh_token();
			} catch (ParseException e) {
				throw new ServletException(e);
			}
			admin.set_refreshToken(refreshToken);
			try {
				adminDAO.updateAdmin(admin, tenant_ID);
				admin = adminDAO.selectAdmin(tenant_ID);
				
			} catch (IllegalBlockSizeException e) {
				throw new ServletException(e);
			} catch (BadPaddingException e) {
				throw new ServletException(e);
			}
			auth_code = null;
		}
		else if(err_title != null) {
			response.sendRedirect(redirect_CONN + "?" + "error=" 
									+ err_title + "&error_description=" 
									+ error);

			error = null;
			err_title = null;
			return;
		}
		
		if(admin.get_refreshToken() != null) {
			response.sendRedirect(redirect_CONN);
			return;
		}
		
		String caller = request.getRequestURL().toString();	
		String fromAdobe = request.getParameter("fromAdobe");
		
		if(fromAdobe == null) {
			response.sendRedirect(redirect_URI + "?" + CALLER + "=" + caller);
			return;
		}
			
		String redirect = "https://secure.eu1.echosign.com/public/oauth?"
				+ "redirect_uri="+ admin.get_redirect_uri()
				+ "&response_type=code"
				+ "&client_id=" + admin.get_clientID()
				+ "&scope=user_login:self+agreement_send:group"
				+ "+agreement_write:group+agreement_read:group+user_read:self";
		
		response.sendRedirect(redirect);
	}

	
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		if(connection == "Connected"){
			admin.set_api_point(null);
			admin.set_refreshToken(null);
			admin.set_web_point(null);
			adminDAO.updateAdmin(admin,tenant_ID);
			doGet(request, response);
		}


		
	}

	private String get_refresh_token() throws IOException, ParseException {
		String refresh_token = null;
		
		PriroVioSF sf = new PriroVioSF();
		refresh_token = sf.get_refresh_token(admin.get_api_point(), auth_code, 
				admin.get_clientID(), admin.get_clientSecret(), admin.get_redirect_uri());
		
		return refresh_token;
	}
	
}
