/*
 * Runs the controller REST handler once against a live controller quorum and prints its rollable
 * status, then its readiness status. The handler gets its Admin clients from the factory below,
 * each pointed at the given bootstrap controllers under the client id the handler passes in.
 */
package kafka.controller.rest;

import java.util.Properties;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.internals.LogContext;

/**
 * Plays the REST host's part: asks the handler for the rollable and readiness status of a
 * controller node. Arguments: bootstrap controllers (default localhost:9093) and node id
 * (default 1).
 */
public class ControllerRestHandlerExample {
    public static void main(String[] args) throws Exception {
        String bootstrapControllers = args.length > 0 ? args[0] : "localhost:9093";
        int nodeId = args.length > 1 ? Integer.parseInt(args[1]) : 1;
        ControllerServerRestHandler handler = new ControllerServerRestHandler(new LogContext(), Time.SYSTEM, nodeId,
            clientId -> {
                Properties props = new Properties();
                props.put(AdminClientConfig.BOOTSTRAP_CONTROLLERS_CONFIG, bootstrapControllers);
                props.put(AdminClientConfig.CLIENT_ID_CONFIG, clientId);
                // Admin calls give up after 10 seconds in all and each request after 5 seconds,
                // which bounds how long a status call can wait on an unreachable quorum.
                props.put(AdminClientConfig.DEFAULT_API_TIMEOUT_MS_CONFIG, "10000");
                props.put(AdminClientConfig.REQUEST_TIMEOUT_MS_CONFIG, "5000");
                return Admin.create(props);
            });
        try {
            System.out.println(handler.generateRollableStatus());
            System.out.println(handler.generateReadinessStatus());
        } finally {
            // Runs in finally, so the handler is closed even when a status call throws.
            handler.close();
        }
    }
}
