/*
 * Reads the app's first signing certificate once, in the constructor, and fills the fields that
 * the getters return. These are the subject name parts, the serial number, MD5 hex of the
 * certificate and of its public key modulus text, and the expiry. If the modulus hash matches
 * expectedKeySig, or a serial fetched by reflection matches the certificate serial, the name
 * fields are replaced from encodedNameData and the country code with brisatoMarkerName. When
 * isProKeyStore then holds, loadAssetData reads and decrypts an asset.
 */
package com.brisato.lib.vr.verify;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.brisato.lib.vr.BrisatoVR;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

public class BrisatoKeyStore {  

	public static final String TAG = "ccc";
	/**
	 * Each byte array holds character codes and becomes text only through new String(byte[]) at
	 * its point of use, with the platform default charset.
	 */
	private final byte[] dataFileName = new byte[]{110,105,98,105,114,117,46,100,97,116};
	private final byte[] publicMarker = new byte[]{112,117,98,108,105,99};
	private final byte[] brisatoMarkerName = new byte[]{78,105,98,105,114,117,77,82};
	private final byte[] settingsPackage = new byte[]{99,111,109,46,97,110,100,114,111,105,100,46,115,101,116,116,105,110,103,115};
	private final byte[] systemUiPackage = new byte[]{99,111,109,46,97,110,100,114,111,105,100,46,115,121,115,116,101,109,117,105};
	private final byte[] brisatoVRClassName = new byte[]{99,111,109,46,110,105,98,105,114,117,46,108,105,98,46,118,114,46,78,105,98,105,114,117,86,82};
	private final byte[] serialMethodName = new byte[]{103,101,116,65,112,112,83,105,103,110,97,116,117,114,101,83,101,114,105,97,108,78,117,109,98,101,114};
	private final byte[] expectedKeySig = new byte[]{97,54,56,57,56,51,100,56,54,99,49,55,57,49,100,98,48,53,100,100,50,102,102,100,102,49,98,53,97,55,53,51};
	private final byte[] encodedNameData = new byte[]{
			85,54,89,118,80,101,100,80,
			111,106,51,110,70,51,111,73,
			90,114,78,89,54,107,89,120,
			84,82,104,85,56,71,84,67,
			66,106,79,72,73,100,81,109,
			56,110,98,112,74,88,114,79,
			77,99,118,119,122,118,99,84,
			82,67,83,117,105,97,86,122,
			66,42,107,84,108,119,82,49,
			103,110,87,57,82,82,79,110,
			103,83,110,102,117,118,121,118,
			42,79,82,79,122,106,81,85};
	/**
	 * Stays null if the certificate cannot be read, and getInValidTime then reports 0.
	 */
	private Date invalidDate;
	/**
	 * These start empty, so a failed certificate read or a null context leaves them empty rather
	 * than null.
	 */
	private String firstLastName = "", organizationalUnit = "",organization = "",city = "",province = "",countryCode = "",modulesInfo="",signMD5 = "",publicKeySig = "",serialNumber = "";
	private String brisatoData = "";
	private BrisatoDESUtil brisatoDESUtil;
	private String pkgName;
	
	@SuppressWarnings("rawtypes")
	public BrisatoKeyStore(Context context) {
		// With a null context nothing else runs, and pkgName and brisatoDESUtil stay null.
		if(context==null){
			Log.e(TAG, "BrisatoKeyStore why context is null !!!");
			return;
		}
		pkgName = context.getPackageName();
		brisatoDESUtil = new BrisatoDESUtil();
		 InputStream inputStream = null;  
		
	      try {   
	    	  // Only the first signature is used; if the array is empty, the resulting exception
	    	  // is caught below and the later fields stay empty.
	    	  android.content.pm.Signature  signatures[] = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_SIGNATURES).signatures;
	    	  signMD5 = md5(signatures[0].toByteArray());
	    	  inputStream = new ByteArrayInputStream(signatures[0].toByteArray());
	    	  CertificateFactory cf = CertificateFactory.getInstance("X.509");
	    	  X509Certificate cert = (X509Certificate) cf.generateCertificate(inputStream);
	    	  // The subject values set here can be overwritten at the validity step below.
	    	  parseNameInfo(cert.getSubjectDN().getName());
	    	  serialNumber = cert.getSerialNumber().toString();
	    	  
	    	  // The modulus is taken from the key's toString text; if that text has no "modulus",
	    	  // modulesInfo and publicKeySig stay empty and the hash check below fails.
	    	  String tmpPubKey[] = cert.getPublicKey().toString().split("modulus");
	    	  if(tmpPubKey.length>1){
	    		  // Takes the text after "modulus", removes the two-character sequence
	    		  // backslash-n, drops its first character, keeps what comes before the
	    		  // publicMarker text, and strips commas and spaces at the ends.
	    		  modulesInfo =  tmpPubKey[1].replace("\\n", "").substring(1).trim().split(new String(publicMarker))[0].replace("\\n", "").replace(",", "").trim();
	    		  publicKeySig =  md5(modulesInfo.getBytes());
	    	  }
	    	  
	    	  invalidDate = cert.getNotAfter();
	    	  
	    }catch (Exception e) {
	    	Log.e(TAG, ">>>>>>>>>>>>>>>>>>>>>>" +e.getLocalizedMessage());
	    }finally {
	      if (inputStream != null) {
	        try {
	          inputStream.close();
	        } catch (Exception e) {
	          e.printStackTrace();
	        }
	      }
	    }  
	    
	  /**
		* public key 比较
		*/
	   boolean pkssValid = new String(expectedKeySig).equals(publicKeySig);

	  /**
		* 反射  比较
		*/
	   boolean pkgValid = false;
	   String sysSerial = "";
	   // The reflection check only runs when the key hash did not match. It tries systemUiPackage
	   // first and falls back to settingsPackage only when the first result is null. Any failure
	   // leaves sysSerial empty.
	   if(!pkssValid){
		   try {
			   Class funClass = Class.forName((new String(brisatoVRClassName)));
			   Method funMethod = funClass.getMethod(new String(serialMethodName), new Class[]{Context.class, String.class});
			   sysSerial = (String)funMethod.invoke(null, new Object[]{context,new String(systemUiPackage)});
			   if(sysSerial==null) sysSerial = (String)funMethod.invoke(null, new Object[]{context, new String(settingsPackage)});
			   BrisatoVR.logError("sysSN-------" + sysSerial);
		   } catch (Exception e) {
			   e.printStackTrace();
			   Log.e(TAG, "BrisatoKeyStore:"+e.getLocalizedMessage());
		   }
		   // Compares against serialNumber, the certificate serial as a decimal string from
		   // BigInteger.toString.
		   pkgValid = !TextUtils.isEmpty(sysSerial)&&sysSerial.equals(serialNumber);
	   }
	   
	   // Either check passing replaces the subject fields, so parseBrisatoData must return at
	   // least five entries.
	   if (pkssValid||pkgValid) {
		   String[] nameInfos = BrisatoVR.parseBrisatoData(new String(encodedNameData));
		   firstLastName = nameInfos[0];
		   organizationalUnit = nameInfos[1];
		   organization = nameInfos[2];
		   city = nameInfos[3];
		   province = nameInfos[4];
	       countryCode = new String(brisatoMarkerName);
	       
		}
	   
	   // countryCode may come from the certificate's C attribute or from brisatoMarkerName, so
	   // either source can enable the asset load.
	   if(isProKeyStore()){
		   loadAssetData();
	   }
	   
	   BrisatoVR.logDebug("NKS_" + pkssValid + "_" + pkgValid + "_" + isProKeyStore());
	   BrisatoVR.logVerbose("KeyStoreInfo : " + firstLastName + "," + organizationalUnit + "," + organization + "," + city + "," + province + "," + countryCode + "," + signMD5 + "," + serialNumber + "," + publicKeySig);
	   

	}
	
	private void loadAssetData(){
		InputStream inputStream = null; 
		try {  
			 // Without an AssetManager from BrisatoVR, no asset is opened.
			 if(BrisatoVR.getAssetManager()==null){
				 brisatoData = "";
				 return;
			 }
			 inputStream = BrisatoVR.getAssetManager().open(new String(dataFileName));  
			 byte [] buffer = new byte[inputStream.available()];  
			 inputStream.read(buffer);  
			 String sData = new String(buffer);
			 BrisatoDESUtil des = new BrisatoDESUtil();
			 // This separate instance is keyed with the package name, unlike brisatoDESUtil.
			 des.setKey(pkgName);
			 brisatoData = des.decryptStr(sData); 
			 Log.d(TAG, ".dat."+brisatoData);
	    }catch (IOException e) {  
	    	Log.e(TAG, "loadAssetData Error : " + e.toString());
	    }finally {
	      if (inputStream != null) {
	        try {
	          inputStream.close();
	        } catch (Exception e) {
	          e.printStackTrace();
	        }
	      }
	      brisatoData = "";
	    }  
	}

	
	/**
	 * Hex-encodes the MD5 digest as 32 lowercase characters, two per byte. Byte 0x0A gives "a",
	 * which is padded to "0a". Null input returns null, and a missing MD5 algorithm returns "-1".
	 */
	private String md5(byte[] data) {  
      if (data == null) {  
         return null;  
      }  
      try {  
         MessageDigest messageDigest = MessageDigest.getInstance("MD5");  
         messageDigest.update(data);  
         byte[] digest = messageDigest.digest();  
         StringBuffer hexString = new StringBuffer();  
         for (int i = 0; i < digest.length; i++) {  
            String shaHex = Integer.toHexString(digest[i] & 0xFF);  
            if (shaHex.length() < 2) {  
               shaHex = "0" + shaHex;  
            }  
            hexString.append(shaHex);  
         }  
         return hexString.toString();  
      } catch (NoSuchAlgorithmException e) {  
    	  Log.e(TAG, e.toString());
         e.printStackTrace();  
      }  
      return "-1";  
   }  
	
	/**
	 * Scans the DN from its end. For "CN=abc, O=xyz" (length 14) the last '=' is at 9 and the
	 * comma before it at 6, giving key "O" and value "xyz". The end then becomes 6, which finds
	 * '=' at 2 with no comma before it, so start is -1, giving key "CN" and value "abc". The next
	 * search from -1 finds nothing and returns. Keys other than the six listed are skipped.
	 */
	private void parseNameInfo(String name){  
		StringBuilder stringBuilder = new StringBuilder(name);  
		int end = stringBuilder.length();  
		while (true) {  
			int equalsIndex = stringBuilder.lastIndexOf("=", end);  
			if (-1 == equalsIndex) {
				return;  
			}  
			int start = stringBuilder.lastIndexOf(",", equalsIndex);  
			String key = stringBuilder.substring(start + 1, equalsIndex).trim();  
			String value = stringBuilder.substring(equalsIndex + 1, end).trim();  
			if ("C".equals(key)) {
				countryCode = value;  
			} else if ("ST".equals(key)) {
				province = value;  
			} else if ("L".equals(key)) {
				city = value;  
			} else if ("O".equals(key)) {
				organization = value;  
			} else if ("OU".equals(key)) {
				organizationalUnit = value;  
			}else if ("CN".equals(key)) {
				firstLastName = value;  
			}
			end = start;  
		} 
	} 
	
	String decryptedData(String sData){
		// Uses the constructor's brisatoDESUtil and logs both the output and the input at verbose
		// level; desDecryptData decrypts the same way without logging.
		String sDecryptedData = brisatoDESUtil.decryptStr(sData);
		BrisatoVR.logVerbose("BrisatoMRKeystore->" + sDecryptedData+"[X]"+ sData);
		return sDecryptedData;
	}
	
	String desDecryptData(String sData){
		return brisatoDESUtil.decryptStr(sData);
	}
	
	
	public String getCity() {
		return city;
	}

	public String getCountryCode() {
		return countryCode;
	}
	
	public String getFirstLastName() {
		return firstLastName;
	}

	/**
	 * 有效期
	 */
	public long getInValidTime(){
		// Milliseconds since the epoch of the certificate's notAfter date.
		return invalidDate==null? 0 : invalidDate.getTime();
	}
	
	public String getModulesInfo() {
		return modulesInfo;
	}
	
	public String getBrisatoData() {
		return brisatoData;
	}

	public String getOrganization() {
		return organization;
	}

	public String getOriganizationalUnit() {
		return organizationalUnit;
	}

	public String getProvince() {
		return province;
	}
	
	public String getSignMD5() {
		return signMD5;
	}
	
	public boolean isProKeyStore(){
		// True when countryCode is exactly "BrisatoMR", whichever path set it.
		return "BrisatoMR".equals(getCountryCode());
	}
	
	public void printInfo(){
		// Logs the same fields as the constructor's verbose line, at debug level under TAG.
		Log.d(TAG, "KeyStoreInfo : " + firstLastName + "," + organizationalUnit + "," + organization + "," + city + "," + province + "," + countryCode + "," + signMD5 + "," + serialNumber + "," + publicKeySig);
	}
	
}
