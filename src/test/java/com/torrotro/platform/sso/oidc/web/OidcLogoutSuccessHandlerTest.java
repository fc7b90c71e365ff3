/*
 * Checks where a logout handler redirects the browser once logout succeeds, depending on the
 * session type. The logout helper builds a new handler for each call and reads back the redirect
 * URL. An OIDC session should go to the provider's end-session endpoint with the ID token as a
 * hint. Any other session should go to a fixed default.
 */
package com.torrotro.platform.sso.oidc.web;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.InMemoryClientRegistrationRepository;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.oidc.OidcIdToken;
import org.springframework.security.oauth2.core.oidc.user.DefaultOidcUser;

public class OidcLogoutSuccessHandlerTest {

    /**
     * Builds a handler whose only registration, "idp", publishes "/end" as its
     * end_session_endpoint, and which has "/bye" as the default target. It returns the URL that
     * the mock response was redirected to.
     */
    private String logout(String postLogoutUri, Authentication authentication) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        new OidcLogoutSuccessHandler(new InMemoryClientRegistrationRepository(ClientRegistration
                .withRegistrationId("idp").clientId("app").tokenUri("/token")
                .authorizationGrantType(AuthorizationGrantType.CLIENT_CREDENTIALS)
                .providerConfigurationMetadata(Collections.singletonMap("end_session_endpoint", "/end")).build()),
                postLogoutUri, "/bye").onLogoutSuccess(new MockHttpServletRequest(), response, authentication);
        return response.getRedirectedUrl();
    }

    @Test
    public void oidcSessionGoesToEndSession() throws Exception {
        // The registration id "idp" must match the repository's entry, and the token value "t"
        // must be the one that appears as id_token_hint.
        Authentication oidc = new OAuth2AuthenticationToken(
                new DefaultOidcUser(null, OidcIdToken.withTokenValue("t").subject("a").build()), null, "idp");
        assertEquals("/end?id_token_hint=t&post_logout_redirect_uri=/out", logout("/out", oidc));
        // With an empty post-logout URI, the post_logout_redirect_uri parameter is left out
        // altogether.
        assertEquals("/end?id_token_hint=t", logout("", oidc));
    }

    @Test
    public void otherSessionGoesToDefault() throws Exception {
        // A plain testing token is not an OAuth2 session, so the handler falls back to "/bye" and
        // ignores the null post-logout URI.
        assertEquals("/bye", logout(null, new TestingAuthenticationToken("a", null)));
    }
}
