/*
 * Holds the values AvayaAgentsRetriever copies out in its constructor; the caller sets the public
 * fields.
 */
package com.evbenex.tcc.phonesystem.avaya.dataRetrieval;

import com.evbenex.tcc.phonesystem.avaya.AvayaSkillInfo;
import com.evbenex.tcc.phonesystem.avaya.smsxml.SmsXmlClient;

import java.util.List;

public class AvayaRetrievalData {
    public SmsXmlClient smsXmlClient;
    public List<AvayaSkillInfo> agentSkillExtensions;
}
