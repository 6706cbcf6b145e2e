/*
 * Base for command params, each rendering itself as a JSON object.
 */
package com.evbenex.tcc.phonesystem.stateDb.dbChangeCommand;

import io.vertx.core.json.JsonObject;

public abstract class DbChangeParams {
    public abstract JsonObject convertToJson();
}
