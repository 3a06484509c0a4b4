// Stand-in for SAL's LoginUriProvider: the host's login page, going on to the given URI afterwards.
package com.atlassian.sal.api.auth;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class LoginUriProvider {
    private final ApplicationProperties applicationProperties;

    public LoginUriProvider(ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    public URI getLoginUri(URI returnUri) {
        return URI.create(applicationProperties.getBaseUrl(UrlMode.CANONICAL) + "/login.jsp?os_destination="
                + URLEncoder.encode(returnUri.toString(), StandardCharsets.UTF_8));
    }
}
