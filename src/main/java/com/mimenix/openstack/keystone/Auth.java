/*
 * Logs in to a Keystone identity service with a tenant name, user name and password, and returns
 * the token id and tenant id from the reply as a new Auth. auth posts the credentials as JSON to
 * the tokens endpoint, built from the host and the NovaConf port and version, then getAuthResult
 * reads the response; callers then read getTokenId and getProjectId.
 */
package com.mimenix.openstack.keystone;

import com.mimenix.openstack.HttpClient.HttpRequest;
import com.mimenix.openstack.util.NovaConf;

import net.sf.json.JSONObject;
import net.sf.json.util.JSONUtils;

public class Auth {

    private static final String keyStonePort = "5000";
    private String projectId;
    private String tokenId;

    
    /**
     * Builds a body such as
     * {"auth":{"tenantName":"demo","passwordCredentials":{"username":"u","password":"p"}}}, with
     * JSONUtils.quote adding the quotes and escaping each value; the post sends no headers.
     */
    public static Auth auth(HttpRequest httpRequest, String host, String tenantName, String userName, String userPwd) throws Exception {
    	StringBuilder auth = new StringBuilder();
    	auth.append("{\"auth\":{\"tenantName\":");
    	auth.append(JSONUtils.quote(tenantName));
    	auth.append(",\"passwordCredentials\":{\"username\":");
    	auth.append(JSONUtils.quote(userName));
    	auth.append(",\"password\":");
    	auth.append(JSONUtils.quote(userPwd));
    	auth.append("}}}");
    	String response = httpRequest.httpPost("http://" + host + ":" + NovaConf.keystone_port + "/"
				+ NovaConf.keystone_version + "/tokens", auth.toString(), null);
        return getAuthResult(response);
    }
  
  
    /**
     * Expects access.token.id and access.token.tenant.id; json-lib throws JSONException if any of
     * them is missing, so a failed login reply surfaces as an exception, not a null.
     */
    private static Auth getAuthResult(String response) throws Exception {
        JSONObject jsonObject = JSONObject.fromObject(response);
        JSONObject access = jsonObject.getJSONObject("access");
        JSONObject token = access.getJSONObject("token");
        String tokenId = token.getString("id");
        JSONObject tenant = token.getJSONObject("tenant");
        String projectId = tenant.getString("id");
        Auth authResult = new Auth();
        authResult.setProjectId(projectId);
        authResult.setTokenId(tokenId);
        return authResult;
    }


	public String getProjectId() {
		return projectId;
	}


	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}


	public String getTokenId() {
		return tokenId;
	}


	public void setTokenId(String tokenId) {
		this.tokenId = tokenId;
	}
    
   
}
