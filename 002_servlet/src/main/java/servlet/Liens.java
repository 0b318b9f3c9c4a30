/*
 * verifier either returns, and the link may be opened, or throws IOException; the listed hosts are
 * checked first, so a listed host is never resolved.
 */
package servlet;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.util.Arrays;

/**
 * Les liens des statuts que timeline et search ouvrent pour lire leur redirection : le serveur ne joint
 * pas une adresse interne (boucle locale, réseau privé ou local au lien), sauf sur les hôtes nommés dans
 * la propriété système liens.hotesInternes (séparés par des virgules).
 */
final class Liens {

    static void verifier(URL url) throws IOException {
        // The list is split on commas without trimming and compared exactly with url.getHost(), so
        // "a, b" allows "a" and " b" but not "b".
        if (Arrays.asList(System.getProperty("liens.hotesInternes", "").split(",")).contains(url.getHost())) {
            return;
        }
        for (InetAddress address : InetAddress.getAllByName(url.getHost())) {
            // The last test matches IPv6 unique local addresses, fc00::/7: for fd12::1 the first
            // byte 0xfd & 0xfe gives 0xfc.
            if (address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress()
                    || address.isAnyLocalAddress() || address.isMulticastAddress()
                    || (address instanceof Inet6Address && (address.getAddress()[0] & 0xfe) == 0xfc)) {
                throw new IOException("Adresse interne refusée : " + url);
            }
        }
    }
}
