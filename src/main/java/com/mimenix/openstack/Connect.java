/*
 * Authenticates once, in the constructor, by calling Auth.auth with the given credentials. It then
 * keeps what every client object needs: a header map with the tenant name and the token id from
 * Auth, and a base URL built from the host, a fixed port and the project id. Each get method hands
 * a new HttpRequest, together with these same header and URL objects, to a newly built client.
 */
package com.mimenix.openstack;

import com.mimenix.openstack.HttpClient.HttpRequest;
import com.mimenix.openstack.cinder.Snapshot;
import com.mimenix.openstack.cinder.Volume;
import com.mimenix.openstack.glance.IsoImage;
import com.mimenix.openstack.keystone.Auth;
import com.mimenix.openstack.nova.Flavor;
import com.mimenix.openstack.nova.Hypervisor;
import com.mimenix.openstack.nova.Image;
import com.mimenix.openstack.nova.Network;
import com.mimenix.openstack.nova.SecGroup;
import com.mimenix.openstack.nova.Server;
import com.mimenix.openstack.nova.Service;
import com.mimenix.openstack.nova.Subnet;

import java.util.HashMap;
import java.util.Map;

public class Connect {
	private String host;
	private String tenantName;
	private String userName;
	private String userPwd;
	/**
	 * Replaced in the constructor by the map from getHeader. The same map and StringBuilder
	 * objects are passed to every client built here; this class makes no copies.
	 */
	private Map<String,String> header = new HashMap<String,String>();
	/**
	 * Only the port is fixed; the host comes from the constructor.
	 */
	private static final String novaPort = "8774";
	private StringBuilder url;
	
	public Connect(String host,String tenantName, String userName, String userPwd ) throws Exception{
		HttpRequest httpRequest = new HttpRequest();
		this.host = host;
		this.tenantName = tenantName;
		this.userName = userName;
		this.userPwd = userPwd;
		// Header and URL are both read from this Auth result, so authentication must come first.
		// If it throws, the exception leaves the constructor and no Connect is created.
		Auth auth = Auth.auth(httpRequest, host, tenantName, userName, userPwd);
		this.header = this.getHeader(auth);
		this.url = this.getUrl(auth);
	}
	private StringBuilder getUrl(Auth auth){
		StringBuilder preUrl = new StringBuilder();
		preUrl.append("http://");
		preUrl.append(this.host);
		preUrl.append(":");
		preUrl.append(novaPort);
		preUrl.append("/v1.1/");
		preUrl.append(auth.getProjectId());
		return preUrl;
	}
	
	/**
	 * Returns the live builder, so appending to it changes the URL that later get calls pass to
	 * new clients.
	 */
	public StringBuilder getUrl() {
		return url;
	}
	public void setUrl(StringBuilder url) {
		this.url = url;
	}
	private Map<String, String> getHeader(Auth auth) {
		Map<String, String> headers = new HashMap<String,String>();
		headers.put("x-auth-project-id", this.tenantName);
		headers.put("x-auth-token", auth.getTokenId());
		headers.put("user-agent", "python-novaclient");
		return headers;
	}
	
	/**
	 * Each accessor makes a fresh HttpRequest because HttpRequest shuts down its connection
	 * manager after a call. One shared instance would leave later clients with a closed manager.
	 */
	public Server getServer(){
		HttpRequest httpRequest = new HttpRequest();
		return new Server(httpRequest, this.header, this.url);
	}
	public Image getImage(){
		HttpRequest httpRequest = new HttpRequest();
		return new Image(httpRequest, this.header, this.url);
	}
	public Network getNetwork(){
		HttpRequest httpRequest = new HttpRequest();
		return new Network(httpRequest, this.header, this.url);
	}
	public Flavor getFlavor(){
		HttpRequest httpRequest = new HttpRequest();
		return new Flavor(httpRequest, this.header, this.url);
	}
	public Hypervisor getHypervisor(){
		HttpRequest httpRequest = new HttpRequest();
		return new Hypervisor(httpRequest, this.header, this.url);
	}
	public SecGroup getSecGroup(){
		HttpRequest httpRequest = new HttpRequest();
		return new SecGroup(httpRequest, this.header, this.url);
	}
	public Service getService(){
		HttpRequest httpRequest = new HttpRequest();
		return new Service(httpRequest, this.header, this.url);
	}
	public Volume getVolume(){
		HttpRequest httpRequest = new HttpRequest();
		return new Volume(httpRequest, this.header, this.url);
	}
	public Subnet getSubnet(){
		HttpRequest httpRequest = new HttpRequest();
		return new Subnet(httpRequest, this.header, this.url);
	}
	public Snapshot getSnapshot(){
		HttpRequest httpRequest = new HttpRequest();
		return new Snapshot(httpRequest,this.header,this.url);
	}
	
	public IsoImage getIsoImage(){
		HttpRequest httpRequest = new HttpRequest();
		return new IsoImage(httpRequest, this.header, this.url);
	}
}
