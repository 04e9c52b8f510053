package com.brivanex.oms.jsp.util;

import com.brivanex.oms.logging.OMSCatalogLogger;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.security.OMSSession;
import com.brivanex.oms.util.StringUtil;
import com.brivanex.oms.view.rule.base.LookupResultCursor;
import com.brivanex.oms.view.rule.def.LookupRuleDef;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;

import javax.ejb.CreateException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import oracle.communications.ordermanagement.security.UserSessionLocal;
import oracle.communications.ordermanagement.userinfo.UserInfo;
import oracle.communications.ordermanagement.userinfo.preferences.PreferenceName;

import org.apache.commons.collections4.comparators.ComparatorChain;

/**
 * Utility class for several jsp functions.
 */
public class JSPUtil
{
  /**
   *  Sorts lookup results in a lookup result cursor according to sorting instructions
   *  contained in the LookupRuleDef attached to the LookupResultCursor.
   *  @param res LookupResultCursor containing the query results.
   *  @return a list of sorted lookup results.
   */
  
  public static List sortLookups(LookupResultCursor res)
  {
    // no sorting possible without a lookup result cursor
    
    if ( res == null )
    {
      // Callers always get a list, never null, even without a cursor; this list is immutable.
      return Collections.EMPTY_LIST;
    }
    
    // Sorting is evaluated from the sort info for this lookup
    // contained in the LookupRuleDef. The sort info is a list
    // of strings of the form name/direction indicating that the
    // column named "name" should be sorted according to the direction
    // "direction" (ascending/descending).
    
    ComparatorChain comparatorChain = new ComparatorChain();
    LookupRuleDef lookupDef = res.getLookupRuleDef();
    
    // Sort keys are applied in definition order: the first entry is the primary key, later ones
    // only break ties.
    int definedSortColumnNum = lookupDef.getSortColumnNum();
    for ( int i = 0 ; i < definedSortColumnNum ; i++ )
    {
      String sortInfo = lookupDef.getSortInfoByPosition(i);
      // Each sort entry must contain both a label and a direction separated by "/"; an entry like
      // "name" alone makes the second nextToken throw NoSuchElementException.
      StringTokenizer st = new StringTokenizer(sortInfo,"/");
      
      String label = st.nextToken();      // label of column to be sorted (local)
      String direction = st.nextToken();  // sort direction (ascending/descending)

      // Internally we will not work with the column names, but with the position
      // of the columns. Therefore we have to translate the name of the column to be
      // sorted into its corresponding positional parameter.
      
      int pos = lookupDef.getColumnPosByName(label);

      // Labels that do not match a column (negative position) are silently skipped rather than
      // failing the whole sort.
      if ( pos >= 0 )
      {
        Comparator comparator = new ResultComparator(pos);
      
        // A descending direction reverses the comparator, anything else sorts ascending.
      
        if ( direction.equalsIgnoreCase("descending") )
        {
          // The true flag reverses this comparator only; earlier columns in the chain keep
          // priority, so position i is the i-th sort key.
          comparatorChain.addComparator(comparator,true);
        }
        else
        {
          comparatorChain.addComparator(comparator);
        }
      }
    }
    
    // Retrieve all query results from the LookupResultsCursor
    
    List allResults = null;
    try
    {
      // Copied into an ArrayList because Collections.sort needs a modifiable list; any retrieval
      // failure is swallowed and yields an empty result instead of an exception.
      allResults = new ArrayList(res.retrieveAllLookupResults());
    }
    catch(Exception ex)
    {
      // This shared empty list is immutable, but sorting it is harmless because it has no elements
      // to reorder.
      allResults = Collections.EMPTY_LIST;
    }
    
    // With no usable sort column the results keep the order the cursor returned them in.
    if ( comparatorChain.size() > 0 )
    {
      Collections.sort(allResults,comparatorChain);
    }
    
    return allResults;
  }
  
  
   /**
    * this method invokes the lookup
    * of the omssession EJB if previously does not exist a session attribute omssession, if the user
    * information is not available in this session attribute.
    * The user session EJB object is stored as session attribute omssession for further use.
    */
   public static OMSSession loadOMSSession( HttpServletRequest request )
          throws NamingException, CreateException, RemoteException
   {
      UserSessionLocal session = null;

      // getSession() creates an HTTP session if none exists, so the cached EJB always has a place
      // to be stored.
      HttpSession httpSession = request.getSession();
      try
      {
         // before calling getUserInfo()
         // use some direct access on the object that should throw an exception
         // if the object is faulty

         if ( httpSession.getAttribute ( "omssession" ) != null )
         {
            // A stored attribute of another type throws ClassCastException here, which the catch
            // below turns into a fresh lookup.
            session = (UserSessionLocal)httpSession.getAttribute ( "omssession" );

            // dummy access to trigger potential exception
            session.getUserInfo();

            // Only a cached session that survived the getUserInfo probe is reused; any failure
            // falls through to a new lookup that overwrites the attribute.
            return session;
         }
      }
      catch ( Exception ex )
      {
         // just proceed below:
      }

      // lookup of an ejb object uses a little more effort to spend that is not done for other session attributes
      session = InitialContext.doLookup( UserSessionLocal.PORTABLE_JNDI_NAME );
      httpSession.setAttribute ( "omssession", session );
      return session;
   }

   /**
    * Remove the OMSSession EJB from the httpsession and also the session attribute omssession.
    */
   public static void removeOMSSession( HttpServletRequest request )
   {
      // getSession(false) avoids creating a session just to remove something from it.
      HttpSession httpSession  = request.getSession(false);
      UserSessionLocal sessionEJB = null;
      if ( httpSession != null )
      {
         sessionEJB = (UserSessionLocal)httpSession.getAttribute("omssession");
      }
      if ( sessionEJB != null )
      {
         // Setting null before removing is equivalent to removal under the servlet API; both leave
         // the attribute absent.
         httpSession.setAttribute("omssession", null);
         httpSession.removeAttribute("omssession");
         try
         {
            // Removal errors are only logged, so logout-style cleanup continues even if the EJB is
            // already gone.
            sessionEJB.remove();
         }
         catch ( Exception e )
         {
            OMSCatalogLogger.logEJBRemoveException("OMSSession EJB",e);
         }
      }
   }

    /**
     * Get the base URL (protocol, host and port) of the server the request was sent to.
     */
    public  static final String getServerURL(HttpServletRequest req)
    {
       String jndiURL = null;

       jndiURL = req.getRequestURL().toString();
       
       try 
       {
    	   URL reqURL = new URL(jndiURL);
    	   String host = reqURL.getHost();
    	   int port = reqURL.getPort();
    	   // no explicit port in the request URL: use the protocol's default
    	   if (port == -1)
    	   {
    		   port = reqURL.getDefaultPort();
    	   }
    	   String protocol = reqURL.getProtocol();
    	   
    	   // Path, query and fragment are dropped; only protocol, host and port remain.
    	   jndiURL = protocol + "://" + host +":" + port;
       } 
       catch (MalformedURLException e) 
       {
    	   e.printStackTrace();
       }
       
       // If parsing fails the full request URL is returned unchanged.
       return jndiURL;
    }

   /**
    * Returns a cleaned up query parameter, null if it was illegal.
    */
   public static String safeGetCurrentQuery(HttpServletRequest request, UserInfo ui)
   {
      return safeGetQueryParameter(request, ui, "currentQuery");
   }
   
   /**
    * Returns a cleaned up query attribute, null if it was illegal.
    */
   public static String safeGetQueryPreference(HttpServletRequest request, UserInfo ui)
   {
      return safeGetQueryAttribute(request, ui, "preferenceName");
   }
   
   
   /**
    * Returns a cleaned up query attribute, null if it was illegal.
    */
   public static String safeGetQueryAttribute(HttpServletRequest request, UserInfo ui, String keyName)
   {
      String value = (String) request.getAttribute(keyName);
      // The literal text "null" is treated like an absent value and returned as is, not checked.
      if(value != null && value.length() > 0 && !value.equals("null"))
      {
         // The value is kept only if it names a preference the current user owns; otherwise it is
         // cleared.
         PreferenceName pn = ui.getPrefName(value, ui.getName(), 2);
         if(pn == null)
         {
            value = null;
            // The rejected value is also cleared on the request so later reads of the attribute
            // see null.
            request.setAttribute(keyName, null);
         }
      }
      return value;
   }
   
   /**
    * Returns a cleaned up query parameter, null if it was illegal.
    */
   public static String safeGetQueryParameter(HttpServletRequest request, UserInfo ui, String keyName)
   {
      // Escaping happens before the preference check, so the lookup uses the escaped text.
      String value = StringUtil.escapeHTML(request.getParameter(keyName));
      if(value != null && value.length() > 0 && !value.equals("null"))
      {
         PreferenceName pn = ui.getPrefName(value, ui.getName(), 2);
         if(pn == null)
         {
            value = null;
         }
      }
      return value;
   }
   
   /**
    * Returns an empty string unless compatibility mode is switched on in the metadata.
    */
   public static String getIECompatibilityTag(HttpServletRequest request)
   {
      String iecompatibility = "";
      boolean isCompatibilityMode = MetaDataManager.getMetaData().getParameterAsBoolean("oracle.communications.ordermanagement.ui.compatibilityMode");

      if (isCompatibilityMode)
      {
         // Browsers not recognised as Trident 6.0 or 5.0 get IE=11.0.
         String iemode = "11.0";
         // A missing User-Agent header becomes empty so indexOf cannot fail.
         String userAgent = Objects.toString(request.getHeader("user-agent"), "");
         // indexOf(...) > 0 ignores a match at position 0, which cannot occur for normal browser
         // strings beginning with "Mozilla".
         if(userAgent.indexOf("Trident/6.0")>0)
         {
            iemode="10.0";
         }
         else if(userAgent.indexOf("Trident/5.0")>0)
         {
            iemode="9.0";
         }
         
         iecompatibility=
            "<meta http-equiv=\"x-ua-compatible\" content=\"IE="+iemode+"\">";
      }
       
      return iecompatibility;
   }
   
   /**
    * Control return of a HttpServletRequest parameter for HTML rendering
    * E.g. <%=safeGetParamForHTML(request, "qry.query")%>
    *
    * @param request The HttpServletRequest to be controlled
    * @param paramName The name of the request parameter
    * @return The controlled parameter value, defaults to an empty string if the parameter value is null
    */
   public static String safeGetParamForHTML(HttpServletRequest request, String paramName){
		String result="";
		if(request!=null&&paramName!=null){	
			if (request.getParameter(paramName)!= null){
				// The parameter is fetched twice; encoding targets HTML body text, not attributes
				// or scripts.
				result=StringUtil.encodeForHTML(request.getParameter(paramName));
			}
		}
		return result;
	}
   
   /**
    * Control return of a HttpServletRequest attribute for HTML rendering
    * E.g. <%=safeGetAttributeForHTML(request, "qry.query")%>
    *
    * @param request The HttpServletRequest to be controlled
    * @param attributeName The name of the request attribute
    * @return The controlled attribute value, defaults to an empty string if the attribute value is null
    */
   public static String safeGetAttributeForHTML(HttpServletRequest request, String attributeName){
		String result="";
		if(request!=null&&attributeName!=null){	
			if (request.getAttribute(attributeName)!= null){
				// Non-string attributes are rendered through toString before encoding.
				result=StringUtil.encodeForHTML(request.getAttribute(attributeName).toString());
			}
		}
		return result;
	}
   
   /**
    * Control return of a HttpSession attribute for HTML rendering
    * E.g. <%=safeGetAttributeForHTML(session, "qry.query")%>
    *
    * @param session The HttpSession to be controlled
    * @param attributeName The name of the session attribute
    * @return The controlled attribute value, defaults to an empty string if the attribute value is null
    */
   public static String safeGetAttributeForHTML(HttpSession session, String attributeName){
		String result="";
		if(session!=null&&attributeName!=null){
			if (session.getAttribute(attributeName)!= null){
				result=StringUtil.encodeForHTML(session.getAttribute(attributeName).toString());
			}
		}
		return result;
	}
   
   /**
    * Control return of a HttpServletRequest parameter for html attribute rendering
    * E.g. <%=safeGetParamForHtmlAttribute(request, "qry.query")%>
    *
    * @param request The HttpServletRequest to be controlled
    * @param paramName The name of the request parameter
    * @return The controlled parameter value, defaults to an empty string if the parameter value is null
    */
   public static String safeGetParamForHtmlAttribute(HttpServletRequest request, String paramName){
		String result="";
		if(request!=null&&paramName!=null){	
			if (request.getParameter(paramName)!= null){
				// Attribute encoding is stricter than body encoding; use this variant for values
				// inside quoted HTML attributes.
				result=StringUtil.encodeForHtmlAttribute(request.getParameter(paramName));
			}
		}
		return result;
	}
   
   /**
    * Control return of a HttpServletRequest attribute for html attribute rendering
    * E.g. <%=safeGetAttributeForHtmlAttribute(request, "qry.query")%>
    *
    * @param request The HttpServletRequest to be controlled
    * @param attributeName The name of the request attribute
    * @return The controlled attribute value, defaults to an empty string if the attribute value is null
    */
   public static String safeGetAttributeForHtmlAttribute(HttpServletRequest request, String attributeName){
       String result="";
       if(request!=null&&attributeName!=null){ 
           if (request.getAttribute(attributeName)!= null){
               result=StringUtil.encodeForHtmlAttribute(request.getAttribute(attributeName).toString());
           }
       }
       return result;
   }
   
   /**
    * Control return of a HttpSession attribute for html attribute rendering
    * E.g. <%=safeGetAttributeForHtmlAttribute(session, "qry.query")%>
    *
    * @param session The HttpSession to be controlled
    * @param attributeName The name of the session attribute
    * @return The controlled attribute value, defaults to an empty string if the attribute value is null
    */
   public static String safeGetAttributeForHtmlAttribute(HttpSession session, String attributeName){
       String result="";
       if(session!=null&&attributeName!=null){
           if (session.getAttribute(attributeName)!= null){
               result=StringUtil.encodeForHtmlAttribute(session.getAttribute(attributeName).toString());
           }
       }
       return result;
   }
   
   /**
    * Control return of a HttpServletRequest parameter for JavaScript rendering
    * E.g. <%=safeGetParamForJS(request, "qry.query")%>
    *
    * @param request The HttpServletRequest to be controlled
    * @param paramName The name of the request parameter
    * @return The controlled parameter value, defaults to an empty string if the parameter value is null
    */
   public static String safeGetParamForJS(HttpServletRequest request, String paramName){
		String result="";
		if(request!=null&&paramName!=null){	
			if (request.getParameter(paramName)!= null){
				// Output is meant for JavaScript string contexts; it is not safe for HTML use
				// without other encoding.
				result=StringUtil.encodeForJavaScript(request.getParameter(paramName));
			}
		}
		return result;
	}
   
   /**
    * Control return of a HttpServletRequest attribute for JavaScript rendering
    * E.g. <%=safeGetAttributeForJS(request, "qry.query")%>
    *
    * @param request The HttpServletRequest to be controlled
    * @param attributeName The name of the request attribute
    * @return The controlled attribute value, defaults to an empty string if the attribute value is null
    */
   public static String safeGetAttributeForJS(HttpServletRequest request, String attributeName){
       String result="";
       if(request!=null&&attributeName!=null){ 
           if (request.getAttribute(attributeName)!= null){
               result=StringUtil.encodeForJavaScript(request.getAttribute(attributeName).toString());
           }
       }
       return result;
   }
      
   /**
    * Control return of a HttpSession attribute for JavaScript rendering
    * E.g. <%=safeGetAttributeForJS(session, "qry.query")%>
    *
    * @param session The HttpSession to be controlled
    * @param attributeName The name of the session attribute
    * @return The controlled attribute value, defaults to an empty string if the attribute value is null
    */
   public static String safeGetAttributeForJS(HttpSession session, String attributeName){
       String result="";
       if(session!=null&&attributeName!=null){
           if (session.getAttribute(attributeName)!= null){
               result=StringUtil.encodeForJavaScript(session.getAttribute(attributeName).toString());
           }
       }
       return result;
   }
}
