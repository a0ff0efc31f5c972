/*
 * Serves the Adobe Sign tile as two banner images, the first of them linking to AdobeAdmin in a
 * new browser tab, with every path built from the context path so the markup follows wherever the
 * application is deployed.
 */
package PriroVio;

import java.io.IOException;
import java.io.PrintWriter;

import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class AdobeOnbTile
 */
@WebServlet("/AdobeOnbTile")
public class AdobeOnbTile extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setContentType("text/html");
	    PrintWriter out = response.getWriter();
	    out.println("<p><a href=\"" + request.getContextPath() + "/AdobeAdmin" + "\" target=\"_blank\"><img src=\""
	    		+ request.getContextPath() + "/Images/Adobe Sign Banner.PNG\" style=\"width: 264px; height: 110px;\" /></a></p>");
	    // Only the first banner is a link; this second one has an empty alt text and no target.
	    out.println("<p><img alt=\"\" src=\"" + request.getContextPath() + "/Images/Adobe Sign Banner2.PNG\" style=\"width: 285px; height: 60px;\" /></p>");
		
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// A POST renders exactly the same tile as a GET.
		doGet(request, response);
	}

}
