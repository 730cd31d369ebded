package com.ibm.team.integration.lqe.lib.dataset.query;

import com.hp.hpl.jena.sparql.ARQConstants;
import com.hp.hpl.jena.sparql.util.Context;
import com.hp.hpl.jena.sparql.util.Symbol;
import com.ibm.team.integration.lqe.lib.httpclient.IHttpClientProvider;
import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;

import java.security.Principal;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Static helpers that store and read per-query values in a Jena ARQ Context under the symbols
 * below. A getter only finds what the matching setter stored under the same symbol. The metric
 * symbols use fixed x-lqe-sym names rather than the base URI.
 */
public class ServiceUtil {
	
	// Base URI for new extension symbols
	public static final String base = "http://com.ibm.team.integration.lqe.lib.dataset.query#";
	
	//User principal symbol
	public static final Symbol symUserPrincipal = ARQConstants.allocSymbol(base, "userPrincipal"); //$NON-NLS-1$
	
	//HttpContextFactory symbol
	public static final Symbol symHttpContextFactory = ARQConstants.allocSymbol(base, "httpContextFactory"); //$NON-NLS-1$
	
	//HttpClientProvider symbol
	public static final Symbol symHttpClientProvider = ARQConstants.allocSymbol(base, "httpClientProvider"); //$NON-NLS-1$
	
	//Is federated query symbol
	public static final Symbol symIsFederatedQuery = ARQConstants.allocSymbol(base, "isFederatedQuery"); //$NON-NLS-1$
	
	//Metric URI symbol
	public static final Symbol symMetricUri = Symbol.create("x-lqe-sym:metricUri"); //$NON-NLS-1$
	
	//Metric date URI symbol
	public static final Symbol symMetricDateUri = Symbol.create("x-lqe-sym:metricDateUri"); //$NON-NLS-1$
		
	//Metric Config URI symbol
	public static final Symbol symMetricConfigUri = Symbol.create("x-lqe-sym:metricConfigUri"); //$NON-NLS-1$
	
	/**
	 * Sets the metric uri in the given context
	 * @param context the context to set the value in
	 * @param uri the URI metric
	 */
	public static void setMetricUri(Context context, String uri) {
		// A null uri leaves any existing value in place rather than clearing it. The context is
		// not checked, so a null context fails only when uri is non-null.
		if(uri != null) {
			context.set(ServiceUtil.symMetricUri, uri);
		}
	}
	
	/**
	 * Sets the metric date uri in the given context
	 * @param context the context to set the value in
	 * @param uri the URI of the metric date
	 */
	public static void setMetricDateUri(Context context, String uri) {
		if(uri != null) {
			context.set(ServiceUtil.symMetricDateUri, uri);
		}
	}
	
	/**
	 * Sets the metric config uri in the given context
	 * @param context the context to set the value in
	 * @param uri the URI of the metric config
	 */
	public static void setMetricConfigUri(Context context, String uri) {
		if(uri != null) {
			context.set(ServiceUtil.symMetricConfigUri, uri);
		}
	}	

	/**
	 * Sets the user principal as part of the context
	 * @param context The context to set the user principal on
	 * @param userPrincipal The user principal to save to the given context
	 */
	public static void setUserPrincipal(Context context, Principal userPrincipal) {
		if(context == null) {
			throw new IllegalArgumentException("context must not be null"); //$NON-NLS-1$
		}
		context.set(symUserPrincipal, userPrincipal);
	}
	
	/**
	 * Gets the user principal from the execution context
	 * @param context the context to get the user principal from
	 * @return The user principal extracted from the context
	 */
	public static Principal getUserPrincipal(Context context) {
		if(context == null) {
			throw new IllegalArgumentException("context must not be null"); //$NON-NLS-1$
		}
		// Returns null when no principal has been set. Anything of another type stored under this
		// symbol makes the cast throw ClassCastException.
		return (Principal)context.get(symUserPrincipal);
	}
	
	/**
	 * Sets the HTTP context factory in the context in which the current query is executing 
	 * @param context the context into which the factory should be set
	 * @param httpContextFactory the factory to use  
	 */
	public static void setHttpContextFactory(Context context, IHttpContextFactory httpContextFactory) {
            if(context == null) {
                throw new IllegalArgumentException("context must not be null"); //$NON-NLS-1$
            }
            context.set(symHttpContextFactory, httpContextFactory);
	}
    
	/**
	 * Retrieves the HTTP context factory from the context in which the current query is executing 
	 * @param context the context to get the factory from
	 * @return the HTTP context factory the query should use to make HTTP calls
	 */
	public static IHttpContextFactory getHttpContextFactory(Context context) {
            if(context == null) {
                throw new IllegalArgumentException("context must not be null"); //$NON-NLS-1$
            }
            // Null when no factory has been set for this context.
            return (IHttpContextFactory)context.get(symHttpContextFactory);
	}
	
	/**
	 * Sets the HTTP client provider in the context in which the current query is executing 
	 * @param context the context into which the client provider should be set
	 * @param httpClientProvider the client provider to use  
	 */
	public static void setHttpClientProvider(Context context, IHttpClientProvider httpClientProvider) {
            if(context == null) {
                throw new IllegalArgumentException("context must not be null"); //$NON-NLS-1$
            }
            context.set(symHttpClientProvider, httpClientProvider);
	}
	
	/**
	 * Retrieves the HTTP client provider from the context in which the current query is executing 
	 * @param context the context to get the client provider from
	 * @return the HTTP client provider the query should use to make HTTP calls
	 */
	public static IHttpClientProvider getHttpClientProvider(Context context) {
            if(context == null) {
                throw new IllegalArgumentException("context must not be null"); //$NON-NLS-1$
            }
            // Null when no client provider has been set for this context.
            return (IHttpClientProvider)context.get(symHttpClientProvider);
	}
	
	/**
	 * Initializes the flag that indicates if this is a federated query
	 * @param context the context to manipulate
	 */
	public static void initFederatedQueryFlag(Context context) {
            if(context == null) {
                throw new IllegalArgumentException("context must not be null"); //$NON-NLS-1$
            }
            // A mutable holder is stored so setFederatedQueryFlag can change it in place instead
            // of replacing the entry. Calling this again swaps in a fresh holder that reads false.
            context.set(symIsFederatedQuery, new AtomicBoolean(false));
	}
	
	/**
	 * Sets the value of the is federated query flag. Must be called first {@link #initFederatedQueryFlag(Context)}
	 * @param context the context to manipulate
	 * @param isFederatedQuery whether or not this is a federated query
	 */
	public static void setFederatedQueryFlag(Context context, boolean isFederatedQuery) {
		if(context == null) {
			throw new IllegalArgumentException("context must not be null"); //$NON-NLS-1$
		}
		AtomicBoolean value = (AtomicBoolean) context.get(symIsFederatedQuery);
		
		// The flag is never created on demand, so initFederatedQueryFlag must run on this context
		// first.
		if(value == null) {
			throw new IllegalStateException(symIsFederatedQuery.getSymbol() + " must be initialized"); //$NON-NLS-1$
		}
		
		value.set(isFederatedQuery);
	}

	/**
	 * Gets the flag for if this is a federated query or not. Must be called first, {@link #initFederatedQueryFlag(Context)}
	 * @param context the context to retrieve the flag from
	 * @return whether or not this is a federated query
	 */
	public static boolean isFederatedQuery(Context context) {
        if(context == null) {
            throw new IllegalArgumentException("context must not be null"); //$NON-NLS-1$
        }
        AtomicBoolean value = (AtomicBoolean) context.get(symIsFederatedQuery);
        
        // There is no default of false. Reading before initialisation throws instead.
        if(value == null) {
        	throw new IllegalStateException(symIsFederatedQuery.getSymbol() + " must be initialized"); //$NON-NLS-1$
        }
        
        return value.get();
        
	}
	
}
