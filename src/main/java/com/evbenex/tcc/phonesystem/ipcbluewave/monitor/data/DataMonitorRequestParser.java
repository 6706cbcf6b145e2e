/*
 * Maps the body of an incoming data monitor request with the BlueWave mapper and hands each Update
 * inside a DataStatusUpdate to the single DataMonitorListener given at construction. A
 * StandardErrorResponse body is only logged, with its reason code and description. Any other type,
 * or a body that cannot be mapped, is logged together with the raw body. Nothing is returned or
 * rethrown, so the listener is never told about errors and only ever receives updates.
 */
package com.evbenex.tcc.phonesystem.ipcbluewave.monitor.data;

import com.evbenex.tcc.phonesystem.ipcbluewave.bwclient.v3.jaxbgenerated.DataStatusUpdate;
import com.evbenex.tcc.phonesystem.ipcbluewave.bwclient.v3.jaxbgenerated.ReasonCodes;
import com.evbenex.tcc.phonesystem.ipcbluewave.bwclient.v3.jaxbgenerated.ReasonData;
import com.evbenex.tcc.phonesystem.ipcbluewave.bwclient.v3.jaxbgenerated.StandardErrorResponse;
import com.evbenex.tcc.phonesystem.ipcbluewave.bwclient.v3.jaxbgenerated.Update;
import com.evbenex.tcc.phonesystem.ipcbluewave.bwclient.v3.jaxbgenerated.UpdateList;
import com.evbenex.tcc.phonesystem.ipcbluewave.rest.BlueWaveObjectMapper;
import com.evbenex.tcc.phonesystem.ipcbluewave.util.UtilsHelper;
import com.evbenex.tcc.rest.Request;
import com.evbenex.tcc.rest.RequestEventHandler;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataMonitorRequestParser implements RequestEventHandler {

    private static final Logger logger = LoggerFactory.getLogger(DataMonitorRequestParser.class);

    private final BlueWaveObjectMapper objectMapper;

    private final DataMonitorListener dataMonitorListener;

    public DataMonitorRequestParser(BlueWaveObjectMapper blueWaveObjectMapper, DataMonitorListener dataMonitorListener) {
        this.objectMapper = blueWaveObjectMapper;
        this.dataMonitorListener = dataMonitorListener;
    }

    @Override
    public void handle(Request request) {
        logger.debug("Handle data monitor request: {}", request);

        logger.trace("Request body: {}", UtilsHelper.formatXML(request.getBody()));

        String body = request.getBody();
        Optional<Object> objectOptional = objectMapper.mapToObject(body);

        if(objectOptional.isPresent()) {

            Object object = objectOptional.get();

            if (object instanceof DataStatusUpdate dataStatusUpdate) {
                // Optional.map yields empty when getUpdateList or getUpdate returns null. A status
                // update without a list is therefore skipped quietly instead of throwing a
                // NullPointerException.
                Optional<List<Update>> optionalUpdates = Optional.of(dataStatusUpdate)
                        .map(DataStatusUpdate::getUpdateList)
                        .map(UpdateList::getUpdate);

                if(optionalUpdates.isPresent()) {
                    for(Update update: optionalUpdates.get()) {
                        // Updates are delivered in list order. The runtime class goes along with
                        // each one so the listener can dispatch on the concrete Update subtype.
                        dataMonitorListener.processUpdate(update.getClass(), update);
                    }
                }
            } else if(object instanceof StandardErrorResponse standardErrorResponse) {
                parseStandardErrorResponse(standardErrorResponse, body);
            } else {
                logger.error("Unexpected body: {}", body);
            }
        } else {
            logger.error("Unable parse response for body: {}", body);
        }

    }

    /**
     * Only logs and never notifies the listener. When ReasonData is missing it falls back to
     * logging the whole body, so the failing message can still be traced.
     */
    private void parseStandardErrorResponse(StandardErrorResponse standardErrorResponse, String body) {

        ReasonData reasonData = standardErrorResponse.getReason();

        if(reasonData != null) {
            ReasonCodes reasonCode = reasonData.getReasonCode();
            String reasonDescription = reasonData.getReasonDescription();

            logger.error("Received error in Data monitor - code: {} description: {}", reasonCode, reasonDescription);

        } else {
            logger.error("Received error in Data monitor - unknown error - reason data is null for body: {}", body);
        }

    }
}
