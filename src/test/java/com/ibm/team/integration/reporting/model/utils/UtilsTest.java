package com.ibm.team.integration.reporting.model.utils;

import static org.junit.Assert.assertFalse;

import com.ibm.team.integration.reporting.model.beans.EndpointBean;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class UtilsTest {

	/** A user in no admin role, listed as a contributor of a data source, may not edit it. */
	@Test
	public void endpointContributorWhoIsNoAdminCannotModifyIt() throws Exception {
		String ann = "https://jts.example/jts/users/ann";
		EndpointBean endpoint = new EndpointBean();
		endpoint.addContributor(ann);
		HttpServletRequest noAdmin = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> method.getName().equals("isUserInRole") ? Boolean.FALSE : null);

		assertFalse(Utils.checkModifiableResource(ann, endpoint, noAdmin, null));
	}
}
