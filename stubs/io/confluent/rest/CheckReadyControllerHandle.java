// Stand-in for the REST framework's handle that a controller implements to answer readiness
// checks; the framework library is not served.
package io.confluent.rest;

public interface CheckReadyControllerHandle {
    CheckReadyControllerStatus generateReadinessStatus();
}
