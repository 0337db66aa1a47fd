package com.lorvatix.certappkit;

import com.lorvatix.certappkit.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

public class CertAppKit {

	public static final String SHA1 = "1.3.14.3.2.26";
	public static final String MD5 = "1.2.840.113549.2.5";
	public static final String RC4 = "1.2.840.113549.3.4";
	public static final String DES_EDE_CBC = "1.2.840.113549.3.7";
	public static final String DES_CBC = "1.3.14.3.2.7";

	static {
		System.loadLibrary("CFCACertKitForJNI");
	}

	public CertAppKit() {
		super();
	}

	/**
	 * <p>
	 * CertKit版本号
	 * @return 版本号
	 */
	public String getVersion() {
		return "CertKit-2.2.8.6";
	}

	private CertAppKitException getException(ReturnObject ro)
	{
		return new CertAppKitException(String.valueOf(ro.errCode),ro.getErrMsg());
	}

	// 保存验签后的原文

	/**
	 * 验签后的原文
	 * @return base64编码的原文
	 * @throws CertAppKitException
	 */
	public String getSignedContent() throws CertAppKitException
	{
		return signedContent;
	}

	private String signedContent = null;
	private long sessionHandle = 0;
	
	private native void setAlgorithmJNI(long sessionHandle,long lAlgtype, String bstrAlgorithm, ReturnObject ro);
	/**
	 * 
	 * 设置算法
	 * 
	 * @param lAlgtype
	 *            算法类型，常量0表示摘要算法类型,1表示加解密算法类型。
	 * @param bstrAlgorithm
	 *            摘要算法用常量 ： {@link #SHA1},{@link #MD5}
	 *            加解密算法 ： {@link #RC4},{@link #DES_EDE_CBC},{@link #DES_CBC}
	 * @throws CertAppKitException 
	 */
	public void setAlgorithm(long lAlgtype, String bstrAlgorithm)
			throws CertAppKitException {
		if (bstrAlgorithm.equals(SHA1) || bstrAlgorithm.equals(MD5)
				|| bstrAlgorithm.equals(RC4) || bstrAlgorithm.equals(DES_EDE_CBC)
				|| bstrAlgorithm.equals(DES_CBC)) {
				ReturnObject ro = new ReturnObject();
				setAlgorithmJNI(sessionHandle,lAlgtype, bstrAlgorithm,ro); 
				if (ro.errCode != 0) 
					throw getException(ro);
		} else {
			throw new CertAppKitException("-1000","不支持的算法");
		}
	}

	private native long createSessionJNI(String licenseFile, ReturnObject ro);
	/**
	 * 创建会话
	 * Session生命周期内，所有的签验操作的过程数据保存在内存中。
	 * 在Session级别可以设置一些算法，证书操作的方法的调用不需要反复的验证Licence文件。
	 * 
	 * @param licenseFile
	 *            Licence文件路径（包括License文件名，例如：E:\\CFCA503\\cfca.lic）
	 * @throws CertAppKitException 
	 */
	public void createSession(String licenseFile) throws CertAppKitException
	{	
		ReturnObject ro = new ReturnObject();
		long handle = createSessionJNI(licenseFile,ro);
		if(ro.errCode != 0)
			throw getException(ro);
		sessionHandle = handle;
	}

	private native void releaseSessionJNI(long sessionHandle, ReturnObject ro);
	/**
	 * 释放会话
	 * @throws CertAppKitException 
	 */
	public void releaseSession() throws CertAppKitException
	{
		ReturnObject ro = new ReturnObject();
		releaseSessionJNI(sessionHandle,ro);
		if(ro.errCode != 0)
			throw getException(ro);
	}

	private native void selectSignCertsJNI(long sessionHandle,String subject, boolean multiSelect, ReturnObject ro);
	/**
	 * 弹出界面选择签名证书
	 * 
	 * @param subject
	 *            证书主题 （空格不敏感，顺序敏感，大小写敏感）
	 *            例如：C=CN,O=CFCA TEST CA,OU=ywjb,OU=ywjb,CN=测试ca
	 * @param multiSelect
	 *             是否允许多证书选择
	 * @throws CertAppKitException 
	 */
	public void selectSignCerts(String subject, boolean multiSelect) throws CertAppKitException
	{
		if(subject == null)
			throw new CertAppKitException("-1002","证书主题不能为null");
		ReturnObject ro = new ReturnObject();
		selectSignCertsJNI(sessionHandle,subject, multiSelect,ro);
		if(ro.errCode != 0)
			throw getException(ro);
	}

	private native void selectEncCertsJNI(long sessionHandle,String subject, boolean selfOrOther, boolean multiSelect, ReturnObject ro);
	/**
	 * 弹出界面选择加解密证书
	 * 
	 * @param subject
	 *            证书主题 （空格不敏感，顺序敏感，大小写敏感）
	 *            例如：C=CN,O=CFCA TEST CA,OU=ywjb,OU=ywjb,CN=测试ca
	 * @param selfOrOther
	 *            证书类型（加密、验签证书） 
	 * @param multiSelect
	 *            是否允许多证书选择
	 * @throws CertAppKitException 
	 */
	public void selectEncCerts(String subject,boolean selfOrOther, boolean multiSelect) throws CertAppKitException
	{
		if(subject == null)
			throw new CertAppKitException("-1002","证书主题不能为null");
		ReturnObject ro = new ReturnObject();
		selectEncCertsJNI(sessionHandle,subject, selfOrOther, multiSelect,ro);
		if(ro.errCode != 0)
			throw getException(ro);
	}

	private native void addUseCertBySubjectJNI(long sessionHandle,boolean selfOrOther, String subject, ReturnObject ro);
	/**
	 * 通过主题向操作句柄中追加证书
	 * 
	 * @param selfOrOther
	 *            证书类型（签名、验签证书）
	 * @param subject
	 *            证书主题 （空格敏感，顺序敏感，大小写敏感）
	 *            例如：C=CN,O=CFCA TEST CA,OU=ywjb,OU=ywjb,CN=测试ca
	 * @throws CertAppKitException 
	 */
	public void addUseCertBySubject(boolean selfOrOther, String subject) throws CertAppKitException
	{
		if(subject == null)
			throw new CertAppKitException("-1002","证书主题不能为null");

		ReturnObject ro = new ReturnObject();
		addUseCertBySubjectJNI(sessionHandle,selfOrOther, subject,ro);
		if(ro.errCode != 0)
			throw getException(ro);
	}

	private native void addUseCertByFileJNI(long sessionHandle, boolean selfOrOther, String certPath, String certPWD, ReturnObject ro);
	/**
	 * 通过证书文件路径向操作句柄中追加证书
	 * 
	 * @param selfOrOther
	 *            证书类型（签名、验签证书）
	 * @param certPath
	 *            证书文件路径
	 * @param certPWD
	 *            证书文件的密码
	 * @throws CertAppKitException 
	 */
	public void addUseCertByFile(boolean selfOrOther, String certPath, String certPWD) throws CertAppKitException
	{
		ReturnObject ro = new ReturnObject();

		File file = new File(certPath);
		if (!file.exists())
			throw new CertAppKitException("-1003","证书文件不存在");
		
		addUseCertByFileJNI(sessionHandle,selfOrOther, certPath, certPWD,ro);
		if(ro.errCode != 0)
			throw getException(ro);
	}

	private native void addUseCertByContentJNI(long sessionHandle,boolean selfOrOther, String certContent, ReturnObject ro);
	/**
	 * 通过证书内容向操作句柄中追加证书
	 * 
	 * @param selfOrOther
	 *            证书类型（签名、验签证书）
	 * @param certContent
	 *            base64编码的证书内容
	 * @throws CertAppKitException 
	 */
	public void addUseCertByContent(boolean selfOrOther, String certContent) throws CertAppKitException
	{
		ReturnObject ro = new ReturnObject();
		addUseCertByContentJNI(sessionHandle,selfOrOther, certContent,ro);
		if(ro.errCode != 0)
			throw getException(ro);
	}

	private native void getAllCertByDNFilterJNI(long sessionHandle,String subjectFilter, ReturnObject ro);
	/**
	 * 
	 * 通过主题查询符合的证书
	 * 
	 * @param subjectFilter
	 *            证书主题 （空格敏感，顺序敏感，大小写敏感）
	 *            例如：C=CN,O=CFCA TEST CA,OU=ywjb,OU=ywjb,CN=测试ca
	 * @return 返回base64编码的证书集合，以“;”分割
	 * @throws CertAppKitException 
	 */
	public String getAllCertByDNFilter(String subjectFilter) throws CertAppKitException
	{
		ReturnObject ro = new ReturnObject();
		getAllCertByDNFilterJNI(sessionHandle,subjectFilter,ro);
		if(ro.errCode != 0)
			throw getException(ro);
		return ro.getReturnValue();
	}

	private native void clearUseCertsJNI(long sessionHandle,boolean selfOrOthe, ReturnObject ro);
	/**
	 * 
	 * 清除操作句柄中已追加的证书。
	 * @param selfOrOthe
	 *         签名证书或验签证书
	 * @throws CertAppKitException 
	 */
	public void clearUseCerts(boolean selfOrOthe) throws CertAppKitException
	{
		ReturnObject ro = new ReturnObject();
		clearUseCertsJNI(sessionHandle,selfOrOthe,ro);
		if(ro.errCode != 0)
			throw getException(ro);
	}

	private native void getUseCertsCountJNI(long sessionHandle,boolean selfOrOthe, ReturnObject ro);
	/**
	 * 
	 * 查询句柄中已追加证书的数量。
	 * 
	 * @param selfOrOthe
	 *         签名证书或验签证书
	 * @return  返回证书的数量
	 * @throws CertAppKitException 
	 */
	public long getUseCertsCount(boolean selfOrOthe)throws CertAppKitException
	{
		ReturnObject ro = new ReturnObject();
		getUseCertsCountJNI(sessionHandle,selfOrOthe,ro);
		if(ro.errCode != 0)
			throw getException(ro);
		return Long.valueOf(ro.getReturnValue());
	}

	private native void getCertContentJNI(long sessionHandle,boolean selfOrOthe, long certIndex, ReturnObject ro);
	/**
	 * 
	 * 查询句柄中证书的内容。
	 * 
	 * @param selfOrOthe
	 *            签名证书或验签证书
	 * @param certIndex
	 *            查询证书的索引
	 * @return base64编码的证书内容。
	 * @throws CertAppKitException 
	 */
	public String getCertContent(boolean selfOrOthe, long certIndex)throws CertAppKitException
	{
		ReturnObject ro = new ReturnObject();
		getCertContentJNI(sessionHandle,selfOrOthe, certIndex, ro);
		if(ro.errCode != 0)
			throw getException(ro);
		return ro.getReturnValue();
	}

	private native void delUseCertJNI(long sessionHandle,boolean selfOrOthe, long certIndex, ReturnObject ro);
	/**
	 * 
	 * 删除句柄中指定索引证书。
	 * 
	 * @param selfOrOthe
	 *           签名证书或验签证书
	 * @param certIndex
	 *           证书索引
	 * @throws CertAppKitException 
	 */
	public void delUseCert(boolean selfOrOthe, long certIndex)throws CertAppKitException
	{
		ReturnObject ro = new ReturnObject();
		delUseCertJNI(sessionHandle,selfOrOthe, certIndex,ro);
		if(ro.errCode != 0)
			throw getException(ro);
	}

	private native void certVerifyJNI(long sessionHandle,long verifyType, String crlParam, String certData, ReturnObject ro);
	/**
	 * 证书有效性校验
	 * 
	 * @param verifyType
	 *           验证类型
	 * @param crlParam
	 *           CRL文件保存路径 或者 OCSP检查地址，和证书验证类型对应。
	 *           
	 * @param certData
	 *           证书，Base64编码证书。
	 * @return 验证通过返回true，未通过时抛出异常。
	 * @throws CertAppKitException 
	 */
	public boolean certVerify(long verifyType, String crlParam, String certData) throws CertAppKitException
	{
		ReturnObject ro = new ReturnObject();
		certVerifyJNI(sessionHandle,verifyType,crlParam,certData,ro);
		if(ro.errCode != 0)
			throw getException(ro);
		return true;
	}

	private native void getCertCNJNI(long sessionHandle,String certContent, ReturnObject ro);
	/**
	 * 获取证书CN
	 * 
	 * @param certContent
	 *            证书 Base64 编码
	 * @return 返回证书CN
	 * @throws CertAppKitException 
	 */
	public String getCertCN(String certContent) throws CertAppKitException
	{
		ReturnObject ro = new ReturnObject();
		getCertCNJNI(sessionHandle,certContent, ro);
		if(ro.errCode != 0)
			throw getException(ro);
		return ro.getReturnValue();
	}

	private native void getCertDNJNI(long sessionHandle,String certContent, ReturnObject ro);
	/**
	 * 获取证书主题
	 * @param certContent
	 *            证书 Base64 编码
	 * @return 返回 证书主题
	 * @throws CertAppKitException 
	 */
	public String getCertDN(String certContent) throws CertAppKitException
	{
		ReturnObject ro = new ReturnObject();
		getCertDNJNI(sessionHandle,certContent, ro);
		if(ro.errCode != 0)
			throw getException(ro);
		return ro.getReturnValue();
	}

	private native void getCertIssuerJNI(long sessionHandle,String certContent, ReturnObject ro);
	/**
	 * 获取证书颁发者信息
	 * 
	 * @param certContent
	 *            证书 Base64 编码
	 * @return  返回 证书颁发者信息
	 * @throws CertAppKitException 
	 */
	public String getCertIssuer(String certContent) throws CertAppKitException
	{
		ReturnObject ro = new ReturnObject();
		getCertIssuerJNI(sessionHandle,certContent, ro);
		if(ro.errCode != 0)
			throw getException(ro);
		return ro.getReturnValue();
	}

	private native void getCertSNJNI(long sessionHandle,String certContent, ReturnObject ro);
	/**
	 * 获取证书序列号
	 * 
	 * @param certContent
	 *            证书 Base64 编码
	 * @return 返回 证书序列号
	 * @throws CertAppKitException 
	 */
	public String getCertSN(String certContent) throws CertAppKitException
	{
		ReturnObject ro = new ReturnObject();
		getCertSNJNI(sessionHandle,certContent, ro);
		if(ro.errCode != 0)
			throw getException(ro);
		return ro.getReturnValue();
	}

	private native void getCertValidDateFromJNI(long sessionHandle,String certContent, ReturnObject ro);
	/**
	 * 获取证书有效期起始日期
	 * 
	 * @param certContent
	 *            证书 Base64 编码
	 * @return Date 证书的有效期起始日期
	 * @throws CertAppKitException 
	 */
	public Date getCertValidDateFrom(String certContent) throws CertAppKitException {
		X509Certificate cert = null;
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(certContent));
			cert = (X509Certificate) cf.generateCertificate(bais);
		} catch (Exception ex) {
			throw new CertAppKitException("-1001", "初始化证书对象失败", ex);
		}
		return cert.getNotBefore();
	}

	private native void getCertValidDateEndJNI(long sessionHandle,String certContent, ReturnObject ro);
	/**
	 * 获取证书有效期截止日期
	 * 
	 * @param certContent
	 *            证书 Base64 编码
	 * @return 证书的有效期截止日期
	 * @throws CertAppKitException
	 */
	public Date getCertValidDateEnd(String certContent) throws CertAppKitException
	{
		X509Certificate cert = null;
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
         	ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(certContent));
         	cert = (X509Certificate)cf.generateCertificate(bais);
         }
         catch (Exception ex) {
         	throw new CertAppKitException("-1001","初始化证书对象失败",ex);
         }
		return cert.getNotAfter();
	}

	private native void hashMessageJNI(long sessionHandle,String srcData, ReturnObject ro);
	/**
	 * hash原文
	 * 
	 * @param srcData
	 *            base64编码的原文
	 * @param digestType
	 * 	 	  做hash运算的算法类型
	 * @return 返回base64编码的hash值
	 * @throws CertAppKitException
	 */
	public String hashMessage(String srcData,String digestType) throws CertAppKitException
	{
		ReturnObject ro = new ReturnObject();
		setAlgorithm(0,digestType);
		hashMessageJNI(sessionHandle,srcData,ro);
		if(ro.errCode != 0)
			throw getException(ro);
		return ro.getReturnValue();
	}

	private native void hashFileJNI(long sessionHandle,String filePath, ReturnObject ro);
	/**
	 * hash文件
	 * 
	 * @param filePath
	 *            文件路径
	 * @param digestType
	 * 	 	  做hash运算的算法类型
	 * @return 文件的hash值
	 * @throws CertAppKitException 
	 */
	public String hashFile(String filePath,String digestType) throws CertAppKitException
	{	
		ReturnObject ro = new ReturnObject();
		setAlgorithm(0,digestType);
		hashFileJNI(sessionHandle,filePath,ro);
		if(ro.errCode != 0)
			throw getException(ro);
		return ro.getReturnValue();
	}

	private native void signMessageJNI(long sessionHandle,String srcData, ReturnObject ro);
	/**
	 * 签名原文
	 * 
	 * @param srcData
	 *            base64编码的原文
	 * @param digestType
	 * 		 做hash运算的算法类型
	 * @return 签名结果
	 * @throws CertAppKitException 
	 */
	public String signMessage(String srcData,String digestType) throws CertAppKitException
	{
		ReturnObject ro = new ReturnObject();
		setAlgorithm(0,digestType);
		signMessageJNI(sessionHandle,srcData, ro);
		if(ro.errCode != 0)
			throw getException(ro);
		return ro.getReturnValue();
	}

	private native void signMessageDetachedJNI(long sessionHandle,String srcData, long formate, ReturnObject ro);
	/**
	 * 离线签名方法(CMS签名)
	 * 
	 * @param srcDate
	 * 		 	签名原文
	 * @param digestType
	 * 	 	 做hash运算的算法类型
	 * @param formate
	 *      签名格式（0x01:BASE64编码 0x02:DER编码）
	 * @return 数字签名的结果。
	 * @throws CertAppKitException 
	 */
	public String signMessageDetached(String srcDate,String digestType,long formate) throws CertAppKitException
	{	
		ReturnObject ro = new ReturnObject();
		setAlgorithm(0,digestType);
		signMessageDetachedJNI(sessionHandle,srcDate, formate,ro);
		if(ro.errCode != 0)
			throw getException(ro);
		return ro.getReturnValue();
	}

	private native void verifySignedMessageJNI(long sessionHandle,String signData, ReturnObject ro);
	/**
	 * 验签带上原文，验签后的原文可通过 {@link #getSignedContent()} 获取
	 * 
	 * @param signData
	 * 	            签名值
	 * @return 验签通过返回true
	 * @throws CertAppKitException
	 */
	public boolean verifySignedMessage(String signData) throws CertAppKitException
	{	
		ReturnObject ro = new ReturnObject();
		verifySignedMessageJNI(sessionHandle,signData,ro);
		if(ro.errCode != 0)
			throw getException(ro);
		signedContent = ro.getReturnValue();
		return true;
	}

	private native void verifySignedMessageDetachedJNI(long sessionHandle,String signData, String srcData, long formate, ReturnObject ro);
	/**
	 * 离线验签方法(CMS验签)
	 * 
	 * @param signData
	 * 			被验签的数据（数字签名结果）
	 * @param srcData
	 * 			被验签数据的原文
	 * @param formate
	 *     	被验签数据的原文格式编码方式（0x01:BASE64 0x02:DER）
	 * @return 验签通过返回true
	 * @throws CertAppKitException 
	 */
	public boolean verifySignedMessageDetached(String signData,String srcData, long formate) throws CertAppKitException
	{	
		ReturnObject ro = new ReturnObject();
		verifySignedMessageDetachedJNI(sessionHandle,signData,srcData, formate,ro);
		if(ro.errCode != 0)
			throw getException(ro);
		return true;
	}

	private native void signFileJNI(long sessionHandle,String srcFilePath, String signFilePath, ReturnObject ro);
	private native void signFileDetachedJNI(long sessionHandle,String srcFilePath, String signFilePath, ReturnObject ro);
	/**
	 * 离线文件签名方法(CMS签名)
	 * 
	 * @param encapsulated 是否attach签名
	 * @param srcFilePath
	 * 		  源文件
	 * @param signFilePath
	 * 		  签名后文件
	 * @param digestType
	 * 	 	做hash运算的算法类型
	 * @throws CertAppKitException 
	 */
	public void signFile(boolean encapsulated, String srcFilePath,String signFilePath,String digestType) throws CertAppKitException
	{	
		ReturnObject ro = new ReturnObject();
		setAlgorithm(0,digestType);
		if(encapsulated)
		{
			signFileJNI(sessionHandle,srcFilePath, signFilePath, ro);
			if(ro.errCode != 0)
				throw getException(ro);
		}
		else
		{
			signFileDetachedJNI(sessionHandle,srcFilePath, signFilePath, ro);
			if(ro.errCode != 0)
				throw getException(ro);
		}
	}

	private native void signFileDetachedOutMsgJNI(long sessionHandle,String srcFilePath, ReturnObject ro);
	/**
	 * 离线文件签名方法输出原文(CMS签名) 
	 * 
	 * @param srcFilePath
	 * 		  源文件
	 * @param digestType
	 * 	 		做hash运算的算法类型
	 * @return 签名结果（BASE64）
	 * @throws CertAppKitException 
	 */
	public String signFileDetachedOutMsg(String srcFilePath,String digestType) throws CertAppKitException
	{	
		ReturnObject ro = new ReturnObject();
		setAlgorithm(0,digestType);
		signFileDetachedOutMsgJNI(sessionHandle,srcFilePath, ro);
		if(ro.errCode != 0)
			throw getException(ro);
		return ro.getReturnValue();
	}

	private native void verifySignedFileDetachedOutMsgJNI(long sessionHandle,String signData, String srcFilePath, ReturnObject ro);
	/**
	 * 离线文件验签（detached）
	 * 
	 * @param signData
	 * 		  签名结果(BASE64)
	 * @param srcFilePath
	 * 		　待验证的文件（file）
	 * @return 验签通过返回true
	 * @throws CertAppKitException 
	 */
	public boolean verifySignedFileDetachedOutMsg(String signData,String srcFilePath) throws CertAppKitException
	{	
		ReturnObject ro = new ReturnObject();
		verifySignedFileDetachedOutMsgJNI(sessionHandle,signData,srcFilePath, ro);
		if(ro.errCode != 0)
			throw getException(ro);
		return true;
	}

	private native void verifySignedFileJNI(long sessionHandle,String signFilePath, String srcFilePath, ReturnObject ro);
	/**
	 * 离线文件验签（attached）
	 * 
	 * @param signFilePath
	 * 		　验签文件（file）
	 * @param srcFilePath
	 * 		  验证生成的文件
	 * @return 验签通过返回true
	 * @throws CertAppKitException 
	 */
	public boolean verifySignedFile(String signFilePath, String srcFilePath) throws CertAppKitException
	{	
		ReturnObject ro = new ReturnObject();
		verifySignedFileJNI(sessionHandle,signFilePath, srcFilePath, ro);
		if(ro.errCode != 0)
			throw getException(ro);
		return true;
	}

	private native void verifySignedFileDetachedJNI(long sessionHandle,String signFilePath, String srcFilePath, ReturnObject ro);
	/**
	 * 离线文件验签（detached）
	 * 
	 * @param signFilePath
	 * 		　验签文件（file）
	 * @param srcFilePath
	 * 		  验证生成的文件
	 * @return 验签通过返回true
	 * @throws CertAppKitException 
	 */
	public boolean verifySignedFileDetached(String signFilePath, String srcFilePath) throws CertAppKitException
	{	
		ReturnObject ro = new ReturnObject();
		verifySignedFileDetachedJNI(sessionHandle,signFilePath, srcFilePath,ro );
		if(ro.errCode != 0)
			throw getException(ro);
		return true;
	}

	private native void getSignerCertsCountJNI(long sessionHandle, ReturnObject ro);
	/**
	 * 获取本签名值签名人证书的数量
	 * @return 签名人证书的数量
	 * @throws CertAppKitException
	 */
	public long getSignerCertsCount() throws CertAppKitException
	{
		ReturnObject ro = new ReturnObject();
		getSignerCertsCountJNI(sessionHandle,ro);
		if(ro.errCode != 0)
			throw getException(ro);
		return Long.valueOf(ro.getReturnValue());
	}

	private native void getSignerCertJNI(long sessionHandle, long index, ReturnObject ro);
	/**
	 * 获取本签名值内的签名人证书
	 * @param index
	 * 			证书索引
	 * @return 签名人证书
	 * @throws CertAppKitException 
	 */
	public String getSignerCert(long index) throws CertAppKitException
	{
		ReturnObject ro = new ReturnObject();
		getSignerCertJNI(sessionHandle,index,ro);
		if(ro.errCode != 0)
			throw getException(ro);
		return ro.getReturnValue();
	}

	private native void generateKeyJNI(long sessionHandle, ReturnObject ro);
	/**
	 * 随机产生密钥
	 * @param keyType
	 * 			密钥加密算法，例如DES
	 * @return  Base64编码的密钥
	 * @throws CertAppKitException
	 */
	public String generateKey(String keyType) throws CertAppKitException
	{
		ReturnObject ro = new ReturnObject();
		setAlgorithm(1,keyType);
		generateKeyJNI(sessionHandle,ro);
		if(ro.errCode != 0)
			throw getException(ro);
		return ro.getReturnValue();
	}

	private native void generateKeyFileJNI(long sessionHandle, String keyFile, ReturnObject ro);
	/**
	 * 随机产生密钥文件
	 * @param keyType
	 * 			密钥加密算法，例如DES
	 * @param keyFile
	 * 			保存密钥文件路径
	 * @return true 成功
	 * @throws CertAppKitException
	 */
	public boolean generateKeyFile(String keyType,String keyFile) throws CertAppKitException
	{
		ReturnObject ro = new ReturnObject();
		setAlgorithm(1,keyType);
		generateKeyFileJNI(sessionHandle,keyFile,ro);
		if(ro.errCode != 0)
			throw getException(ro);
		return true;
	}

	private native void encryptMessageJNI(long sessionHandle, String sourceData, String key, long encMode, ReturnObject ro);
	/**
	 * 加密数据
	 * @param sourceData
	 * 			源数据
	 * @param key
	 * 			密钥或密钥文件路径
	 * @param encType
	 * 			加密算法  例如：DES_EDE,DES  常量 {@link #DES_EDE_CBC},{@link #DES_CBC}
	 * @param encMode
	 * 			0表示key为密钥  1表示key为密钥文件路径
	 * @return String base64编码的加密数据
	 * @throws CertAppKitException
	 */
	public String encryptMessage(String sourceData, String key, String encType, long encMode) throws CertAppKitException
	{
		ReturnObject ro = new ReturnObject();
		setAlgorithm(1,encType); 
		encryptMessageJNI(sessionHandle,sourceData,key,encMode,ro);
		if(ro.errCode != 0)
			throw getException(ro);
		return ro.getReturnValue();
	}

	private native void encryptFileJNI(long sessionHandle, String srcFile, String encFile, String key, long encMode, ReturnObject ro);
	/**
	 * 加密文件
	 * @param srcFile
	 * 			源文件
	 * @param encFile
	 *          加密后文件
	 * @param key
	 * 			密钥或密钥文件路径
	 * @param encType
	 * 			加密算法  例如：DES_EDE,DES 常量   {@link #DES_EDE_CBC},{@link #DES_CBC}
	 * @param encMode
	 * 			0表示key为密钥  1表示key为密钥文件路径
	 * @return true 成功
	 * @throws CertAppKitException
	 */
	public boolean encryptFile(String srcFile,String encFile, String key, String encType, long encMode) throws CertAppKitException
	{
		ReturnObject ro = new ReturnObject();
		setAlgorithm(1,encType);
		encryptFileJNI(sessionHandle,srcFile,encFile,key,encMode,ro);
		if(ro.errCode != 0)
			throw getException(ro);
		return true;
	}

	private native void decryptFileJNI(long sessionHandle, String encFile, String srcFile, String key, long encMode, ReturnObject ro);
	/**
	 * 解密文件
	 * @param encFile
	 * 			加密后文件
	 * @param srcFile
	 *          解密文件
	 * @param key
	 * 			密钥或密钥文件路径
	 * @param encType
	 * 			解密算法  例如：DES_EDE,DES 常量{@link #DES_EDE_CBC},{@link #DES_CBC}
	 * @param encMode
	 * 			0表示key为密钥  1表示key为密钥文件路径
	 * @return true 成功
	 * @throws CertAppKitException
	 */
	public boolean decryptFile(String encFile, String srcFile, String key, String encType, long encMode) throws CertAppKitException
	{
		ReturnObject ro = new ReturnObject();
		setAlgorithm(1,encType);
		decryptFileJNI(sessionHandle,encFile,srcFile,key,encMode,ro);
		if(ro.errCode != 0)
			throw getException(ro);
		return true;
	}

	private native void decryptMessageJNI(long sessionHandle, String encData, String key, long encMode, ReturnObject ro);
	/**
	 * 解密数据
	 * @param encData
	 * 			加密后数据
	 * @param key
	 * 			密钥或密钥文件路径
	 * @param encType
	 * 			解密算法  例如：DES_EDE,DES 常量 {@link #DES_EDE_CBC},{@link #DES_CBC}
	 * @param encMode
	 * 			0表示key为密钥  1表示key为密钥文件路径
	 * @return String base64编码的解密数据
	 * @throws CertAppKitException
	 */
	public String decryptMessage(String encData, String key, String encType, long encMode) throws CertAppKitException
	{
		ReturnObject ro = new ReturnObject();
		setAlgorithm(1,encType); 
		decryptMessageJNI(sessionHandle,encData,key,encMode,ro);
		if(ro.errCode != 0)
			throw getException(ro);
		return ro.getReturnValue();
	}

	private native void envelopeMessageJNI(long sessionHandle, String content, ReturnObject ro);
	/**
	 * 制作数字信封
	 * @param content
	 * 			明文信息（不能为null）
	 * @param contentEncryptionAlgOID
	 * 			加密算法
	 * @return 数字信封（Base64编码）
	 * @throws CertAppKitException
	 */
	public String envelopeMessage(String content, String contentEncryptionAlgOID) throws CertAppKitException
	{
		ReturnObject ro = new ReturnObject();
		setAlgorithm(1,contentEncryptionAlgOID);
		envelopeMessageJNI(sessionHandle,content,ro);
		if(ro.errCode != 0)
			throw getException(ro);
		return ro.getReturnValue();
	}

	private native void openEnvelopedMessageJNI(long sessionHandle, String envelopData, ReturnObject ro);
	/**
	 * 开启数字信封
	 * @param envelopData
	 * 			数字信封（不能为null）
	 *@return 开启数字信封内容
	 * @throws CertAppKitException 
	 */
	public String openEnvelopedMessage(String envelopData) throws CertAppKitException
	{
		ReturnObject ro = new ReturnObject();
		openEnvelopedMessageJNI(sessionHandle,envelopData,ro);
		if(ro.errCode != 0)
			throw getException(ro);
		return ro.getReturnValue();
	}

	private native void envelopeFileJNI(long sessionHandle, String srcFilePath, String envFilePath, ReturnObject ro);
	/**
	 * 制作数字信封文件
	 * @param srcFilePath
	 * 		明文文件路径
	 * @param envFilePath
	 *        保存数字信封的文件路径
	 * @param contentEncryptionAlgOID
	 * 		加密算法
	 * @throws CertAppKitException
	 */
	public void envelopeFile(String srcFilePath, String envFilePath ,String contentEncryptionAlgOID) throws CertAppKitException
	{
		ReturnObject ro = new ReturnObject();
		setAlgorithm(1,contentEncryptionAlgOID);
		envelopeFileJNI(sessionHandle,srcFilePath,envFilePath,ro);
		if(ro.errCode != 0)
			throw getException(ro);
	}

	private native void openEnvelopedFileJNI(long sessionHandle, String envFilePath, String srcFilePath, ReturnObject ro);
	/**
	 * 开启数字信封文件
	 * @param envFilePath
	 * 			数字信封文件路径
	 * @param srcFilePath
	 *          解密后明文文件路径
	 * @throws CertAppKitException
	 */
	public void openEnvelopedFile(String envFilePath,String srcFilePath) throws CertAppKitException
	{
		ReturnObject ro = new ReturnObject();
		openEnvelopedFileJNI(sessionHandle,envFilePath,srcFilePath,ro);
		if(ro.errCode != 0)
			throw getException(ro);
	}

	private native void changePfxPwdJNI(long sessionHandle, String pfxFile, String pwd, String newPfxFile, String newPwd, ReturnObject ro);
	/**
	 * 修改pfx证书密码
	 * @param pfxFile
	 * 			pfx证书路径
	 * @param pwd
	 * 			pfxFile当前密码
	 * @param newPfxFile
	 * 			新证书路径
	 * @param newPwd
	 * 			设置新密码
	 * @return true 成功
	 * @throws CertAppKitException
	 */
	public boolean changePfxPwd(String pfxFile, String pwd, String newPfxFile, String newPwd) throws CertAppKitException
	{
		ReturnObject ro = new ReturnObject();
		changePfxPwdJNI(sessionHandle,pfxFile,pwd,newPfxFile,newPwd,ro);
		if(ro.errCode != 0)
			throw getException(ro);
		return true;
	}

	private native void openEnvelopeFileWithPFXJNI(long sessionHandle, String pfxFile, String pfxPWD, String envelopeFile, String srcFile, ReturnObject ro);
	/**
	 * 开启数字信封文件（PFX密码保护）
	 * @param pfxFile pfx证书文件
	 * @param pfxPWD  证书密码
	 * @param envelopeFile 数字信封文件
	 * @param srcFile  解密后明文文件
	 * @return true 成功
	 * @throws CertAppKitException 
	 */
	public boolean openEnvelopeFileWithPFX(String pfxFile, String pfxPWD, String envelopeFile, String srcFile) throws CertAppKitException
	{
		ReturnObject ro = new ReturnObject();
		openEnvelopeFileWithPFXJNI(sessionHandle,pfxFile,pfxPWD,envelopeFile,srcFile,ro);
		if(ro.errCode != 0)
			throw getException(ro);
		return true;
	}

	private native void openEnvelopeMsgWithPFXJNI(long sessionHandle, String pfxFile, String pfxPWD, String envelopeData, ReturnObject ro);
	/**
	 * 开启数字信封
	 * @param pfxFile pfx证书文件
	 * @param pfxPWD  证书密码
	 * @param envelopeData  加密数字信封
	 * @return 解密后的明文
	 * @throws CertAppKitException
	 */
	public String openEnvelopeMsgWithPFX(String pfxFile, String pfxPWD, String envelopeData) throws CertAppKitException
	{
		ReturnObject ro = new ReturnObject();
		openEnvelopeMsgWithPFXJNI(sessionHandle,pfxFile,pfxPWD,envelopeData,ro);
		if(ro.errCode != 0)
			throw getException(ro);
		return ro.getReturnValue();
	}

	private native void setCMSFlagJNI(long sessionHandle, long flag, ReturnObject ro);
	/**
	 * 设置签名时生成的CMS格式
	 * @param flag
	 * 			CMS格式标志
	 * @return true 成功
	 * @throws CertAppKitException
	 */
	public boolean setCMSFlag(long flag) throws CertAppKitException
	{
		ReturnObject ro = new ReturnObject();
		setCMSFlagJNI(sessionHandle,flag,ro);
		if(ro.errCode != 0)
			throw getException(ro);
		return true;
	}
}
