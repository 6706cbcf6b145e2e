// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.RegModeMask).
package com.genesyslab.platform.voice.protocol.tserver;

public enum RegModeMask {
    Default
}
