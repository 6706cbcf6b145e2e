/*
 * Lazily builds one process-wide Vert.x WebClient, with a connect timeout and optional TLS taken
 * from the app config, and hands it out through getInstance and getWebClient.
 */
package com.evbenex.tcc.phonesystem.stateDb;

import com.evbenex.tcc.MainVerticle;

import io.vertx.core.Context;
import io.vertx.core.Vertx;
import io.vertx.ext.web.client.WebClient;
import io.vertx.ext.web.client.WebClientOptions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebClientSingleton {

  private static final Logger logger = LoggerFactory.getLogger(WebClientSingleton.class);
  /**
   * volatile, so a thread passing the unlocked null check in getInstance sees a fully built
   * instance.
   */
  private static volatile WebClientSingleton instance;
  private final WebClient webClient;


  private WebClientSingleton() {
    // Reuses the Vertx that owns the caller's context; a call from outside any context creates a
    // new Vertx instance.
    Context vertxContext = Vertx.currentContext();
    Vertx vertx;
    if (vertxContext == null) {
      vertx = Vertx.vertx();
    } else {
      vertx = vertxContext.owner();
    }

    WebClientOptions webClientOptions = createWebClientOptions();
    webClient = WebClient.create(vertx, webClientOptions);
  }


  private WebClientOptions createWebClientOptions() {
    WebClientOptions webClientOptions = new WebClientOptions();
    // Connect timeout in milliseconds, default 2000, read from the HA health-check circuit-breaker
    // timeout key.
    Integer timeout = MainVerticle.appConfig.getInt("app.ha.healthcheck.circuitbreaker.timeout", 2000);
    webClientOptions.setConnectTimeout(timeout);

    Boolean shouldUseSSL = MainVerticle.appConfig.getBoolean("app.ha.secondary.connection.secure", false);

    if (!shouldUseSSL) {
      logger.warn("Not using TLS for communication with other TCC.");
      return webClientOptions;
    }

    webClientOptions.setSsl(true);

    return webClientOptions;
  }


  public static WebClientSingleton getInstance() {
    // Double-checked locking: the lock and the second null check make only one instance get built
    // even when several threads see null at once.
    var result = instance;
    if (result == null) {
      synchronized (WebClientSingleton.class) {
        result = instance;
        if (result == null) {
          result = instance = new WebClientSingleton();
        }
      }
    }

    return result;
  }


  public WebClient getWebClient() {
    return webClient;
  }
}
