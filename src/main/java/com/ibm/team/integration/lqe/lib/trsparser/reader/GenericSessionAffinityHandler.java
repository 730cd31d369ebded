/*
 * Holds one session-affinity cookie taken from a response and replays it on later requests as a
 * Cookie header; two handlers are equal only when their cookies are equal and carry the same
 * value.
 */
package com.ibm.team.integration.lqe.lib.trsparser.reader;

import java.net.HttpCookie;

import org.apache.http.HttpRequest;

final class GenericSessionAffinityHandler implements ISessionAffinityHandler {
	
	public static final String SET_COOKIE = "set-cookie";
	public static final String COOKIE = "Cookie";
	
	private HttpCookie saCookie;
	
	GenericSessionAffinityHandler(HttpCookie saCookie) {
		this.saCookie = saCookie;
	}

	
	@Override
	public void applyTo(HttpRequest req) {
		req.addHeader(COOKIE, saCookie.toString());
	}
	
	@Override
	public boolean equals (Object o){
		if (!(o instanceof GenericSessionAffinityHandler)){
			return false;
		}
		// compare the SA cookies and their values
		GenericSessionAffinityHandler other = (GenericSessionAffinityHandler) o;		
		// HttpCookie equality does not compare values, so the value is checked separately;
		// hashCode mixes both to stay consistent with this.
		if (this.saCookie.equals(other.saCookie) 
				&& other.saCookie.getValue().equals(saCookie.getValue())){
			return true;
		}
		return false;		
	}
	@Override
	public int hashCode(){     
		return saCookie.hashCode() + saCookie.getValue().hashCode();
	}
	@Override
	public String toString (){
		return saCookie.toString();
	}
}
