// Stand-in for the store billing helper. It answers unpaid: setup succeeds, the inventory owns
// nothing and every purchase flow ends as cancelled by the user.
package com.obnevo.scanwords.util;

/**
 * Outcome of a billing call. Response 0 is success, anything else a failure.
 */
public class IabResult
{
	static final int RESPONSE_OK = 0;
	static final int RESPONSE_USER_CANCELED = 1;

	int mResponse;
	String mMessage;

	public IabResult(int response, String message)
	{
		mResponse = response;
		mMessage = message;
	}

	public int getResponse()
	{
		return mResponse;
	}

	public String getMessage()
	{
		return mMessage;
	}

	public boolean isSuccess()
	{
		return mResponse == RESPONSE_OK;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}
}
