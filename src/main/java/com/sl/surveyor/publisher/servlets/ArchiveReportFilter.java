package com.sl.surveyor.publisher.servlets;

import com.sl.security.Roles;
import com.sl.security.SurveyorUserPrincipal;
import com.sl.security.UserPrivileges;
import com.sl.surveyor.App;
import com.sl.surveyor.licensing.ArchivedReportAccessPolicy;
import com.sl.surveyor.licensing.UnverifiedStoredOutputException;
import com.sl.surveyor.publisher.PublishedOutputOwnership;
import com.sl.surveyor.utils.UnlicensedException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.WebResourceRoot;
import org.apache.log4j.Logger;

public class ArchiveReportFilter implements Filter {

   private static final Logger logger = Logger.getLogger(ArchiveReportFilter.class);
   
   private static final String REPORT_NAVIGATOR_ENTRY_PATH = "/reports/index.zul";
   static final String TOMCAT_WEB_RESOURCES_ATTRIBUTE = "org.apache.catalina.resources";
   static final String TOMCAT_SENDFILE_SUPPORT_ATTRIBUTE =
         "org.apache.tomcat.sendfile.support";
   
   private static final int MAX_PERSISTED_LOCATION_LENGTH = 1024;
   private static final int MAX_LOCATION_SEGMENTS = 64;


   private FilterConfig filterConfig;
   private final ArchivedReportAuthorizer archivedReportAuthorizer;

   public ArchiveReportFilter() {
      this(new ArchivedReportAuthorizer() {
         public void requireAccess(List<String> locationCandidates) {
            ArchivedReportAccessPolicy.requireLocationAccess(locationCandidates);
         }
      });
   }

   ArchiveReportFilter(ArchivedReportAuthorizer archivedReportAuthorizer) {
      this.archivedReportAuthorizer = archivedReportAuthorizer;
   }

   public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) {
   
      try {
                  
         final HttpServletRequest httpRequest = (HttpServletRequest) request;
         String path = httpRequest.getRequestURI();
         boolean navigatorEntry = isReportNavigatorEntryPath(
            httpRequest.getContextPath(), path);
         
         String appContext = httpRequest.getContextPath() == null ? "" : httpRequest.getContextPath();
         
         boolean favicon = (appContext +"/favicon.ico").equals(path);
         
         if(App.getConfig().getPublisherArchivedReportLogin()) {

            SurveyorUserPrincipal userP = (SurveyorUserPrincipal) httpRequest.getUserPrincipal();
            if (userP != null) {
               Roles roles = Roles.getInstance();
               if (roles.hasPriviledge(userP.getRoles(), UserPrivileges.Privilege.PUBLISHER_ADMIN)) {
                  filterAuthorizedPayload(httpRequest, response, chain, navigatorEntry, favicon);
               }
               else if (roles.hasPriviledge(userP.getRoles(), UserPrivileges.Privilege.PUBLISHER_REPORTS)) {
                  filterAuthorizedPayload(httpRequest, response, chain, navigatorEntry, favicon);
               }
               else {
                  httpRequest.getSession().invalidate();
                  httpRequest.getRequestDispatcher("/archiveReportError.html").forward(httpRequest, response);
               }
            }
            else if (favicon || navigatorEntry) {
               chain.doFilter(request, response);
            }
            else {
               final HttpServletResponse httpResponse = (HttpServletResponse) response;
               String redirectPath = buildLoginRedirectPath(
                  httpRequest.getContextPath(), httpRequest.getRequestURI(),
                  httpRequest.getQueryString());
               httpResponse.sendRedirect(httpResponse.encodeRedirectURL(redirectPath));
            }
         } else {
            filterAuthorizedPayload(httpRequest, response, chain, navigatorEntry, favicon);
         }
         
      }
      catch (UnlicensedException e) {
         try {
            ((HttpServletResponse) response).sendError(
                  HttpServletResponse.SC_FORBIDDEN,
                  "This archived report is not licensed for the current edition.");
         } catch (IOException ioe) {
            logger.warn("Unable to return archived-report license denial", ioe);
         }
      }
      catch (IOException e) {
         logger.warn("", e);
      }
      catch (ServletException e) {
         logger.warn("", e);
      }
      
   }

   private void filterAuthorizedPayload(HttpServletRequest request,
         ServletResponse response, FilterChain chain, boolean navigatorEntry,
         boolean favicon) throws IOException, ServletException {
      if (navigatorEntry || favicon) {
         chain.doFilter(request, response);
         return;
      }
      List<String> candidates = archivedLocationCandidates(
         request.getContextPath(), request.getRequestURI());
      if (candidates.isEmpty()) {
         throw new UnverifiedStoredOutputException();
      }
      try (PublishedOutputOwnership.Scope ignored = PublishedOutputOwnership.lock(
            candidates.toArray(new String[candidates.size()]))) {
         // Check access and serve the payload while ownership of the locations is held.
         archivedReportAuthorizer.requireAccess(candidates);
         // Disable Tomcat sendfile so the payload is written within this scope.
         request.setAttribute(TOMCAT_SENDFILE_SUPPORT_ATTRIBUTE, Boolean.FALSE);
         chain.doFilter(request, response);
      }
   }

   public FilterConfig getFilterConfig() {
      return filterConfig;
   }

   public void setFilterConfig(FilterConfig filterConfig) {
      this.filterConfig = filterConfig;
   }

   public void init(FilterConfig filterConfig) throws ServletException {
      this.filterConfig = filterConfig;
      excludeReportsFromTomcatResourceCache(
         filterConfig == null ? null : filterConfig.getServletContext());
   }

   /**
    * Excludes the reports tree from Tomcat's web resource cache, keeping any
    * existing cache strategy for other paths.
    */
   static void excludeReportsFromTomcatResourceCache(ServletContext context) {
      if (context == null) {
         return;
      }
      Object resourcesAttribute = context.getAttribute(TOMCAT_WEB_RESOURCES_ATTRIBUTE);
      if (!(resourcesAttribute instanceof WebResourceRoot)) {
         return;
      }
      final WebResourceRoot resources = (WebResourceRoot) resourcesAttribute;
      final WebResourceRoot.CacheStrategy existingStrategy = resources.getCacheStrategy();
      resources.setCacheStrategy(new WebResourceRoot.CacheStrategy() {
         public boolean noCache(String path) {
            return isPublisherReportResource(path)
               || (existingStrategy != null && existingStrategy.noCache(path));
         }
      });
   }

   static boolean isPublisherReportResource(String path) {
      if (path == null) {
         return false;
      }
      String normalized = path.replace('\\', '/');
      return "/reports".equals(normalized)
         || normalized.startsWith("/reports/")
         || "reports".equals(normalized)
         || normalized.startsWith("reports/");
   }



   public void destroy() {
      this.filterConfig = null;
   }

   /**
    * Returns true only for the application-context-qualified report
    * navigator entry point.
    */
   static boolean isReportNavigatorEntryPath(String contextPath, String requestUri) {
      String appContext = contextPath == null ? "" : contextPath;
      return (appContext + REPORT_NAVIGATOR_ENTRY_PATH).equals(requestUri);
   }

   /**
    * Builds the login redirect for an archived report request. The original
    * request URI and query string are encoded as one parameter value.
    */
   static String buildLoginRedirectPath(String contextPath, String requestUri,
         String queryString) {
      String reportPath = requestUri == null ? "" : requestUri;
      if (queryString != null && queryString.length() > 0) {
         reportPath += "?" + queryString;
      }
      String appContext = contextPath == null ? "" : contextPath;
      try {
         return appContext + "/index_report.jsp?path="
            + URLEncoder.encode(reportPath, "UTF-8");
      } catch (UnsupportedEncodingException e) {
         throw new IllegalStateException("UTF-8 encoding unavailable", e);
      }
   }

   /**
    * Returns the decoded report location of a request under /reports/ together
    * with the index pages of its parent directories.
    */
   static List<String> archivedLocationCandidates(String contextPath, String requestUri) {
      String appContext = contextPath == null ? "" : contextPath;
      String reportPrefix = appContext + "/reports/";
      if (requestUri == null || !requestUri.startsWith(reportPrefix)) {
         return new ArrayList<String>();
      }
      String encodedRelative = requestUri.substring(appContext.length() + 1);
      Set<String> candidates = new LinkedHashSet<String>();

      // Prefer UTF-8; fall back to ISO-8859-1 when UTF-8 decoding fails or
      // produces replacement characters.
      String utf8Relative = decodeRelative(encodedRelative, "UTF-8");
      if (utf8Relative != null && utf8Relative.indexOf('\uFFFD') < 0) {
         addLocationCandidates(utf8Relative, candidates);
      } else {
         addLocationCandidates(
            decodeRelative(encodedRelative, "ISO-8859-1"), candidates);
      }
      return new ArrayList<String>(candidates);
   }

   private static String decodeRelative(String encodedRelative, String charset) {
      try {
         return URLDecoder.decode(
            encodedRelative.replace("+", "%2B"), charset).replace('\\', '/');
      } catch (IllegalArgumentException e) {
         return null;
      } catch (UnsupportedEncodingException e) {
         throw new IllegalStateException(charset + " encoding unavailable", e);
      }
   }

   private static void addLocationCandidates(String relative,
         Set<String> candidates) {
      if (relative == null) {
         return;
      }
      // Malformed or non-canonical locations yield no candidates.
      if (!isSafeReportLocation(relative)) {
         return;
      }
      candidates.add(relative);
      // Add the index page of each parent directory; the reports directory
      // itself is not included.
      for (int slash = relative.lastIndexOf('/');
            slash > "reports".length();
            slash = relative.lastIndexOf('/')) {
         relative = relative.substring(0, slash);
         candidates.add(relative + "/index.html");
      }
   }

   private static boolean isSafeReportLocation(String relative) {
      if (!relative.startsWith("reports/")
            || relative.indexOf(';') >= 0
            || relative.indexOf('\u0000') >= 0
            || relative.length() > MAX_PERSISTED_LOCATION_LENGTH) {
         return false;
      }
      String[] segments = relative.split("/", -1);
      if (segments.length > MAX_LOCATION_SEGMENTS) {
         return false;
      }
      for (String segment: segments) {
         if (segment.length() == 0 || ".".equals(segment) || "..".equals(segment)) {
            return false;
         }
      }
      return true;
   }

   interface ArchivedReportAuthorizer {
      void requireAccess(List<String> locationCandidates);
   }

}
