package kafka.rm;

import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.common.errors.ClusterLinkNotFoundException;
import org.apache.kafka.common.errors.DuplicateEndpointAliasException;
import org.apache.kafka.common.errors.InvalidRequestException;
import org.apache.kafka.common.errors.UnknownEndpointAliasException;

final class SwitchoverUtils {
    
    private SwitchoverUtils() { }
    
    /**
     * This is a denylist: any type not listed is retriable, including unknown exceptions and
     * CompletionException itself. Unwrap the error before calling.
     */
    static boolean isApplyRetriable(Throwable cause) {
        return !(cause instanceof InvalidRequestException 
            || cause instanceof DuplicateEndpointAliasException
            || cause instanceof UnknownEndpointAliasException
            || cause instanceof ClusterLinkNotFoundException
            || cause instanceof NullPointerException
            || cause instanceof ClassCastException
            || cause instanceof IllegalArgumentException
            || cause instanceof UnsupportedOperationException
        );
    }

    /**
     * True when the controller has rejected this update as a stale switchover
     * metadata update for the link.
     * <p>
     * The check is keyed off the controller error message rather than the
     * exception type.
     */
    static boolean isStaleGenerationUpdate(Throwable cause) {
        // Matching is on message wording, so any change to the controller's text silently turns
        // this check false. Other exception types give "" and never match.
        return SwitchoverUtils.controllerMessage(cause).startsWith("Stale switchover metadata update for link");
    }

    /**
     * True when the controller has rejected the request because the switchover-state
     * machine forbids the transition.
     * Message-prefix detection for the same reason as {@link #isStaleGenerationUpdate}.
     */
    static boolean isTransitionNotAllowed(Throwable cause) {
        return SwitchoverUtils.controllerMessage(cause).startsWith("Trying to change the switchover state from");
    }

    /**
     * True when a DELETE cannot take effect because the link's switchover metadata
     * is already gone. Two controller signals cover the relevant shapes:
     * <ul>
     *   <li>Exact: the switchover metadata does not exist.</li>
     *   <li>Prefix: an invalid switchover metadata delete for the link, unless the
     *       request carried generation -1.</li>
     * </ul>
     * Message-prefix detection for the same reason as {@link #isStaleGenerationUpdate}.
     */
    static boolean isDeleteAlreadyApplied(Throwable cause) {
        final String msg = SwitchoverUtils.controllerMessage(cause);
        // The trailing space in " -1 " keeps generation -10 from matching. A rejected delete that
        // carried generation -1 is not treated as already applied.
        return msg.equals("Trying to delete switchover metadata that does not exist.")
            || (msg.startsWith("Invalid switchover metadata delete for link") && !msg.contains("request generation -1 "));
    }

    /**
     * True when an endpoint-alias removal has already applied: the alias id does not
     * exist or the request generation is lower than the existing generation.
     */
    static boolean isRemovalAlreadyApplied(Throwable cause) {
        final String msg = SwitchoverUtils.controllerMessage(cause);
        // && binds tighter than ||, so this reads as the first prefix OR (the generation prefix
        // AND the "lower than" text).
        return msg.startsWith("No endpoint alias set exists for id=") || msg.startsWith("Request generation ") && msg.contains(" is lower than existing generation ");
    }

    /**
     * True when an endpoint-alias add has already applied: the request generation is
     * not newer than the existing generation.
     */
    static boolean isAliasAddAlreadyApplied(Throwable cause) {
        final String msg = SwitchoverUtils.controllerMessage(cause);
        // A generation equal to the existing one counts as applied, not only an older one.
        return msg.startsWith("Request generation ") && msg.contains(" is not newer than existing generation ");
    }

    /**
     * Returns the controller's own message, but only when {@code cause} is a
     * recognised controller validation error — otherwise an empty string, so the
     * prefix predicates above only ever match controller-originated rejections.
     */
    private static String controllerMessage(Throwable cause) {
        final boolean isControllerValidationError = cause instanceof InvalidRequestException
            || cause instanceof UnknownEndpointAliasException
            || cause instanceof DuplicateEndpointAliasException;
        // A null message also becomes "", so no predicate matches it.
        return isControllerValidationError && cause.getMessage() != null ? cause.getMessage() : "";
    }

    /**
     * Every retriable apply error is also a retriable write, except
     * {@link IllegalStateException}, which the status writer uses when it skips a
     * write for a stale spec generation.
     */
    static boolean isWriteRetriable(Throwable cause) {
        // IllegalStateException is excluded because the status writer uses it for the
        // stale-generation skip, which will not succeed if simply resent.
        return isApplyRetriable(cause)
            && !(cause instanceof IllegalStateException);
    }

    static Throwable unwrap(Throwable error) {
        // Strips only one layer. A wrapper whose cause is null is returned as is.
        if (error instanceof CompletionException || error instanceof ExecutionException) {
            if (error.getCause() != null) {
                return error.getCause();
            }
        }
        return error;
    }

    static String describeError(Throwable error) {
        final Throwable cause = unwrap(error);
        final String message = cause.getMessage();
        // Example: "InvalidRequestException: bad request", or just the simple class name when the
        // message is null.
        return message == null
            ? cause.getClass().getSimpleName()
            : cause.getClass().getSimpleName() + ": " + message;
    }
}
