/*
 * Saves and restores a parameter object of type T as XML, keyed to the phone it runs on. Saving
 * writes a params root, then a commName element carrying the object's class name, then a phone
 * element holding this device's Build fields plus one child for each qualifying public XCP_get
 * method. Loading reads the class name and creates an instance by reflection. It then finds the
 * phone element whose model, and manufacturer when both sides have one, matches the current
 * device, and feeds each child to the matching XCP_set method. Both directions log and swallow
 * errors instead of throwing.
 */
package com.landicorp.robert.comm.setting;

import android.os.Build;
import android.util.Xml;

import com.landicorp.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class CommParamLoader<T> 
{
	
	/**
	 * Device identity is read from Build once per instance; manufacturer and model drive matching
	 * on load, while the rest are only written out.
	 */
	private String manufacturer=android.os.Build.MANUFACTURER;
    private String model=android.os.Build.MODEL; 
    private String commName=null;
    private String brand=Build.BRAND;
    private String sdkVersion=Build.VERSION.SDK;
    private String bootloader=android.os.Build.BOOTLOADER;
    private String device=android.os.Build.DEVICE;
    private String hardware=android.os.Build.HARDWARE;
    private String product=android.os.Build.PRODUCT;
    private String buildId=android.os.Build.ID;
    /**
     * Getter and setter share the suffix that becomes the XML element name, so XCP_getGain is
     * saved as Gain and restored through XCP_setGain.
     */
    protected final static String PREFIX_METHOD_SET_STRING="XCP_set";
    protected final static String PREFIX_METHOD_GET_STRING="XCP_get";
    protected final static String TAG_PARAMS_STRING="params";
    protected final static String TAG_AUDIO_STRING="audio";
    protected final static String TAG_PHONE_STRING="phone";
    protected final static String ATTR_MANUFACTURER_STRING="manufacturer";
    protected final static String ATTR_BRAND_STRING="brand";
    protected final static String ATTR_MODEL_STRING="model";
    protected final static String ATTR_TYPE_STRING="type";
    protected final static String ATTR_CLASS_STRING="class";
    protected final static String ATTR_PRODUCT_STRING="product";
    protected final static String ATTR_ID_STRING="id";
    protected final static String ATTR_BOOTLOADER_STRING="bootloader";
    protected final static String ATTR_DEVICE_STRING="device";
    protected final static String ATTR_HARDWARE_STRING="hardware";
    protected final static String ATTR_SDK_STRING="sdk";

    protected final static String VAL_UNKNOWN_STRING="unknown";
    
    public CommParamLoader(String commName){
    	this.commName=commName;
    	// commName names the element that wraps each saved object and is compared with equals
    	// while parsing, so null is rejected up front.
    	if(this.commName==null){
    		throw new IllegalArgumentException("CommParamLoader : Invalid Arguments,commName = "+commName);
    	}
    }
    
    /**
     * Returns false for a null path or a file that cannot be opened for writing; otherwise returns
     * what buildXMLStream reports. FileOutputStream replaces any existing content. The current
     * device's manufacturer and model are written so that the same device matches the file on
     * reload.
     */
    public boolean SaveToFileSystem(String path,T commParam){
    	if(path!=null){
    		File file=new File(path);
    		OutputStream stream=null;
    		try {
				stream=new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
    		if(stream!=null){
    			boolean result=buildXMLStream(stream,commParam,manufacturer,model);
    			try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
    			return result;
    		}
    	}
    	return false;
    } 
    
    /**
     * Returns null when the path is null, the file cannot be opened, or parsing finds no phone
     * element matching this device.
     */
    public T LoadFromFileSystem(String path){
    	if(path!=null){
    		File file=new File(path);
    		InputStream stream=null;
    		try {
				stream=new FileInputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
    		if(stream!=null){
    			T commParam=parseXMLStream(stream,manufacturer,model);
    			try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
    			return commParam;
    		}
    	}
    	return null;
    }
    
    public T LoadFromResource(String path){
    	if(path!=null){
    		// Resolved through this class's class loader, so the path is relative to the classpath
    		// root rather than the file system.
    		InputStream inputStream=CommParamLoader.class.getClassLoader().getResourceAsStream(path);
    		if(inputStream!=null){
    			T commParam=parseXMLStream(inputStream,manufacturer,model);
    			try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
    			return commParam;
    		}
    	}
    	return null;
    }
    
    
    /**
     * Nesting is params, then commName, then phone, with the parameter elements inside phone; end
     * tags must close in reverse order or the serializer throws IllegalStateException. Exceptions
     * are logged and swallowed, and the method returns true on every path, including when
     * writeParams returns false.
     */
    protected boolean buildXMLStream(OutputStream stream,T commParam,String manufac,String tModel){
    	XmlSerializer serializer=Xml.newSerializer();
    	try {
			serializer.setOutput(stream, "UTF-8");
			serializer.startDocument("UTF-8", true);
			serializer.startTag(null, TAG_PARAMS_STRING);
			serializer.startTag(null, commName);
			serializer.attribute(null, ATTR_CLASS_STRING, commParam.getClass().getName());
			serializer.startTag(null, TAG_PHONE_STRING);
			serializer.attribute(null, ATTR_MANUFACTURER_STRING, manufac);
			serializer.attribute(null, ATTR_MODEL_STRING, tModel);
			serializer.attribute(null, ATTR_BRAND_STRING, brand);
			serializer.attribute(null, ATTR_BOOTLOADER_STRING, bootloader);
			serializer.attribute(null, ATTR_DEVICE_STRING, device);
			serializer.attribute(null, ATTR_HARDWARE_STRING, hardware);
			serializer.attribute(null, ATTR_ID_STRING, buildId);
			serializer.attribute(null, ATTR_PRODUCT_STRING, product);
			serializer.attribute(null, ATTR_SDK_STRING, sdkVersion);
			writeParams(serializer,commParam);
			serializer.endTag(null, TAG_PHONE_STRING);
			serializer.endTag(null, commName);
			serializer.endTag(null, TAG_PARAMS_STRING);
			serializer.endDocument();
			serializer.flush();

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			Logger.shareInstance().writeLog("I-CommParamLoader.txt", "buildXMLStream : IllegalArgumentException "+e.getMessage());
		} catch (IllegalStateException e) {
			e.printStackTrace();
			Logger.shareInstance().writeLog("I-CommParamLoader.txt", "buildXMLStream : IllegalStateException "+e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Logger.shareInstance().writeLog("I-CommParamLoader.txt", "buildXMLStream : IOException "+e.getMessage());
		}
    	
    	return true;
    } 
    
    /**
     * Walks parse events until a phone element matches. The commName start tag must come before
     * the phone element, because readPhoneParams fills nothing while commParam is still null. A
     * phone element matches when its model equals tModel ignoring case, plus its manufacturer when
     * both the file and manufac have one. For example, model M10 with no manufacturer attribute
     * matches any device whose model is m10. Reaching the commName end tag without a match returns
     * null.
     */
    protected T parseXMLStream(InputStream stream,String manufac,String tModel){
    	T result=null;
    	T commParam=null;
    	XmlPullParser parser=Xml.newPullParser();
		try {
			parser.setInput(stream, "utf-8");
			int type=parser.getEventType();
	    	while(type!=XmlPullParser.END_DOCUMENT){
	    		switch(type){
	    		case XmlPullParser.START_DOCUMENT:
	    			
	    			break;
	    		case XmlPullParser.START_TAG:
	    			String tag=parser.getName();
	    			if(tag.equals(commName)){
	    				String tClassName=parser.getAttributeValue(null, ATTR_CLASS_STRING);
	    				try {
	    					Class<?> tClass=Class.forName(tClassName);
	    					commParam=instantiate(tClass);
	    					// This break leaves the switch, not the loop, so parsing goes on to
	    					// the next event.
	    					break;
	    				} catch (Exception e) {
	    					e.printStackTrace();
	    					Logger.shareInstance().writeLog("I-CommParamLoader.txt", "parseXMLStream : Class.forName("+tClassName+") Exception = "+e.getMessage());
	    					return result;
	    				}
	    			}
	    			if(tag.equals(TAG_PHONE_STRING)){
	    				boolean foundParams=false;
	    				String manufa=parser.getAttributeValue(null, ATTR_MANUFACTURER_STRING);
	    				String tclassStr=parser.getAttributeValue(null, ATTR_MODEL_STRING);
	    				// A missing model attribute yields null, which equalsIgnoreCase treats as
	    				// no match, so such phone elements are skipped.
	    				if(tModel.equalsIgnoreCase(tclassStr)){
		    				if(manufa!=null&&manufac!=null){
		    					if(manufa.equalsIgnoreCase(manufac)){
		    						foundParams=true;
		    					}
		    				}else{
		    					foundParams=true;
		    				}
		    				if(foundParams){
		    					readPhoneParams(parser,commParam);
		    					result=commParam;
		    					return result;
		    				}
	    				}
	    			}
	    			// Children of a non-matching phone element arrive here as start tags that
	    			// match neither name and are passed over.
	    			break;
	    		case XmlPullParser.END_TAG:
	    			String tag1=parser.getName();
	    			if(tag1.equals(commName)){
	    				return result;
	    			}
	    			break;
	    		}
	    		type=parser.next();
	    	}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			Logger.shareInstance().writeLog("I-CommParamLoader.txt", "parseXMLStream XmlPullParserException : "+e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Logger.shareInstance().writeLog("I-CommParamLoader.txt", "parseXMLStream IOException : "+e.getMessage());
		}
		catch (Exception e) {
			e.printStackTrace();
			Logger.shareInstance().writeLog("I-CommParamLoader.txt", "parseXMLStream exception : "+e.getMessage());
		}
    	return result;
    }
    
    /**
     * Class.newInstance needs an accessible no-argument constructor; the cast to T is unchecked,
     * so a class of another type is not caught here.
     */
    private T instantiate(Class<?> tClass) throws IllegalAccessException, InstantiationException{
    	return (T)tClass.newInstance();
    }
    
    /**
     * getMethods lists public methods, inherited ones included, in no fixed order, so parameter
     * elements may appear in any order. A method qualifies when its name starts with the
     * 7-character prefix and is longer than it, it takes no arguments and it returns a primitive.
     * An int, short or float result becomes an element named by the suffix, with a type attribute
     * and the value as text: XCP_getGain returning 5 writes Gain, type int, text 5. Other
     * primitive types, void included, are logged and skipped. Any reflection or serializer
     * exception stops the loop and returns false.
     */
    private boolean writeParams(XmlSerializer serializer,T commParam){
    	try{
    		Method[] methods=commParam.getClass().getMethods();
        	for(Method m:methods){
        		String methodName=m.getName();
        		if(methodName.length()>PREFIX_METHOD_GET_STRING.length()){
        			Class<?>[] paramsType=m.getParameterTypes();
            		if(paramsType.length==0){
            			Class<?> returnT=m.getReturnType();
            			if(returnT.isPrimitive()
            				&&methodName.substring(0,PREFIX_METHOD_GET_STRING.length()).equals(PREFIX_METHOD_GET_STRING)){
            				Class<?> clz=m.getReturnType();
                			String attributeName=m.getName().substring(PREFIX_METHOD_GET_STRING.length());
                			if(clz==int.class){
                				serializer.startTag(null, attributeName);
                    			serializer.attribute(null, ATTR_TYPE_STRING, "int");
                    			int paramValue=(Integer)m.invoke(commParam);
                    			serializer.text(""+paramValue);
                    			serializer.endTag(null, attributeName);
                			}else if(clz==short.class){
                				serializer.startTag(null, attributeName);
                    			serializer.attribute(null, ATTR_TYPE_STRING, "short");
                    			short paramValue=(Short)m.invoke(commParam);
                    			serializer.text(""+paramValue);
                    			serializer.endTag(null, attributeName);
                			}else if(clz==float.class){
                				serializer.startTag(null, attributeName);
                    			serializer.attribute(null, ATTR_TYPE_STRING, "float");
                    			float paramValue=(Float)m.invoke(commParam);
                    			serializer.text(""+paramValue);
                    			serializer.endTag(null, attributeName);
                			}else{
                				Logger.shareInstance().writeLog("I-CommParamLoader.txt", "saveParams method return type unknow :"+clz);
                			}
            			}
            		}	
        		}    		
        	}
        	return true;
    	}catch(Exception e){
    		e.printStackTrace();
    		Logger.shareInstance().writeLog("I-CommParamLoader.txt","saveParams exception:"+e.getMessage());
    	}
    	return false;
    }
    
    /**
     * Expects the parser to sit on the phone start tag, where parseXMLStream leaves it; any other
     * position returns without reading.
     */
    private void readPhoneParams(XmlPullParser parser,T commParam) throws XmlPullParserException, IOException{
    	if(commParam==null){
    		return;
    	}
    	if(parser==null){
    		return;
    	}
    	int type=parser.getEventType();
    	if(type==XmlPullParser.START_TAG){
    		String tag=parser.getName();
        	if(tag!=null){
        		if(tag.equals(TAG_PHONE_STRING)){
        			type=parser.next();
        			String paramName=null;
        			while(type!=XmlPullParser.END_DOCUMENT){
        				switch(type){
    		    		case XmlPullParser.START_DOCUMENT:
    		    			break;
    		    		case XmlPullParser.START_TAG:
    		    			paramName=parser.getName();
    		    			String paramTypeStr=parser.getAttributeValue(null, ATTR_TYPE_STRING);
    		    			// nextText moves the parser onto this child's end tag, so the END_TAG
    		    			// case below is reached by the phone end tag; a child that contains
    		    			// elements makes nextText throw.
    		    			String paramValueStr=parser.nextText();
    		    			setParamValue(commParam,paramTypeStr,paramName,paramValueStr);    		    			
    		    			break;
    		    		case XmlPullParser.END_TAG:
    		    			String tag1=parser.getName();
    		    			if(tag1.equals(TAG_PHONE_STRING)){
    		    				return;
    		    			}
    		    			break;
    		    		}
        				type=parser.next();        			
        			}
        		}
        	}	
    	}
    }
    
    /**
     * Parses the text by its declared type and calls the public XCP_set method taking that
     * primitive, e.g. Gain with type int and text 5 calls XCP_setGain(5). A missing or unknown
     * type is ignored; a bad number or a missing setter is logged and loses only this parameter,
     * since the caller moves on to the next element.
     */
    private void setParamValue(Object commParam,String typeStr,String paramName,String paramValueStr){
    	try{
    		Integer intParamValue=null;
    		Short uShortParamValue=null;
    		Float floatParamValue=null;
    		Method setMethod=null;
    		if("int".equals(typeStr)){
	    		intParamValue=Integer.parseInt(paramValueStr);
		    	String methodString=PREFIX_METHOD_SET_STRING+paramName;
		    	setMethod=commParam.getClass().getMethod(methodString, int.class);
		    	setMethod.invoke(commParam, intParamValue);    		
    		}else if("short".equals(typeStr)){
    			uShortParamValue=Short.parseShort(paramValueStr);
    			String methodString=PREFIX_METHOD_SET_STRING+paramName;
    			setMethod=commParam.getClass().getMethod(methodString, short.class);
    			setMethod.invoke(commParam, uShortParamValue);
    		}else if("float".equals(typeStr)){
    			floatParamValue=Float.parseFloat(paramValueStr);
    			String methodString=PREFIX_METHOD_SET_STRING+paramName;
    			setMethod=commParam.getClass().getMethod(methodString, float.class);
    			setMethod.invoke(commParam, floatParamValue);	
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    		Logger.shareInstance().writeLog("I-CommParamLoader.txt","setParams exception:"+e.getMessage());
    	}
    	
    }
}
