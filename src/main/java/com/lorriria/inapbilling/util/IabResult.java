/*
 * Carries one billing call's outcome from IabHelper to its listeners; isSuccess tests only for
 * code 0, so every other code, whether from the service or from IabHelper, counts as a failure.
 */
package com.lorriria.inapbilling.util;

/**
 * The outcome of a billing operation: a response code (0 is success; the billing service's codes
 * are positive, IabHelper's own are negative) and a message.
 */
public class IabResult {
    int m_Response;
    String m_Message;

    public IabResult(int response, String message) {
        m_Response = response;
        m_Message = message;
    }

    public boolean isSuccess() { return m_Response == IabHelper.BILLING_RESPONSE_RESULT_OK; }
    public boolean isFailure() { return !isSuccess(); }

    @Override
    public String toString() {
        return "IabResult: " + m_Message + " (response " + m_Response + ")";
    }
}
