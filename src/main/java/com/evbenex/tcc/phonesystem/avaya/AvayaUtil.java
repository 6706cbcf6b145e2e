/*
 * Static helpers for logging and reading CSTA binding objects. Gson serializes objects to JSON for
 * log output, and a dotted key path pulls one string value out of that JSON. Null-safe accessors
 * read a device extension from an ExtendedDeviceID or ConnectionID, returning an empty string when
 * any link in the chain is missing.
 */
package com.evbenex.tcc.phonesystem.avaya;

import ch.ecma.csta.CastorObject;
import ch.ecma.csta.binding.ConnectionID;
import ch.ecma.csta.binding.ExtendedDeviceID;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvayaUtil {
	private static final Logger logger = LoggerFactory.getLogger(AvayaUtil.class);
	private static final Gson gson = new Gson();

    /**
     * Serialization failures are logged and leave the body empty, so the result is always at least
     * a single newline.
     */
    public static String getJsonString(Object obj){
        String myStr = "";
        try{
            myStr = gson.toJson(obj);
        }catch(UnsupportedOperationException e){
            if(obj!=null){
            	logger.debug("Converting to json not supported for {}", obj.getClass().getName());
            }else{
                logger.error("Cannot convert null to json");
            }
        }catch(Exception e){
            logger.error("Error converting to json", e);
        }
        return "\n"+myStr;
    }

    /**
     * Full json at debug level, plain string otherwise.
     */
    public static String logObjStr(Object obj){
        String myStr = "";
        if(logger.isDebugEnabled()) {
            try {
                myStr = "\t" + gson.toJson(obj);
            } catch (Exception e) {
                logger.error("Error converting to json", e);
            }
        }else{
            // String concatenation prints "null" for a null object instead of failing.
            myStr = "\t" + obj;
        }
        return myStr;
    }

    /**
     * Round-trips the object through its JSON text so the path lookup can walk a JsonObject; the
     * leading newline from getJsonString is whitespace that Gson skips.
     */
    public static String getJsonString(CastorObject obj, String keyList){
        String jsonObjStr = getJsonString(obj);
        Gson gson = new Gson();
        JsonObject json = gson.fromJson(jsonObjStr,JsonObject.class);
        return getJsonString(json, keyList);
    }

    /**
     * Follows a dot-separated path with case-insensitive key matching, stepping into the first
     * element wherever a value on the path is an array; e.g. {"a":[{"B":"x"}]} with "A.b" yields
     * "x". A missing last key, a last value that cannot be read as a string, or an empty array on
     * the path all give an empty string.
     */
    public static String getJsonString(JsonObject jsonObj ,String keyList){
        logger.debug("getJsonString:"+jsonObj+" with input "+keyList);
        String[] keys = keyList.split("\\.");
        String value = "";
        JsonObject tmp = jsonObj;
        try {
            for (int i=0; i<keys.length; i++ ) {
                // Only the final key is read as a value; every earlier key moves tmp one level
                // down.
                if (i>=keys.length-1) {
                    if (tmp == null) {
                        break;
                    }
                    // No break on a match, so if several keys differ only in case, the last one
                    // iterated wins.
                    for (Map.Entry<String, JsonElement> ele: tmp.entrySet()) {

                        if (ele.getKey().equalsIgnoreCase(keys [i] )) {
                            try {
                                value = ele.getValue().getAsString();
                            }catch(Exception e ) {
                                logger.warn("getJsonString exception",e);
                                value = ele.getValue().getAsString();
                            }
                        }
                    }
                    break;
                }else {
                    if (tmp == null) {
                        break;
                    }
                    for (Map.Entry<String, JsonElement> ele: tmp.entrySet()) {
                        if (ele.getKey().equalsIgnoreCase(keys [i] )) {
                            if (ele.getValue().isJsonArray()) {
                                tmp = ele.getValue().getAsJsonArray().get(0).getAsJsonObject();
                            }else {
                                tmp = ele.getValue().getAsJsonObject();
                            }
                        }
                    }
                }
            }
        }catch(Exception e) {
            logger.warn("getJsonString exception",e);
            value= "" ;
        }
        logger.debug("getJsonStringreturnning "+value);
        return value;
        
    }

	/**
	 * True only when every link down to a non-empty extension exists, so getExtension can
	 * dereference the chain without further null checks.
	 */
	public static boolean isDevicePresent(ExtendedDeviceID device) {
		return (device != null
				&& device.getDeviceIdentifier() != null
				&& StringUtils.isNotEmpty(device.getDeviceIdentifier().getExtension()));
	}

	public static String getExtension(ExtendedDeviceID device) {
		if(isDevicePresent(device)) {
			return device.getDeviceIdentifier().getExtension();
		}
		return "";
	}

	/**
	 * Same check as for ExtendedDeviceID, walking through the device ID's static ID to its
	 * extension.
	 */
	public static boolean isDevicePresent(ConnectionID connectionId) {
		return connectionId != null
				&& connectionId.getDeviceID() != null
				&& connectionId.getDeviceID().getStaticID() != null
				&& StringUtils.isNotEmpty(connectionId.getDeviceID().getStaticID().getExtension());
	}

	public static String getExtension(ConnectionID connectionId) {
		if(isDevicePresent(connectionId)) {
			return connectionId.getDeviceID().getStaticID().getExtension();
		}
		return "";
	}
}
