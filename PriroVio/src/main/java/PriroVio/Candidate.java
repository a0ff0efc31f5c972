/*
 * Holds one candidate's employee id, name, email, document, sent and signed values, agreement id
 * and document id as plain String properties. Each has a getter and a setter with no checks, and
 * every field stays null until it is set.
 */
package PriroVio;

public class Candidate {
	private String EmpId;
	private String name;
	private String Email;
	private String document;
	/**
	 * sent and signed are Strings, not booleans, so whatever text a caller stores is kept as
	 * given.
	 */
	private String sent;
	private String signed;
	private String agreementID;
	private String documentID;
	
	public String getDocumentID() {
		return documentID;
	}
	public void setDocumentID(String newdocumentID) {
		this.documentID = newdocumentID;
	}
	
	public String getAgreementID() {
		return agreementID;
	}
	public void setAgreementID(String newagreementID) {
		this.agreementID = newagreementID;
	}
	
	public String getEmpId() {
		return EmpId;
	}
	public void setEmpId(String newEmpId) {
		this.EmpId = newEmpId;
	}
		
	public String getname() {
		return name;
	}
	public void setname(String newname) {
		this.name = newname;
	}
	
	public String getEmail() {
		return Email;
	}
	public void setEmail(String newEmail) {
		this.Email = newEmail;
	}
	
	public String getdocument() {
		return document;
	}
	public void setdocument(String newdocument) {
		this.document = newdocument;
	}
	
	public String getsent() {
		return sent;
	}
	public void setsent(String newsent) {
		this.sent = newsent;
	}

	public String getsigned() {
		return signed;
	}
	public void setsigned(String newsigned) {
		this.signed = newsigned;
	}
}
