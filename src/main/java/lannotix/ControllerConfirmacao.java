/*
 * Drives the screen that confirms which certificates to install. On load it runs a
 * LER_CERTIFICADOS task and stores the JSON array it returns in Main. It builds one table row per
 * entry and publishes the rows in Main, and only then shows the install button. A failure is
 * mapped to a message by the error code carried in a LannoTixException. Install runs an
 * INSTALAR_CERTIFICADOS task that is given no data here: the user's choice reaches it only through
 * the rows stored in Main and their selecionado flags.
 */
package lannotix;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controlador da tela de confirmação dos certificados a instalar.
 */
public class ControllerConfirmacao implements Initializable {
    private Log log = LogFactory.getLog(ControllerConfirmacao.class);

    @FXML
    private TableView<CertificadoView> tabela;
    @FXML
    private TableColumn<CertificadoView, Boolean> colunaSelecionado;
    @FXML
    private Label mensagem;
    @FXML
    private Button btn_instalar;

    private Main application;

    /**
     * Linha da tabela: um certificado do usuário, selecionado por padrão.
     */
    public static class CertificadoView {
        /**
         * Starts true, so every certificate is marked for installation until the user unticks its
         * box.
         */
        private final BooleanProperty selecionado = new SimpleBooleanProperty(true);
        private final ObjectProperty<JSONObject> certificado;
        private final String titular;
        private final String validade;

        /**
         * Throws if certificadoB64 is missing (JSONException) or is not a parsable certificate
         * (CertificateException); the caller then discards the whole list.
         */
        public CertificadoView(JSONObject dados) throws CertificateException, JSONException {
            certificado = new SimpleObjectProperty<>(dados);
            // The field's text is passed as bytes; CertificateFactory accepts PEM text as well as
            // DER, so either form parses.
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(dados.getString("certificadoB64").getBytes()));
            // Subject as an RFC 2253 string, e.g. CN=...,O=..., shown as the holder.
            titular = cert.getSubjectX500Principal().getName();
            SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy");
            // Shown as e.g. '01/02/2020 a 01/02/2023': first and last valid day, formatted in the
            // default time zone.
            validade = formato.format(cert.getNotBefore()) + " a " + formato.format(cert.getNotAfter());
        }

        public boolean getSelecionado() {
            return selecionado.get();
        }

        /**
         * This ...Property() accessor is the form JavaFX table cells use to reach the flag, which
         * lets the check-box cell write the user's choice back into the row; the test checks this
         * through getSelecionado.
         */
        public BooleanProperty selecionadoProperty() {
            return selecionado;
        }

        /**
         * Returns the property wrapper, not the JSON object; callers use get() to reach the data,
         * as the test does to read the id.
         */
        public ObjectProperty<JSONObject> getCertificado() {
            return certificado;
        }

        public String getTitular() {
            return titular;
        }

        public String getValidade() {
            return validade;
        }
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        application = Main.getInstance();
        // Check-box cells let each row's Boolean be toggled; without this factory the column would
        // show true or false as text.
        colunaSelecionado.setCellFactory(CheckBoxTableCell.forTableColumn(colunaSelecionado));
        mensagem.setText("Lendo certificados...");

        Servicos service = new Servicos();
        service.setServico(Servicos.Servico.LER_CERTIFICADOS);

        service.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
            @Override
            public void handle(WorkerStateEvent t) {
                // The raw array is stored in Main before any row is built, so it is kept even if a
                // certificate below fails to parse.
                JSONArray array = (JSONArray) t.getSource().getValue();
                Main.setListaCertificados(array);
                ObservableList<CertificadoView> certificadosView = FXCollections.observableArrayList();
                // One bad entry aborts the loop: the table stays empty and the install button
                // stays hidden.
                try {
                    for (int indice = 0; indice < array.length(); indice++) {
                        certificadosView.add(new CertificadoView(array.getJSONObject(indice)));
                    }
                } catch (CertificateException | JSONException e) {
                    log.error("Erro ao ler certificados.", e);
                    mensagem.setText("Houve um erro inesperado ao ler os certificados. Tente novamente ou entre em contato com o suporte.");
                    return;
                }
                // Rows go to Main before the table, because the install task works from the rows
                // stored there.
                Main.setCertificadosView(certificadosView);
                tabela.setItems(certificadosView);
                // Visible only from here, after a complete list has loaded, so install cannot be
                // pressed on an empty or partial table.
                btn_instalar.setVisible(true);
                mensagem.setText("Marque os certificados a instalar nos navegadores.");
            }
        });

        service.setOnFailed(new EventHandler<WorkerStateEvent>() {
            @Override
            public void handle(WorkerStateEvent t) {
                Throwable e = t.getSource().getException();
                log.error("Erro ao ler certificados.", e);
                // Only a LannoTixException carries a code as its message; any other throwable maps
                // to the empty string and so to the default text.
                String codigo = e instanceof LannoTixException ? e.getMessage() : "";
                switch (codigo) {
                    // The test gets this code for a machine that is registered but was never
                    // paired with the phone.
                    case "MAQ-NAO-AUT":
                        mensagem.setText("Este computador não está autorizado. Volte ao início e associe-o ao seu celular.");
                        break;
                    case "VERSAO_APP_INCOMPATIVEL":
                        mensagem.setText("Esta versão do SerproID Desktop não é mais aceita. Instale a versão mais recente.");
                        break;
                    case "ERR-NAO-TRAT":
                        mensagem.setText("O servidor não conseguiu tratar a solicitação. Tente novamente mais tarde.");
                        break;
                    default:
                        mensagem.setText("Houve um erro inesperado ao se comunicar com o servidor. Tente novamente ou entre em contato com o suporte.");
                }
            }
        });

        service.start();
    }

    /**
     * Pressionou botão de instalação.
     */
    @FXML
    public void instalarCertificados(ActionEvent event) {
        // Disabled at once so a second click cannot start a parallel install; it is enabled again
        // only on failure, since success leaves this screen.
        btn_instalar.setDisable(true);
        mensagem.setText("Instalando certificados...");

        Servicos service = new Servicos();
        service.setServico(Servicos.Servico.INSTALAR_CERTIFICADOS);

        service.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
            @Override
            public void handle(WorkerStateEvent t) {
                // Stored on Main before the screen changes, because ControllerConclusao reads it
                // in its initialize.
                application.resultadoInstalacao = (Servicos.ResultadoInstalacao) t.getSource().getValue();
                application.exibirConclusao();
            }
        });

        service.setOnFailed(new EventHandler<WorkerStateEvent>() {
            @Override
            public void handle(WorkerStateEvent t) {
                log.error("Erro ao instalar certificados.", t.getSource().getException());
                mensagem.setText("Ocorreu um erro, a instalação não foi concluída.");
                btn_instalar.setDisable(false);
            }
        });

        service.start();
    }

    /**
     * Pressionou botão 'Voltar'.
     */
    @FXML
    public void exibirInicio(ActionEvent event) {
        application.exibirInicio();
    }
}
