/*
 * Turns a status string into one of a fixed set of signing and delivery states, and falls back to
 * AGREEMENT_UNKNOWN_STATUS for anything else.
 */
package PriroVio;

public enum AdobeCallbackStatus {
	SIGNED,
	ESIGNED,
	DIGSIGNED,
	APPROVED,
	ACCEPTED,
	DELIVERED,
	FORM_FILLED,
	OFFLINE_SYNC,
	UPLOADED_BY_SENDER,
	FAXED_BY_SENDER,
	ABORTED,
	OUT_FOR_SIGNATURE,
	/**
	 * parse never matches this constant by name. The literal string 'AGREEMENT_UNKNOWN_STATUS'
	 * still gives this value, through the final return.
	 */
	AGREEMENT_UNKNOWN_STATUS;
	
    /**
     * Matching ignores case, so 'signed' and 'SIGNED' both give SIGNED. Null, an empty string or
     * any unlisted text gives AGREEMENT_UNKNOWN_STATUS instead of an exception, which is where
     * this method differs from valueOf.
     */
    public static final AdobeCallbackStatus parse(String val) {

        if (null == val)
            return AGREEMENT_UNKNOWN_STATUS;
        if (SIGNED.name().equalsIgnoreCase(val))
            return SIGNED;
        if (ESIGNED.name().equalsIgnoreCase(val))
            return ESIGNED;
        if (DIGSIGNED.name().equalsIgnoreCase(val))
            return DIGSIGNED;
        if (APPROVED.name().equalsIgnoreCase(val))
            return APPROVED;
        if (ACCEPTED.name().equalsIgnoreCase(val))
        	return ACCEPTED;
        if (DELIVERED.name().equalsIgnoreCase(val))
        	return DELIVERED;
        if (FORM_FILLED.name().equalsIgnoreCase(val))
        	return FORM_FILLED;
        if (OFFLINE_SYNC.name().equalsIgnoreCase(val))
        	return OFFLINE_SYNC;
        if (UPLOADED_BY_SENDER.name().equalsIgnoreCase(val))
        	return UPLOADED_BY_SENDER;
        if (FAXED_BY_SENDER.name().equalsIgnoreCase(val))
        	return FAXED_BY_SENDER;
        if (ABORTED.name().equalsIgnoreCase(val))
        	return ABORTED;
        if (OUT_FOR_SIGNATURE.name().equalsIgnoreCase(val))
        	return OUT_FOR_SIGNATURE;
        return AGREEMENT_UNKNOWN_STATUS;
	}
}
