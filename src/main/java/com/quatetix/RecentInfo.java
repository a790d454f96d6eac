/*
 * Holds a product GUID paired with a last-access time stored as a long; until set, these are null
 * and 0.
 */
package com.quatetix;

public class RecentInfo
{
	public void setProductGuid(String sProductGuid)
	{
		m_sProductGuid = sProductGuid;
	}

	public void setLastAccessTime(long lLastAccessTime)
	{
		m_lLastAccessTime = lLastAccessTime;
	}

	public String getProductGuid()
	{
		return m_sProductGuid;
	}

	public long getLastAccessTime()
	{
		return m_lLastAccessTime;
	}

	private String m_sProductGuid;
	private long m_lLastAccessTime;
}
