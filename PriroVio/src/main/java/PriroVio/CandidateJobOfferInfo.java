/*
 * Holds the identifiers and email addresses for one candidate's job offer as plain mutable
 * strings, with no validation or behaviour beyond getting and setting each value.
 */
package PriroVio;

public class CandidateJobOfferInfo {
	/**
	 * Every field starts as null and stays null until its setter or the one-argument constructor
	 * assigns it, so callers must expect null from any getter.
	 */
	private String offerLetterId = null;
	private String jobApplicationId = null;
	private String contactEmail = null;
	private String candidateId = null;
	private String jobReqId = null;
	private String offerCreatedBy = null;
	private String emailOfOfferCreatedBy = null;

	/**
	 * Leaves all seven fields null.
	 */
	public CandidateJobOfferInfo() {
	}

	/**
	 * Sets only the application id and accepts null or empty input unchanged.
	 */
	public CandidateJobOfferInfo(String jobApplicationId) {
		this.jobApplicationId = jobApplicationId;
	}

	public String getOfferLetterId() {
		return offerLetterId;
	}

	public void setOfferLetterId(String offerLetterId) {
		this.offerLetterId = offerLetterId;
	}

	public String getJobApplicationId() {
		return jobApplicationId;
	}

	public void setJobApplicationId(String jobApplicationId) {
		this.jobApplicationId = jobApplicationId;
	}

	public String getContactEmail() {
		return contactEmail;
	}

	public void setContactEmail(String contactEmail) {
		this.contactEmail = contactEmail;
	}

	public String getCandidateId() {
		return candidateId;
	}

	public void setCandidateId(String candidateId) {
		this.candidateId = candidateId;
	}

	public String getJobReqId() {
		return jobReqId;
	}

	public void setJobReqId(String jobReqId) {
		this.jobReqId = jobReqId;
	}

	public String getOfferCreatedBy() {
		return offerCreatedBy;
	}

	public void setOfferCreatedBy(String offerCreatedBy) {
		this.offerCreatedBy = offerCreatedBy;
	}

	public String getEmailOfOfferCreatedBy() {
		return emailOfOfferCreatedBy;
	}

	/**
	 * Like every setter here, stores the value as given without trimming or checking it.
	 */
	public void setEmailOfOfferCreatedBy(String emailOfOfferCreatedBy) {
		this.emailOfOfferCreatedBy = emailOfOfferCreatedBy;
	}

}
