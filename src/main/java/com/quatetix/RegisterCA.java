/*
 * Registers the device with a certificate authority on a background thread and stores the issued
 * certificate and key. run() calls registerCA() at most twice. registerCA() copies the bundled
 * certificate files into private storage, derives a terminal ID and builds an XML request. It has
 * SWCrypto package the request, sends it over HTTP and checks the XML reply. A successful reply is
 * unpackaged and passed to parseCertEnvelope(), which Base64-decodes the certificate and key into
 * files. Results reach the UI only as Handler messages, so setMessageHandler() and setResolution()
 * must be called before start().
 */
package com.quatetix;

import android.os.Handler;
import android.os.Message;

import com.quatetix.FileUtils.HttpDownloader;
import com.quatetix.SWCrypto.SWCrypto;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RegisterCA extends Thread {
	public static String LOGTAG = "RegisterCA";
	public static final int SW_SUCCESS = 0;
	/**
	 * Result codes returned by registerCA() and sent as Message.what values; SW_SUCCESS stays
	 * internal, and success is reported to the handler as SW_REGISTER_SUCCESS.
	 */
	public static final int SW_EXCEPTION_ERROR = 0xf0060003;
	public static final int SW_SWCRYPTO_INIT_ERROR = 0xf0060102;
	public static final int SW_SWCRYPTO_PACKAGE_ERROR = 0xf0060103;
	public static final int SW_SWCRYPTO_UNPACKAGE_ERROR = 0xf0060104;
	public static final int SW_REGISTER_FAILED = 0xf0060002;
	public static final int SW_REGISTER_INVALID = 0xf0060004;
	public static final int SW_REGISTER_SUCCESS = 0xf0060001;
	public static final int SW_GET_SWCRYPTO_ERROR = 0xf0060101;
	public static final int SW_GET_USRACCT = 0xf0060201;
	public static final int SW_GET_USRBALANCE = 0xf0060202;
	public static String CAURL = "http://ca.example:8111/GetCert/DevInfo?";
	public static String sPIN = "123456";

	/**
	 * The sIn* names are the bundled source files and the matching s* names are the private files
	 * they are copied to; initTerminal reads the copies.
	 */
	public static String sInRootFile = "Root.der";
	public static String sInPlatformFile = "PlatformCert.der";
	public static String sInCommCertFile = "deviceCert-11234.der";
	public static String sInCommKeyFile = "deviceKey-11234.pfx";
	public static String sRootFile = "Root.der";
	public static String sPlatformFile = "PlatformCert.der";
	public static String sCommCertFile = "CommDeviceCert";
	public static String sCommKeyFile = "CommDeviceKey";
	/**
	 * Written by parseCertEnvelope() with the issued certificate and key.
	 */
	public static String sUserCertFile = "DeviceCert";
	public static String sUserKeyFile = "DeviceKey";
	private SWCrypto m_pSWCrypto;
	private Handler m_pHandler;
	private String m_sResolution;

	/**
	 * With a value of 1, run() makes at most two registerCA() attempts in total.
	 */
	private final static int m_iMaxRetry = 1;

	public void setMessageHandler(Handler pHandler) {
		m_pHandler = pHandler;
	}

	public void setResolution(String sResolution) {
		m_sResolution = sResolution;
	}

	public String getResolution() {
		return m_sResolution;
	}

	@Override
	public void run() {
		super.run();

		// Trace: the first attempt fails, iRetry goes from 0 to 1 and a second attempt runs; if
		// that also fails, iRetry becomes 2, exceeds m_iMaxRetry, and the failure message is sent.
		// SW_REGISTER_INVALID is reported as such only when the last attempt returned it; every
		// other code becomes SW_REGISTER_FAILED.
		int iRetry = 0;
		int rv = registerCA();
		while (rv != SW_SUCCESS && iRetry <= m_iMaxRetry) {
			EReaderLog.log(LOGTAG, EReaderLog.LOG_ERROR, "registerCA return:"
					+ rv);
			EReaderLog.log(LOGTAG, EReaderLog.LOG_ERROR,
					"registerCA retry count:" + iRetry);
			iRetry++;
			if (iRetry > m_iMaxRetry) {
				if (rv == SW_REGISTER_INVALID)
					sendActivityMsg(SW_REGISTER_INVALID);
				else
					sendActivityMsg(SW_REGISTER_FAILED);
				break;
			}

			rv = registerCA();
		}

		if (rv == SW_SUCCESS) {
			// m_pSWCrypto is assigned only inside registerCA(), and a SW_SUCCESS return means it
			// was obtained and initialised, so it is non-null here.
			m_pSWCrypto.destoryOne();
			sendActivityMsg(SW_REGISTER_SUCCESS);
		}
	}

	/**
	 * Returns SW_SUCCESS only after the issued certificate and key have been written; each early
	 * return names the stage that failed, and run() retries on any non-success code.
	 */
	public int registerCA() {

		// 复制根证书
		ConfigInfo.writePrivateFile(sInRootFile, sRootFile);

		// 复制平台证书
		ConfigInfo.writePrivateFile(sInPlatformFile, sPlatformFile);

		// 复制通用证书
		ConfigInfo.writePrivateFile(sInCommCertFile, sCommCertFile);

		// 复制通用密钥
		ConfigInfo.writePrivateFile(sInCommKeyFile, sCommKeyFile);

		// 获取IMEI和MAC地址，并生成terminalID
		String sIMEI = ConfigInfo.getIMEI();
		String sMAC = ConfigInfo.getMacAddress();
		// Only one identifier is used: when an IMEI is available the MAC is discarded, so the
		// request and URL carry either IMEI or MAC, never both.
		if (sIMEI != null) {
			sMAC = null;
			System.out.println("the imei is not null.so the mac is null");
		}
		String sTerminalID = ConfigInfo.getTerminalIDfrom2(sIMEI, sMAC);
		// A null terminal ID ends the attempt with SW_REGISTER_INVALID, the only failure code
		// run() passes on unchanged.
		if (sTerminalID == null) {
			return SW_REGISTER_INVALID;
		}

		// 更新terminalID值
		boolean isSuc = ConfigInfo.setTerminalID(sTerminalID);
		System.out.println(LOGTAG + " set the TerminalID:" + sTerminalID + "----->" + isSuc);
		// 封装注册申请信息
		String sRequest = "<certRequest>";
		// The element order here is the request layout sent to the CA; a null value such as the
		// discarded MAC yields an empty element rather than being skipped.
		sRequest += getXMLElementString("IMEI", sIMEI);
		sRequest += getXMLElementString("MAC", sMAC);
		sRequest += getXMLElementString("terminalSpecID",
				ConfigInfo.getTerminalSpecID());
		sRequest += getXMLElementString("resolution", m_sResolution);
		sRequest += getXMLElementString("factoryCode", ConfigInfo.FACTORY_CODE);
		sRequest += getXMLElementString("jsQuotedMak", ConfigInfo.JS_QUOTEDMAK);
		sRequest += "</certRequest>";

		// 初始化安全程序
		m_pSWCrypto = SWCrypto.getInstance();
		if (m_pSWCrypto == null) {
			EReaderLog.log(LOGTAG, EReaderLog.LOG_ERROR,
					"SWCrypto.getInstance return null");
			return SW_GET_SWCRYPTO_ERROR;
		}
		
		EReaderLog.log(LOGTAG,EReaderLog.LOG_TRACE,MyApplication.getInstance().getFileStreamPath(sCommKeyFile).getAbsolutePath());
		// initTerminal receives the absolute paths of the private copies made at the top of this
		// method, as byte arrays, so those copies must exist before this call.
		boolean initResult = m_pSWCrypto.initTerminal(MyApplication.getInstance().getFileStreamPath(sCommKeyFile).getAbsolutePath().getBytes(),
				MyApplication.getInstance().getFileStreamPath(sCommCertFile).getAbsolutePath().getBytes(),
				MyApplication.getInstance().getFileStreamPath(sRootFile).getAbsolutePath().getBytes(),
				"123456".getBytes(), 0);
		if (initResult == false) {
			EReaderLog.log(LOGTAG, EReaderLog.LOG_ERROR, "initTerminal failed");
			return SW_SWCRYPTO_INIT_ERROR;
		}

		// 封包数据待发送到CA
		byte[] sPlatformCertBuffer = ConfigInfo.readPlatformCert();
		// The platform certificate buffer is kept because unpackageData() later needs the same
		// buffer to open the CA's reply.
		byte[] sPackageData = m_pSWCrypto.packageData(sPlatformCertBuffer, 0,
				0, sPIN.getBytes(), sRequest.getBytes());

		if (sPackageData == null) {
			EReaderLog.log(LOGTAG, EReaderLog.LOG_ERROR, "packageData failed");
			return SW_SWCRYPTO_PACKAGE_ERROR;
		}

		// 发送基于Http的注册请求到CA
		String sUrl;
		String sRegisterInfo = new String(sPackageData);
		// '+' and '/' in the packaged data are replaced by '*' and '-' before it goes into the
		// query string, where a '+' would otherwise be read back as a space.
		sRegisterInfo = sRegisterInfo.replace("+", "*");
		sRegisterInfo = sRegisterInfo.replace("/", "-");
		// The id parameter follows the identifier choice above, e.g. an IMEI of 12345 gives
		// id=IMEI12345.
		if (sIMEI == null)
			sUrl = CAURL + "id=MAC" + sMAC + "&info=" + sRegisterInfo;
		else
			sUrl = CAURL + "id=IMEI" + sIMEI + "&info=" + sRegisterInfo;

		EReaderLog.log(LOGTAG, EReaderLog.LOG_ERROR,
				"sRequest:" + sRequest);
		EReaderLog.log(LOGTAG, EReaderLog.LOG_ERROR, "sUrl:" + sUrl);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();// 获取dom工厂，用来生产dom解析器
		try {
			DocumentBuilder dombuilder = factory.newDocumentBuilder();
			InputStream in = HttpDownloader.getInputStreamFromUrl(sUrl);// 调用HttpDownloader对象中的方法
			Document doc = XMLUtility.parse(dombuilder, in);// 解析内容
			Element root = doc.getDocumentElement();
			NodeList response = root.getChildNodes();
			String sCertInfo = new String();
			String sRetCode = new String();
			String usrAcct = new String();
			String usrBalance = new String();
			// Only direct children of the root are examined, and a repeated tag keeps its last
			// value. Account and balance messages are sent as soon as they are found, before
			// retCode is checked, so the handler can receive them even from a failed attempt.
			if (response != null) {
				for (int i = 0; i < response.getLength(); i++) {
					Node node = response.item(i);
					if (node.getNodeName().equals("certInfo")) {
						EReaderLog.log(LOGTAG, EReaderLog.LOG_ERROR,
								"in node certInfo:");
						EReaderLog.log(LOGTAG, EReaderLog.LOG_ERROR,
								"get certInfo");
						sCertInfo = XMLUtility.getNodeValue(node);
					} else if (node.getNodeName().equals("retCode")) {
						EReaderLog.log(LOGTAG, EReaderLog.LOG_ERROR,
								"get retCode");
						sRetCode = XMLUtility.getNodeValue(node);
					} else if (node.getNodeName().equals("usrAcct")) {
						usrAcct = XMLUtility.getNodeValue(node);
						if (usrAcct != null && !"".equals(usrAcct)) {
							sendActivityMsg(SW_GET_USRACCT, usrAcct);
							EReaderLog.log(LOGTAG, EReaderLog.LOG_ERROR,
									"sendactivitymanager ,SW_GET_USRACCT");
						}
						EReaderLog.log(LOGTAG, EReaderLog.LOG_ERROR,
								"get usrAcct--" + usrAcct);
					} else if (node.getNodeName().equals("usrBalance")) {
						usrBalance = XMLUtility.getNodeValue(node);
						// A balance of "0" is treated like an empty one and is not sent.
						if (usrBalance != null && !"".equals(usrBalance)
								&& !"0".equals(usrBalance)) {
							sendActivityMsg(SW_GET_USRBALANCE, usrBalance);
							EReaderLog.log(LOGTAG, EReaderLog.LOG_ERROR,
									"sendactivitymanager ,SW_GET_USRBALANCE");
						}
						EReaderLog.log(LOGTAG, EReaderLog.LOG_ERROR,
								"get usrBalance--" + usrBalance);
					}

				}

				// Any code other than "200" fails the attempt, including a reply that has no
				// retCode element.
				if (!sRetCode.equals("200")) { // 200表示注册成功
					EReaderLog.log(LOGTAG, EReaderLog.LOG_ERROR, "return Code:"
							+ sRetCode);
					return SW_REGISTER_FAILED;
				}
				EReaderLog.log(LOGTAG, EReaderLog.LOG_ERROR,
						"unpackage cert info");
				// 对返回数据进行解包
				byte[] bCertInfoBytes = m_pSWCrypto.unpackageData(
						sPlatformCertBuffer, 0,
						0, sPIN.getBytes(), sCertInfo.getBytes());
				if (bCertInfoBytes == null) {
					EReaderLog.log(LOGTAG, EReaderLog.LOG_ERROR,
							"unpackageData failed");
					return SW_SWCRYPTO_UNPACKAGE_ERROR;
				}

				// 证书信息保存到文件CertInfo
				ConfigInfo.writePrivateFile(bCertInfoBytes, "CertInfo");

				int rv = parseCertEnvelope(bCertInfoBytes);
				EReaderLog.log(LOGTAG, EReaderLog.LOG_ERROR,
						"parseCertEnvelope return " + rv);
				// 将证书信息写入证书文件和密钥文件中
				if (rv != SW_SUCCESS) {
					return rv;
				}
			}
		} catch (Exception e) {
			// Any exception from the HTTP fetch, the XML parsing or the SWCrypto calls maps to
			// SW_EXCEPTION_ERROR, which run() retries like any other failure.
			EReaderLog.log(LOGTAG, EReaderLog.LOG_ERROR,
					"get Resigster CA Response exception");
			e.printStackTrace();
			return SW_EXCEPTION_ERROR;
		}
		return SW_SUCCESS;
	}

	/**
	 * Expects an XML envelope whose root has derStr and pfxStr children holding Base64 text; the
	 * decoded bytes become the user certificate and key files. Returns SW_EXCEPTION_ERROR if
	 * parsing, decoding or writing throws.
	 */
	private int parseCertEnvelope(byte[] sCertEnvelope) {
		try {
			DocumentBuilderFactory domfac = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder dombuilder = domfac.newDocumentBuilder();
			Document doc = dombuilder.parse(new ByteArrayInputStream(sCertEnvelope));
			Element root = doc.getDocumentElement();// 定位root节点
			NodeList response = root.getChildNodes();
			String sDerStr = new String();
			String sPfxStr = new String();
			if (response != null) {
				for (int i = 0; i < response.getLength(); i++) {
					Node node = response.item(i);
					if (node.getNodeName().equals("derStr")) {
						EReaderLog.log(LOGTAG, EReaderLog.LOG_TRACE,
								"get derStr");
						sDerStr = XMLUtility.getNodeValue(node);
					} else if (node.getNodeName().equals("pfxStr")) {
						EReaderLog.log(LOGTAG, EReaderLog.LOG_TRACE,
								"get pfxStr");
						sPfxStr = XMLUtility.getNodeValue(node);
					}
				}

				byte[] bCertFile;
				byte[] bKeyFile;
				EReaderLog.log(LOGTAG, EReaderLog.LOG_TRACE,
						"base64 decode derStr");
				bCertFile = Base64.decode(sDerStr);
				ConfigInfo.writePrivateFile(bCertFile, sUserCertFile);
				bKeyFile = Base64.decode(sPfxStr);
				ConfigInfo.writePrivateFile(bKeyFile, sUserKeyFile);
			}
		} catch (Exception e) {
			EReaderLog.log(LOGTAG, EReaderLog.LOG_ERROR,
					"parseCertEnvelope exception");
			e.printStackTrace();
			return SW_EXCEPTION_ERROR;
		}
		return SW_SUCCESS;
	}

	/**
	 * Wraps sContent in an element named sName. IMEI and MAC values are prefixed with the tag
	 * name, e.g. ("IMEI", "12345") gives <IMEI>IMEI12345</IMEI>, matching the id form used in the
	 * URL. Null content gives an empty element.
	 */
	private String getXMLElementString(String sName, String sContent) {
		String sXML;

		if (sContent == null)
			sXML = "<" + sName + "></" + sName + ">";
		else
			sXML = "<" + sName + ">"
					+ ((sName.equals("IMEI") || sName.equals("MAC")) ? sName
							+ sContent : sContent) + "</" + sName + ">";

		return sXML;
	}

	/**
	 * Messages are dropped when no handler has been set; delivery happens on the handler's own
	 * thread, not on this one.
	 */
	private void sendActivityMsg(int flag) {
		if (m_pHandler != null) {
			Message msg = m_pHandler.obtainMessage();
			msg.what = flag;
			m_pHandler.sendMessage(msg);
			EReaderLog.log(LOGTAG, EReaderLog.LOG_TRACE, "sendActivityMsg"
					+ flag);
		}
	}

	/**
	 * Same as above but attaches obj, which carries the account and balance strings.
	 */
	private void sendActivityMsg(int flag, Object obj) {
		if (m_pHandler != null) {
			Message msg = m_pHandler.obtainMessage();
			msg.what = flag;
			msg.obj = obj;

			m_pHandler.sendMessage(msg);
			EReaderLog.log(LOGTAG, EReaderLog.LOG_TRACE, "sendActivityMsg"
					+ flag);
		}
	}
}
