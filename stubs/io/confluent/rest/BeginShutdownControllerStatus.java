// Stand-in for the REST framework's begin-shutdown (rollable) status; the framework library is not
// served.
package io.confluent.rest;

public record BeginShutdownControllerStatus(boolean rollable, String reason) {
}
