/*
 * Sends a database change command to the secondary instance as JSON in a query parameter of an
 * HTTP POST, and returns a future that tracks the reply. The secondary's host and port are read
 * from its instance once, at construction.
 */
package com.evbenex.tcc.ha;

import com.evbenex.tcc.phonesystem.stateDb.dbChangeCommand.DbChangeCommand;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.ext.web.client.WebClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbChangeCommandSender {
  private static final Logger logger = LoggerFactory.getLogger(DbChangeCommandSender.class);
  private final WebClient webClient;
  private final Integer port;
  private final String host;

  public DbChangeCommandSender(WebClient webClient, TccInstance secondaryTcc) {
    this.webClient = webClient;
    this.port = secondaryTcc.getPort();
    this.host = secondaryTcc.getHost();
  }

  /**
   * The future completes only on HTTP 200. A non-200 status fails it, after which the handler
   * throws. A failed request or a null result fails it with "Response result is null".
   */
  public Future<Void> sendDbChangeCommand(DbChangeCommand<?> dbChangeCommand) {
    logger.info("Sending db change command to secondary TCC, id: {}, command: {}" , dbChangeCommand.getId(), dbChangeCommand);
    String jsonDbChangeCommand = dbChangeCommand.convertToJson().toString();
    logger.info("Command in json: {}", jsonDbChangeCommand);
    logger.info("Port: {}, host: {}", port, host);
    Promise<Void> promise = Promise.promise();
    // The serialized command travels as a query parameter, not as the request body, so send()
    // posts with no body.
    webClient.post(port, host, "/api/ha/sync/db-change-command")
      .addQueryParam(DbChangeCommand.DB_CHANGE_COMMAND_PARAM_NAME, jsonDbChangeCommand)
      .send(response -> {
        logger.info("Received response!!! Response result: {}", response.result());
        // result() is null for a failed request, so this check sends transport failures to the
        // else branch along with null results.
        if (response.result() != null && response.succeeded()) {
          if (response.result().statusCode() != 200) {
            String status = response.result().statusMessage();
            logger.warn("Received invalid response for sql command. Executing sql command failed. Response status: {}", status);
            promise.fail("Executing sql command received by secondary failed.");
            throw new IllegalStateException("Secondary failed to execute sql command received from primary.");
          } else {
            logger.info("Received response for sending sql command to secondary with status OK.");
            promise.complete();
          }
        } else {
          logger.info("Response result is null");
          promise.fail("Response result is null");
        }
      });
    return promise.future();
  }
}
