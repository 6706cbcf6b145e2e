/*
 * Unmarshals BlueWave XML bodies with one JAXBContext that knows the three root types, so the
 * caller learns which one it got from the class of the returned object. Each call builds its own
 * Unmarshaller from the shared context.
 */
package com.evbenex.tcc.phonesystem.ipcbluewave.rest;

import com.evbenex.tcc.phonesystem.ipcbluewave.bwclient.v3.jaxbgenerated.DataStatusUpdate;
import com.evbenex.tcc.phonesystem.ipcbluewave.bwclient.v3.jaxbgenerated.MonitorEvents;
import com.evbenex.tcc.phonesystem.ipcbluewave.bwclient.v3.jaxbgenerated.StandardErrorResponse;

import java.io.StringReader;
import java.util.Optional;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns a BlueWave XML body into the jaxbgenerated object its root element names (MonitorEvents,
 * DataStatusUpdate, StandardErrorResponse). A blank or unparsable body gives an empty Optional.
 */
public class BlueWaveObjectMapper {

    private static final Logger logger = LoggerFactory.getLogger(BlueWaveObjectMapper.class);

    /**
     * Built once in the constructor, which throws JAXBException if the classes cannot be bound; a
     * JAXBContext may be shared between threads.
     */
    private final JAXBContext jaxbContext;

    public BlueWaveObjectMapper() throws JAXBException {
        this.jaxbContext = JAXBContext.newInstance(MonitorEvents.class, DataStatusUpdate.class,
                StandardErrorResponse.class);
    }

    public Optional<Object> mapToObject(String xml) {
        if (StringUtils.isBlank(xml)) {
            return Optional.empty();
        }
        try {
            // An Unmarshaller is not thread-safe, so each call takes its own.
            Object object = jaxbContext.createUnmarshaller().unmarshal(new StringReader(xml));
            // A root element bound through a declared element rather than through @XmlRootElement
            // comes back wrapped in a JAXBElement, so the wrapped value is returned instead.
            if (object instanceof JAXBElement<?> jaxbElement) {
                object = jaxbElement.getValue();
            }
            return Optional.ofNullable(object);
        } catch (JAXBException e) {
            // Only the exception's text is logged, not the body that failed.
            logger.error("Failed to map xml to object: {}", e.toString());
            return Optional.empty();
        }
    }
}
