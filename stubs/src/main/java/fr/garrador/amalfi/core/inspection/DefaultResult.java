/*
 * Stand-in for the quality-control host's mutable inspection result.
 */
package fr.garrador.amalfi.core.inspection;

public class DefaultResult implements Result
{
	private ResultStatus status;
	private String message;

	public DefaultResult(ResultStatus status, String message)
	{
		this.status = status;
		this.message = message;
	}

	@Override
	public ResultStatus getStatus()
	{
		return status;
	}

	@Override
	public String getMessage()
	{
		return message;
	}

	public void setStatus(ResultStatus status)
	{
		this.status = status;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}
}
