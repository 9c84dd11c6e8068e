/*
 * Issues and refreshes signed tokens through the JWT provider, turning its JoseException into
 * AuthenticationTokenException, and presents a token either as an auth_token cookie header or as a
 * Bearer response. The one-argument cookie and response helpers take their lifetime from the
 * provider, so both report the same seconds value.
 */
package io.confluent.tokenapi.services;

import io.confluent.common.security.auth.JwtPrincipal;
import io.confluent.tokenapi.entities.AuthenticationResponse;
import io.confluent.tokenapi.entities.RefreshTokenRequest;
import io.confluent.tokenapi.exceptions.AuthenticationTokenException;
import io.confluent.tokenapi.jwt.JwtProvider;

import java.security.Principal;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.jetty.http.DateGenerator;
import org.jose4j.lang.JoseException;

public class TokenService {
    private final JwtProvider jwtProvider;

    public TokenService(JwtProvider jwtProvider) {
        this.jwtProvider = jwtProvider;
    }

    public String issueToken(final Principal principal, final List<String> aud) {
        try {
            // A principal that already carries a JWT is refreshed from that token instead of
            // getting a new one; any other principal gets a newly signed token.
            if (principal instanceof JwtPrincipal) {
                final JwtPrincipal jwtPrincipal = (JwtPrincipal) principal;
                return jwtProvider.refreshToken(jwtPrincipal, jwtPrincipal.getJwt(), aud.toArray(new String[0]));
            }
            return jwtProvider.newJwsToken(principal, aud.toArray(new String[0]));
        } catch (JoseException e) {
            throw new AuthenticationTokenException("Authentication Token generation failed", e);
        }
    }

    public String issueToken(final Principal principal, final Map<String, Object> customClaims, final long expirySec, final List<String> aud) {
        try {
            return jwtProvider.newJwsToken(principal, customClaims, expirySec, aud.toArray(new String[0]));
        } catch (JoseException e) {
            throw new AuthenticationTokenException("Authentication Token generation failed", e);
        }
    }

    /**
     * The token to refresh comes from the request body, not from the principal.
     */
    public String refreshToken(final Principal principal, final RefreshTokenRequest refreshRequest) {
        try {
            return jwtProvider.refreshToken(principal, refreshRequest.getAccessToken());
        } catch (JoseException e) {
            throw new AuthenticationTokenException("Token refresh failed. ", e);
        }
    }

    /**
     * Same as the plain refresh but passes custom claims and an expiry in seconds through to the
     * provider.
     */
    public String refreshToken(final Principal principal, final RefreshTokenRequest refreshRequest, final Map<String, Object> customClaims, final long expirySec) {
        try {
            return jwtProvider.refreshToken(principal, refreshRequest.getAccessToken(), customClaims, expirySec);
        } catch (JoseException e) {
            throw new AuthenticationTokenException("Token refresh failed. ", e);
        }
    }

    public String getCookieHeader(String token) {
        return getCookieHeader(token, jwtProvider.tokenLifetime());
    }

    public String getCookieHeader(String token, long tokenLifetime) {
        final String expires;
        // A zero or negative lifetime sets Expires to the epoch so the browser drops the cookie,
        // while Max-Age still echoes the given value.
        if (tokenLifetime <= 0) {
            expires = DateGenerator.formatCookieDate(0).trim();
        } else {
            // Lifetime is in seconds and scaled to milliseconds; for example, 3600 gives an expiry
            // one hour from now.
            expires = DateGenerator.formatCookieDate(System.currentTimeMillis() + (1000 * tokenLifetime));
        }
        // A null token yields "auth_token=;", which with a non-positive lifetime clears the
        // cookie.
        token = Objects.isNull(token) ? "" : token;
        return "auth_token=" + token  // Note the cookie name defined here.
                + "; HttpOnly; Secure; Path=/" // Security configurations
                + "; Expires=" + expires + "; SameSite=Lax; Max-Age=" + tokenLifetime;  // Expiration configurations
    }

    public AuthenticationResponse getAuthenticationResponse(String token) {
        return getAuthenticationResponse(token, jwtProvider.tokenLifetime());
    }

    public AuthenticationResponse getAuthenticationResponse(String token, long tokenLifetime) {
        // The lifetime passed here is the same seconds value used for the cookie's Max-Age.
        return new AuthenticationResponse(token, "Bearer", tokenLifetime);
    }
}
