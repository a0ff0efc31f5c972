/*
 * Shows a picker of people from the candidate map and hands the chosen one to the onboarding
 * servlet. doGet opens the connection with initConnectionSuccessFactors, reads the map, and keeps
 * the first referer seen in the session. It then writes a form whose select submits itself on
 * change. doPost redirects to AdobeOnboarding with the chosen user and stored referrer when Send
 * was pressed; otherwise it re-renders through doGet so the chosen option stays selected.
 */
package PriroVio;

import com.adobe.sign.partner.xhtml.XmlUtil;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.io.IOException;
import java.io.PrintWriter;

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
 * Servlet implementation class AdobeSFOnboarding
 */
@WebServlet("/AdobeSFOnboarding")
public class AdobeSFOnboarding extends HttpServlet {
	private static final long serialVersionUID = 1L;
       
	public AdobeSFOnboarding() throws IOException, ServletException { 
		super();
	}

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        PriroVioSf sf = new PriroVioSf(getServletContext());
        try {
        		// Must succeed before get_candidates can be called; a naming lookup failure aborts
        		// the page as a ServletException.
        		sf.initConnectionSuccessFactors(true, "sap_hcmcloud_core_odata");
     		} catch (NamingException e) {
     			throw new ServletException(e);
     		}
        MultivaluedMap candidates = new MultivaluedMapImpl();
        try {
        		candidates = sf.get_candidates();
        	} catch (ParserConfigurationException|SAXException e) {
        		throw new ServletException(e);
        	}
        // the page that opened this tab, kept for the user's session
        if(request.getSession().getAttribute("referrer")==null)
			request.getSession().setAttribute("referrer", request.getHeader( "referer" ));
        // Absent on a plain GET, so only the placeholder option is selected; after a change-submit
        // it holds the chosen user ID.
        String strUser = request.getParameter("candidate");

        out.print("<form action=\""); 
		out.print(response.encodeURL("AdobeSFOnboarding"));
		out.print("\" ");
		out.println("method=\"Post\">");
		out.println("<div style=\"margin:auto;width:30%;\">");
        out.println("<img src=\""+request.getContextPath()+"/Images/send.svg\" style=\"height: 104.6px ; width: 110.1px; margin: 137px 0px 0px 40px\"/>");
		out.println("</div><div style=\"margin:auto;width: 30%;\">");
		out.println("<p style=\"text-align:left;color: #2C2C2C; font-size: 28px;  margin: 12px 0px 0px 0px\">Send for Signature</p>");
		out.println("<p style=\"text-align:left;color: #8E8E8E; font-size: 14px;  margin: 5px 0px 0px 8px\">Select and employee to get started</p>");
		out.println("</div><div style=\"margin:auto;width:30%;\">");
		// Changing the selection submits the form without the send button, so doPost falls through
		// to doGet and the page returns with that user selected.
		out.println("<select name=\"candidate\" id=\"candidate\" style=\"background:#FBFBFB;color:#4B4B4B; font-size: 14px; font-style:italic; width: 184px;height:32px; text-align: center; margin: 20px 0 0 13px;border-radius: 6px;\" onchange=\"document.forms[0].submit();return false;\">"); 
		out.println("<option value=\"none\">Select an Employee</option>");
		// Keys are user IDs used as option values; entries 1 and 2 of each value array form the
		// shown name, so an array holding "A" and "B" there displays "A B".
		for (Object key : candidates.keySet()){
			String userId = (String) key;
			String[] candidate = (String[]) candidates.get(key);
			if(userId.equals(strUser))
				out.println("<option value=\""+XmlUtil.encodeValue(userId)+"\" selected>"+XmlUtil.encodeValue(candidate[1]+" "+candidate[2])+"</option>");
			else
				out.println("<option value=\""+XmlUtil.encodeValue(userId)+"\">"+XmlUtil.encodeValue(candidate[1]+" "+candidate[2])+"</option>");
		}
		out.println("</select>");
		// Only this button carries the name send, which doPost checks to tell a send from a
		// selection change.
		out.print("<div style=\"width: 296px;\"> <font face=\"helvetica\"><button id=\"send\" name=\"send\" style=\"width: 110.86px; height: 25.71px; border: 0px; border-radius: 23px; background:#1473E6; cursor:pointer; margin: 20px 40px 0 50px\">");
		out.println("<p style=\"color: #FFFFFF; font-size: 11px; font-weight: bold; margin: 0px 0px 0px  0px\">Send for Signature</p>");
		out.println("</button></font></div></div>");
		out.println("</form>");
	}

	/**
	 * @throws IOException 
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String strUser = request.getParameter("candidate");
		// Stored by doGet when the session had none, so it is the referer of the first page load
		// in this session.
		Object referrer = request.getSession().getAttribute("referrer");
		
		String onb = request.getRequestURL().toString();
		// Only a trailing servlet name is swapped, so ".../AdobeSFOnboarding" becomes
		// ".../AdobeOnboarding".
		onb = onb.replaceAll("AdobeSFOnboarding$", "AdobeOnboarding");
		
		if (request.getParameter("send") != null) {	
			response.sendRedirect(onb+"?user="+ strUser +"&caller="+referrer);
		}
		else 
			doGet(request,response);
		
	}

}
