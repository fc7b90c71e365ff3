/*
 * Ends a logout by redirecting the browser. Sessions authenticated some other way go straight to a
 * fixed local location. OIDC sessions, and calls with no authentication, go to Spring Security's
 * client-initiated logout handler, which can send the user on to the provider's end-session
 * endpoint. The delegate is built once in the constructor and reused for each request.
 */
package com.torrotro.platform.sso.oidc.web;

import com.torrotro.deployit.booter.local.utils.Strings;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.oauth2.client.oidc.web.logout.OidcClientInitiatedLogoutSuccessHandler;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.web.authentication.logout.SimpleUrlLogoutSuccessHandler;

public class OidcLogoutSuccessHandler extends SimpleUrlLogoutSuccessHandler {

    /**
     * Redirect target for non-OIDC sessions, passed to sendRedirect as given.
     */
    private final String defaultLogoutLocation;
    private final OidcClientInitiatedLogoutSuccessHandler logoutSuccessHandler;

    public OidcLogoutSuccessHandler(ClientRegistrationRepository clientRegistrationRepository,
                                    String postLogoutRedirectUri,
                                    String defaultLogoutLocation) {
        this.logoutSuccessHandler = new OidcClientInitiatedLogoutSuccessHandler(clientRegistrationRepository);
        // When this check fails, the delegate keeps its default post-logout redirect URI.
        if (Strings.isNotEmpty(postLogoutRedirectUri))
            this.logoutSuccessHandler.setPostLogoutRedirectUri(postLogoutRedirectUri);
        this.defaultLogoutLocation = defaultLogoutLocation;
    }

    @Override
    public void onLogoutSuccess(HttpServletRequest request,
                                HttpServletResponse response,
                                Authentication authentication) throws IOException, ServletException {
        // Sessions not authenticated through OIDC skip the provider logout
        if (authentication != null && !(authentication instanceof OAuth2AuthenticationToken)) {
            response.sendRedirect(defaultLogoutLocation);
            // Returning here keeps the delegate from writing a second redirect to an already
            // committed response.
            return;
        }
        logoutSuccessHandler.onLogoutSuccess(request, response, authentication);
    }
}
