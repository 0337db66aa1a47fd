/*
 * Runs an interactive console menu that tries a certificate toolkit one feature at a time:
 * certificate parsing and checking, PKCS7 enveloping, PKCS1 and PKCS7 signing and verifying,
 * symmetric encryption, hashing and PFX password changes. main loops on printMessage, which prints
 * the menu and returns the trimmed choice, and passes each choice to one instance method. Every
 * test method builds its own CertAppKit and opens a session with the license file name. It then
 * loads certificates into the toolkit's lists, runs the operation, prints the result and releases
 * the session. All prompts read from the one shared reader, so scripted input must answer the
 * prompts in the exact order each method asks them.
 */
package com.lorvatix.certappkit;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Holds no instance fields; the instance only gives main something to call the test methods on,
 * while all input comes from the static reader.
 */
public class Test
{
    //一个读取器读取所有输入，输入重定向时不丢行
    private static final BufferedReader reader = new BufferedReader( new InputStreamReader( System.in ) );

    /**
     * Prints the menu and returns the next input line with surrounding whitespace removed. When
     * input ends, readLine returns null and the trim call throws NullPointerException. The empty
     * catch swallows it and null is returned, which ends the loop in main. An empty line returns
     * an empty string, which matches no option, so the menu is simply shown again.
     */
    public static String printMessage() {
        System.out.println("*****************************************");
        System.out.println("          CFCA工具包2.0功能测试程序       ");
        System.out.println("*****************************************");
        System.out.println("	1:	选择证书，解析证书测试");
        System.out.println("	2:	证书验证测试");
        System.out.println("	3:	PKCS7 消息加密，解密测试");
        System.out.println("	4:	PKCS7 文件加密测试");
        System.out.println("	5:	PKCS7 文件解密测试");
        System.out.println("	6:	PKCS1 消息签名，验签测试");
        System.out.println("	7:	PKCS7 消息签名，验签测试");
        System.out.println("	8:	PKCS7 分离式消息签名，验签测试");
        System.out.println("	9:	PKCS7 多人消息签名，验签测试");
        System.out.println("	10:	PKCS7 多人分离式消息签名，验签测试");
        System.out.println("	11:	PKCS7 文件签名测试");
        System.out.println("	12:	PKCS7 分离式文件签名测试");
        System.out.println("	13:	PKCS7 多人文件签名测试");
        System.out.println("	14:	PKCS7 多人分离式文件签名测试");
        System.out.println("	15:	PKCS7 验证文件签名测试");
        System.out.println("	16:	PKCS7 验证分离式文件签名测试");
        System.out.println("	17:	PKCS7 分离式文件签名(签名结果为字符串)测试");
        System.out.println("	18:	消息对称加密，解密测试");
        System.out.println("	19:	文件对称加密，解密测试");
        System.out.println("	20:	对消息文摘测试");
        System.out.println("	21:	对文件文摘测试");
        System.out.println("	22:	修改PFX文件口令测试");
        System.out.println("	23:	通过PFX文件解密PKCS7加密消息测试");
        System.out.println("	24:	通过PFX文件解密PKCS7加密文件测试");
        System.out.println("	25:	退出测试");

        System.out.println( "*****************************************" );
        System.out.println("请输入选项:" );
        // Starts as null so that any failure while reading leaves null as the result.
        String choose = null;
        try {
            choose = reader.readLine().trim();
        }
        catch( Exception e ) {
        }
        return choose;
    }

    //证书选择，解析
    public void certTest() {
        // Picks one certificate, then several, and prints subject, DN, issuer, serial number and
        // validity bounds for each. It then checks that deleting one entry and clearing the true
        // list change its count as expected. getCertContent(true, i) is called right after
        // selectSignCerts, so the code relies on the selection having filled that list in this
        // session.
        try {
            //实例化CertAppKit对象
            CertAppKit certAppKit = new CertAppKit();
            // Opened first in every test, before any other toolkit call; the same license file
            // name is passed each time.
            certAppKit.createSession("CFCALicense.dll");

            //清空个人证书,企业证书
            certAppKit.clearUseCerts(true);
            // Both lists start empty, so index 0 below refers to the certificate picked in this
            // run and not to one left over in the list.
            certAppKit.clearUseCerts(false);

            //选择个人证书
            System.out.println("选择一张个人证书");
            // The second argument false goes with the single-certificate prompt above, and true
            // with the multiple-pick prompt further down.
            certAppKit.selectSignCerts("CFCA",false);
            String certContent = certAppKit.getCertContent(true,0);

            System.out.println("CN=" + certAppKit.getCertCN(certContent));
            System.out.println("DN=" + certAppKit.getCertDN(certContent));
            System.out.println("ISSUER=" + certAppKit.getCertIssuer(certContent));
            System.out.println("SN=" + certAppKit.getCertSN(certContent));
            // The validity bounds come back as Date objects and are formatted with a 24-hour
            // pattern in the JVM's default time zone.
            Date notBefore = certAppKit.getCertValidDateFrom(certContent);

            SimpleDateFormat disDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String strNotBefore = disDateFormat.format(notBefore);

            System.out.println("NOT BEFORE=" + strNotBefore);
            Date notAfter = certAppKit.getCertValidDateEnd(certContent);
            String strNotAfter = disDateFormat.format(notAfter);
            System.out.println("NOT AFTER=" + strNotAfter);
            System.out.println("");

            System.out.println("选择多张个人证书");
            certAppKit.selectSignCerts("CFCA",true);
            // Assumes the multiple pick left at least two entries; index 1 is read without
            // checking the count first.
            String certContent1 = certAppKit.getCertContent(true, 0),certContent2 = certAppKit.getCertContent(true, 1);

            System.out.println("CN1=" + certAppKit.getCertCN(certContent1));
            System.out.println("DN1=" + certAppKit.getCertDN(certContent1));
            System.out.println("ISSUER1=" + certAppKit.getCertIssuer(certContent1));
            System.out.println("SN1=" + certAppKit.getCertSN(certContent1));
            notBefore = certAppKit.getCertValidDateFrom(certContent1);

            disDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            strNotBefore = disDateFormat.format(notBefore);

            System.out.println("NOT BEFORE1=" + strNotBefore);
            notAfter = certAppKit.getCertValidDateEnd(certContent1);
            strNotAfter = disDateFormat.format(notAfter);
            System.out.println("NOT AFTER1=" + strNotAfter);

            System.out.println("CN2=" + certAppKit.getCertCN(certContent2));
            System.out.println("DN2=" + certAppKit.getCertDN(certContent2));
            System.out.println("ISSUER2=" + certAppKit.getCertIssuer(certContent2));
            System.out.println("SN2=" + certAppKit.getCertSN(certContent2));
            notBefore = certAppKit.getCertValidDateFrom(certContent2);

            disDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            strNotBefore = disDateFormat.format(notBefore);

            System.out.println("NOT BEFORE2=" + strNotBefore);
            notAfter = certAppKit.getCertValidDateEnd(certContent2);
            strNotAfter = disDateFormat.format(notAfter);
            System.out.println("NOT AFTER2=" + strNotAfter);

            // Delete check: with two certificates selected, certCount is 2. Removing index 0
            // should leave 1, and 1 + 1 == 2 reports success; any other change in count reports
            // failure.
            long certCount = certAppKit.getUseCertsCount(true);
            certAppKit.delUseCert(true,0);
            long certCount2 = certAppKit.getUseCertsCount(true);
            if(certCount2 + 1 == certCount){
                System.out.println("删除个人证书成功");
            }else{
                System.out.println("删除个人证书失败");
            }

            certAppKit.clearUseCerts(true);
            // Only a count of exactly zero after clearing counts as success.
            if(certAppKit.getUseCertsCount(true) == 0){
                System.out.println("清空个人证书成功");
            }else{
                System.out.println("清空个人证书失败");
            }

            // Reached only when no step above threw.
            certAppKit.releaseSession();
        }catch (CertAppKitException ex) {
            System.out.println(ex.toString());
        }catch (Exception ex){
            System.out.println(ex.toString());
        }
    }
    //证书验证测试
    public void verifyCertTest() {
        // Selects one certificate and checks it with certVerify. The printed text labels this run
        // as not checking a CRL, which goes with the 0 and the empty string passed here.
        try {
            //实例化CertAppKit对象
            CertAppKit certAppKit = new CertAppKit();
            certAppKit.createSession("CFCALicense.dll");

            //清空个人证书,企业证书
            certAppKit.clearUseCerts(true);
            certAppKit.clearUseCerts(false);

            //选择证书
            certAppKit.selectSignCerts(" ",false);
            // Takes the first entry of the true list, filled by the selection just made.
            String certData = certAppKit.getCertContent(true,0);
            boolean verify = certAppKit.certVerify(0,"",certData);
            if(verify){
                System.out.println("验证证书成功(不验证CRL)");
            }else {
                System.out.println("验证证书失败(不验证CRL)");
            }
            certAppKit.releaseSession();
        }catch (CertAppKitException ex) {
            System.out.println(ex.toString());
        }catch (Exception ex){
            System.out.println(ex.toString());
        }
    }
    //PKCS7 消息加密，解密测试
    public void envelopMsgTest() {
        // Builds a PKCS7 envelope for typed text addressed to one or more .cer files, then opens
        // it with openEnvelopedMessage on the same instance and compares bytes with the input.
        try {
            CertAppKit certAppKit = new CertAppKit();
            certAppKit.createSession("CFCALicense.dll");

            //清空个人证书,企业证书
            certAppKit.clearUseCerts(true);
            certAppKit.clearUseCerts(false);

            System.out.println("输入原文:");
            String content = reader.readLine().trim();

            System.out.println("输入加密证书(.cer,多张证书用';'分隔):");
            String certPath = reader.readLine().trim();
            // Splitting "a.cer;b.cer" gives two paths. String.split drops trailing empty strings,
            // so a final ';' adds nothing, but spaces around a path are kept and ";;" in the
            // middle passes an empty path.
            String[] certPaths = certPath.split(";");
            for(int i = 0; i < certPaths.length; i++){
                // Loaded with false and a single-space password argument, the form every .cer path
                // in this program uses.
                certAppKit.addUseCertByFile(false,certPaths[i]," ");
            }

            System.out.println("是否使用keyID标识证书(y－使用, n－不使用):");
            String cmsFlag = reader.readLine().trim();
            // Only y or Y selects 1; any other answer, including an empty line, selects 0.
            if(cmsFlag.toLowerCase().equals("y")){
                certAppKit.setCMSFlag(1);
            }else {
                certAppKit.setCMSFlag(0);
            }

            // Enveloped with DES_CBC; the file test and the PFX message test pass RC4 instead.
            String b64EnvMsg = certAppKit.envelopeMessage(content,CertAppKit.DES_CBC);
            System.out.println("产生消息数字信封成功，数字信封为：" + b64EnvMsg);

            String src = certAppKit.openEnvelopedMessage(b64EnvMsg);
            // Compares the encodings of both strings in the platform default charset; any
            // difference prints the failure line.
            if (Arrays.equals(content.getBytes(), src.getBytes()))
            {
                System.out.println("解析消息数字信封成功，原文为：" + src);
            }
            else
            {
                System.out.println("解析消息数字信封失败");
            }
            certAppKit.releaseSession();
        }catch (CertAppKitException ex) {
            System.out.println(ex.toString());
        }catch (Exception ex){
            System.out.println(ex.toString());
        }
    }
    //PKCS7 文件加密测试
    public void envelopFileTest() {

        // Envelopes a file for the typed .cer recipients and writes the result beside the source
        // with ".p7e" appended, so report.txt becomes report.txt.p7e. Nothing is decrypted here;
        // option 5 reads such a file back.
        try {
            CertAppKit certAppKit = new CertAppKit();
            certAppKit.createSession("CFCALicense.dll");

            //清空个人证书,企业证书
            certAppKit.clearUseCerts(true);
            certAppKit.clearUseCerts(false);

            System.out.println("输入原文文件路径:" );
            String srcFilePath = reader.readLine().trim();

            System.out.println("输入加密证书路径(.cer,多张证书用';'分隔):" );
            String certPath = reader.readLine().trim();
            String[] certPaths = certPath.split(";");
            for(int i = 0; i < certPaths.length; i++){
                certAppKit.addUseCertByFile(false,certPaths[i]," ");
            }

            System.out.println("是否使用keyID标识证书(y－使用, n－不使用):" );
            String cmsFlag = reader.readLine().trim();
            if(cmsFlag.toLowerCase().equals("y")){
                certAppKit.setCMSFlag(1);
            }else {
                certAppKit.setCMSFlag(0);
            }

            // The output path is derived, not asked for, so running twice on the same source
            // targets the same .p7e path.
            certAppKit.envelopeFile(srcFilePath,srcFilePath + ".p7e",CertAppKit.RC4);
            System.out.println("产生加密文件成功,路径为:" + srcFilePath + ".p7e");
            certAppKit.releaseSession();
        }catch (CertAppKitException ex) {
            System.out.println(ex.toString());
        }catch (Exception ex){
            System.out.println(ex.toString());
        }
    }
    //PKCS7 文件解密测试
    public void openEnvelopFileTest() {
        // Opens an enveloped file and writes the plain content next to it, with ".dec" in place of
        // the last extension.
        try {
            CertAppKit certAppKit = new CertAppKit();
            certAppKit.createSession("CFCALicense.dll");

            //清空个人证书,企业证书
            certAppKit.clearUseCerts(true);
            certAppKit.clearUseCerts(false);

            System.out.println("输入加密文件路径:" );
            String envFilePath = reader.readLine().trim();

            // Strips everything from the last dot: "report.txt.p7e" gives "report.txt" and the
            // output "report.txt.dec". A path with no dot, such as "data", keeps its full name and
            // yields "data.dec". The search covers the whole path, so a dot in a directory name
            // counts when the file name has none.
            int index = envFilePath.lastIndexOf(".");
            String srcPath = index < 0 ? envFilePath : envFilePath.substring(0,index);
            certAppKit.openEnvelopedFile(envFilePath,srcPath + ".dec");
            System.out.println("解密文件成功,路径为:" + srcPath + ".dec");
            certAppKit.releaseSession();
        }catch (CertAppKitException ex) {
            System.out.println(ex.toString());
        }catch (Exception ex){
            System.out.println(ex.toString());
        }
    }
    //hash 消息文摘测试
    public void hashMsgTest() {
        // Hashes typed text with SHA1 and prints the toolkit's string result. No certificate list
        // is touched, so nothing is cleared first.
        try {
            CertAppKit certAppKit = new CertAppKit();
            certAppKit.createSession("CFCALicense.dll");

            System.out.println("输入原文:" );
            String srcMsg = reader.readLine().trim();

            String hashMsg = certAppKit.hashMessage(srcMsg,CertAppKit.SHA1);
            System.out.println("文摘成功,结果为:" + hashMsg);
            certAppKit.releaseSession();
        }catch (CertAppKitException ex) {
            System.out.println(ex.toString());
        }catch (Exception ex){
            System.out.println(ex.toString());
        }

    }
    //hash 文件文摘测试
    public void hashFileTest() {
        // Same as the message digest, but the toolkit is given the typed path and reads the file
        // itself.
        try {
            CertAppKit certAppKit = new CertAppKit();
            certAppKit.createSession("CFCALicense.dll");

            System.out.println("输入原文文件路径:" );
            String filePath = reader.readLine().trim();

            String hashMsg = certAppKit.hashFile(filePath,CertAppKit.SHA1);
            System.out.println("文摘成功,结果为:" + hashMsg);
            certAppKit.releaseSession();
        }catch (CertAppKitException ex) {
            System.out.println(ex.toString());
        }catch (Exception ex){
            System.out.println(ex.toString());
        }
    }
    //PKCS1 消息签名测试
    public void p1SignMsgTest(){
        // Signs text with a key loaded from a .pfx file and verifies it against a separately
        // loaded .cer, both in mode 0, which this program uses for the PKCS1 option; the PKCS7
        // detached tests pass 1. The .pfx goes into the true list and the .cer into the false
        // list, and verification runs only after the second load.
        try {
            CertAppKit certAppKit = new CertAppKit();
            certAppKit.createSession("CFCALicense.dll");

            //清空个人证书,企业证书
            certAppKit.clearUseCerts(true);
            certAppKit.clearUseCerts(false);

            System.out.println("输入原文:" );
            String src = reader.readLine().trim();

            System.out.println("输入签名证书路径(.pfx):" );
            String certPath = reader.readLine().trim();

            System.out.println("输入签名证书口令:" );
            String pwd = reader.readLine().trim();

            // The password typed above is passed with the .pfx path; the first argument true
            // matches the signing role of this file.
            certAppKit.addUseCertByFile(true,certPath,pwd);
            String signMsg = certAppKit.signMessageDetached(src,CertAppKit.SHA1,0);
            System.out.println("签名成功,签名结果为:" + signMsg);

            System.out.println("输入验签证书路径(.cer):" );
            String pubCertPath = reader.readLine().trim();
            certAppKit.addUseCertByFile(false,pubCertPath," ");

            // The original text is passed again because this result is verified apart from its
            // content.
            boolean verify = certAppKit.verifySignedMessageDetached(signMsg,src,0);
            if(verify){
                System.out.println("验证签名成功");
            }else {
                System.out.println("验证签名失败");
            }
            certAppKit.releaseSession();

        }catch (CertAppKitException ex) {
            System.out.println(ex.toString());
        }catch (Exception ex){
            System.out.println(ex.toString());
        }
    }
    //PKCS7 消息签名测试
    public void p7SignMsgTest(){
        // Signs typed text with one chosen certificate into an attached PKCS7 message and verifies
        // it. On success it prints the content and signer recovered from the signature.
        try {
            CertAppKit certAppKit = new CertAppKit();
            certAppKit.createSession("CFCALicense.dll");

            //清空个人证书,企业证书
            certAppKit.clearUseCerts(true);
            certAppKit.clearUseCerts(false);

            System.out.println("输入原文:" );
            String src = reader.readLine().trim();

            System.out.println("选择签名证书:" );
            certAppKit.selectSignCerts(" ",false);

            String signMsg = certAppKit.signMessage(src,CertAppKit.SHA1);
            System.out.println("签名成功,签名结果:" + signMsg);

            // getSignedContent and getSignerCert take no message argument, so they are called only
            // after this verify call, on the same instance.
            boolean verify = certAppKit.verifySignedMessage(signMsg);
            if(verify){
                System.out.println("验证签名成功");
                // The recovered content replaces src and is printed, not compared with the typed
                // text.
                src = certAppKit.getSignedContent();
                System.out.println("原文为:" + src);
                System.out.println("证书DN:" + certAppKit.getCertDN(certAppKit.getSignerCert(0)));
            }else {
                System.out.println("验证签名失败");
            }
            certAppKit.releaseSession();
        }catch (CertAppKitException ex) {
            System.out.println(ex.toString());
        }catch (Exception ex){
            System.out.println(ex.toString());
        }
    }
    //PKCS7多证书消息签名测试
    public void p7ReSignMsgTest(){
        // Like the single-signer test but with several certificates picked. One signMessage call
        // yields a message with several signers, and each signer's DN is printed after
        // verification.
        try {
            CertAppKit certAppKit = new CertAppKit();
            certAppKit.createSession("CFCALicense.dll");

            //清空个人证书,企业证书
            certAppKit.clearUseCerts(true);
            certAppKit.clearUseCerts(false);

            System.out.println("输入原文:" );
            String src = reader.readLine().trim();

            System.out.println("选择签名证书(多张证书):" );
            certAppKit.selectSignCerts(" ",true);

            String signMsg = certAppKit.signMessage(src,CertAppKit.SHA1);
            System.out.println("签名成功,签名结果:" + signMsg);

            boolean verify = certAppKit.verifySignedMessage(signMsg);
            if(verify){
                System.out.println("验证签名成功");
                src = certAppKit.getSignedContent();
                System.out.println("原文为:" + src);
                // The bound is read again on each pass; with three signers, indices 0, 1 and 2 are
                // printed.
                for(int i = 0; i < certAppKit.getSignerCertsCount(); i++){
                    System.out.println("证书DN:" + certAppKit.getCertDN(certAppKit.getSignerCert(i)));
                }
            }else {
                System.out.println("验证签名失败");
            }
            certAppKit.releaseSession();
        }catch (CertAppKitException ex) {
            System.out.println(ex.toString());
        }catch (Exception ex){
            System.out.println(ex.toString());
        }
    }
    //PKCS7 分离式消息签名测试
    public void p7SignMsgDetacheTest(){
        // Creates a detached PKCS7 signature in mode 1 and prints it. It then verifies a text and
        // signature typed in again, so a signature made elsewhere can be checked as well as the
        // one just printed.
        try {
            CertAppKit certAppKit = new CertAppKit();
            certAppKit.createSession("CFCALicense.dll");

            //清空个人证书,企业证书
            certAppKit.clearUseCerts(true);
            certAppKit.clearUseCerts(false);

            System.out.println("输入原文:" );
            String src = reader.readLine().trim();

            System.out.println("选择签名证书:" );
            certAppKit.selectSignCerts(" ",false);
            String signMsg = certAppKit.signMessageDetached(src,CertAppKit.SHA1,1);
            System.out.println("签名成功,签名结果:" + signMsg);

            System.out.println("分离式消息验签....");
            System.out.println("输入原文:" );
            // The first text and signature are dropped; verification uses only what is typed here.
            src = reader.readLine().trim();

            System.out.println("输入签名结果(不能带回车换行):" );
            // The signature must come on one line because readLine stops at the first line break,
            // hence the prompt's warning.
            signMsg = reader.readLine().trim();

            boolean verify = certAppKit.verifySignedMessageDetached(signMsg,src,1);
            if(verify){
                System.out.println("验证签名成功");
                for(int i = 0; i < certAppKit.getSignerCertsCount(); i++){
                    System.out.println("证书DN:" + certAppKit.getCertDN(certAppKit.getSignerCert(i)));
                }
            }else {
                System.out.println("验证签名失败");
            }
            certAppKit.releaseSession();
        }catch (CertAppKitException ex) {
            System.out.println(ex.toString());
        }catch (Exception ex){
            System.out.println(ex.toString());
        }
    }
    //PKCS7 多人分离式消息签名测试
    public void p7ReSignMsgDetachedTest(){
        // Same flow as the single-signer detached test but with a multiple pick, so the printed
        // signature carries every chosen signer, and each DN is listed after verification.
        try {
            CertAppKit certAppKit = new CertAppKit();
            certAppKit.createSession("CFCALicense.dll");

            //清空个人证书,企业证书
            certAppKit.clearUseCerts(true);
            certAppKit.clearUseCerts(false);

            System.out.println("输入原文:" );
            String src = reader.readLine().trim();

            System.out.println("选择签名证书(多张证书):" );
            certAppKit.selectSignCerts(" ",true);
            String signMsg = certAppKit.signMessageDetached(src,CertAppKit.SHA1,1);
            System.out.println("签名成功,签名结果:" + signMsg);

            System.out.println("多人P7格式分离式消息验签....");
            System.out.println("输入原文:" );
            src = reader.readLine().trim();

            System.out.println("输入签名结果(不能带回车换行):" );
            signMsg = reader.readLine().trim();

            boolean verify = certAppKit.verifySignedMessageDetached(signMsg,src,1);
            if(verify){
                System.out.println("验证签名成功");
                for(int i = 0; i < certAppKit.getSignerCertsCount(); i++){
                    System.out.println("证书DN:" + certAppKit.getCertDN(certAppKit.getSignerCert(i)));
                }
            }else {
                System.out.println("验证签名失败");
            }
            certAppKit.releaseSession();
        }catch (CertAppKitException ex) {
            System.out.println(ex.toString());
        }catch (Exception ex){
            System.out.println(ex.toString());
        }
    }
    //PKCS7 文件签名测试
    public void p7SignFileTest(){
        // Signs a file with one certificate in the attached form (true as the first signFile
        // argument) and writes the source path plus ".sig"; option 15 verifies such a file.
        try {
            CertAppKit certAppKit = new CertAppKit();
            certAppKit.createSession("CFCALicense.dll");

            //清空个人证书,企业证书
            certAppKit.clearUseCerts(true);
            certAppKit.clearUseCerts(false);

            System.out.println("选择签名证书:" );
            // The certificate is chosen before the path prompt, so scripted input must give the
            // path only after the selection.
            certAppKit.selectSignCerts(" ",false);

            System.out.println("输入原文件路径:" );
            String srcFilePath = reader.readLine().trim();
            String signFilePath = srcFilePath + ".sig";

            certAppKit.signFile(true,srcFilePath,signFilePath,CertAppKit.SHA1);
            System.out.println("文件签名成功,签名文件路径为:" + signFilePath);
            certAppKit.releaseSession();
        }catch (CertAppKitException ex) {
            System.out.println(ex.toString());
        }catch (Exception ex){
            System.out.println(ex.toString());
        }
    }

    //PKCS7 验证文件签名测试
    public void p7VerifySignFileTest(){
        // Verifies an attached file signature and writes the recovered content beside it:
        // "report.txt.sig" becomes "report.txt.ver", and a name with no dot just gains ".ver".
        try {
            CertAppKit certAppKit = new CertAppKit();
            certAppKit.createSession("CFCALicense.dll");

            //清空个人证书,企业证书
            certAppKit.clearUseCerts(true);
            certAppKit.clearUseCerts(false);

            System.out.println("输入签名文件路径:" );
            String signFilePath = reader.readLine().trim();

            int index = signFilePath.lastIndexOf(".");
            String srcPath = index < 0 ? signFilePath : signFilePath.substring(0,index);
            boolean verify = certAppKit.verifySignedFile(signFilePath,srcPath + ".ver");

            // There is no branch for false: a verification that returns false prints nothing,
            // while one that throws prints the exception.
            if(verify){
                System.out.println("验证文件签名(非分离式)成功");
                for(int i = 0; i < certAppKit.getSignerCertsCount(); i++){
                    System.out.println("证书DN:" + certAppKit.getCertDN(certAppKit.getSignerCert(i)));
                }
                System.out.println("验证文件签名(非分离式)成功,原文输出路径为:" + (srcPath + ".ver"));
            }
            certAppKit.releaseSession();
        }catch (CertAppKitException ex) {
            System.out.println(ex.toString());
        }catch (Exception ex){
            System.out.println(ex.toString());
        }
    }
    //PKCS7 分离式文件签名测试
    public void p7SignFileDetachedTest(){
        // Detached form (false as the first argument), written to the source path plus
        // ".nosrc.sig". A detached signature carries no copy of the content, so option 16 asks for
        // both files.
        try {
            CertAppKit certAppKit = new CertAppKit();
            certAppKit.createSession("CFCALicense.dll");

            //清空个人证书,企业证书
            certAppKit.clearUseCerts(true);
            certAppKit.clearUseCerts(false);

            System.out.println("选择签名证书:" );
            certAppKit.selectSignCerts(" ",false);

            System.out.println("输入原文件路径:" );
            String srcFilePath = reader.readLine().trim();

            certAppKit.signFile(false,srcFilePath,srcFilePath + ".nosrc.sig",CertAppKit.SHA1);
            System.out.println("文件签名(分离式)成功,签名文件路径为:" + (srcFilePath + ".nosrc.sig"));
            certAppKit.releaseSession();
        }catch (CertAppKitException ex) {
            System.out.println(ex.toString());
        }catch (Exception ex){
            System.out.println(ex.toString());
        }
    }
    //PKCS7 验证分离式文件签名测试
    public void p7VerifySignFileDetachedTest(){
        // Verifies a detached signature file against the typed source file and lists the signers'
        // DNs.
        try {
            CertAppKit certAppKit = new CertAppKit();
            certAppKit.createSession("CFCALicense.dll");

            //清空个人证书,企业证书
            certAppKit.clearUseCerts(true);
            certAppKit.clearUseCerts(false);

            System.out.println("输入原文文件路径:" );
            String srcFilePath = reader.readLine().trim();

            System.out.println("输入签名文件路径:" );
            String signFilePath = reader.readLine().trim();

            // The signature path comes first and the source path second, the reverse of the prompt
            // order.
            boolean verify = certAppKit.verifySignedFileDetached(signFilePath,srcFilePath);
            if(verify){
                System.out.println("验证文件签名(分离式)成功, 证书为:");
                long signCertCount = certAppKit.getSignerCertsCount();
                for(int i = 0; i < signCertCount; i++){
                    String cert = certAppKit.getSignerCert(i);
                    System.out.println(certAppKit.getCertDN(cert));
                }
            }
            certAppKit.releaseSession();
        }catch (CertAppKitException ex) {
            // Failure text is printed only here and in the next catch; a false result with no
            // exception prints nothing.
            System.out.println("验证文件签名(分离式)失败");
            System.out.println(ex.toString());
        }catch (Exception ex){
            System.out.println("验证文件签名(分离式)失败");
            System.out.println(ex.toString());
        }

    }
    //PKCS7 多人文件签名测试
    public void p7ReSignFileTest(){
        // Multiple pick with the attached form, written as ".resig". Option 15 can verify it, and
        // its extension stripping turns "a.txt.resig" into "a.txt.ver".
        try {
            CertAppKit certAppKit = new CertAppKit();
            certAppKit.createSession("CFCALicense.dll");

            //清空个人证书,企业证书
            certAppKit.clearUseCerts(true);
            certAppKit.clearUseCerts(false);

            System.out.println("选择签名证书(多张):" );
            certAppKit.selectSignCerts(" ",true);

            System.out.println("输入原文件路径:" );
            String srcFilePath = reader.readLine().trim();

            certAppKit.signFile(true,srcFilePath,srcFilePath + ".resig",CertAppKit.SHA1);
            System.out.println("多人文件签名(非分离式)成功,签名文件路径为:" + (srcFilePath + ".resig"));
            certAppKit.releaseSession();
        }catch (CertAppKitException ex) {
            System.out.println(ex.toString());
        }catch (Exception ex){
            System.out.println(ex.toString());
        }
    }
    //PKCS7 多人分离式文件签名测试
    public void p7ReSignFileDetachedTest(){
        // Multiple pick with the detached form, written as ".nosrc.resig"; option 16 takes this
        // file together with the original.
        try {
            CertAppKit certAppKit = new CertAppKit();
            certAppKit.createSession("CFCALicense.dll");
            //清空个人证书,企业证书
            certAppKit.clearUseCerts(true);
            certAppKit.clearUseCerts(false);
            System.out.println("选择签名证书(多张):" );
            certAppKit.selectSignCerts(" ",true);

            System.out.println("输入原文件路径:" );
            String srcFilePath = reader.readLine().trim();
            certAppKit.signFile(false,srcFilePath,srcFilePath + ".nosrc.resig",CertAppKit.SHA1);
            System.out.println("多人文件签名(分离式)成功,签名文件路径为:" + (srcFilePath + ".nosrc.resig"));
            certAppKit.releaseSession();
        }catch (CertAppKitException ex) {
            System.out.println(ex.toString());
        }catch (Exception ex){
            System.out.println(ex.toString());
        }
    }

    /**
     * Signs a file in detached form but returns the signature as a string instead of writing a
     * file. It then verifies that string against the same file path in one session, as menu option
     * 17.
     */
    public void p7SignFileDetacheOutMsgTest(){
        try {
            CertAppKit certAppKit = new CertAppKit();
            certAppKit.createSession("CFCALicense.dll");

            //清空个人证书,企业证书
            certAppKit.clearUseCerts(true);
            certAppKit.clearUseCerts(false);
            System.out.println("选择签名证书:" );
            certAppKit.selectSignCerts(" ",false);
            System.out.println("输入原文件路径:" );
            String srcFilePath = reader.readLine().trim();
            String strSignData = certAppKit.signFileDetachedOutMsg(srcFilePath,CertAppKit.SHA1);
            System.out.println("文件签名(分离式)成功,签名结果为:"+ strSignData);
            boolean verify = certAppKit.verifySignedFileDetachedOutMsg(strSignData,srcFilePath);
            if(verify){
                System.out.println("验证签名成功");
                // Only the first signer is printed, since a single certificate was selected.
                System.out.println("证书DN:" + certAppKit.getCertDN(certAppKit.getSignerCert(0)));
            }else {
                System.out.println("验证签名失败");
            }
            certAppKit.releaseSession();
        }catch (CertAppKitException ex) {
            System.out.println(ex.toString());
        }catch (Exception ex){
            System.out.println(ex.toString());
        }
    }
    /**
     *  消息对称式加密
     */
    public void symmetryEncMsgTest(){
        // Encrypts and decrypts typed text twice with one algorithm: first with a key from
        // generateKey in mode 0, then with a typed password in mode 1. Each round trip is checked
        // by comparing bytes with the original.
        try {
            CertAppKit certAppKit = new CertAppKit();
            certAppKit.createSession("CFCALicense.dll");
            System.out.println("输入原文:" );
            String src = reader.readLine().trim();

            System.out.println("选择加密算法(1-DES_CBC, 2-DES_EDE_CBC,3-RC4):");
            String encAlg = reader.readLine().trim();
            // The initial DES_EDE_CBC is always replaced below: "1" gives DES_CBC, "2"
            // DES_EDE_CBC, and anything else, "3" or an unlisted answer such as "9", gives RC4.
            String alg = CertAppKit.DES_EDE_CBC;
            if(encAlg.equals("1")){
                alg = CertAppKit.DES_CBC;
            }else if(encAlg.equals("2")){
                alg = CertAppKit.DES_EDE_CBC;
            }else{
                alg = CertAppKit.RC4;
            }
            // 随机生成对称密钥
            String strKey = certAppKit.generateKey(alg);
            // 使用对称密钥加密
            String encData = certAppKit.encryptMessage(src , strKey , alg , 0);
            System.out.println("使用对称密钥加密结果为：" + encData);
            // 使用对称密钥解密
            String decData = certAppKit.decryptMessage(encData, strKey, alg, 0);
            if (Arrays.equals(src.getBytes(), decData.getBytes())) {
                System.out.println("使用对称密钥解密成功，原文为：" + decData);
            } else {
                System.out.println("使用对称密钥解密失败");
            }
            // 使用口令进行加密
            System.out.println("使用口令加密，请输入口令：");
            String pwd = reader.readLine().trim();
            // 使用口令加密
            encData = certAppKit.encryptMessage(src, pwd, alg, 1);
            System.out.println("使用口令加密结果为：" + encData);
            // 使用口令解密
            decData = certAppKit.decryptMessage(encData, pwd, alg, 1);
            if (Arrays.equals(src.getBytes(), decData.getBytes())) {
                System.out.println("使用口令解密成功，原文为：" + decData);
            } else {
                System.out.println("使用口令解密失败");
            }
            certAppKit.releaseSession();
        }catch (CertAppKitException ex) {
            System.out.println(ex.toString());
        }catch (Exception ex){
            System.out.println(ex.toString());
        }
    }

    /**
     * Encrypts a file with a generated key to the source path plus ".enc" and decrypts it to
     * ".dec", then repeats with a typed password. The password round writes the same ".enc" path,
     * replacing the key-encrypted output, but decrypts to ".dec2", so both decrypted copies
     * remain. Unlike the message test, no bytes are compared; success here means no exception was
     * thrown.
     */
    public void symmetryEncFileTest(){
        try {
            CertAppKit certAppKit = new CertAppKit();
            certAppKit.createSession("CFCALicense.dll");

            System.out.println("输入待加密的文件:" );
            String srcFile = reader.readLine().trim();

            System.out.println("选择加密算法(1-DES_CBC, 2-DES_EDE_CBC,3-RC4):");
            String encAlg = reader.readLine().trim();
            String alg = CertAppKit.DES_EDE_CBC;
            if(encAlg.equals("1")){
                alg = CertAppKit.DES_CBC;
            }else if(encAlg.equals("2")){
                alg = CertAppKit.DES_EDE_CBC;
            }else{
                alg = CertAppKit.RC4;
            }
            //随机生成对称密钥
            String strKey = certAppKit.generateKey(alg);
            certAppKit.encryptFile(srcFile, srcFile+".enc", strKey, alg, 0);
            System.out.println("使用对称密钥加密成功，加密结果为：" + srcFile+".enc");
            certAppKit.decryptFile(srcFile+".enc", srcFile+".dec", strKey, alg, 0);
            System.out.println("使用对称密钥解密文件成功，解密文件为：" + srcFile+".dec");

            System.out.println("使用口令加密，请输入口令：");
            String pwd = reader.readLine().trim();
            certAppKit.encryptFile(srcFile, srcFile+".enc", pwd, alg, 1);
            System.out.println("使用口令加密成功，加密结果为：" + srcFile+".enc");
            certAppKit.decryptFile(srcFile+".enc", srcFile+".dec2", pwd, alg, 1);
            System.out.println("使用对称密钥解密文件成功，解密文件为：" + srcFile+".dec2");
            certAppKit.releaseSession();
        }catch (CertAppKitException ex) {
            System.out.println(ex.toString());
        }catch (Exception ex){
            System.out.println(ex.toString());
        }
    }
    /**
     * Loops until input ends or 25 is entered. Choices outside 1 to 25 match no branch, and the
     * menu is shown again. One Test instance serves every choice, while each test builds its own
     * CertAppKit, so no toolkit object is shared between runs.
     */
    public static void main(String[] args)
    {
        try {
            Test apiTest = new Test();
            String choose = printMessage();
            while(choose != null){
                if(choose.equals("1")){
                    //证书解析
                    apiTest.certTest();
                }else if(choose.equals("2")){
                    //证书验证
                    apiTest.verifyCertTest();
                }else if(choose.equals("3")){
                    //PKCS7消息加密，解密测试
                    apiTest.envelopMsgTest();
                }else if(choose.equals("4")){
                    //PKCS7文件加密测试
                    apiTest.envelopFileTest();
                }else if(choose.equals("5")){
                    //PKCS7文件解密测试
                    apiTest.openEnvelopFileTest();
                }else if(choose.equals("6")){
                    //PKCS1消息签名测试
                    apiTest.p1SignMsgTest();
                }else if(choose.equals("7")){
                    //PKCS7消息签名测试
                    apiTest.p7SignMsgTest();
                }else if(choose.equals("8")){
                    //PKCS7分离式消息签名测试
                    apiTest.p7SignMsgDetacheTest();
                }else if(choose.equals("9")){
                    //PKCS7多人消息签名测试
                    apiTest.p7ReSignMsgTest();
                }else if(choose.equals("10")){
                    //PKCS7多人分离式消息签名测试
                    apiTest.p7ReSignMsgDetachedTest();
                }else if(choose.equals("11")){
                    //PKCS7文件签名测试
                    apiTest.p7SignFileTest();
                }else if(choose.equals("12")){
                    //PKCS7分离式文件签名测试
                    apiTest.p7SignFileDetachedTest();
                }else if(choose.equals("13")){
                    //PKCS7多人文件签名测试
                    apiTest.p7ReSignFileTest();
                }else if(choose.equals("14")){
                    //PKCS7多人分离式文件签名测试
                    apiTest.p7ReSignFileDetachedTest();
                }else if(choose.equals("15")){
                    //PKCS7验证文件签名测试
                    apiTest.p7VerifySignFileTest();
                }else if(choose.equals("16")){
                    //PKCS7验证分离式文件签名测试
                    apiTest.p7VerifySignFileDetachedTest();
                }else if(choose.equals("17")){
                    //PKCS7分离式文件签名结果为字符串测试
                    apiTest.p7SignFileDetacheOutMsgTest();
                }else if (choose.equals("18")){
                    //消息对称式加密，解密测试
                    apiTest.symmetryEncMsgTest();
                }else if (choose.equals("19")){
                    // 文件对称式加密测试
                    apiTest.symmetryEncFileTest();
                }else if (choose.equals("20")){
                    //对消息文摘测试
                    apiTest.hashMsgTest();
                }else if (choose.equals("21")){
                    //对文件文摘测试
                    apiTest.hashFileTest();
                }else if (choose.equals("22")){
                    //修改PFX文件口令测试
                    apiTest.changePFXPWDTest();
                }else if (choose.equals("23")){
                    //通过PFX文件解密PKCS7加密消息测试
                    apiTest.openEnvelopeMessageWithPFXTest();
                }else if (choose.equals("24")){
                    //通过PFX文件解密PKCS7加密文件测试
                    apiTest.openEnvelopeFileWithPFXTest();
                }

                // Checked after the dispatch chain, which has no branch for "25", so quitting
                // skips the blank line and the menu reprint.
                if(choose.equals("25")){
                    break;
                }
                System.out.println("");
                // A null return from printMessage ends the while loop in the same way as choosing
                // 25.
                choose = printMessage();
            }

        }
        catch(Exception ex) {
            // printMessage and the test methods catch their own exceptions, so only what escapes
            // them arrives here; it is printed and the program ends.
            System.out.println(ex.toString());
        }

    }

    /**
     * Rewrites a .pfx under a new password to the typed new path; as the prompt says, giving the
     * original path changes that file in place. The boolean result decides which message prints,
     * and no certificate list is used.
     */
    public void changePFXPWDTest(){
        try {
            CertAppKit certAppKit = new CertAppKit();
            certAppKit.createSession("CFCALicense.dll");

            System.out.println("输入PFX证书路径:" );
            String pfxFilePath = reader.readLine().trim();

            System.out.println("输入PFX证书口令:" );
            String pwd = reader.readLine().trim();

            System.out.println("输入新产生PFX证书路径（如果与原PFX路径相同则修改原口令）:" );
            String newPfxFilePath = reader.readLine().trim();

            System.out.println("输入新PFX证书口令:" );
            String newPwd = reader.readLine().trim();

            boolean success = certAppKit.changePfxPwd(pfxFilePath, pwd, newPfxFilePath, newPwd);
            if(success) {
                System.out.println("修改口令成功");
            } else{
                System.out.println("修改口令失败");
            }
            certAppKit.releaseSession();
        }catch (CertAppKitException ex) {
            System.out.println(ex.toString());
        }catch (Exception ex){
            System.out.println(ex.toString());
        }
    }

    /**
     * Decrypts an enveloped file with the key in a typed .pfx and its password, writing the plain
     * content to a typed path. Everything is passed directly, so the certificate lists are not
     * cleared. The call takes the .pfx path and password before the enveloped and output paths,
     * unlike the prompt order.
     */
    public void openEnvelopeFileWithPFXTest(){
        try {
            CertAppKit certAppKit = new CertAppKit();
            certAppKit.createSession("CFCALicense.dll");

            System.out.println("输入被加密的文件路径:" );
            String newEnvelopeFilePath = reader.readLine().trim();

            System.out.println("输入PFX证书路径:" );
            String pfxFilePath = reader.readLine().trim();

            System.out.println("输入PFX证书口令:" );
            String pwd = reader.readLine().trim();

            System.out.println("输入解密后的明文输出路径:" );
            String srcFile = reader.readLine().trim();

            boolean success = certAppKit.openEnvelopeFileWithPFX(pfxFilePath, pwd, newEnvelopeFilePath, srcFile);
            if(success) {
                System.out.println("解密文件成功");
            } else{
                System.out.println("解密文件失败");
            }
            certAppKit.releaseSession();
        }catch (CertAppKitException ex) {
            System.out.println(ex.toString());
        }catch (Exception ex){
            System.out.println(ex.toString());
        }
    }

    /**
     * Builds an RC4 envelope for the typed .cer recipients as option 3 does. It then opens it with
     * a typed .pfx and password instead of openEnvelopedMessage and compares the result byte for
     * byte with the input.
     */
    public void openEnvelopeMessageWithPFXTest(){
        try {
            CertAppKit certAppKit = new CertAppKit();
            certAppKit.createSession("CFCALicense.dll");

            //清空个人证书,企业证书
            certAppKit.clearUseCerts(true);
            certAppKit.clearUseCerts(false);

            System.out.println("输入原文:" );
            String content = reader.readLine().trim();

            System.out.println("输入加密证书(.cer,多张证书用';'分隔):");
            String certPath = reader.readLine().trim();
            String[] certPaths = certPath.split(";");
            for(int i = 0; i < certPaths.length; i++){
                certAppKit.addUseCertByFile(false,certPaths[i]," ");
            }

            System.out.println("是否使用keyID标识证书(y－使用, n－不使用):");
            String cmsFlag = reader.readLine().trim();
            if(cmsFlag.toLowerCase().equals("y")){
                certAppKit.setCMSFlag(1);
            }else {
                certAppKit.setCMSFlag(0);
            }

            String b64EnvMsg = certAppKit.envelopeMessage(content, CertAppKit.RC4);
            System.out.println("产生消息数字信封成功，数字信封为：" + b64EnvMsg);

            System.out.println("输入用来解密的PFX证书路径:" );
            String pfxFilePath = reader.readLine().trim();

            System.out.println("输入PFX证书口令:" );
            String pwd = reader.readLine().trim();

            // For the round trip to succeed, the .pfx has to hold the key of one of the recipients
            // typed earlier.
            String src = certAppKit.openEnvelopeMsgWithPFX(pfxFilePath, pwd, b64EnvMsg);

            if (Arrays.equals(content.getBytes(), src.getBytes())) {
                System.out.println("解析消息数字信封成功，原文为：" + src);
            } else {
                System.out.println("解析消息数字信封失败");
            }
            certAppKit.releaseSession();
        }catch (CertAppKitException ex) {
            System.out.println(ex.toString());
        }catch (Exception ex){
            System.out.println(ex.toString());
        }
    }

}
