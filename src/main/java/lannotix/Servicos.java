/*
 * Runs the app's background work as a JavaFX Service: the caller picks one Servico with
 * setServico, attaches callbacks and calls start, and createTask dispatches to the matching
 * private method off the UI thread. The constructor picks the API base URL from the environment
 * letter that SO reports. Registration and certificate reading share conectar, which adds
 * identifying headers, and lerResposta, which reads the body and disconnects. Installation reads
 * the selected certificates from Main, installs fixed root authorities and then each user
 * certificate with its intermediate chain, and returns a ResultadoInstalacao. Exceptions thrown by
 * a task method make the service fail, and the caller reads them through getException.
 */
package lannotix;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lannotix.util.so.SO;

/**
 * Executa as tarefas assíncronas da aplicaçao, como por exemplo ler, processar 
 * e instalar os certificados.
 */
public class Servicos extends Service<Object> {

    /**
     * Resultado da instalação, para exibir ao usuário
     */
    public class ResultadoInstalacao {
        /**
         * Inner, non-static class, so each result belongs to a Servicos instance;
         * instalarCertificados sets this field, and the SO passed the object may set the others.
         */
        public Boolean certificadoInstalado = null; //null = não tentou, true = sucesso, false = erro.
        public Boolean firefoxConfigurado = null;
        public Boolean chromeConfigurado = null;
        public Boolean safariConfigurado = null;
        public Boolean ieConfigurado = null;
    }

    /**
     * Lista dos serviços disponíveis.
     */
    enum Servico {
        /**
         * Each constant has one case in createTask; a constant without a case would make the task
         * succeed with a null value.
         */
        NOVA_MAQUINA,
        GERAR_QRCODE,
        LER_CERTIFICADOS,
        INSTALAR_CERTIFICADOS,
    }

    /**
     * Armazena o ambiente ao qual essa classe está sendo executada. 
     * Pode ser: H, P, D ou T.
     */
    private String ambiente = "";

    /**
     * Nome do servidor da aplicação para consulta API.
     */
    private String nomeServidor = "";

    /**
     * URL da API do servidor central.
     */
    private String urlApi = "";

    /**
     * Set only in the constructor from SO.getAtual(); it decides which server URL is used.
     */
    private Log log = LogFactory.getLog(Servicos.class);

    /**
     * Must be set before start(), because createTask reads it when the task is created; a null
     * value makes the switch throw and the service fail.
     */
    private Servico servico;


    //--------------------------------------------------------------------------

    public Servicos() {
        //Captura ambiente corrente e define o servidor da API correspondente.
        ambiente = SO.getAtual().getAmbiente();

        // For a letter other than D, H, P or T, urlApi stays empty, so new URL("drivers/...")
        // throws MalformedURLException and the task fails.
        if (ambiente.equals("D")) {
            nomeServidor = "dev.api.example";
            urlApi = "https://" + nomeServidor + ":443/lannotix-api/api/";
        } else if (ambiente.equals("H")) {
            nomeServidor = "hom.api.example";
            urlApi = "https://" + nomeServidor + ":443/lannotix-api/api/";
        } else if (ambiente.equals("P")) {
            nomeServidor = "api.example";
            urlApi = "https://" + nomeServidor + ":443/lannotix-api/api/";
        } else if (ambiente.equals("T")) {
            nomeServidor = "test.api.example";
            urlApi = "https://" + nomeServidor + ":443/lannotix-api/api/";
        } 
    }

    //--------------------------------------------------------------------------

    @Override
    protected Task<Object> createTask() {
        // Captured once per task, so a setServico call while a task runs only affects the next
        // start or restart.
        final Servico servico = this.getServico();
        
        return new Task<Object>() {
            @Override
            protected Object call() throws Exception {
                Object result = null;
                switch (servico) {
                    case NOVA_MAQUINA:
                        result = novaMaquina();
                        break;
                    case GERAR_QRCODE:
                        result = gerarQRCode();
                        break;
                    case LER_CERTIFICADOS:
                        result = lerCertificados();
                        break;
                    case INSTALAR_CERTIFICADOS:
                        result = instalarCertificados();
                        break;
                }
                return result;
            }
        };
    }

    //--------------------------------------------------------------------------
   
    /**
     * Remove cabeçalhos, rodapés e quebras de linha do certificado PEM,
     * deixando apenas o conteúdo Base64.
     */
    private String limparCertificado(String cert) {
        // Strips both PEM header styles and newline characters, so a PEM block becomes one Base64
        // string ready for decoding.
        return cert
                .replace("-----BEGIN CERTIFICATE-----", "")
                .replace("-----BEGIN PKCS7-----", "")
                .replaceAll("\\n", "")
                .replace("-----END CERTIFICATE-----", "")
                .replace("-----END PKCS7-----", "");
    }

    /**
     * Resolve um arquivo relativo ao diretório de onde a aplicação foi carregada.
     * Se não existir lá, usa o caminho relativo ao diretório corrente.
     */
    public static File resolverArquivo(String caminhoRelativo) {
        try {
            // Finds where the classes were loaded from: a jar file resolves against its folder and
            // a class directory against itself, so for /opt/app/app.jar, tools/x.crt becomes
            // /opt/app/tools/x.crt.
            File codeSourceFile = new File(Servicos.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            File baseDir = codeSourceFile.isDirectory() ? codeSourceFile : codeSourceFile.getParentFile();
            File resolvido = new File(baseDir, caminhoRelativo);
            if (resolvido.exists()) {
                return resolvido;
            }
        } catch (URISyntaxException | NullPointerException e) {
        }
        // Reached when the file is not beside the code or when the code source has no location;
        // the path is then relative to the working directory.
        return new File(caminhoRelativo);
    }


    /**
     * Configura o SerproID e instala os certificados das ACs e os certificados
     * selecionados do usuário.
     */
    private ResultadoInstalacao instalarCertificados() {
        ResultadoInstalacao resultado = new ResultadoInstalacao();
        // Starts as success and becomes false only if the user-certificate block below throws.
        resultado.certificadoInstalado = true;

        SO so = SO.getAtual();
        // Built from the CertificadoView list set in Main, so the confirmation screen must have
        // filled it before this service runs.
        JSONArray listaCertificados = Main.getCertificadosSelecionadosJSONArray();

        log.info("Configurando SerproID");
        so.configurarNeoID(resultado);
        log.info("Instalando certificados de AC Raiz");
        // The five root and issuing authorities are installed before the try block, with index 0,
        // whatever certificates the user selected.
        so.instalarCertAC(0, "Autoridade Certificadora Raiz Brasileira v1", resolverArquivo("tools/ICP-Brasil.crt").getAbsolutePath());
        so.instalarCertAC(0, "Autoridade Certificadora Raiz Brasileira v2", resolverArquivo("tools/ICP-Brasilv2.crt").getAbsolutePath());
        so.instalarCertAC(0, "Autoridade Certificadora Raiz Brasileira v5", resolverArquivo("tools/ICP-Brasilv5.crt").getAbsolutePath());
        so.instalarCertAC(0, "Autoridade Certificadora SERPRO v4", resolverArquivo("tools/acserprov4.crt").getAbsolutePath());
        so.instalarCertAC(0, "Autoridade Certificadora do SERPRO Final v5", resolverArquivo("tools/acserproacfv5.crt").getAbsolutePath());

        try {
            log.info("Instalando certificados do usuário");
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            // Clears the existing user certificates before installing the selection, so after a
            // run only the selected ones remain from this step.
            so.removerCertsUsuario();

            // Any exception ends the whole loop; certificates installed in earlier iterations stay
            // installed and the result reports false.
            for (int indice = 0; indice < listaCertificados.length(); indice++) {
                JSONObject dadosCert = listaCertificados.getJSONObject(indice);
                //Certificado do usuário
                String certUsuario = limparCertificado(dadosCert.getString("certificadoB64")); 
                // optString gives an empty id when the key is missing, while the two getString
                // calls throw JSONException and abort installation.
                so.instalarCertUsuario(dadosCert.optString("id"), certUsuario);
                //Cadeia utilizada para instalar AC Intermediárias
                String cadeiaCert = limparCertificado(dadosCert.getString("certificadoP7b"));
                InputStream stream = new ByteArrayInputStream(Base64.decodeBase64(cadeiaCert));
                List<X509Certificate> certList = new ArrayList<>((Collection<X509Certificate>) cf.generateCertificates(stream));
                // Sorted by notBefore, oldest first; for a chain of three, indexes 0 and 1 are
                // installed below and the one with the latest start date is skipped.
                Collections.sort(certList, new Comparator<X509Certificate>() {
                    @Override
                    public int compare(X509Certificate o1, X509Certificate o2) {
                        return o1.getNotBefore().compareTo(o2.getNotBefore());
                    }
                });

                // An empty chain gives a bound of -1, so nothing is installed for it.
                for (int c = 0; c < certList.size() - 1; c++) {
                    X509Certificate cert = certList.get(c);
                    String nomeACIntermediaria = cert.getSubjectX500Principal().getName();

                    File arqCert = File.createTempFile("neoid", "crt");
                    String localArqCert = arqCert.getAbsolutePath();
                    
                    FileOutputStream fos = new FileOutputStream(arqCert);
                    fos.write(cert.getEncoded());
                    fos.close();
                    
                    // The loop index is passed along, so each certificate in the chain keeps its
                    // sorted position.
                    so.instalarCertAC(c, nomeACIntermediaria, localArqCert);

                    // The temporary file is deleted right after instalarCertAC, so that call must
                    // finish using the file before it returns.
                    arqCert.delete();
                }
            }

            log.info("Fim da instalação de certificados");
        } catch (CertificateException | JSONException | IOException e) {
            resultado.certificadoInstalado = false;
            log.error("Erro ao instalar certificados", e);
        }  
        
        return resultado;
    }

    /**
     * Returns null if ZXing cannot encode the text; an empty identifier throws instead, which
     * fails the task.
     */
    private BufferedImage gerarQRCode() {
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        
        String textoQrCode = gerarTextoParaQRCode();   
        int width = 300;
        int height = 300;
        BufferedImage bufferedImage = null;
        
        try {
            BitMatrix bitMatrix = qrCodeWriter.encode(textoQrCode, BarcodeFormat.QR_CODE, width, height);
            bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = bufferedImage.createGraphics();
            graphics.setColor(Color.WHITE);
            graphics.fillRect(0, 0, width, height);
            graphics.setColor(Color.BLACK);

            // Starts from a white 300 by 300 image and paints one black pixel for each set module
            // of the bit matrix.
            for (int i = 0; i < height; i++) {
                for (int j = 0; j < width; j++) {
                    if (bitMatrix.get(i, j)) {
                        graphics.fillRect(i, j, 1, 1);
                    }
                }
            }
        } catch (WriterException e) {
            log.error(e);
        }

        return bufferedImage;
    }

    /**
     * Gera o JSON String a ser exibido como QR Code.
     * @return JSON string com dados da máquina.
     */
    private static String gerarTextoParaQRCode() {
        SO so = SO.getAtual();
        String uniqIDMaquina = so.getUniqIDMaquina();
        if ("".equals(uniqIDMaquina)) {
            throw new RuntimeException("Unique ID está vazio.");
        }

        // Built by string concatenation, giving
        // {"identificador":id,"nome":host-user,"hostname":host,"username":user}.
        return "{\"identificador\":\"" + uniqIDMaquina + "\","
                + "\"nome\":\"" + so.getHostName() + "-" + so.getUserName() + "\","
                + "\"hostname\":\"" + so.getHostName() + "\","
                + "\"username\":\"" + so.getUserName() + "\"}";
    }

    /**
     * Realiza a consulta e extração dos certificados.
     * @return jsonArray de certificados
     * @throws IOException
     * @throws JSONException
     * @throws LannoTixException se houver algum erro no lado servidor da API. 
     */
    private JSONArray lerCertificados() throws IOException, JSONException, LannoTixException {
        URL url = new URL(urlApi + "drivers/certificados");
        HttpURLConnection conexao = conectar(url);
        int responseCode = conexao.getResponseCode();
        // Maps server statuses to error codes: 401, 404 and 412 mean the machine is not
        // authorized, 406 means the app version is not accepted, and any other non-200 status is
        // reported as unhandled.
        if (responseCode == 401 || responseCode == 404 || responseCode == 412) {
            conexao.disconnect();
            throw new LannoTixException("MAQ-NAO-AUT");
        } else if (responseCode == 406) {
            conexao.disconnect();
            throw new LannoTixException("VERSAO_APP_INCOMPATIVEL");
        } else if (responseCode != 200) {
            conexao.disconnect();
            log.error("Erro ao ler certificados - response code: " + responseCode);
            throw new LannoTixException("ERR-NAO-TRAT");
        }
        // The body must be a JSON array; anything else throws JSONException and fails the task.
        return new JSONArray(lerResposta(conexao));
    }

    /**
     * Registra nova máquina no servidor remoto.
     * @return dados da máquina cadastrada.
     * @throws IOException
     * @throws JSONException
     * @throws LannoTixException
     */
    private JSONObject novaMaquina() throws IOException, JSONException, LannoTixException {
        URL url = new URL(urlApi + "drivers/maquina");
        HttpURLConnection conexao = conectar(url);
        // Must come before getResponseCode, since that call sends the request; the request has no
        // body.
        conexao.setRequestMethod("POST");

        int responseCode = conexao.getResponseCode();

        if (responseCode == 406) {
            conexao.disconnect();
            throw new LannoTixException("VERSAO_APP_INCOMPATIVEL");
        }

        if (responseCode != 200) {
            conexao.disconnect();
            log.error("Erro ao cadastrar nova máquina: " + responseCode);
            throw new LannoTixException("ERR-NAO-TRAT");
        }

        return new JSONObject(lerResposta(conexao));
    }

    /**
     * Conecta ao serviço remoto da API.
     * @param url caminho remoto.
     * @return via de comunicação, que deve ser fechada no fim do método que 
     * chamou este.
     * @throws IOException 
     */
    private HttpURLConnection conectar(URL url) throws IOException {

        // The cast only works for https URLs, which the constructor always builds.
        HttpsURLConnection conexao = (HttpsURLConnection) url.openConnection();
        
        String uniqIDMaquina = SO.getAtual().getUniqIDMaquina();
        
        // The identifier header is left out when the identifier is empty, as on a first
        // registration.
        if (!"".equals(uniqIDMaquina)) { 
            conexao.setRequestProperty("X-LANNOTIX-UUID", uniqIDMaquina);
        }
        
        conexao.setRequestProperty("x-app-so", SO.getAtual().getId());
        // VERSAO comes from the properties file that Main.start loads, so it is filled before any
        // service runs.
        conexao.setRequestProperty("x-app-version", Main.VERSAO);

        return conexao;
    }

    /**
     * Captura conteúdo da resposta e encerra a conexão.
     * @param conexao
     * @return conteúdo da resposta.
     * @throws IOException 
     */
    private String lerResposta(HttpURLConnection conexao) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(conexao.getInputStream()));

        String linha;
        StringBuffer sb = new StringBuffer();
        // readLine drops line breaks, so a multi-line JSON body is joined into one line, which
        // does not change how it parses.
        while ((linha = br.readLine()) != null) {
            sb.append(linha);
        }
        br.close();
        // Disconnecting here means callers must not use the connection after reading the body.
        conexao.disconnect();
        return sb.toString();
    }

    //--------------------------------------------------------------------------

    public final void setServico(Servico servico) {
        this.servico = servico;
    }

    public final Servico getServico() {
        return servico;
    }
}
