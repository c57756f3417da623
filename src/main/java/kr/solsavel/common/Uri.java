package kr.solsavel.common;

import java.io.File;
import java.net.URL;

public class Uri {
    public static String resolve(String ref, String uri) {
        try {
            // An absolute file path as ref resolves a relative uri against its directory, or against
            // the path itself when it is a directory.
            if (ref.charAt(0) == '/') {
                if (!(uri.length() > 1 && uri.charAt(0) == '/') && !uri.startsWith("http:") && !uri.startsWith("https:")) {
                    if (new File(ref).isDirectory()) {
                        if (!ref.endsWith("/")) ref += "/";
                        uri = ref + uri;
                    }
                    else {
                        int i = ref.lastIndexOf('/');
                        uri = ref.substring(0, i+1) + uri;
                    }
                }
            }
            else if (uri.length() > 6 && (uri.substring(0, 5).equals("http:") || uri.substring(0, 6).equals("https:"))) {
                // uri is fully-qualified URI, do nothing.
            }
            else if (uri.length() > 1 && uri.charAt(0) == '/') {
                URL url = new URL(ref);
                // The port is always written out, using the protocol default when the URL gives
                // none.
                uri = url.getProtocol() + "://" + url.getHost() + ":" +
                        (url.getPort() == -1 ? url.getDefaultPort() : url.getPort()) + uri;
            }
            else {
                int i = ref.lastIndexOf('/');
                // A last slash that ends the scheme's "://" means ref has no path, so uri is
                // appended to the whole ref.
                if (ref.startsWith("://", i - 2)) uri = ref + "/" + uri;
                else uri = ref.substring(0, i+1) + uri;
            }
        } catch (Exception e) {
            // Reached when ref is not a URL, for example a relative path with a leading-slash uri.
            int i = ref.lastIndexOf('/');
            String prefix = "";
            if (i <= 8 && ref.charAt(0) != '/') prefix = "/";
            else ref = ref.substring(0, i+1);
            uri = ref + prefix + uri;
        }
        return uri;
    }
}
