/*
 * Servlet that connects one tenant to a signing account over OAuth, then shows that connection or
 * ends it. GET finds the tenant from the request URL through PriroVioSf and loads its Admin record
 * through AdminDao, creating the record on a first visit. It then takes one branch: exchange a
 * returned authorization code, show the error page, show the connected page, or store a fresh
 * state and start the OAuth redirect. POST handles the two buttons of the connected page. The
 * signout button revokes the token, clears the stored connection and redirects to a logout URL,
 * and the learn button redirects to a help page. init must run before either handler, because it
 * supplies the AdminDao that both handlers use.
 */
package PriroVio;

import com.adobe.sign.partner.context.Dependencies;
import com.adobe.sign.partner.servlet.ServletDependencies;
import com.adobe.sign.partner.xhtml.XmlUtil;

import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Admin Page Servlet.
 *
 */
@WebServlet("/AdobeAdminRecruiting")
public class AdobeAdminRecruiting extends HttpServlet {
    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LoggerFactory.getLogger(AdobeAdminRecruiting.class);

    /**
     * One instance serves every request, so this DAO is shared by all of them. It is set once in
     * init and used to read and write the tenant's Admin row.
     */
    private AdminDao adminDao;
    private Properties properties = null;

    @Override
    public void init() throws ServletException {
        super.init();
        // The DAO and the properties come from a registry kept in the servlet context rather than
        // from a constructor, so these fields stay null until the container calls init.
        Dependencies deps = ServletDependencies.of(getServletContext());
        adminDao = deps.get(AdminDao.class);
        properties = deps.get(Properties.class);
    }

    /**
     * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
     *      response)
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("AdobeAcrobatSignSF : started executing Acrobat Sign admin"
                    + " process");
        // error and errTitle only decide which branch runs further down; neither value is shown on
        // any page.
        String redirectUri = null, error = null, errTitle = null;
        Admin admin = null;
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();

        if (error == null) {
            // The description comes from the parameter named QUERY_PARAM_ERROR plus the suffix
            // '_description', and the title comes from QUERY_PARAM_ERROR itself. Only errTitle
            // takes part in choosing the branch.
            error = request.getParameter(AdobeConstants.QUERY_PARAM_ERROR + "_description");
            errTitle = request.getParameter(AdobeConstants.QUERY_PARAM_ERROR);
        }

        // redirect uri
        redirectUri = request.getRequestURL().toString();
        PriroVioSf tn = new PriroVioSf(getServletContext());
        // The tenant is found from the full request URL before the servlet name is rewritten, so
        // the lookup sees the path as the client sent it.
        String tenantId = tn.find_tenant(redirectUri);
        // Only a trailing servlet name is replaced, so '.../AdobeAdminRecruiting' becomes
        // '.../PriroVioOauth'. Any other URL passes through unchanged.
        redirectUri = redirectUri.replaceAll("AdobeAdminRecruiting$", "PriroVioOauth");

        // find Admin details if exist in the datasource
        try {
            // Only IllegalStateException is caught, and it is rethrown unchecked. Any other
            // exception type propagates unchanged.
            admin = adminDao.selectAdmin(tenantId);
        } catch (IllegalStateException e) {
            LOGGER.error("AdobeAcrobatSignSF : Error occurred during Admin Tile"
                    + " while retrieving Acrobat Sign Admin Details from the "
                    + "datasource : ", e);
            throw new RuntimeException(e);
        }

        // A missing row, or a row with no client id, counts as a first visit. A row is created
        // with the rewritten redirect URI and then read back, so admin holds what the datasource
        // actually stored.
        if (admin == null || admin.get_clientId() == null) {
            // insert the new account details in the datasource
            try {
                LOGGER.info("AdobeAcrobatSignSF : Inserting Acrobat Sign Admin "
                        + "Details in the datasource");
                adminDao.initialInsert(redirectUri, tenantId);
                admin = adminDao.selectAdmin(tenantId);
            }
            catch (IllegalStateException e) {
                LOGGER.error("AdobeAcrobatSignSF : An error occurred while inserting"
                        + " Acrobat Sign Admin Details in the datasource : ", e);
                throw new ServletException(e);
            }
        }

        // extracting the code and state param from the URL
        String authCode = request.getParameter(AdobeConstants.QUERY_PARAM_CODE);

        // The branches are checked in a fixed order. A returned authorization code comes before an
        // error parameter, which comes before an existing refresh token. A new OAuth redirect is
        // considered only when none of these applies. Clearing error and errTitle here means a
        // code overrides any error parameters sent with it.
        if (authCode != null) {
            error = null;
            errTitle = null;
            String stateFromQueryParam = request.getParameter(AdobeConstants.QUERY_PARAM_STATE);
            // exchanging the authorization code for an Acrobat Sign refresh token
            try {
                // The state parameter is passed along with the code. The Admin that comes back
                // holds the new token data; it is stored and then read back, so later code sees
                // the persisted values.
                admin = CommonUtils.get_refresh_token(admin, tn, authCode, stateFromQueryParam);
                adminDao.updateAdmin(admin, tenantId);
                LOGGER.info("AdobeAcrobatSignSF : Acrobat Sign token is "
                        + "successfully generated");
                admin = adminDao.selectAdmin(tenantId);
            }
            catch (Exception e) {
                LOGGER.error("AdobeAcrobatSignSF : Error occurred while "
                        + "retrieving Acrobat Sign refresh token : ", e);
                throw new ServletException(e);
            }
            // The redirect target is this request's own URL, rewritten by replaceWithAppRouterUrl
            // using the ENV_APP_ROUTER_URL context attribute. It is sent only when the URL passes
            // the getSfDomainWhiteList check; otherwise the response ends with no body.
            String caller = request.getRequestURL().toString();
            if (CommonUtils.isValidDomain(tn.getSfDomainWhiteList(), caller)) {
                response.sendRedirect(CommonUtils.replaceWithAppRouterUrl(caller,
                        getServletContext().getAttribute(AdobeConstants.ENV_APP_ROUTER_URL)));
            }
        }
        else if (errTitle != null) {
            // The error page shows a fixed message and does not use the error text read above.
            print_error_state(out, request, response);
            error = null;
            errTitle = null;
        }
        else if (admin.get_refreshToken() != null) {
            String user = null;
            try {
                // A failed user lookup is only logged. The page is still rendered, and user stays
                // null when it reaches the encoding step.
                user = get_user(admin, tn);
            } catch (Exception e) {
                LOGGER.warn("AdobeAcrobatSignSF : Unable to retrieve user: ", e);
            }
            // The user name is XML-encoded here because print_connected_state puts it into the
            // HTML exactly as given.
            String escapedUser = XmlUtil.encodeValue(user);
            print_connected_state(out, request, response, escapedUser);
            LOGGER.info("AdobeAcrobatSignSF : Already connected! Successfully signed");

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("AdobeAcrobatSignSF : ended executing Acrobat Sign "
                        + "admin process");
            }
            return;
        }
        else if (CommonUtils.signOauthRedirect(request, response, redirectUri,
                getServletContext().getAttribute(AdobeConstants.ENV_APP_ROUTER_URL))) {
            // The fresh state is generated and persisted before sign_login runs, so it is already
            // stored when the provider redirects back with a code. If signOauthRedirect returns
            // false, no branch writes anything and the page stays empty.
            admin = CommonUtils.generateState(admin);
            LOGGER.info("AdobeAcrobatSignSF : Updating oauth state for "
                    + "tenantId {}", tenantId);
            try {
                adminDao.updateAdmin(admin, tenantId);
            }
            catch (IllegalStateException e) {
                LOGGER.error("AdobeAcrobatSignSF : Error occurred while updating "
                        + "oauth state in the datasource: ", e);
                throw new RuntimeException(e);
            }
            CommonUtils.sign_login(request, response, admin);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("AdobeAcrobatSignSF : ended executing Acrobat Sign "
                        + "admin process");
            }
            return;
        }
    }

    /**
     * @see HttpServlet#doPost(HttpServletRequest request,
     *      HttpServletResponse response)
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        if (LOGGER.isDebugEnabled())
            LOGGER.debug("AdobeAcrobatSignSF : started executing signout process");
        Admin admin = null;
        // redirect uri
        String redirectUri = request.getRequestURL().toString();
        // The tenant is found the same way as in doGet, from the full request URL.
        PriroVioSf tn = new PriroVioSf(getServletContext());
        String tenantId = tn.find_tenant(redirectUri);

        // when the user presses the logout button
        if (request.getParameter("signout") != null) {
            try {
                admin = adminDao.selectAdmin(tenantId);
            }
            catch (Exception e) {
                LOGGER.error("AdobeAcrobatSignSF : Error occurred during signOut"
                        + " while retrieving Acrobat Sign Admin details from the "
                        + "datasource : ", e);
                throw new RuntimeException(e);
            }

            // revoke the acrobatSign token
            if (admin.get_api_point() != null) {
                try {
                    // A failed revocation is only logged. The stored connection is still cleared
                    // below, so the tenant ends up disconnected either way.
                    revoke_token(admin);
                }
                catch (Exception e) {
                    LOGGER.warn("AdobeAcrobatSignSF : Unable to revoke the "
                            + "Acrobat Sign token : ", e);
                }
            }

            LOGGER.info("AdobeAcrobatSignSF : Acrobat Sign Token is successfully "
                    + "revoked for tenantId {}", tenantId);

            // Built before the web point is cleared below. A web point ending in '/' gets
            // 'public/logout' and one without gets '/public/logout', so exactly one slash
            // separates them. With the connection already cleared there is none.
            String url = admin.get_web_point() == null ? null : admin.get_web_point().concat(
                    admin.get_web_point().endsWith("/") ? "public/logout" : "/public/logout");
            // Clearing the api point, the refresh token and the web point returns the row to a
            // state that doGet does not treat as connected, because doGet checks the refresh
            // token.
            admin.set_api_point(null);
            admin.set_refreshToken(null);
            admin.set_web_point(null);

            // update the Admin details in the datasource
            try {
                adminDao.updateAdmin(admin, tenantId);
            }
            catch (IllegalStateException ex) {
                LOGGER.error("AdobeAcrobatSignSF : Couldn't update Acrobat Sign "
                        + "Admin Details in the datasource while logout : ", ex);
                throw new ServletException(ex);
            }
            // The logout redirect is sent only when the URL passes the getPriroVioDomainWhiteList
            // check. If the check fails, the POST ends with an empty response.
            if (CommonUtils.isValidDomain(tn.getPriroVioDomainWhiteList(), url)) {
                response.sendRedirect(url);
            }

            if (LOGGER.isDebugEnabled())
                LOGGER.debug("AdobeAcrobatSignSF : ended executing signout process");
            return;
        }

        else if (request.getParameter("learn") != null) {
            // HELP is a fixed target, so this branch needs no tenant data. When neither button
            // parameter is present, doPost writes nothing.
            response.sendRedirect(AdobeConstants.HELP);
            if (LOGGER.isDebugEnabled())
                LOGGER.debug("AdobeAcrobatSignSF : ended executing signout process");
            return;
        }

    }

    // find the user name from the API
    private String get_user(Admin admin, PriroVioSf sf)
            throws ParserConfigurationException, SAXException, Exception {
        // Remote calls are made only when the stored api point passes the whitelist check;
        // otherwise null is returned and no token is requested. When calls are made, each one
        // first gets a fresh access token from the refresh token and the client credentials.
        String email = null, token = null, apiPoint = admin.get_api_point();
        if (CommonUtils.isValidDomain(sf.getPriroVioDomainWhiteList(), apiPoint)) {
            token = sf.getToken(admin.get_refreshToken(), admin.get_clientId(),
                    admin.get_clientSecret(), apiPoint);
            email = sf.getApiUser(token, apiPoint);
        }
        return email;
    }

    // revoke the Acrobat Sign token
    private void revoke_token(Admin admin)
            throws ParserConfigurationException, SAXException, Exception {
        String token = null;
        // A new PriroVioSf is built from the servlet context here instead of reusing the one
        // doPost created. The same whitelist check guards the revocation call.
        PriroVioSf sf = new PriroVioSf(getServletContext());
        String apiPoint = admin.get_api_point();
        if (CommonUtils.isValidDomain(sf.getPriroVioDomainWhiteList(), apiPoint)) {
            token = sf.getToken(admin.get_refreshToken(), admin.get_clientId(),
                    admin.get_clientSecret(), apiPoint);
            sf.revoke_token(apiPoint, token);
        }
    }

    // printing the success screen
    private void print_connected_state(PrintWriter out,
            HttpServletRequest request, HttpServletResponse response, String user) {
        // The form posts back to this servlet. Buttons inside a form submit it by default and send
        // their name, which gives doPost the learn and signout parameters it checks.
        out.print("<form action=\"");
        out.print(response.encodeURL("AdobeAdminRecruiting"));
        out.print("\" ");
        out.println("method=POST>");
        out.println("<div style=\"width:1274px;\">");
        out.println("<div style=\"margin:auto;width:30%;text-align:center;\" >"); // Main
                                                                                 // div
        out.println("<div id=\"image\" style=\"float:left;\">");
        // Image paths start from the context path, so they resolve under any deployment root.
        // Passing the path through encodeURL lets the container add a session id when it needs
        // one.
        out.println("<img src=\"" + response.encodeURL(request.getContextPath())
                + "/Images/128px_Adobe_Sign.png\""
                + "      style=\"height: 50px ; width: 50px; margin: 7.5px 0px 0px 60px; "
                + "border-radius:10px\"/>");
        out.println("</div><div id=\"image\" style=\"float:left;\">");
        out.println("<p style=\"text-align:left;color: #1A1A1A; font-size: 34px;  margin: 11.47px 0px 0px 9.52px\">Adobe Sign</p>");
        out.println("</div>");

        out.println("<img src=\"" + response.encodeURL(request.getContextPath())
                + "/Images/Adobe_Sign_Confirmation.svg\" "
                + "style=\"height: 245.1px ; width: 245.1px; margin: 137px 0px 0px -123px\"/>");

        out.println("</div><div style=\"margin:auto;width: 30%; \">");
        // user is inserted without further escaping, so callers must encode it first, as doGet
        // does.
        out.println("<p style=\"text-align:center;color: #2C2C2C; font-size: 18px;  "
                + "margin: 30px 0px 0px 0px\">Successfully signed in as "
                + user + "</p>");
        out.println("</div><div style=\"margin:auto;width: 39%;text-align:center;\">");
        out.println("<p style=\"text-align:center;color: #8E8E8E; font-size: 14px;  margin: 9px 0px "
                + "0px 0px\">Close this tab to get started with SuccessFactors</p>");
        out.println("<button id=\"learn\" name=\"learn\" style=\"width: 104px; height: 32px; border: "
                + "0px; border-radius: 23px; background:#1473E6; cursor:pointer; margin: 40px 40px 0 40px\">");
        out.println("<p style=\"color: #FFFFFF; font-size: 15px; font-weight: bold; margin: 0px 0px 0px"
                + " 0px\">Learn More</p>");
        out.println("</button></div><div style=\"margin:auto;width: 30%;text-align:center; \">");
        out.println("<button id=\"signout\" name=\"signout\" style=\"width: 104px; height: 32px; border: "
                + "0px; border-radius: 23px; background:#FFFFFF; cursor:pointer; margin: 14px 40px 0 40px\">");
        out.println("<p style=\"color: #707070; font-size: 15px; font-weight: bold; "
                + "margin: 0px 0px 0px 0px\">Sign Out</p>");
        out.println("</button></div></div></form>");
    }

    // printing the error screen
    private void print_error_state(PrintWriter out,
            HttpServletRequest request, HttpServletResponse response) {
        // Uses the same form target as the connected page, but this page has no buttons.
        out.print("<form action=\"");
        out.print(response.encodeURL("AdobeAdminRecruiting"));
        out.print("\" ");
        out.println("method=POST>");

        out.println("<div style=\"width:1274px;\">");

        out.println("<div style=\"margin:auto;width:25%;text-align:center;\">"); // Main
                                                                                 // div
        out.println("<div id=\"image\" style=\"float:left;\">");
        // Unlike on the connected page, these image paths are not passed through encodeURL.
        out.println("<img src=\"" + request.getContextPath()
                + "/Images/128px_Adobe_Sign.png\" style=\"height: 50px ; width: 50px; "
                + "margin: 7.5px 0px 0px 40px; border-radius:10px\"/>");
        out.println("</div><div id=\"image\" style=\"float:left;\">");
        out.println("<p style=\"text-align:left;color: #1A1A1A; font-size: 34px;  margin: 11.47px 0px 0px 9.52px\">Adobe Sign</p>");
        out.println("</div></div>");

        out.println("<img src=\"" + request.getContextPath()
                + "/Images/unauthorized.svg\" style=\"height: 104.6px ; width: 110.1px; margin: 137px 0px 0px -150px\"/>");

        out.println("<div style=\"margin:auto;width: 44%;\">");
        out.println("<p style=\"text-align:center;color: #2C2C2C; font-size: 28px;  margin: 30px 0px 0px 0px\">You need to be a paid subscriber of Adobe Sign to use this integration with SuccessFactors.</p>");
        out.println("</div><div style=\"margin:auto;width: 39%;\">");
        out.println("<p style=\"font-style: italic;text-align:center;color: #8E8E8E; font-size: 14px;  margin: 20px 0px 0px 0px\">Please contact your IT administrator to use this functionality in your workflow</p>");
        out.println("<p style=\"font-style: italic;text-align:center;color: #8E8E8E; font-size: 14px;  margin: 0px 0px 0px 0px\">Learn more about these tools by visiting the <a style=\"font-style: italic;text-decoration:none\" href=\"#\">Document Cloud</a> site.</p>");
        out.println("</div></div></form>");
    }

    /**
     * Uses default serialization. The static LOGGER and serialVersionUID fields are not written to
     * the stream.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.defaultWriteObject();
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
    }
}
