// Stand-in for the REST framework's handle that a controller implements to answer begin-shutdown
// (rollable) checks; the framework library is not served.
package io.confluent.rest;

public interface BeginShutdownControllerHandle {
    BeginShutdownControllerStatus generateRollableStatus();
}
