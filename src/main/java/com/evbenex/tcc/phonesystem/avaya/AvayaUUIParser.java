/*
 * Turns the raw UUI string under "uui" in the given map into a map of fields. A non-empty
 * avayaaes.ivr.positions setting wins and cuts fixed character ranges. Otherwise, when the start,
 * end and both separator properties are set, the text between the markers goes to
 * IvrUUIDataDecoder. With neither, the input map is returned as is.
 */
package com.evbenex.tcc.phonesystem.avaya;

import com.evbenex.tcc.phonesystem.avaya.ivrdata.custom.IvrUUIDataDecoder;

import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvayaUUIParser {

    private final Properties config;
    private static final Logger logger = LoggerFactory.getLogger(AvayaUUIParser.class);

    public AvayaUUIParser(Properties config){
        this.config = config;
    }


    public HashMap<String,Object> parse(HashMap<String,Object> uuiMap) {
        if(StringUtils.isNotEmpty(config.getProperty("avayaaes.ivr.positions"))){
            return parseUUIUsingPosition(uuiMap);
        }
        if (isParsableUUI()) {
            String uuiStart = config.getProperty("avayaaes.ivr.uui.start");
            String uuiStop = config.getProperty("avayaaes.ivr.uui.end");
            String uuiValue = uuiMap.get("uui").toString();
            try {
                // The slice starts one character past the first match of uuiStart, which drops a
                // single-character marker: with uui "[a=1|b=2]", start "[" and end "]", indexOf
                // gives 0 and 8, so substring(1, 8) is "a=1|b=2".
                uuiValue = uuiValue.substring(uuiValue.indexOf(uuiStart) + 1, uuiValue.indexOf(uuiStop));
            } catch (StringIndexOutOfBoundsException e) {
                logger.error("Invalid UUID and/or format:{}, UUIstart={}, UUIstop={}, proceeding with sending event with unparsed UUID={}",
                        uuiValue, uuiStart, uuiStop, uuiMap);
                // Reached when the end marker is missing or comes before the start.
                return uuiMap;
            }
            return IvrUUIDataDecoder.decodeUUI(uuiValue, config.getProperty("avayaaes.ivr.uui.key.value.separator"), config.getProperty("avayaaes.ivr.uui.separator"));
        }
        return uuiMap;
    }
    /**
     * Returns a new map of UUI1, UUI2 and so on in range order, without the input's entries.
     */
    private HashMap<String,Object> parseUUIUsingPosition(HashMap<String,Object> uuiMap){
        String fullUUIString = uuiMap.get("uui").toString();
        HashMap<String, Object> parsedUUIMap = new HashMap<>();
        try{
            String positonsString = StringUtils.deleteWhitespace(config.getProperty("avayaaes.ivr.positions"));
            String[] rangesString = positonsString.split(",");
            int uuiIndex = 1;
            for(String rangeString : rangesString){
               String[] indexes = rangeString.split("-");
               int uuiStart = Integer.parseInt(StringUtils.getDigits(indexes[0]));
               // Ranges include both ends, and getDigits strips anything but digits. So with uui
               // "ABCDEFGHIJ" and positions "0-3, 5-9", the cuts are substring(0,4) "ABCD" as UUI1
               // and substring(5,10) "FGHIJ" as UUI2.
               int uuiEnd = Integer.parseInt(StringUtils.getDigits(indexes[1])) + 1;
               if(uuiStart > fullUUIString.length() || uuiEnd > fullUUIString.length()){
                   logger.error("UUI size: {} - {} is smaller than used index", fullUUIString.length(), fullUUIString);
                   // Ranges already cut stay in the returned map; later ones are dropped.
                   return parsedUUIMap;
               }
               String uuiValue = fullUUIString.substring(uuiStart,uuiEnd);
               parsedUUIMap.put("UUI"+uuiIndex,uuiValue);

               uuiIndex++;
           }
       } catch (Exception e){
           logger.error("Failed to parse UUI: {}",  fullUUIString, e);
           // A range without '-' or without digits fails and lands here; the whole string is added
           // under "UUI", next to any keys already stored.
           parsedUUIMap.put("UUI",  fullUUIString);
       }
        return  parsedUUIMap;
    }

    private boolean isParsableUUI() {
       return (config.getProperty("avayaaes.ivr.uui.start") != null
                && config.getProperty("avayaaes.ivr.uui.end") != null
                && config.getProperty("avayaaes.ivr.uui.separator") != null
                && config.getProperty("avayaaes.ivr.uui.key.value.separator") != null);

    }
}
