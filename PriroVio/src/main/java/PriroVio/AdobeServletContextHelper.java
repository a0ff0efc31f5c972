/*
 * Builds the shared application objects when the web application starts and stores them in the
 * servlet-context dependency store, where the servlets fetch them in their init methods; it
 * removes them again on shutdown. Startup order matters: the manifest is stored before the Sign
 * API client is built, because that client reads vendor and version from it, and the admin DAO is
 * built after both, with its fallback handed the same store. Several environment variables are
 * copied into context attributes, and the SAP BTP tenant id is read from the XSUAA configuration.
 * A failure to read the manifest or the properties file aborts startup with IllegalStateException.
 */
package PriroVio;

import com.adobe.sign.partner.context.Dependencies;
import com.adobe.sign.partner.jdbc.JdbcAccess;
import com.adobe.sign.partner.servlet.ServletDependencies;
import com.adobe.sign.partner.util.PropertiesUtil;
import com.adobe.sign.utils.ApiClient;
import com.adobe.sign.utils.Context;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.sap.cloud.security.config.Environments;
import com.sap.cloud.security.config.OAuth2ServiceConfiguration;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;
import jakarta.servlet.annotation.WebListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Web application lifecycle listener.
 *
 */
@WebListener
public class AdobeServletContextHelper implements ServletContextListener {
	private static final Logger LOGGER = LoggerFactory.getLogger(PriroVio.class);
	/**
	 * Numbers parsed into untyped values become Long when integral and Double otherwise, so "5"
	 * gives 5L and "5.5" gives 5.5, instead of Double for all.
	 */
	static final Gson GSON_DEFAULT = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
	/**
	 * Location handed to PropertiesUtil.loadFromURL; it is read once, during startup.
	 */
	static final String PROP_FILE_URL = "classpath:application.properties";
	
	/**
	 * An IOException while reading the web application's manifest is wrapped in
	 * IllegalStateException, which propagates out of contextInitialized and stops deployment.
	 */
	private Manifest getApplicationManifest(ServletContext sc) {
		try (InputStream ins = sc.getResourceAsStream("META-INF/MANIFEST.MF")) {
			return new Manifest(ins);
		} catch (IOException ex) {
			LOGGER.error("AdobeAcrobatSignSF : An error occurred related to the application manifest file : ", ex);
			throw new IllegalStateException(ex);
		}
	}
	
	/**
	 * Requires the Manifest to already be in deps. Adds an x-api-client-id header of the form
	 * vendor;version, so vendor V with version 1.2 gives "V;1.2". Objects.toString turns a missing
	 * attribute into the text "null".
	 */
	private ApiClient getSignApiClient(Dependencies deps) {
	    ApiClient result = Context.getDefaultApiClient();
	    final Attributes appAttrs = deps.get(Manifest.class).getMainAttributes();
	    final String pkgVersion = Objects.toString(appAttrs.get(Attributes.Name.IMPLEMENTATION_VERSION));
        result.addDefaultHeader("x-api-client-id", String.join(";", Objects.toString(appAttrs.get(Attributes.Name.IMPLEMENTATION_VENDOR)),
                pkgVersion));
        LOGGER.info("AdobeAcrobatSignSF - ADOBE_ACROBAT_SIGN_PKG_VERSION :" + pkgVersion);
	    return result;
	}
	
	/**
	 * The JNDI lookup picks the database-backed DAO. If there is no naming entry
	 * (NamingException), or an IllegalStateException is raised, it falls back to the
	 * property-based DAO instead of failing startup.
	 */
	private AdminDao getAdminDao(Dependencies deps) {
		AdminDao result;
		try {
			InitialContext ctx = new InitialContext();
			DataSource ds = (DataSource) ctx.lookup("java:comp/env/jdbc/DefaultDB");
			result = new AdminDaoDb(new JdbcAccess(ds));
		} catch (IllegalStateException|NamingException ex) {
			LOGGER.info("AdobeAcrobatSignSF : there's no useful database, try to load  Property file");
			result = new AdminDaoProps(deps, "PriroVio");
		}
		return result;
	}
	
	private Properties getProperties() {
		try  {
			return PropertiesUtil.loadFromURL(new Properties(), PROP_FILE_URL);
		} catch (IOException ex) {
			LOGGER.error("AdobeAcrobatSignSF : Couldn't load properties : ", ex);
			throw new IllegalStateException(ex);
		}
	}
	
	/**
	 * Catches Throwable so that a missing or unreadable XSUAA configuration cannot stop startup.
	 * The tenant id stays null in that case and when no configuration is present, and
	 * SapBtpConfigInfo is then built with null.
	 */
	private SapBtpConfigInfo getSapBtpConfigInfo() {
		String sapTenantId = null;
		try {
			// read the tenant id from the XSUAA service configuration of the current environment
			OAuth2ServiceConfiguration serviceConfig = Environments.getCurrent().getXsuaaConfiguration();
			if(null != serviceConfig){
				sapTenantId = serviceConfig.getProperty("tenantid");
				LOGGER.info("AdobeAcrobatSignSF : Sap tenant id {} ", sapTenantId);
			}
		}catch(Throwable t){
			LOGGER.warn("Error occurred while fetching SAP BTP Tenant ID: ", t);
		}

		return new SapBtpConfigInfo(sapTenantId);
	}

    @Override
    public void contextInitialized(ServletContextEvent sce) {
    	final ServletContext sc = sce.getServletContext();
    	final Dependencies deps = ServletDependencies.of(sc);
        deps.put(GSON_DEFAULT);
        // Must precede getSignApiClient, which reads this manifest back from deps.
        deps.put(getApplicationManifest(sc));
        deps.put(getProperties());
        deps.put(getSignApiClient(deps));
        deps.put(AdminDao.class, getAdminDao(deps));
        // System.getenv returns null for an unset variable, and setting a null attribute acts like
        // removing it. Readers such as the callback servlet therefore see null and apply their own
        // defaults.
        sc.setAttribute("APP_ROUTER_URL", System.getenv("APP_ROUTER_URL"));
        sc.setAttribute("SF_OPERATOR_AS_APPROVER", System.getenv("SF_OPERATOR_AS_APPROVER"));
        sc.setAttribute("SF_OPERATOR_AS_CC", System.getenv("SF_OPERATOR_AS_CC"));
        sc.setAttribute("JOB_APP_STATUS_LABEL_FOR_OFFER_REJECTED", System.getenv("JOB_APP_STATUS_LABEL_FOR_OFFER_REJECTED"));
        sc.setAttribute("IS_OFFER_SENDER_ADMIN", System.getenv("IS_OFFER_SENDER_ADMIN"));
        deps.put(SapBtpConfigInfo.class, getSapBtpConfigInfo());
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
    	final ServletContext sc = sce.getServletContext();
    	final ServletDependencies deps = new ServletDependencies(sc);
    	// Entries are removed in the reverse order of registration.
    	deps.remove(SapBtpConfigInfo.class);
        deps.remove(AdminDao.class);
        deps.remove(ApiClient.class);
        deps.remove(Properties.class);
        deps.remove(Manifest.class);
        deps.remove(Gson.class);
        sc.removeAttribute("APP_ROUTER_URL");
    }
}
