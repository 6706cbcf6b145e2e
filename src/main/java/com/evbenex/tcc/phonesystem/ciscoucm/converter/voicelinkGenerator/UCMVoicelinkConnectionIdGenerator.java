package com.evbenex.tcc.phonesystem.ciscoucm.converter.voicelinkGenerator;

import com.evbenex.tcc.phonesystem.ciscoucm.converter.CallParticipantConnectionIdPair;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.List;

/**
 * The connection id generator of the UCM event pipeline; the base class holds the rules.
 */
public class UCMVoicelinkConnectionIdGenerator extends VoicelinkConnectionIdGeneratorBase {

    public UCMVoicelinkConnectionIdGenerator(Ccm.Extension extension,
                                             List<CallParticipantConnectionIdPair> callParticipantConnectionIdMapping) {
        super(extension, callParticipantConnectionIdMapping);
    }
}
