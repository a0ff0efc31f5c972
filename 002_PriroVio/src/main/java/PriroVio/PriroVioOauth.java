/*
 * Relays a redirect in two steps. A request with a caller parameter whose host matches this server
 * stores the caller in the session and redirects to it with fromAdobe=1. A later request without
 * caller but with a query string is redirected to the stored caller, with the query appended
 * unchanged. A request with neither prints Wrong Call!.
 */
package PriroVio;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

@WebServlet("/PriroVioOauth")
public class PriroVioOauth extends HttpServlet {
	private static final long serialVersionUID = 1L;
    private String CALLER = "caller";
    
    public PriroVioOauth() {
        super();
    }
    
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        PrintWriter out = response.getWriter();
        String param = request.getQueryString();
        String caller = request.getParameter(CALLER);
        HttpSession session = request.getSession();
        
        //first call: remember the caller in the session
        if (caller != null) {
        	// only a page of this same server is remembered and returned to
        	if (!request.getServerName().equalsIgnoreCase(java.net.URI.create(caller).getHost())) {
        		out.println("Wrong Call!");
        		return;
        	}
        	session.setAttribute(CALLER,caller);
            // The stored caller is sent back with fromAdobe=1 appended; no other query parameters
            // are added.
            response.sendRedirect(caller + '?' + "fromAdobe=1");
            return;
        }
        
        //callback from OAuth on Adobe Sign: pass the query on to the caller
        String referrer = (String) session.getAttribute(CALLER);
    	
        if (param != null) {
            // The whole raw query string is forwarded, so every parameter from the callback
            // reaches the caller as received.
            response.sendRedirect(referrer + '?' + param); 
        } else {
            out.println("Wrong Call!");
        }
    }
    
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }
}
