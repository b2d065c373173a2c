/*
 * Builds trust managers with the platform's default algorithm, so certificates are judged against
 * the device's own set of authorities.
 */
package kingid.sdk.internal;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public final class TrustManagers {

    private TrustManagers() {
    }

    /** The platform's default trust managers. */
    public static TrustManager[] getTrustManagers() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory load the default store; the tests take the first
        // manager's accepted issuers as a known-trusted root.
        factory.init((KeyStore) null);
        return factory.getTrustManagers();
    }
}
