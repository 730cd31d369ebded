/*
 * Builds per-request lists of the query, endpoint and report definition beans that the current
 * user may see, fetching each list from the shared resource store on first use and caching it in
 * the handler. Each getter first requires hasModelAndOwner, pulls a ListBean and passes its
 * members through convertToList. That method keeps only members of the wanted bean class, calls
 * the notifyExistence hook on each one and drops any that isVisibile rejects. The query and
 * endpoint lists then have thin entries swapped for fully loaded beans fetched by index, while the
 * admin flag read from the request roles bypasses the visibility filter.
 */
package com.ibm.team.integration.reporting.model.stores;

import com.ibm.team.integration.reporting.common.beans.IndividualResourceBean;
import com.ibm.team.integration.reporting.common.beans.ListBean;
import com.ibm.team.integration.reporting.common.beans.ResourceBean;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionListBean;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionReferenceBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BeanActionHandler extends HttpActionHandler
{
	
	/**
	 * Cache for getQueryBeans; null until a fetch succeeds, after which the same list object is
	 * returned on every later call.
	 */
	private List<IndividualResourceBean> queryBeans;
	
	/**
	 * Read only while getQueryBeans builds its cache, so changing it after the first successful
	 * call has no effect on the cached list.
	 */
	private boolean loadFullQueryBean = true;
	
	/**
	 * Cache for getEndpointBeans, filled the same way as queryBeans.
	 */
	private List<IndividualResourceBean> endpointBeans;
	
	/**
	 * Cache for getReportDefinitionBeans; unlike the other two caches, its entries are never
	 * swapped for fuller beans.
	 */
	private List<IndividualResourceBean> reportDefinitionBeans;
	
	
	/**
	 * Stays false when the constructor gets a null request, so such a handler applies the normal
	 * visibility rule to every bean.
	 */
	private boolean isAdminUser;

	
	public BeanActionHandler(ServletContext servletContext, HttpServletRequest request, HttpServletResponse response) 
	{
		super(servletContext, request, response);
		
		if (request != null)
		{
			// Holding either role is enough to see every bean, whatever its creator or visibility.
			isAdminUser = request.isUserInRole("ReportManager") || request.isUserInRole("JazzAdmins");
		}
		
	}
	
	/**
	 * Returns a new ArrayList holding, in input order, the members that are instances of type and
	 * pass addToList; a null or empty array yields the immutable empty list. For example, with
	 * members [query A, endpoint B, query C] and type QueryBean, B is skipped without
	 * notification, A and C go to notifyExistence, and only the visible ones reach the result.
	 */
	private List<? extends ResourceBean> convertToList(ResourceBean[] members, Class type)
	{
		if (members != null && members.length != 0)
		{
			List<ResourceBean> resultList = new ArrayList<ResourceBean>(members.length);
			for (ResourceBean member : members)
			{
				if (type.isInstance(member))
				{
					// Called before the visibility check, so subclasses hear about every bean of
					// the right type, including ones this user will not be shown.
					notifyExistence(member);
					if (addToList((IndividualResourceBean)member))
					{
						resultList.add(member);
					}
				}
			}
			return resultList;
		}

		return Collections.emptyList();
		
	}
	
	/**
	 * Must be called before the first getQueryBeans call to affect whether thin query beans are
	 * replaced.
	 */
	protected void setLoadFullQueryBean(boolean load)
	{
		loadFullQueryBean = load;
	}
	
	protected List<IndividualResourceBean> getQueryBeans()
	{
		// Without a store or an owner URL nothing can be fetched or filtered, so an empty list is
		// returned and nothing is cached.
		if (!hasModelAndOwner())
		{
			return Collections.emptyList();
		}
		
		if (queryBeans == null)
		{
			getLogger().debug("Fetching query beans...");
			
			ListBean listBean = null;		
			
			try
			{
				// A null owner is passed, so filtering for this user happens in convertToList
				// through isVisibile.
				listBean = getModel2().getQueryList(null);
			}
			catch (Exception e)
			{
				getLogger().error(e);
				listBean = null;
			}
			
			// On a failed fetch the cache stays null, so the next call asks the store again.
			if (listBean == null)
			{
				return Collections.emptyList();
			}
			
			getLogger().debug("Fetched query beans.");
		
			// The unchecked cast holds because convertToList keeps only QueryBean instances; the
			// result is a mutable ArrayList whenever it is non-empty, which the set calls below
			// need.
			queryBeans = (List<IndividualResourceBean>) convertToList(listBean.getMembers(), QueryBean.class);
			
			getLogger().debug("Converted to query beans list.");
			
			/*
			 * Replace each bean that has no endpoint info with a bean obtained from the full load
			 */
			if (loadFullQueryBean)
			{
				// Positions are kept: a bean is replaced in place and stays thin if the full load
				// throws or returns null. The replacement is not run through isVisibile again.
				for (int i=0; i < queryBeans.size(); i++)
				{
					QueryBean queryBean = (QueryBean)queryBeans.get(i);
					
					if (queryBean.getEndpoint() == null)
					{
						try
						{
							// The index of the thin bean is the key the store uses to load the
							// full bean.
							queryBean = getModel2().getQuery(queryBean.getIndex());
							
							if (queryBean != null)
							{
								queryBeans.set(i, queryBean);
							}
						}
						catch (Exception e)
						{
							getLogger().error(e);
						}
					}
				}
				
				getLogger().debug("Updated list with fully loaded query Beans.");
			}
			
		}
		
		return queryBeans;
	}

	
	protected List<IndividualResourceBean> getEndpointBeans()
	{
		if (!hasModelAndOwner())
		{
			return Collections.emptyList();
		}
		
		if (endpointBeans == null)
		{
			getLogger().debug("Fetching end point list.....");
			
			ListBean listBean = null;
			
			try
			{
				// As for queries, the owner is null and visibility is applied by convertToList.
				listBean = getModel2().getEndpointList(null);
			}
			catch (Exception e)
			{
				getLogger().error(e);
				listBean = null;
			}
			
			if (listBean == null)
			{
				return Collections.emptyList();
			}
			
			getLogger().debug("Fetched end point list.");
			
			endpointBeans = (List<IndividualResourceBean>) convertToList(listBean.getMembers(), EndpointBean.class);
			
			getLogger().debug("Converted the end point list.");

			
			/*
			 * Replace each bean that has no endpoint URL with a bean obtained from the full load
			 */
			for (int i=0; i < endpointBeans.size(); i++)
			{
				// Unlike the query list, this reload always runs; a bean without an endpoint URL
				// is fetched again by index and is left as is when the fetch returns null or
				// throws.
				EndpointBean endpointBean = (EndpointBean)endpointBeans.get(i);
				
				if (endpointBean.getEndpointURL() == null)
				{
					try
					{
						endpointBean = getModel2().getEndpoint(endpointBean.getIndex());
						
						if (endpointBean != null)
						{
							endpointBeans.set(i, endpointBean);
						}
					}
					catch (Exception e)
					{
					
					}
				}
			}
			
			getLogger().debug("Updated the end point list with full bean info."); 
		}
		
		return endpointBeans;
	}
	
	protected List<IndividualResourceBean> getReportDefinitionBeans()
	{
		if (!hasModelAndOwner())
		{
			return Collections.emptyList();
		}
		
		if (reportDefinitionBeans == null)
		{
			getLogger().debug("Creating reportDefinitionBeans list...");

			ReportDefinitionListBean listBean = null;
			
			try
			{
				ServletContext sc = getServletContext();
				
				// Reads the store straight from the same servlet context attribute that getModel2
				// uses.
				ITDBResourceStore model2 = (ITDBResourceStore)sc.getAttribute("model2");
			
				listBean = TDBReportDefinitionResourceOperations.getReportDefinitionList(model2, sc, "", null, null, null);
			}
			catch (Exception e)
			{
				getLogger().error(e);
				listBean = null;
			}
			
			if (listBean == null)
			{
				return Collections.emptyList();
			}
			
			getLogger().debug("Created reportDefinitionBeans list.");
			
			// Only ReportDefinitionReferenceBean members are kept, and no full reload follows.
			reportDefinitionBeans = (List<IndividualResourceBean>) convertToList(listBean.getMembers(), ReportDefinitionReferenceBean.class);
			
			getLogger().debug("Converted the reportDefinitionBeans list.");			
		}
		
		return reportDefinitionBeans;
	}

	/**
	 * Applies the static rule with this request's owner URL and admin flag.
	 */
	private boolean addToList(ResourceBean bean)
	{
		return isVisibile(getOwnerURL(), bean, isAdminUser());
	}
	
	/*
	 * A bean is visible to admins, to its creator, and to anyone when it is public
	 */
	public static boolean isVisibile(String ownerURL, ResourceBean bean, boolean isAdminUser)
	{
		if (isAdminUser)
		{
			return true;
		}
		
		if (ownerURL == null)
		{
			return false;
		}
		
				
		// The owner URL is compared to the bean's creator with equals, so the two strings must
		// match exactly.
		if (ownerURL.equals(bean.getCreator()))
		{
			return true;
		}
	
		if (!(bean instanceof IndividualResourceBean))
		{
			return false;
		}
		
		IndividualResourceBean iBean = (IndividualResourceBean)bean;
		
		// For a non-admin owner "u1" and a bean created by "u2", the result is true only when
		// getVisibility() returns exactly "public"; any other value, including a different letter
		// case, gives false.
		return iBean.getVisibility().equals("public");

	}
	
	

	/**
	 * Hook called by convertToList for each bean of the requested type. It does nothing here, so
	 * subclasses override it to act on the beans they meet.
	 */
	protected void notifyExistence(ResourceBean existingBean) 
	{
	
	}
	
	/**
	 * Lets subclasses read the role result computed in the constructor.
	 */
	protected boolean isAdminUser() 
	{
		return isAdminUser;
	}
}
