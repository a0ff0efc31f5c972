/*
 * Relays an OAuth round trip between a whitelisted caller and this service. The first request
 * carries a caller parameter, which is stored in the session and used for a redirect back through
 * the app router with fromAdobe=1. A later request carrying a query string, such as the OAuth
 * redirect, is sent on to the stored caller with that query appended. Both requests must share one
 * session. A stored caller that fails the whitelist check sends the request to /AdobeError
 * instead.
 */
package PriroVio;

import com.adobe.sign.partner.context.Dependencies;
import com.adobe.sign.partner.servlet.ServletDependencies;

import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet implementation class PriroVioOauth
 */
@WebServlet("/PriroVioOauth")
public class PriroVioOauth extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = LoggerFactory.getLogger(PriroVioOauth.class);

    private Properties properties = null;
    
	@Override
	public void init() throws ServletException {
		super.init();
		final Dependencies deps = ServletDependencies.of(getServletContext());
		this.properties = deps.get(Properties.class);
	}
	
	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("AdobeAcrobatSignSF : started oauth process");
		}
		PrintWriter out = response.getWriter();
		String param = request.getQueryString();
		String caller = request.getParameter("caller");
		PriroVioSf tn = new PriroVioSf(this.getServletContext());

		// Check if caller is captured and valid domain one
		if (caller != null) {
			// A caller outside the whitelist is neither stored nor redirected to, and the response
			// stays empty.
			if (CommonUtils.isValidDomain(tn.getSfDomainWhiteList(), caller)) {
				request.getSession().setAttribute("caller", caller);
				// CR LF pairs are removed so the caller value cannot add lines to the redirect
				// header.
				response.sendRedirect(response.encodeRedirectURL((
					CommonUtils.replaceWithAppRouterUrl(caller, getServletContext().getAttribute("APP_ROUTER_URL"))
							+ "?fromAdobe=1")
						.replace("\r\n", "")));
			}
			return;
		}

		// getSession(false) avoids creating a session, so a request with no earlier caller step
		// has a null referrer.
		HttpSession session = request.getSession(false);
		String referrer = session != null ? (String) session.getAttribute("caller") : null;

		if (param != null) {

			// check if domain is in the white list
			if (CommonUtils.isValidDomain(tn.getSfDomainWhiteList(), referrer)) {

				// The whole incoming query is appended unchanged, so "code=X&state=Y" becomes
				// referrer?code=X&state=Y with the referrer's host swapped for the app router URL.
				response.sendRedirect(response.encodeRedirectURL((
					CommonUtils.replaceWithAppRouterUrl(referrer, getServletContext().getAttribute("APP_ROUTER_URL"))
						+ "?" + param).replace("\r\n", "")));

			} else {
				RequestDispatcher dispatcher = request.getRequestDispatcher("/AdobeError");
				request.setAttribute("ErrorSF", "Not a Valid Domain");
				dispatcher.forward(request, response);
				return;
			}
		} else {
			// Reached when there is neither a caller parameter nor a query string.
			out.println("Wrong Call!");
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("AdobeAcrobatSignSF : ended oauth process");

		}
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// POST takes the same path as GET, reading only the caller parameter and the query string.
		this.doGet(request, response);
	}
}
