/*
 * Checks the APP_CONFIG snapshot round trip: bytes are taken under a primary config, the config is
 * swapped for a standby's, then the bytes are deserialized and applied. The org id is expected to
 * come from the sender, while app.port and app.ha.state keep the receiver's values.
 */
package com.evbenex.tcc.api;

import static org.assertj.core.api.Assertions.assertThat;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.config.ConfigurationHolder;
import com.evbenex.tcc.manager.snapshot.SnapshotType;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonObject;

import java.util.Map;

import org.junit.jupiter.api.Test;

class SnapshotDeserializerTest {

    @Test
    void configSnapshotOfThePrimaryReachesTheSecondaryWithItsOwnHaKeys() {
        MainVerticle.appConfig = new ConfigurationHolder(new JsonObject()
                .put("app.org.id", "org1").put("app.port", "8080").put("app.ha.state", "active"));
        // The bytes are taken while the primary's config (org1, 8080, active) is current.
        byte[] sent = SnapshotType.APP_CONFIG.getSnapshot();

        MainVerticle.appConfig = new ConfigurationHolder(new JsonObject()
                .put("app.org.id", "old").put("app.port", "9090").put("app.ha.state", "hot_standby"));
        Map<String, Object> received = new SnapshotDeserializer().extractData(Buffer.buffer(sent));
        // Applying the snapshot keeps 9090 and hot_standby from the receiving config, as the
        // asserts below check.
        SnapshotType.APP_CONFIG.setSnapshot(received);

        assertThat(MainVerticle.appConfig.getString("app.org.id")).isEqualTo("org1");
        assertThat(MainVerticle.appConfig.getInt("app.port")).isEqualTo(9090);
        assertThat(MainVerticle.appConfig.getString("app.ha.state")).isEqualTo("hot_standby");
    }

}
