package PriroVio;

import com.adobe.sign.partner.xhtml.XmlAppender;

import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

/**
 * Servlet to redirect to error page.
 *
 */
@WebServlet("/AdobeError")
public class AdobeError extends HttpServlet {
    private static final long serialVersionUID = 1L;

    /**
     * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
     *      response)
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        response.setContentType("text/html");

        // The link comes from the user's session and the message from a request attribute. A
        // message appears only when another servlet sets ERRORSF and forwards here within the same
        // request.
        HttpSession session = request.getSession(false);
        String caller = session == null ? null : (String) session.getAttribute(AdobeConstants.SUCCESSFACTORS);
        String error = (String) request.getAttribute(AdobeConstants.ERRORSF);

        XmlAppender out = new XmlAppender(response.getWriter());

        // Reached directly without those attributes, the page renders with no message and an
        // empty link target.
        out.open("img", Map.of("src", request.getContextPath()
                + "/Images/128px_Adobe_Sign.png"))
                .append("br")
                .append("br")
                .open("p")
                    .append("b", error)
                .close()
                .append("br")
                .append("br")
                .append("p", " Please click on the below button to return to SF ")
                .open("a", Map.of("href", Objects.toString(caller, ""), "target", "_top", "title", "Back to SF"))
                    .open("img", Map.of("alt", "Back to SF", "src",
                            request.getContextPath() + "/Images/successfactors.png",
                            "width", "177",
                            "height", "30"))
                    .close()
                .close();
    }

    /**
     * @see HttpServlet#doPost(HttpServletRequest request,
     *      HttpServletResponse response)
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // POST renders the same page, so forwards from requests of either method work.
        doGet(request, response);
    }
}
