/*
 * Fills the closing screen from the ResultadoInstalacao that Main holds after installation, with
 * one text line in the resultados box for each step that was tried. The 'Início' button returns to
 * the start screen.
 */
package lannotix;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * Controlador da tela de conclusão, com o relato da instalação.
 */
public class ControllerConclusao implements Initializable {

    @FXML
    private VBox resultados;

    private Main application;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        application = Main.getInstance();
        // Set by ControllerConfirmacao's install handler before it switches to this screen; the
        // field reads below require it to be non-null.
        Servicos.ResultadoInstalacao resultado = application.resultadoInstalacao;

        adicionarResultado("Certificados", resultado.certificadoInstalado);
        adicionarResultado("Firefox", resultado.firefoxConfigurado);
        adicionarResultado("Chrome", resultado.chromeConfigurado);
        adicionarResultado("Safari", resultado.safariConfigurado);
        adicionarResultado("Internet Explorer", resultado.ieConfigurado);
    }

    /**
     * Adiciona uma linha ao relato. Null = não tentou, e não é exibido.
     */
    private void adicionarResultado(String nome, Boolean sucesso) {
        // Null means the step was not attempted, for example a browser with no certificate
        // database, so no line is shown; true and false choose the success or error text.
        if (sucesso != null) {
            resultados.getChildren().add(new Label(nome + (sucesso ? ": instalado com sucesso." : ": erro, a instalação não foi concluída.")));
        }
    }

    /**
     * Pressionou botão 'Início'.
     */
    @FXML
    public void exibirInicio(ActionEvent event) {
        application.exibirInicio();
    }
}
