/*
 * Drives the start screen: on load it checks the machine identifier, registers the machine through
 * a background Servicos task when the identifier is empty or 32 characters long, and labels the
 * active environment. The button handlers pass navigation to the Main instance, which swaps the
 * scene. The report handler packs the log files that exist into a zip file the user chooses. The
 * registration callbacks and the report handler report errors through the mensagem label, and the
 * callbacks reset the spinner and the cursor.
 */
package lannotix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import javax.swing.filechooser.FileSystemView;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;

import lannotix.util.so.SO;

/**
 * Controlador do tela inicial do aplicativo.
 */
public class ControllerInicio extends VBox implements Initializable {
    private Log log = LogFactory.getLog(ControllerInicio.class);
    
    @FXML
    private Button btn_sincronizar;
    @FXML
    private Button btn_proximo;
    @FXML
    private Label ambiente;
    @FXML
    private Label mensagem;
    @FXML
    private Label atividade;
    @FXML
    private ImageView carregando;
    @FXML
    private Pane carregandoPane;
    @FXML
    private VBox fundo;

    /**
     * Filled in initialize from Main.getInstance(); Main.start sets that instance before it loads
     * this screen, so it is set by the time the FXML controller runs.
     */
    private Main application;

    /**
     * Exibe/oculta o ícone de carregamento e deixa o cursor em estado de
     * "Aguarde".
     * @param atv A mensagem a ser exibida na label ao lado do ícone. Se string
     * vazia, esconde o ícone.
     */
    private void exibirAtividade(String atv) {
        // An empty string is the reset signal: it restores the default cursor and hides both the
        // spinner and its pane, while any other text shows them with the wait cursor.
        if ("".equals(atv)) {
            application.getStage().getScene().setCursor(Cursor.DEFAULT);
        } else {
            application.getStage().getScene().setCursor(Cursor.WAIT);
        }
        carregandoPane.setVisible(!"".equals(atv));
        atividade.setText(atv);
        carregando.setVisible(!"".equals(atv));
        // Raising the label and icon to the front keeps them above the rest of the layout while
        // the loading pane is visible.
        atividade.toFront();        
        carregando.toFront();
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {        
        application = Main.getInstance();
        
        String maquinaId = SO.getAtual().getUniqIDMaquina();
        
        // A 32-character identifier gets this warning and then goes through the same registration
        // as an empty one, so a new identifier replaces it.
        if (maquinaId.length() == 32) {
            mensagem.setText("ATENÇÃO: Devido às melhorias realizadas nesta nova versão do SerproID Desktop, será preciso autorizar novamente este computador.");
        }
        
        if (maquinaId.length() == 0 || maquinaId.length() == 32) {
            
            Servicos service = new Servicos();
            service.setServico(Servicos.Servico.NOVA_MAQUINA);

            // Service callbacks run on the JavaFX application thread, so the handlers can update
            // the labels and buttons directly.
            service.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
                @Override
                public void handle(WorkerStateEvent t) {
                    // The value is the JSONObject that novaMaquina returns; getString throws
                    // JSONException if the response has no identificador key, which leads to the
                    // error message below.
                    JSONObject obj = (JSONObject)t.getSource().getValue();
                    try {
                        // Stores the identifier the server assigned, so later requests from
                        // conectar send it as a header and the QR code can be built from it.
                        SO.getAtual().setUniqIDMaquina(obj.getString("identificador"));
                        btn_proximo.setVisible(true);
                    } catch (JSONException e) {
                        log.error("Erro ao cadastrar nova máquina.", e);
                        mensagem.setText("Houve um erro inesperado ao se comunicar com o servidor. Tente novamente ou entre em contato com o suporte.");
                    } finally {
                        // Runs after success or a missing key, so the spinner and wait cursor are
                        // always cleared.
                        exibirAtividade("");
                    }
                }
            });

            // Called when the task throws, for example a non-200 reply or a network error;
            // getException carries the cause.
            service.setOnFailed(new EventHandler<WorkerStateEvent>() {
                @Override
                public void handle(WorkerStateEvent t) {
                    log.error("Erro ao cadastrar nova máquina.", t.getSource().getException());
                    mensagem.setText("Houve um erro inesperado ao se comunicar com o servidor. Tente novamente ou entre em contato com o suporte.");
                    exibirAtividade("");
                }
            });

            service.start();
            
        }

        // These run right after start() without waiting, so with an empty identifier both buttons
        // stay hidden until registration succeeds, while a 32-character identifier leaves them
        // visible at once.
        btn_proximo.setVisible(!"".equals(maquinaId));
        btn_sincronizar.setVisible(!"".equals(maquinaId));

        String tipo_ambiente = SO.getAtual().getAmbiente();

        // Only H, D and T change the label; any other value, P included, leaves its FXML text
        // unchanged.
        if("H".equals(tipo_ambiente)) {
            ambiente.setText("AMBIENTE: HOMOLOGAÇÃO");
        }else if("D".equals(tipo_ambiente)) {
            ambiente.setText("AMBIENTE: DESENVOLVIMENTO");
        }else if("T".equals(tipo_ambiente)) {
            ambiente.setText("AMBIENTE: TESTES");
        }
    }

    /**
     * Pressionou botão 'Próximo'.
     */
    @FXML
    public void exibirAssociar(ActionEvent event) {
        application.exibirAssociar();
    }

    /**
     * Pressionou botão de sincronização.
     */
    @FXML
    public void sincronizarCertificados(ActionEvent event) {
        application.exibirConfirmacao();
    }

    /**
     * Gera um arquivo zip com os logs da aplicação, no local escolhido pelo usuário.
     */
    @FXML
    public void gerarRelato(ActionEvent event) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Informe o local para salvar o arquivo");
        fileChooser.setInitialDirectory(
                new File(FileSystemView.getFileSystemView().getDefaultDirectory().getPath())
        );
        fileChooser.setInitialFileName("Relato SerproID.zip");
        // The filter only narrows what the dialog lists; the chosen name is used as typed.
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Arquivo Zip", "*.zip"));
        
        File arqZip = fileChooser.showSaveDialog(application.getStage());    
        
        //Não concluiu seleção do arquivo, e.g. abort dialog.
        if (arqZip == null) {
            return;
        }
        
        //Não tem acesso para escrever no local.
        if (!arqZip.getParentFile().canWrite()) {
            mensagem.setText("O local escolhido não permite a criação do arquivo de relato, escolha outro local.");
            return;
        }

        ArrayList<String> arqs = new ArrayList<>();

        // Collects candidate log paths; the 64-bit self-test log is added on every Windows system
        // and the 32-bit one only when the OS id is WINDOWS_32.
        arqs.add(System.getProperty("java.io.tmpdir") + File.separator + "serproid-desktop.log");
        arqs.add(SO.getAtual().getLocalLogDriver());
        if (SO.isWindows()) {
            arqs.add(System.getProperty("java.io.tmpdir") + File.separator + "serproid-selftest64.log");
            if (SO.getAtual().getId().equals("WINDOWS_32")) {
                arqs.add(System.getProperty("java.io.tmpdir") + File.separator + "serproid-selftest32.log");
            }
        }

        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(arqZip))) {
            
            byte[] buffer = new byte[65536];
            
            for (String arq : arqs) {
                File file = new File(arq);
                // Paths that do not exist are skipped, so the zip can hold fewer entries than the
                // list, or none.
                if (file.isFile()) {
                    // Each entry is named after the file alone; two logs with the same name would
                    // make putNextEntry throw a ZipException, which lands in the IOException
                    // handler.
                    zip.putNextEntry(new ZipEntry(file.getName()));
                    try (FileInputStream fis = new FileInputStream(arq)) {
                        int n;
                        // Copies in chunks of up to 64 KiB until read reports end of file.
                        while ((n = fis.read(buffer)) > 0) {
                            zip.write(buffer, 0, n);
                        }
                    }
                }
            }

            zip.closeEntry();
            zip.finish();

            // Clears any earlier error, such as the unwritable-folder message, once the zip is
            // written.
            mensagem.setText("");

        } catch (IOException e ) {
            mensagem.setText("Ocorreu um erro, a geração do relato não foi concluída.");
            log.error("Erro ao criar arquivo zip", e);
        }      
    }
}
