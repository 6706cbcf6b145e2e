/*
 * Common contract for steps that inspect or rewrite phone system events.
 */
package com.evbenex.tcc.phonesystem.transformers;

import com.evbenex.tcc.phonesystem.PSEvent;

public interface EventTransformer {
	PSEvent transformEvent(PSEvent psEvent);
}
