// Stand-in for the REST framework's readiness status; the framework library is not served.
package io.confluent.rest;

public record CheckReadyControllerStatus(boolean ready, String reason) {
}
