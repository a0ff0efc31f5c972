/*
 * Holds one tenant's Sign connection settings as mutable strings: client credentials, redirect
 * URI, refresh token, API and web access points, and a state value. Every field starts null and is
 * read or replaced only through its getter and setter.
 */
package PriroVio;

public class Admin {
	
	/**
	 * AdobeAdmin treats a null client ID as a missing entry and triggers the initial insert.
	 */
	private String clientID = null;
	private String clientSecret = null;
	private String redirect_uri = null;
	/**
	 * AdobeAdmin treats a non-null refresh token as a completed connection.
	 */
	private String refreshToken = null;
	private String api_point = null;
	private String web_point = null;
	private String state = null;
	
	
	public String get_clientId(){
		return this.clientID;
	}
	
	public void set_clientId(String new_clientID){
		this.clientID = new_clientID;
	}
	
	public String get_clientSecret(){
		return this.clientSecret;
	}
	
	public void set_clientSecret(String new_clientSecret){
		this.clientSecret = new_clientSecret;
	}
	
	public String get_redirect_uri(){
		return this.redirect_uri;
	}
	
	public void set_redirect_uri(String new_redirect_uri){
		this.redirect_uri = new_redirect_uri;
	}
	
	public String get_refreshToken(){
		return this.refreshToken;
	}
	
	public void set_refreshToken(String new_refreshToken){
		this.refreshToken = new_refreshToken;
	}
	
	
	public String get_api_point(){
		return this.api_point;
	}
	
	public void set_api_point(String new_api_point){
		this.api_point = new_api_point;
	}
	
	
	public String get_web_point(){
		return this.web_point;
	}
	
	public void set_web_point(String new_web_point){
		this.web_point = new_web_point;
	}
	
	
	public String get_state(){
		return this.state;
	}
	
	public void set_state(String new_state){
		this.state = new_state;
	}
	
}
