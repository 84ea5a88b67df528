/*
 * Base class that gives each request subclass a public authentication token field.
 */
package nz.co.norrivio.paymypark.communications.dto;

public class RequestBody {

	public String authenticationToken;
	
}
