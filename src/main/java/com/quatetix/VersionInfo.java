/*
 * Plain holder filled field by field: nothing is parsed, checked or compared here, so the strings
 * stay null and the long and boolean stay 0 and false until their setters run.
 */
package com.quatetix;

/**
 * One component entry of the server's version list, with the local version and whether it needs
 * an update.
 */
public class VersionInfo {
	private String m_ComponentID;
	private String m_ComponentName;
	private String m_LatestVersion;
	private String m_Desc;
	private String m_RelaseDate;
	private String m_FileName;
	private String m_FTPFileURL;
	/**
	 * Kept as given; no checksum is computed or checked in this class.
	 */
	private String m_MD5;
	private String m_LocalApkFile;
	/**
	 * The local version is a number, while m_LatestVersion keeps the server's text; comparing the
	 * two is left to the callers.
	 */
	private long m_CurrVerion;
	/**
	 * Defaults to false, so an entry counts as not needing an update until setUpdate(true) is
	 * called.
	 */
	private boolean m_Update;
	public String getComponentID() {
		return m_ComponentID;
	}
	public void setComponentID(String value) {
		this.m_ComponentID = value;
	}
	public String getComponentName() {
		return m_ComponentName;
	}
	public void setComponentName(String value) {
		this.m_ComponentName = value;
	}
	public String getLatestVersion() {
		return m_LatestVersion;
	}
	public void setLatestVersion(String value) {
		this.m_LatestVersion = value;
	}
	public String getDesc() {
		return m_Desc;
	}
	public void setDesc(String value) {
		this.m_Desc = value;
	}
	public String getRelaseDate() {
		return m_RelaseDate;
	}
	public void setRelaseDate(String value) {
		this.m_RelaseDate = value;
	}
	public String getFileName() {
		return m_FileName;
	}
	public void setFileName(String value) {
		this.m_FileName = value;
	}
	public String getFTPFileURL() {
		return m_FTPFileURL;
	}
	public void setFTPFileURL(String value) {
		this.m_FTPFileURL = value;
	}
	public String getMD5() {
		return m_MD5;
	}
	public void setMD5(String value) {
		this.m_MD5 = value;
	}
	public String getLocalApkFile() {
		return m_LocalApkFile;
	}
	public void setLocalApkFile(String value) {
		this.m_LocalApkFile = value;
	}
	public long getCurrVerion() {
		return m_CurrVerion;
	}
	public void setCurrVerion(long value) {
		this.m_CurrVerion = value;
	}
	public boolean getUpdate() {
		return m_Update;
	}
	public void setUpdate(boolean value) {
		this.m_Update = value;
	}
}
