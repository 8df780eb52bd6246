// Starts the stand-ins for the servers the app talks to: its backend (http://tv.example, port 80)
// and the four platforms' chat servers (HTTPS and WSS on 443, Douyu on 8502), all on this machine.
package standin;

import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Main {
    public static void main(String[] args) throws Exception {
        char[] pass = "standin".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        Backend.start(80);
        Chat.start(ssl.getSocketFactory());
        System.out.println("stand-in servers ready");
        Thread.currentThread().join();
    }
}
