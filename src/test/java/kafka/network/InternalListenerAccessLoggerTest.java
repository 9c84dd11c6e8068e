/*
 * Checks the debug breadcrumb that InternalListenerAccessLogger writes for requests arriving on a
 * listener: at most one line per key and hour, no line for the listeners the second test expects
 * to be skipped, and control characters in the client id masked. Each test attaches an appender
 * that collects the formatted message of every event on the logger into lines. Time is driven by a
 * hand-set nanosecond clock that the tests pass to maybeLog.
 */
package kafka.network;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.network.ClientInformation;
import org.apache.kafka.common.network.ListenerName;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.requests.RequestContext;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.common.utils.Time;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

public class InternalListenerAccessLoggerTest {
    /**
     * Copy-on-write because log4j may call the appender from a thread other than the test's own.
     */
    private final List<String> lines = new CopyOnWriteArrayList<>();
    /**
     * Fake clock read by time; tests advance it directly, and milliseconds are derived from it.
     */
    private long nowNanos = 0;
    private final Time time = new Time() {
        public long milliseconds() {
            return TimeUnit.NANOSECONDS.toMillis(nowNanos);
        }

        public long nanoseconds() {
            return nowNanos;
        }

        public void sleep(long ms) {
        }
    };

    @BeforeEach
    public void captureDebugLines() {
        // The logger must be at DEBUG for breadcrumbs to reach the appender at all.
        Configurator.setLevel(InternalListenerAccessLogger.LOGGER_NAME, Level.DEBUG);
        AbstractAppender appender = new AbstractAppender("capture", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                lines.add(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        // Removing any appender named capture first stops an appender left from an earlier test
        // from adding a second copy of each line.
        context.getConfiguration().getLoggerConfig(InternalListenerAccessLogger.LOGGER_NAME).removeAppender("capture");
        context.getConfiguration().getLoggerConfig(InternalListenerAccessLogger.LOGGER_NAME).addAppender(appender, Level.DEBUG, null);
        // The logger's state is reset after the appender is wired and before any test logs.
        InternalListenerAccessLogger.resetForTest();
    }

    private static RequestContext context(String listener, String clientId) {
        return new RequestContext(new RequestHeader(ApiKeys.METADATA, ApiKeys.METADATA.latestVersion(), clientId, 1),
            "connection-1", InetAddress.getLoopbackAddress(), new KafkaPrincipal(KafkaPrincipal.USER_TYPE, "alice"),
            ListenerName.normalised(listener), SecurityProtocol.PLAINTEXT, ClientInformation.EMPTY, false);
    }

    @Test
    public void oneBreadcrumbPerKeyAndHour() {
        InternalListenerAccessLogger.maybeLog(context("INTERNAL", "client-1"), time);
        // 59 minutes later the same listener and client id are still inside the hour, so no second
        // line is written.
        nowNanos += TimeUnit.MINUTES.toNanos(59);
        InternalListenerAccessLogger.maybeLog(context("INTERNAL", "client-1"), time);
        assertEquals(List.of("listener=INTERNAL clientId=client-1 remoteHost=127.0.0.1 principal=User:alice"), lines);
        // A different client id is a new key and is logged at once, giving two lines. At exactly
        // 60 minutes client-1 is logged again, making three.
        InternalListenerAccessLogger.maybeLog(context("INTERNAL", "client-2"), time);
        nowNanos += TimeUnit.MINUTES.toNanos(1);
        InternalListenerAccessLogger.maybeLog(context("INTERNAL", "client-1"), time);
        assertEquals(3, lines.size());
    }

    @Test
    public void externalListenersAreSkippedAndControlCharactersMasked() {
        // Both names begin with EXTERNAL once normalised and are skipped, while MY_EXTERNAL only
        // contains it and is logged.
        InternalListenerAccessLogger.maybeLog(context("external_sasl", "client-1"), time);
        InternalListenerAccessLogger.maybeLog(context("EXTERNAL2", "client-1"), time);
        InternalListenerAccessLogger.maybeLog(context("MY_EXTERNAL", "a\r\nb"), time);
        // Carriage return and line feed each become ?, so a client id cannot split the log line.
        assertEquals(List.of("listener=MY_EXTERNAL clientId=a??b remoteHost=127.0.0.1 principal=User:alice"), lines);
    }
}
