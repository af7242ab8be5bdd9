/*
 * Jackson-mapped bean holding the two signed-value blocks of a response, one per certificate kind
 * named by the field types; it only stores and returns them.
 */
package coldfusion.license.ngl.profile.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties
public class FRLResponse {	

	private AdobeCertSignedValues adobeCertSignedValues;
	private CustomerCertSignedValues customerCertSignedValues;
	
	/**
	 * The no-argument constructor lets Jackson create the bean before calling the setters.
	 */
	public FRLResponse() {}
	
	public AdobeCertSignedValues getAdobeCertSignedValues() 
	{
		return adobeCertSignedValues;
	}
	public void setAdobeCertSignedValues(AdobeCertSignedValues adobeCertSignedValues) 
	{
		this.adobeCertSignedValues = adobeCertSignedValues;
	}
	
	public CustomerCertSignedValues getCustomerCertSignedValues() 
	{
		return customerCertSignedValues;
	}
	public void setCustomerCertSignedValues(CustomerCertSignedValues customerCertSignedValues)
	{
		this.customerCertSignedValues = customerCertSignedValues;
	}
}
