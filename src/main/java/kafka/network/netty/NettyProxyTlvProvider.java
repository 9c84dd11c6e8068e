/*
 * Collects the proxy-protocol TLVs seen on a connection in a map keyed by parsed TLV type, either
 * decoding raw bytes through the supplied ProxyTlvParser or accepting values already parsed. A
 * later TLV of the same type replaces the earlier one. Empty input, parser misses and parse
 * exceptions are logged and dropped, so the map only holds successfully parsed entries. Lookups
 * and the client-certificate check read from that map.
 */
package kafka.network.netty;

import io.confluent.cloud.protobuf.traffic.networkcontext.v1.NetworkContext;
import io.confluent.kafka.common.network.CloudProxyTlvParser;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.kafka.common.network.ProxyTlv;
import org.apache.kafka.common.network.ProxyTlvParser;
import org.apache.kafka.common.network.ProxyTlvProvider;
import org.apache.kafka.common.network.ProxyTlvType;
import org.slf4j.Logger;

/**
 * Implementation of ProxyTlvProvider for Netty pipelines.
 */
public class NettyProxyTlvProvider implements ProxyTlvProvider {

    private final Map<ProxyTlvType, ProxyTlv> tlvs = new HashMap<>();
    private final Logger log;
    private final ProxyTlvParser parser;

    public NettyProxyTlvProvider(Logger log, ProxyTlvParser parser) {
        this.log = log;
        this.parser = parser;
    }

    public void addTlv(int tlvType, byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            log.debug("Received empty TLV for type {}", tlvType);
            return;
        }
        try {
            // The map key comes from the parsed TLV's own type, not from the raw tlvType integer;
            // an empty Optional leaves the map unchanged.
            Optional<ProxyTlv> optionalTlv = parser.parse(log, tlvType, bytes);
            optionalTlv.ifPresent(proxyTlv -> {
                tlvs.put(proxyTlv.type(), proxyTlv);
                log.debug("Parsed TLV type {} from {} bytes", tlvType, bytes.length);
            });
        } catch (Exception e) {
            // Catching here keeps a malformed TLV from reaching the caller; it is only logged with
            // its size.
            log.warn("Failed to parse TLV type {} ({} bytes)", tlvType, bytes.length, e);
        }
    }


    /**
     * Adds a pre-parsed ProxyTlv.
     */
    public void addTlv(ProxyTlv proxyTlv) {
        if (proxyTlv != null) {
            tlvs.put(proxyTlv.type(), proxyTlv);
            log.debug("Added ProxyTlv type {}", proxyTlv.type());
        }
    }


    public ProxyTlv tlv(ProxyTlvType type) {
        // Returns null when no TLV of that type was stored.
        return tlvs.get(type);
    }

    /**
     * Checks whether the NetworkContext TLV reports a validated client certificate.
     *
     * @return true if the client presented a valid certificate, false otherwise
     */
    @Override
    public boolean hasClientCertificate() {
        try {
            ProxyTlv tlv = tlv(CloudProxyTlvParser.NETWORK_CONTEXT_TLV_TYPE);
            if (tlv == null) {
                return false;
            }

            // The has-checks run before each getter so that a missing connection context or TLS
            // result counts as no certificate; only an explicitly validated certificate returns
            // true.
            if (tlv.computedValue() instanceof NetworkContext networkContext) {
                return networkContext.hasConnectionContext()
                        && networkContext.getConnectionContext().hasTlsResult()
                        && networkContext.getConnectionContext().getTlsResult().getClientcertIsValidated();
            }

            log.trace("NetworkContext TLV computedValue is not a NetworkContext protobuf");
            return false;
        } catch (Exception e) {
            // Any failure while inspecting the TLV is treated as no certificate rather than
            // propagated.
            log.trace("Unable to check for client certificate in NetworkContext TLV", e);
            return false;
        }
    }
}
