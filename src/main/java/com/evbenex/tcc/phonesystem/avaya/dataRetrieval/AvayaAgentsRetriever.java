/*
 * Fetches agent records through SmsXmlClient and narrows them to agents who are logged in.
 * getAllAgentTypes does the blocking fetch and logs how long it took, and getLoggedInAgents then
 * filters that list without fetching again.
 */
package com.evbenex.tcc.phonesystem.avaya.dataRetrieval;

import com.evbenex.tcc.phonesystem.avaya.AvayaSkillInfo;
import com.evbenex.tcc.phonesystem.avaya.smsxml.SmsXmlClient;
import com.evbenex.tcc.phonesystem.avaya.smsxml.model.AgentType;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvayaAgentsRetriever {
    private static final Logger logger = LoggerFactory.getLogger(AvayaAgentsRetriever.class);
    private final SmsXmlClient smsXmlClient;
    private final List<AvayaSkillInfo> agentSkillExtensions;

    public AvayaAgentsRetriever(AvayaRetrievalData avayaRetrievalData) {
        this.smsXmlClient = avayaRetrievalData.smsXmlClient;
        this.agentSkillExtensions = avayaRetrievalData.agentSkillExtensions;
    }

    /**
     * Returns the client's list as it is, after logging the elapsed time.
     */
    public List<AgentType> getAllAgentTypes(){
        long startTime = System.currentTimeMillis();
        logger.info("Started retrieving all agents information from Avaya.");

        List<AgentType> allAgents = smsXmlClient.getAllAgents();

        long stopTime = System.currentTimeMillis();
        // Integer division truncates, so a fetch of 1999 ms is logged as 1 second.
        long timeDiffInSeconds = (stopTime - startTime) / 1000;
        logger.info("Time spent on retrieving all agents info from System Management Service in seconds: " + timeDiffInSeconds);

        return allAgents;
    }

    /**
     * Returns a new list; the input list is left unchanged.
     */
    public List<AgentType> getLoggedInAgents(List<AgentType> allAgents) {
        return allAgents.stream()
                .filter(this::checkIfAgentLoggedIn)
                .collect(Collectors.toList());
    }

    private boolean checkIfAgentLoggedIn(AgentType agentType) {
        String extension = agentType.getExtension();
        String unstaffed = "unstaffed";

        // An agent counts as logged in when its extension is set and is not the literal
        // "unstaffed": a null extension or "unstaffed" excludes the agent, while "4012" keeps it.
        return extension != null && !unstaffed.equals(extension);
    }
}
