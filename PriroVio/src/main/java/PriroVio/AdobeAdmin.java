/*
 * Servlet that runs a tenant's OAuth connection to Sign. GET resolves the tenant from the request
 * URL and creates its stored entry if needed. It then exchanges an incoming authorization code for
 * a refresh token and redirects: to AdobeOnb once connected, to PriroVioOauth when fromAdobe is
 * absent, or else to the provider's authorization page. POST clears a stored connection and reruns
 * GET.
 */
package PriroVio;

import com.adobe.sign.partner.servlet.ServletDependencies;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

@WebServlet("/AdobeAdmin")
public class AdobeAdmin extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private String CALLER = "caller";
	private AdminDao adminDAO;
	private Properties properties;

	
	public AdobeAdmin() throws ServletException {
		super();
	}

	@Override
	public void init() throws ServletException {
		super.init();
		// Both lookups happen once, in init; the request methods use these fields without null
		// checks.
		adminDAO = ServletDependencies.of(getServletContext()).get(AdminDao.class);
		properties = ServletDependencies.of(getServletContext()).get(Properties.class);
	}

	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setContentType("text/html");
		
		String error = request.getParameter("error_description");
		String err_title = request.getParameter("error");
	
		String redirect_URI = request.getRequestURL().toString();
		
		PriroVioSf tn = new PriroVioSf(getServletContext());
		String tenant_ID = tn.find_tenant(redirect_URI);
		
		String redirect_CONN = redirect_URI;
		// The $ anchors the match to the URL end, so .../AdobeAdmin becomes .../PriroVioOauth here
		// and .../AdobeOnb below; a URL not ending in AdobeAdmin stays unchanged.
		redirect_URI = redirect_URI.replaceAll("AdobeAdmin$","PriroVioOauth" );
		redirect_CONN = redirect_CONN.replaceAll("AdobeAdmin$","AdobeOnb" );	
		
		Admin admin = adminDAO.selectAdmin(tenant_ID);
	
		// The entry is reread after the insert so that admin reflects the stored credentials and
		// redirect URI.
		if(admin == null ||  admin.get_clientId() == null ) {
			adminDAO.initialInsert(redirect_URI, tenant_ID);
			admin = adminDAO.selectAdmin(tenant_ID);
		}
		
		String auth_code = request.getParameter("code");	
		// Exchanges the code, persists the token and access points, then rereads the entry so the
		// token check below sees the saved state.
		if(auth_code != null) {
			String refreshToken = get_refresh_token(admin, auth_code);
			admin.set_refreshToken(refreshToken);
			adminDAO.updateAdmin(admin, tenant_ID);
			admin = adminDAO.selectAdmin(tenant_ID);
		}
		else if(err_title != null) {
			response.sendRedirect(redirect_CONN + "?" + "error=" 
									+ CommonUtils.encodeUri(err_title) + "&error_description=" 
									+ CommonUtils.encodeUri(String.valueOf(error)));
			return;
		}
		
		// Once a refresh token exists, the authorization steps below are skipped.
		if(admin.get_refreshToken() != null) {
			response.sendRedirect(redirect_CONN);
			return;
		}
		
		String caller = request.getRequestURL().toString();	
		String fromAdobe = request.getParameter("fromAdobe");
		
		// A request without fromAdobe goes to PriroVioOauth with this servlet's URL as caller.
		// Only a request carrying fromAdobe reaches the provider redirect.
		if(fromAdobe == null) {
			response.sendRedirect(redirect_URI + "?" + CALLER + "=" + caller);
			return;
		}
			
		// The plus signs join the scopes as encoded spaces, and the provider sends its result to
		// the stored redirect URI.
		String redirect = CommonUtils.oauthBase(properties) + "/public/oauth?"
				+ "redirect_uri="+ admin.get_redirect_uri()
				+ "&response_type=code"
				+ "&client_id=" + admin.get_clientId()
				+ "&scope=user_login:self+agreement_send:group"
				+ "+agreement_write:group+agreement_read:group+user_read:self";
		
		response.sendRedirect(redirect);
	}

	
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		String tenant_ID = new PriroVioSf(getServletContext()).find_tenant(request.getRequestURL().toString());
		Admin admin = adminDAO.selectAdmin(tenant_ID);
		// Only an existing connection is reset; otherwise the POST writes no response. With the
		// token cleared and no code or error present, doGet then starts a fresh authorization.
		if(admin != null && admin.get_refreshToken() != null){
			admin.set_api_point(null);
			admin.set_refreshToken(null);
			admin.set_web_point(null);
			adminDAO.updateAdmin(admin,tenant_ID);
			doGet(request, response);
		}


		
	}

	/**
	 * Besides returning the refresh token, this method sets the returned access points on admin;
	 * the caller saves them through updateAdmin.
	 */
	private String get_refresh_token(Admin admin, String auth_code) throws IOException {
		String refresh_token = null;
		
		PriroVioSf sf = new PriroVioSf(getServletContext());
		Map<?, ?> answer = sf.get_refresh_token(auth_code, 
				admin.get_clientId(), admin.get_clientSecret(), admin.get_redirect_uri());
		refresh_token = (String) answer.get("refresh_token");
		admin.set_api_point((String) answer.get("api_access_point"));
		admin.set_web_point((String) answer.get("web_access_point"));
		
		return refresh_token;
	}
	
}
