/*
 * Holds an object's toString() text, taken once at construction, so it can be serialized as a
 * plain string; a null argument throws NullPointerException.
 */
package com.evbenex.tcc.failover;

import java.io.Serializable;

public class JsonContainer implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String jsonObjectAsString;

  public JsonContainer(Object object) {
    jsonObjectAsString = object.toString();
  }

  public String getJsonObjectAsString() {
    return jsonObjectAsString;
  }

  @Override
  public String toString() {
    return "JsonContainer{" +
      "jsonObjectAsString='" + jsonObjectAsString + '\'' +
      '}';
  }
}
