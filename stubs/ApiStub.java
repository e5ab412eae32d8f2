// Stand-in for the remote lannotix API (the real server can't be had here): a small HTTPS server on
// 127.0.0.1:443 that keeps its machines in memory. stubs/start.sh makes stubs/pki and starts it.
// POST celular/associar stands in for the user's phone, which reads the QR code and associates the machine.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.module.ModuleDescriptor;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The three routes share two in-memory sets and must be called in order: maquina issues a random
 * identifier and records it, celular/associar marks a recorded identifier as associated (404
 * otherwise), and certificados checks in turn the x-app-version header (missing or older than
 * 1.0.0 gives 406), the X-LANNOTIX-UUID header (unknown gives 401) and association (412), else
 * returns the JSON certificate list built once at startup from stubs/pki/ac.p12.
 */
public class ApiStub {
    private static final char[] SENHA = "changeit".toCharArray();
    private static final Set<String> maquinas = Collections.synchronizedSet(new HashSet<>());
    private static final Set<String> associadas = Collections.synchronizedSet(new HashSet<>());
    private static String certificados;
    // Versões do aplicativo (cabeçalho x-app-version) anteriores a esta recebem 406.
    private static final ModuleDescriptor.Version VERSAO_MINIMA = ModuleDescriptor.Version.parse("1.0.0");

    public static void main(String[] args) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(carregar("stubs/pki/tls.p12"), SENHA);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        // Os dois certificados do usuário, cada um com a cadeia raiz, intermediária, usuário em P7B.
        KeyStore ac = carregar("stubs/pki/ac.p12");
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        List<String> lista = new ArrayList<>();
        for (String alias : new String[] {"usuario1", "usuario2"}) {
            List<Certificate> cadeia = new ArrayList<>(Arrays.asList(ac.getCertificateChain(alias)));
            Collections.reverse(cadeia);
            lista.add("{\"id\":\"" + alias + "\",\"certificadoB64\":\"" + pem("CERTIFICATE", cadeia.get(2).getEncoded())
                    + "\",\"certificadoP7b\":\"" + pem("PKCS7", cf.generateCertPath(cadeia).getEncoded("PKCS7")) + "\"}");
        }
        certificados = "[" + String.join(",", lista) + "]";

        HttpsServer servidor = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        servidor.setHttpsConfigurator(new HttpsConfigurator(ssl));
        servidor.createContext("/lannotix-api/api/drivers/maquina", t -> {
            if (incompativel(t)) {
                responder(t, 406, "{\"erro\":\"versão incompatível\"}");
                return;
            }
            String id = UUID.randomUUID().toString();
            maquinas.add(id);
            responder(t, 200, "{\"identificador\":\"" + id + "\"}");
        });
        servidor.createContext("/lannotix-api/api/drivers/certificados", t -> {
            String id = t.getRequestHeaders().getFirst("X-LANNOTIX-UUID");
            responder(t, incompativel(t) ? 406 : !maquinas.contains(id) ? 401 : !associadas.contains(id) ? 412 : 200, certificados);
        });
        servidor.createContext("/lannotix-api/api/celular/associar", t -> {
            String texto = new String(t.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("\"identificador\"\\s*:\\s*\"([^\"]*)\"").matcher(texto);
            boolean conhecida = m.find() && maquinas.contains(m.group(1));
            if (conhecida) {
                associadas.add(m.group(1));
            }
            responder(t, conhecida ? 200 : 404, "");
        });
        servidor.start();
    }

    private static KeyStore carregar(String arquivo) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(arquivo)) {
            ks.load(in, SENHA);
        }
        return ks;
    }

    /** PEM com as quebras de linha escapadas para o texto JSON. */
    private static String pem(String tipo, byte[] der) {
        String b64 = Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der);
        return ("-----BEGIN " + tipo + "-----\n" + b64 + "\n-----END " + tipo + "-----\n").replace("\n", "\\n");
    }

    private static boolean incompativel(HttpExchange t) {
        String versao = t.getRequestHeaders().getFirst("x-app-version");
        return versao == null || ModuleDescriptor.Version.parse(versao).compareTo(VERSAO_MINIMA) < 0;
    }

    private static void responder(HttpExchange t, int codigo, String corpo) throws IOException {
        byte[] bytes = corpo.getBytes(StandardCharsets.UTF_8);
        t.sendResponseHeaders(codigo, bytes.length == 0 ? -1 : bytes.length);
        t.getResponseBody().write(bytes);
        t.close();
    }
}
