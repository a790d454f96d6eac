/*
 * Holds one content item as a plain serializable record: its identity and descriptive text, its
 * two download URLs with their MD5 values, and download state such as speed, break point, progress
 * and status. Each field has a setter that stores the value as given and a getter that returns it,
 * with no checks, derived values or links between fields. Unset text fields read back as null and
 * unset numbers as zero, so callers must tell "not set" apart from real values themselves.
 */
package com.quatetix;

import java.io.Serializable;

public class ContentInfo implements Serializable {

	/**
	 * Download states take the values 0 to 4; a new object's status is 0, which equals DOWN_WAIT.
	 */
	public static int DOWN_WAIT = 0;/*下载等待*/
	public static int DOWN_ING = 1;/*正在下载*/
	public static int DOWN_PAUSE = 2;/*暂停下载*/
	public static int DOWN_DONE = 3;/*下载完成*/
	public static int DOWN_FAIL = 4;/*下载失败*/
	/**
	 * PLAT_DONE and PLAT_FAIL reuse 1 and 2, the same numbers as DOWN_ING and DOWN_PAUSE, so a
	 * status value alone does not show which set it was meant for.
	 */
	public static int PLAT_DONE = 1;
	public static int PLAT_FAIL = 2;
	
	private String m_sDownloadItemId = null;
	private String m_sProductGuid = null;// 内容id
	/**
	 * Has no initializer, so it reads 0 until setCategoryId is called.
	 */
	private int	m_nCategoryId;// 内容类型
	private String m_sContentName = null;// 内容名字
	private String m_sAuthor = null;// 作者
	private String m_sPressName = null;// 出版社
	private String m_sOriginFileType = null;// 书籍类型
	private long m_lContentSize = 0;// 书籍大小
	private String m_sOnShelvesDate = null;// 上架时间
	private int m_nStatus = 0;// 状态
	private String m_sCoUrl = null;
	// 下载内容链接url
	private String m_sRoUrl = null;
	// 下载权限文件链接url
	private String m_sThumbUrl = null;// 缩略图url
	private String m_sCoMD5 = null;// 书籍内容md5
	private String m_sRoMD5 = null;// 书籍权限md5
	private int m_nSpeed = 0;// 下载速度
	/**
	 * Kept as a long like the content size, so offsets beyond the int range fit; the progress
	 * field beside it is only an int.
	 */
	private long m_lBreakPoint = 0;// 下载断点位置
	private int m_nProgress = 0;// 下载进度
	private String m_sContentSource = null;// 内容来源
	private String m_sProductPath = null;// 内容来源路径
	private String m_sPublishDate = null;// 发行时间
	private String m_sPressId = null;// 发行出版社ID
	private String m_sVersion = null;// 内容版本
	private String m_sLanguageCode = null;// 语言缩写
	private String m_sLanguageName = null;// 语言名称
	private String m_sDeliveryCreateDate = null;// 创建时间
	private long m_lLastAccessTime = 0;// 最近一次访问时间,用于左侧目录排列
	private long m_lDownloadTime = 0;// 下载时间，用于最新目录排列
	/**
	 * Defaults to false and changes only through setIsDirectory.
	 */
	private boolean m_bIsDirectory = false;
	
	/**
	 * Kept apart from m_sContentName; setting one never changes the other.
	 */
	private String m_sProductName = null;
	
	public void setDownloadItemId(String m_sDownloadItemId) {
		this.m_sDownloadItemId = m_sDownloadItemId;
	}
	public void setProductGuid(String sProductGuid) {
		this.m_sProductGuid = sProductGuid;
	}
	public void setCategoryId(int nCategoryId) {
		this.m_nCategoryId = nCategoryId;
	}
	public void setContentName(String sContentName) {
		this.m_sContentName = sContentName;
	}
	public void setAuthor(String sAuthor) {
		this.m_sAuthor = sAuthor;
	}
	public void setPressName(String sPressName) {
		this.m_sPressName = sPressName;
	}
	public void setOriginFileType(String sOriginFileType) {
		this.m_sOriginFileType = sOriginFileType;
	}
	/**
	 * Any long is accepted, negatives included, and nothing compares it with the break point or
	 * progress.
	 */
	public void setContentSize(long lContentSize) {
		this.m_lContentSize = lContentSize;
	}
	public void setOnShelvesDate(String sOnShelvesDate) {
		this.m_sOnShelvesDate = sOnShelvesDate;
	}
	/**
	 * Accepts any int, not only the DOWN_ and PLAT_ constants.
	 */
	public void setStatus(int nStatus) {
		this.m_nStatus = nStatus;
	}
	public void setCoUrl(String sCoUrl) {
		this.m_sCoUrl = sCoUrl;
	}
	public void setRoUrl(String sRoUrl) {
		this.m_sRoUrl = sRoUrl;
	}
	public void setThumbUrl(String sThumbUrl) {
		this.m_sThumbUrl = sThumbUrl;
	}
	public void setCoMD5(String sCoMD5) {
		this.m_sCoMD5 = sCoMD5;
	}
	public void setRoMD5(String sRoMD5) {
		this.m_sRoMD5 = sRoMD5;
	}
	public void setSpeed(int speed) {
		this.m_nSpeed = speed;
	}
	public void setBreakPoint(long lBreakPoint) {
		// Stored without checking it against the content size.
		this.m_lBreakPoint = lBreakPoint;
	}
	/**
	 * No range is enforced; whatever the caller computes is stored as given.
	 */
	public void setProgress(int nProgress) {
		this.m_nProgress = nProgress;
	}
	public void setContentSource(String sContentSource) {
		this.m_sContentSource = sContentSource;
	}
	public void setProductPath(String sProductPath) {
		this.m_sProductPath = sProductPath;
	}
	public void setPublishDate(String sPublishDate) {
		this.m_sPublishDate = sPublishDate;
	}
	public void setPressId(String sPressId) {
		this.m_sPressId = sPressId;
	}
	public void setVersion(String sVersion) {
		this.m_sVersion = sVersion;
	}
	public void setLanguageCode(String sLanguageCode) {
		this.m_sLanguageCode = sLanguageCode;
	}
	public void setLanguageName(String sLanguageName) {
		this.m_sLanguageName = sLanguageName;
	}
	public void setDeliveryCreateDate(String sDeliveryCreateDate) {
		this.m_sDeliveryCreateDate = sDeliveryCreateDate;
	}
	public void setLastAccessTime(long lLastAccessTime) {
		this.m_lLastAccessTime = lLastAccessTime;
	}
	public void setDownloadTime(long lDownloadTime) {
		this.m_lDownloadTime = lDownloadTime;
	}
	public void setIsDirectory(boolean bIsDirectory) {
		this.m_bIsDirectory = bIsDirectory;
	}
	public void setProductName(String sProductName) {
		this.m_sProductName = sProductName;
	}
	
	/**
	 * Like every getter here, returns null until the matching setter has run.
	 */
	public String getCoUrl() {
		return m_sCoUrl;
	}
	
	public String getRoUrl() {
		return m_sRoUrl;
	}
	
	public String getThumbUrl() {
		return m_sThumbUrl;
	}
	
	public String getCoMD5() {
		return m_sCoMD5;
	}
	
	public String getRoMD5() {
		return m_sRoMD5;
	}
	
	public int getSpeed() {
		return m_nSpeed;
	}
	
	public long getBreakPoint() {
		return m_lBreakPoint;
	}
	
	public int getProgress() {
		return m_nProgress;
	}
	
	public String getDownloadItemId() {
		return m_sDownloadItemId;
	}
	public String getProductGuid() {
		return m_sProductGuid;
	}
	public int getCategoryId() {
		return m_nCategoryId;
	}
	public String getContentName() {
		return m_sContentName;
	}
	public String getAuthor() {
		return m_sAuthor;
	}
	public String getPressName() {
		return m_sPressName;
	}
	public String getOriginFileType() {
		return m_sOriginFileType;
	}
	public long getContentSize() {
		return m_lContentSize;
	}
	public String getOnShelvesDate() {
		return m_sOnShelvesDate;
	}
	public int getStatus() {
		return m_nStatus;
	}
	public String getContentSource() {
		return m_sContentSource;
	}
	public String getProductPath() {
		return m_sProductPath;
	}
	public String getPublishDate() {
		return m_sPublishDate;
	}
	public String getPressId() {
		return m_sPressId;
	}
	public String getVersion() {
		return m_sVersion;
	}
	public String getLanguageCode() {
		return m_sLanguageCode;
	}
	public String getLanguageName() {
		return m_sLanguageName;
	}
	public String getDeliveryCreateDate() {
		return m_sDeliveryCreateDate;
	}
	public long getLastAccessTime() {
		// Both time fields are plain longs that read 0 on a new object; nothing here sets them
		// automatically.
		return m_lLastAccessTime;
	}
	public long getDownloadTime() {
		return m_lDownloadTime;
	}
	public boolean getIsDirectory() {
		return m_bIsDirectory;
	}
	public String getProductName() {
		return m_sProductName;
	}
}
