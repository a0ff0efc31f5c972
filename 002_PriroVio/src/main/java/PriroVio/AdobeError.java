package PriroVio;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**This servlet shows the error stored in the session with a link back to SF
 */

@WebServlet("/AdobeError")
public class AdobeError extends HttpServlet {
	private static final long serialVersionUID = 1L;
       private AdobeConstants constant =new AdobeConstants();
      
    /**
     * @see HttpServlet#HttpServlet()
     */
    public AdobeError() {
        super();
    }

	/**This function prints the error from the session and a link to the SF caller URL
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 * @see HttpServlet#doGet(HttpServletRequest, HttpServletResponse)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setContentType("text/html");
		HttpSession session=request.getSession();
		String caller=(String)session.getAttribute(constant.SUCCESSFACTORS);
		String error=(String)session.getAttribute(constant.ERRORSF);
		PrintWriter out=response.getWriter();
		out.print("<img src='"+request.getContextPath()+"/Images/128px_Adobe_Sign.png'/>");
		out.println("<br/>");
		out.println("<br/>");
		out.println("<p><b>"+error+"</b></p>");
		out.println("<br/>");
		out.println("<br/>");
		out.println("<p> Please click on the below button to return to SF </p>");
		out.println("<a href=\""+caller+"\" target=\"_top\" TITLE=\"Back to SF\"><img alt=\"Back to SF\" src=\""+request.getContextPath()+"/Images/successfactors.png\" width=\"177\" height=\"30\"/></a>");
	}

	/**This function calls doGet()
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 * @see HttpServlet#doPost(HttpServletRequest, HttpServletResponse)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

}
