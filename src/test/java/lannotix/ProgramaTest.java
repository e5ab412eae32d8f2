/*
 * End-to-end tests that drive the running application through its JavaFX scene. iniciar empties
 * the home folder, launches Main on its own thread and waits for the start screen's Next button.
 * Each test then clicks buttons, looks up nodes or runs services directly, and checks files, NSS
 * databases and API replies. fx runs a callable on the JavaFX thread and waits for its result;
 * esperar polls a condition through fx for about 30 seconds. cadastrar clears the identifier so a
 * test starts from a fresh registration. All tests share one application instance and one home
 * folder, so databases and the identifier carry over from test to test.
 */
package lannotix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.concurrent.Worker;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelFormat;
import javafx.scene.layout.VBox;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import lannotix.util.so.SO;

/**
 * Usa o programa como o usuário: Main numa janela real (Xvfb), o substituto da
 * API (stubs/start.sh) no ar e user.home numa pasta de target/.
 */
class ProgramaTest {
    /**
     * The home the application also sees, so files and databases written by SOLinux can be
     * inspected here.
     */
    static final File HOME = new File(System.getProperty("user.home"));
    static final File PASTA_CERTS = new File(HOME, ".neoid/certificados");
    /**
     * One Chrome database and one Firefox profile, both built by the install test.
     */
    static final List<String> BANCOS = Arrays.asList(".pki/nssdb", ".mozilla/firefox/teste.default");

    @BeforeAll
    static void iniciar() throws Exception {
        // With no identifier file, the first screen registers a new machine.
        apagar(HOME);
        // Main.main runs on its own thread so this thread stays free to poll; the loop checks
        // getInstance first so fx is not called before Main exists.
        new Thread(() -> Main.main(null)).start();
        while (Main.getInstance() == null || !fx(() -> Main.getInstance().getStage().isShowing())) {
            Thread.sleep(100);
        }
        esperar(() -> no("#btn_proximo").isVisible());
    }

    @Test
    void inicioCadastraComputadorNovo() throws Exception {
        assertEquals("SerproID Desktop - versão 1.0.0", fx(() -> Main.getInstance().getStage().getTitle()));
        cadastrar();
        String id = SO.getAtual().getUniqIDMaquina();
        // The pattern checks only length and characters: 36 hex digits and hyphens, the size of a
        // UUID string.
        assertTrue(id.matches("[0-9a-f-]{36}"), id);
        // O substituto só conhece os identificadores que emitiu.
        assertEquals(200, associar("{\"identificador\":\"" + id + "\"}"));

        // Uma versão que a API recusa (406) falha com VERSAO_APP_INCOMPATIVEL.
        String versao = Main.VERSAO;
        // The service sends this static with its requests; '0.9' is below the API's minimum, so it
        // answers 406, and finally restores the value for later tests.
        Main.VERSAO = "0.9";
        try {
            Servicos servico = new Servicos();
            servico.setServico(Servicos.Servico.NOVA_MAQUINA);
            // Started on the JavaFX thread, as every call into a service is in these tests.
            fx(() -> { servico.start(); return null; });
            esperar(() -> servico.getState() == Worker.State.FAILED);
            assertEquals("VERSAO_APP_INCOMPATIVEL", fx(() -> servico.getException().getMessage()));
        } finally {
            Main.VERSAO = versao;
        }
    }

    @Test
    void idAntigoRecebeAvisoENovoId() throws Exception {
        // 32 hex digits with no hyphens: the start screen treats this as an old identifier, shows
        // a warning starting 'ATENÇÃO' and obtains a new 36-character one.
        String antigo = "0123456789abcdef0123456789abcdef";
        SO.getAtual().setUniqIDMaquina(antigo);
        fx(() -> { Main.getInstance().exibirInicio(); return null; });
        assertTrue(fx(() -> ((Label) no("#mensagem")).getText()).startsWith("ATENÇÃO"));
        // Waits until the replacement identifier has been written.
        esperar(() -> SO.getAtual().getUniqIDMaquina().length() == 36);
    }

    @Test
    void associaLeInstalaEConclui() throws Exception {
        // Each database is rebuilt empty with no password, so trust entries and modules checked
        // later come only from this run.
        for (String banco : BANCOS) {
            apagar(new File(HOME, banco));
            new File(HOME, banco).mkdirs();
            executar("certutil", "-N", "-d", "sql:" + new File(HOME, banco), "--empty-password");
        }
        cadastrar();
        // Next after registration opens the QR code screen.
        clicar("Próximo");
        esperar(() -> ((ImageView) no("#qrcode")).getImage() != null);
        Image qrcode = fx(() -> ((ImageView) no("#qrcode")).getImage());
        // The image is treated as square, its width used for both sides; pixels are copied as ARGB
        // ints, the format RGBLuminanceSource reads.
        int lado = (int) qrcode.getWidth();
        int[] pixels = new int[lado * lado];
        qrcode.getPixelReader().getPixels(0, 0, lado, lado, PixelFormat.getIntArgbInstance(), pixels, 0, lado);
        String texto = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(lado, lado, pixels)))).getText();
        // The QR code holds JSON with the machine identifier; posting that same text, as the phone
        // would, marks the machine as associated.
        assertEquals(SO.getAtual().getUniqIDMaquina(), new JSONObject(texto).getString("identificador"));
        assertEquals(200, associar(texto));

        // Next now opens the confirmation screen, whose table fills once the API's two
        // certificates are read.
        clicar("Próximo");
        esperar(() -> ((TableView<?>) no("#tabela")).getItems().size() == 2);
        // Fires the first row's check box, unticking it since rows start selected, so one of the
        // two remains.
        fx(() -> { ((CheckBox) no("#tabela").lookupAll(".check-box").iterator().next()).fire(); return null; });
        // Expected file names, id plus .cer, are built from the rows still selected.
        List<String> selecionados = Main.getCertificadosView().stream().filter(c -> c.getSelecionado())
                .map(c -> c.getCertificado().get().getString("id") + ".cer").collect(Collectors.toList());
        assertEquals(1, selecionados.size());
        clicar("Instalar");
        // The results box exists only on the closing screen, so finding it marks the end of
        // installation.
        esperar(() -> no("#resultados") != null);
        // Only three lines are expected: SOLinux fills no other browser field, and null fields add
        // no line.
        assertEquals("[Certificados: instalado com sucesso., Firefox: instalado com sucesso., Chrome: instalado com sucesso.]",
                fx(() -> ((VBox) no("#resultados")).getChildren().stream().map(l -> ((Label) l).getText()).collect(Collectors.toList())).toString());

        // Só o certificado selecionado fica na pasta do driver; ACs e driver em cada banco.
        assertEquals(selecionados, Arrays.asList(PASTA_CERTS.list()));
        // Every database must hold the authorities and the driver module.
        for (String banco : BANCOS) {
            String certs = executar("certutil", "-L", "-d", "sql:" + new File(HOME, banco));
            // Each root must be listed with trust CT,C,C; (?s) lets .* span the many lines of
            // certutil output.
            for (String ac : new String[] {"Raiz Brasileira v1", "Raiz Brasileira v2", "Raiz Brasileira v5", "SERPRO v4", "do SERPRO Final v5"}) {
                assertTrue(certs.matches("(?s).*Autoridade Certificadora " + ac + " +CT,C,C\n.*"), certs);
            }
            // The intermediate appears with empty trust ',,', the flags SOLinux gives any index
            // above 0.
            assertTrue(certs.matches("(?s).*CN=AC Intermediaria Teste +,, *\n.*"), certs);
            assertTrue(executar("modutil", "-list", "-dbdir", "sql:" + new File(HOME, banco)).contains("NeoID"));
        }
        // Início returns to the start screen, recognised by its synchronise button.
        clicar("Início");
        esperar(() -> no("#btn_sincronizar") != null);
    }

    @Test
    void computadorNaoAssociadoRecebeMaqNaoAut() throws Exception {
        // A freshly registered machine was never paired, so opening confirmation must show the
        // MAQ-NAO-AUT message.
        cadastrar();
        fx(() -> { Main.getInstance().exibirConfirmacao(); return null; });
        esperar(() -> ((Label) no("#mensagem")).getText().startsWith("Este computador não está autorizado"));
    }

    @Test
    void cadeiaAusenteFalhaENavegadorSemBancoFicaNulo() throws Exception {
        // Without a Firefox folder firefoxConfigurado must stay null; only the Chrome database is
        // created.
        apagar(new File(HOME, ".mozilla"));
        new File(HOME, BANCOS.get(0)).mkdirs();
        executar("certutil", "-N", "-d", "sql:" + new File(HOME, BANCOS.get(0)), "--empty-password");
        // This row lacks the certificadoP7b field the API's rows carry, so installing the
        // certificate is expected to fail while the Chrome driver setup still succeeds.
        JSONObject semCadeia = new JSONObject().put("id", "semcadeia")
                .put("certificadoB64", new String(Files.readAllBytes(Paths.get("tools/ICP-Brasil.crt"))));
        // Placed in Main directly, skipping the confirmation screen; the install task reads the
        // rows from there.
        Main.setCertificadosView(FXCollections.observableArrayList(new ControllerConfirmacao.CertificadoView(semCadeia)));
        Servicos servico = new Servicos();
        servico.setServico(Servicos.Servico.INSTALAR_CERTIFICADOS);
        fx(() -> { servico.start(); return null; });
        esperar(() -> servico.getState() == Worker.State.SUCCEEDED);
        // The value is read on the JavaFX thread, like every other service access here.
        Servicos.ResultadoInstalacao resultado = (Servicos.ResultadoInstalacao) fx(servico::getValue);
        assertFalse(resultado.certificadoInstalado);
        assertTrue(resultado.chromeConfigurado);
        assertNull(resultado.firefoxConfigurado);
    }

    //--------------------------------------------------------------------------

    /** Abre a tela inicial sem identificador e espera o cadastro da máquina. */
    static void cadastrar() throws Exception {
        // The empty string counts as no identifier, so opening the start screen registers the
        // machine again.
        SO.getAtual().setUniqIDMaquina("");
        fx(() -> { Main.getInstance().exibirInicio(); return null; });
        esperar(() -> no("#btn_proximo").isVisible());
    }

    /** O que o celular faz ao ler o QR Code. */
    static int associar(String texto) throws IOException {
        // Does what the phone does: posts the QR code text to the API and returns the HTTP status,
        // which shows whether the identifier was known.
        HttpURLConnection conexao = (HttpURLConnection) new URL("https://api.example/lannotix-api/api/celular/associar").openConnection();
        conexao.setRequestMethod("POST");
        conexao.setDoOutput(true);
        conexao.getOutputStream().write(texto.getBytes(StandardCharsets.UTF_8));
        return conexao.getResponseCode();
    }

    static void clicar(String texto) throws Exception {
        fx(() -> {
            // Buttons are matched by their text, and every match is fired, so two buttons with the
            // same label would both be pressed.
            for (Node botao : Main.getInstance().getStage().getScene().getRoot().lookupAll(".button")) {
                if (texto.equals(((Button) botao).getText())) {
                    ((Button) botao).fire();
                }
            }
            return null;
        });
    }

    static Node no(String id) {
        // lookup takes a CSS selector such as '#tabela' and returns null when the current scene
        // has no match, which the waits rely on when screens change.
        return Main.getInstance().getStage().getScene().lookup(id);
    }

    static <T> T fx(Callable<T> acao) throws Exception {
        // FutureTask lets this thread wait for the JavaFX thread's result; an exception inside
        // comes back wrapped in ExecutionException, and over 30 seconds raises TimeoutException.
        FutureTask<T> tarefa = new FutureTask<>(acao);
        Platform.runLater(tarefa);
        return tarefa.get(30, TimeUnit.SECONDS);
    }

    static void esperar(Callable<Boolean> condicao) throws Exception {
        // Up to 300 checks 100 ms apart, about 30 seconds; the final assertTrue checks once more,
        // so a timeout fails the test.
        for (int i = 0; i < 300 && !fx(condicao); i++) {
            Thread.sleep(100);
        }
        assertTrue(fx(condicao));
    }

    static String executar(String... comando) throws Exception {
        // Like SOLinux.executar but the exit code is ignored; only the output matters to the
        // assertions.
        Process processo = new ProcessBuilder(comando).redirectErrorStream(true).start();
        String saida = new String(processo.getInputStream().readAllBytes());
        processo.waitFor();
        return saida;
    }

    static void apagar(File pasta) throws IOException {
        if (pasta.exists()) {
            // Reverse order visits children before their folder, so each folder is already empty
            // when it is deleted.
            Files.walk(pasta.toPath()).sorted(Comparator.reverseOrder()).map(p -> p.toFile()).forEach(File::delete);
        }
    }
}
