/*
 * Shows the screen that pairs the computer with the phone. On load it starts a GERAR_QRCODE task
 * from Servicos. On success the BufferedImage it returns is converted into a JavaFX image for the
 * qrcode view; on failure the error is logged and an error text goes to mensagem. The Next button
 * moves to Main's confirmation screen without checking whether the phone has read the code.
 */
package lannotix;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.concurrent.WorkerStateEvent;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Controlador da tela de associação do computador ao celular, via QR Code.
 */
public class ControllerAssociar implements Initializable {
    private Log log = LogFactory.getLog(ControllerAssociar.class);

    @FXML
    private ImageView qrcode;
    @FXML
    private Label mensagem;

    private Main application;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Kept in a field so exibirConfirmacao can later ask Main to switch screens.
        application = Main.getInstance();

        Servicos service = new Servicos();
        service.setServico(Servicos.Servico.GERAR_QRCODE);

        service.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
            @Override
            public void handle(WorkerStateEvent t) {
                // The cast assumes the GERAR_QRCODE task's value is a BufferedImage; a null second
                // argument lets SwingFXUtils create a new image.
                qrcode.setImage(SwingFXUtils.toFXImage((BufferedImage) t.getSource().getValue(), null));
            }
        });

        service.setOnFailed(new EventHandler<WorkerStateEvent>() {
            @Override
            public void handle(WorkerStateEvent t) {
                log.error("Erro ao gerar QR Code.", t.getSource().getException());
                mensagem.setText("Houve um erro inesperado ao gerar o QR Code. Tente novamente ou entre em contato com o suporte.");
            }
        });

        // Started last, once both outcome handlers are registered.
        service.start();
    }

    /**
     * Pressionou botão 'Próximo', após ler o QR Code no celular.
     */
    @FXML
    public void exibirConfirmacao(ActionEvent event) {
        application.exibirConfirmacao();
    }
}
