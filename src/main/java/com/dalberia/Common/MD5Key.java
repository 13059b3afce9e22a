/*
 * Encrypts and decrypts text with DES in CBC mode and PKCS5 padding, converts text to and from
 * hex, and sends SQL statements with user credentials to a SOAP web service on a background
 * thread. The static fields are a shared staging area. WriteNote, UpdatePosition and SetParam
 * write into them, and each new SoapCall copies them into its own fields when it is built. The
 * statics must therefore be set before a SoapCall is created. The outcome goes to the Handler
 * captured at that moment: what=1 with the first response property, or what=0 with "ERROR" when
 * the response is null.
 */
package com.dalberia.Common;

import Decoder.BASE64Decoder;
import Decoder.BASE64Encoder;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalberia.MainActivity;
import com.tencent.map.geolocation.TencentLocation;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class MD5Key {
    /**
     * Key bytes for the one-argument encryptDES and decryptDES overloads. Changing this value
     * means text encrypted under the old value can no longer be decrypted by decryptDES(String).
     */
    public static String encryptKey = "20160901";
    //将传入的字串进行DES加密并且返回加密后的字串
    public static String encryptDES(String encryptString) {
        // 给出一个加密所需的初始向量
        byte[] iv = new byte[8];
        // The IV is eight zero bytes on both sides, so equal plaintexts give equal ciphertexts.
        // The Base64 output has '+' replaced by %2B, and decryptDES undoes only that one
        // substitution. Any exception, such as a null input or a key too short for DES, is
        // swallowed and yields "". A real result is never empty, because even "" pads to one
        // 8-byte block.
        try {
            //构建初始向量
            IvParameterSpec zeroIv = new IvParameterSpec(iv);
            //使用加密字串生成密钥
            SecretKeySpec key = new SecretKeySpec(encryptKey.getBytes(), "DES");
            //指定算法为DES/CBC/PKCS5Padding构建一个加密
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            //对该加密进行设置（加密模式，密钥，初始向量）
            cipher.init(Cipher.ENCRYPT_MODE, key, zeroIv);
            //开始加密
            byte[] encryptedData = cipher.doFinal(encryptString.getBytes());
            // 得到一个加密的字串
            return new BASE64Encoder().encode(encryptedData).replace("+", "%2B");
        } catch (Exception e) {
            return "";
        }
    }

    //将传入的字串使用key参数进行DES加密并且返回加密后的字串
    public static String encryptDES(String encryptString, String key) {
        // 给出一个加密所需的初始向量
        byte[] iv = new byte[8];
        // Same as the overload above, but with a caller-supplied key. Its default-charset bytes
        // must form a valid DES key, so a 6-character key fails in init and returns "". Decrypt
        // with the two-argument decryptDES and the same key.
        try {
            //构建初始向量
            IvParameterSpec zeroIv = new IvParameterSpec(iv);
            //使用加密字串生成密钥
            SecretKeySpec keyUse = new SecretKeySpec(key.getBytes(), "DES");
            //指定算法为DES/CBC/PKCS5Padding构建一个加密
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            //对该加密进行设置（加密模式，密钥，初始向量）
            cipher.init(Cipher.ENCRYPT_MODE, keyUse, zeroIv);
            //开始加密
            byte[] encryptedData = cipher.doFinal(encryptString.getBytes());
            // 得到一个加密的字串
            return new BASE64Encoder().encode(encryptedData).replace("+", "%2B");
        } catch (Exception e) {
            return "";
        }
    }

    //将传入的字串进行DES解密并且返回解密后的字串
    public static String decryptDES(String decryptString) throws Exception {
        // Reverses the %2B escaping before Base64 decoding. Unlike encryptDES, a wrong key,
        // corrupt padding or bad input throws to the caller.
        decryptString = decryptString.replace("%2B", "+");
        byte[] byteMi = new BASE64Decoder().decodeBuffer(decryptString);
        //给出一个解密需要初始向量
        byte[] iv = new byte[8];
        //构建一个初始向量
        IvParameterSpec zeroIv = new IvParameterSpec(iv);
        //使用加密的字串构建一个密钥
        SecretKeySpec key = new SecretKeySpec(encryptKey.getBytes(), "DES");
        //指定算法为DES/CBC/PKCS5Padding构建一个加密
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        //对已经构建的加密进行设置（解密模式，密钥，初始向量）
        cipher.init(Cipher.DECRYPT_MODE, key, zeroIv);
        //解密过程
        byte decryptedData[] = cipher.doFinal(byteMi);
        //得到解密的字串
        return new String(decryptedData);
    }

    //将传入的字串进行DES解密并且返回解密后的字串
    public static String decryptDES(String decryptString, String key) throws Exception {
        // Pairs with the two-argument encryptDES and must get the same key string. Both sides use
        // the default charset, so encrypting and decrypting platforms must agree on it.
        decryptString = decryptString.replace("%2B", "+");
        byte[] byteMi = new BASE64Decoder().decodeBuffer(decryptString);
        //给出一个解密需要初始向量
        byte[] iv = new byte[8];
        //构建一个初始向量
        IvParameterSpec zeroIv = new IvParameterSpec(iv);
        //使用加密的字串构建一个密钥
        SecretKeySpec keyUse = new SecretKeySpec(key.getBytes(), "DES");
        //指定算法为DES/CBC/PKCS5Padding构建一个加密
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        //对已经构建的加密进行设置（解密模式，密钥，初始向量）
        cipher.init(Cipher.DECRYPT_MODE, keyUse, zeroIv);
        //解密过程
        byte decryptedData[] = cipher.doFinal(byteMi);
        //得到解密的字串
        return new String(decryptedData);
    }

    //转义SQL字符串值中的单引号
    public static String escapeSql(String value) {
        // Doubles each single quote so the value can sit inside a '...' SQL literal, e.g. it's
        // becomes it''s. Null is returned as null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Builds a five-column positional INSERT into MSGLOG: timestamp, type, user, IE string,
     * content. It then sends the statement on a new thread. The method name, credentials, IMEI and
     * handler are taken from whatever SetParam last stored in the statics.
     */
    public static void WriteNote(String content, String MsgType, String UserName, String strMyIE) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        String date = df.format(new Date());
        strSQL = "Insert Into MSGLOG values('" + date + "','" + escapeSql(MsgType) + "','" + escapeSql(UserName) + "','" + escapeSql(strMyIE) + "','" + escapeSql(content) + "')";
        myCount = 0;
        Thread myThread = new Thread(new SoapCall());
        myThread.start();

    }

    /**
     * Writes two uppercase hex digits per byte of the default-charset encoding, high nibble first,
     * e.g. "A" (0x41) becomes "41". The 0x0f0 mask drops sign extension, so byte 0xE4 gives "E4".
     * The "" test compares references, but any empty string still comes out as "" from the loop.
     */
    public static String str2HexStr(String str) {
        if (str == "" || str == null)
            return str;
        char[] chars = "0123456789ABCDEF".toCharArray();
        StringBuilder sb = new StringBuilder("");
        byte[] bs = str.getBytes();
        int bit;
        for (int i = 0; i < bs.length; i++) {
            bit = (bs[i] & 0x0f0) >> 4;
            sb.append(chars[bit]);
            bit = bs[i] & 0x0f;
            sb.append(chars[bit]);
        }
        return sb.toString().trim();
    }

    /**
     * Reverses str2HexStr by reading digit pairs and mapping each digit through its index in the
     * uppercase table, e.g. "41" is 4*16+1=65, which is 'A'. An odd trailing digit is ignored. A
     * lowercase digit indexes to -1, so "4a" gives 64-1=63.
     */
    public static String hexStr2Str(String hexStr) {
        if (hexStr == "" || hexStr == null)
            return hexStr;
        String str = "0123456789ABCDEF";
        char[] hexs = hexStr.toCharArray();
        byte[] bytes = new byte[hexStr.length() / 2];
        int n;
        for (int i = 0; i < bytes.length; i++) {
            n = str.indexOf(hexs[2 * i]) * 16;
            n += str.indexOf(hexs[2 * i + 1]);
            bytes[i] = (byte) (n & 0xff);
        }
        return new String(bytes);
    }

    /**
     * An instance method, unlike the others, that overwrites the shared date static. It updates
     * every LOGINUSER row whose IMEI or login name matches. CITY is set to province, city and
     * district joined without separators, alongside coordinates, timestamp, device model and OS
     * release.
     */
    public void UpdatePosition(TencentLocation location, String IMEI, String LoginName) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        date = df.format(new Date());
        strSQL = "Update LOGINUSER set " +
                "CITY='" + escapeSql(location.getProvince() + location.getCity() + location.getDistrict()) + "'," +
                "LATITUDE='" + String.valueOf(location.getLatitude()) + "'," +
                "LONGITUDE='" + String.valueOf(location.getLongitude()) + "'," +
                "UPDATEDATE='" + date + "'," +
                "MODEL='" + escapeSql(android.os.Build.MODEL) + "'," +
                "OSVERSION='" + escapeSql(android.os.Build.VERSION.RELEASE) + "' " +
                "where IMEINUMBER='" + escapeSql(IMEI) + "' or LOGINNAME='" + escapeSql(LoginName) + "'";
        myCount = 0;
        Thread myThread = new Thread(new SoapCall());
        myThread.start();
    }

    /**
     * The new SoapCall in myrunnable snapshots exactly these arguments. Changing the statics
     * afterwards does not alter it.
     */
    public static void SetParam(String strSQL, String strMethodName, String strUSER, String LoginPassWord, String strIMEI, Handler myhandlerMain) {
        MD5Key.strSQL = strSQL;
        MD5Key.strMethodName = strMethodName;
        MD5Key.strUSER = strUSER;
        MD5Key.LoginPassWord = LoginPassWord;
        MD5Key.strIMEI = strIMEI;
        MD5Key.myhandlerMain = myhandlerMain;
        MD5Key.myCount = 0;
        myrunnable = new SoapCall();
    }

    public static int myCount = 0;
    public static String date, strSQL, strMethodName, strUSER, LoginPassWord, strIMEI;
    public static Handler myhandlerMain = null;
    /**
     * Built during class initialisation, when the string and handler statics are still null.
     * Building a SoapCall reads MainActivity.myApp, so that must be non-null when MD5Key is first
     * loaded.
     */
    public static Runnable myrunnable = new SoapCall();
    //每次调用带着自己的参数，先后两次调用互不覆盖
    private static class SoapCall implements Runnable {
        /**
         * Field initialisers run once per instance. Retries reuse this same object, so every
         * attempt sends the same snapshot and shares one count.
         */
        String sql = strSQL, methodName = strMethodName, user = strUSER, password = LoginPassWord, imei = strIMEI;
        Handler handler = myhandlerMain;
        int count = 0;
        String NAMESPACE = "http://soap.example/";
        /**
         * The endpoint is the app's global base URL with "SQLService.asmx" appended, fixed when
         * the instance is built.
         */
        String serviceURL = MainActivity.myApp.GetGlobalURL() + "SQLService.asmx";
        String SOAP_ACTION = "http://soap.example/";
        //调用Web服务执行SQL，失败时最多重试5次
        @Override
        public void run() {
            // The count is checked against 5 after a failure. Attempts 1 to 4 each start a retry
            // and attempt 5 does not, so at most five attempts run.
            count++;
            SoapObject rpc = new SoapObject(NAMESPACE, methodName);
            rpc.addProperty("strSQL", sql);
            rpc.addProperty("strUSER", user);
            rpc.addProperty("strPASSWORD", password);
            rpc.addProperty("strIMEI", imei);
            SoapSerializationEnvelope envelppe = new SoapSerializationEnvelope(SoapEnvelope.VER12);
            envelppe.bodyOut = rpc;
            // Makes ksoap2 serialise the request in the .NET style that ASMX services expect.
            envelppe.dotNet = true;
            new MarshalBase64().register(envelppe);
            HttpTransportSE transport = new HttpTransportSE(serviceURL);
            transport.debug = true;

            try {
                // The SOAPAction header is the namespace followed by the method name, and must
                // match the service's operation.
                transport.call(SOAP_ACTION + methodName, envelppe);
                // A null response is reported once as what=0 and is not retried. Only exceptions
                // lead to another attempt.
                if (envelppe.getResponse() == null) {
                    if (handler != null) {
                        Message msgtoMain = handler.obtainMessage(0, "ERROR");
                        msgtoMain.sendToTarget();
                    }
                    Log.i("TEST", "RUNNABLE ERROR IS NULL");

                } else {
                    // The reply is read as the first property of the body, converted to a string
                    // and sent as what=1.
                    SoapObject sampleJson = (SoapObject) envelppe.bodyIn;
                    String result = sampleJson.getPropertyAsString(0);
                    if (handler != null) {
                        Message msgtoMain = handler.obtainMessage(1, result);
                        msgtoMain.sendToTarget();
                    }

                }

            } catch (Exception e) {
                Log.i("TEST", "RUNNABLE ERROR:" + e.toString());
                // Each retry runs on a fresh thread with no delay. After the last failure nothing
                // reaches the handler; the error is only logged.
                if (count < 5) {
                    new Thread(this).start();
                }
            }

        }

    }
}
