package lannotix;

import java.io.InputStream;
import java.util.Properties;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;

import lannotix.util.so.SO;

/**
 * The main class for the application.
 */
public class Main extends Application {
    private Log log = LogFactory.getLog(Main.class);

    //--------------------------------------------------------------------------

    public static String VERSAO;
    private static Properties prop = null;

    //--------------------------------------------------------------------------

    private static Main instance;
    private Stage stage;
    private final double MINIMUM_WINDOW_WIDTH = 800.0;
    private final double MINIMUM_WINDOW_HEIGHT = 600.0;

    //--------------------------------------------------------------------------

    private static JSONArray certificados = null;

    /**
     * Certificados exibidos na tela de confirmação.
     */
    private static ObservableList<ControllerConfirmacao.CertificadoView> certificadosView;
    
    /**
     * Para exibir ao usuário o relato da instalação.
     */
    public Servicos.ResultadoInstalacao resultadoInstalacao;

    //--------------------------------------------------------------------------

    public static void main(String[] args) {
        // Command-line arguments are not forwarded, so the JavaFX application always starts with
        // no parameters.
        Application.launch(Main.class, (String[]) null);
    }

    /**
     * This returns null until start has run.
     */
    public static Main getInstance() {
        return instance;
    }

    //--------------------------------------------------------------------------

    @Override
    public void start(Stage primaryStage) {
        try {
            prop = new Properties();
            // If the properties resource is missing, load fails. The catch below logs it and ends
            // the program.
            prop.load(this.getClass().getResourceAsStream("neoid.properties"));

            // This is set before any HTTPS connection is opened, so that connections to the API
            // pick up the system proxy settings.
            System.setProperty("java.net.useSystemProxies", "true");

            //Captura versão da aplicação (via properties).
            VERSAO = prop.getProperty("versao");
            
            //Carrega a implementação da classe para o SO em uso.
            SO so = SO.getAtual();

            log.info(String.format("SerproID %s - Ambiente: %s - SO: %s", 
                    VERSAO, so.getAmbiente(), so.getId()));

            // The instance must be set before exibirInicio, because the start screen controller
            // calls getInstance in initialize.
            instance = this;
            stage = primaryStage;
            stage.setTitle("SerproID Desktop - versão " + VERSAO);
            stage.getIcons().add(new Image(this.getClass().getResourceAsStream("img/icon.png")));
            stage.setMinWidth(MINIMUM_WINDOW_WIDTH);
            stage.setMinHeight(MINIMUM_WINDOW_HEIGHT);
            // The stage cannot be resized, so its size stays 800x600, which also matches the
            // minimum.
            stage.setResizable(false);
            exibirInicio();
            primaryStage.show();
        } catch (Exception ex) {
            log.fatal("Erro ao iniciar aplicação", ex);
            Platform.exit();
        }
    }

    //--------------------------------------------------------------------------

    /**
     * Exibe a tela inicial do aplicativo.
     */
    public void exibirInicio() {
        try {
            substituirConteudo("inicio.fxml");
        } catch (Exception ex) {
            log.fatal("Erro ao exibir tela de início.", ex);
        }
    }

    /**
     * Exibe tela de associação do dispositivo.
     */
    public void exibirAssociar() {
        try {
            substituirConteudo("associar.fxml");
        } catch (Exception ex) {
            log.fatal("Erro ao exibir tela de associação de dispositivo.", ex);
        }
    }

    /**
     * Exibe tela de confirmação dos certificados a instalar,
     * e dos navegadores.
     */
    public void exibirConfirmacao() {
        try {
            substituirConteudo("confirmacao.fxml");
        } catch (Exception ex) {
            log.fatal("Erro ao exibir tela de confirmação de dispositivo.", ex);
        }
    }

    /**
     * Exibe tela de conclusão, após a instalação.
     */
    public void exibirConclusao() {
        try {
            substituirConteudo("conclusao.fxml");
        } catch (Exception ex) {
            log.fatal("Erro ao exibir tela de conclusão.", ex);
        }
    }

    /**
     * Substitui o conteúdo do stage atual, pelo novo.
     * @param fxml o arquivo FXML com o conteúdo novo.
     * @return o objeto controlador de fxml;
     * @throws Exception 
     */
    private Initializable substituirConteudo(String fxml) throws Exception {
        FXMLLoader loader = new FXMLLoader();
        InputStream in = Main.class.getResourceAsStream(fxml);
        loader.setBuilderFactory(new JavaFXBuilderFactory());
        // Setting the location lets relative references inside the FXML file resolve against the
        // resource folder.
        loader.setLocation(Main.class.getResource(fxml));

        VBox page;
        try {
            page = loader.load(in);
        } finally {
            // The stream is closed even when loading or the VBox cast fails.
            in.close();
        }
        // Each screen change builds a new 800x600 Scene, and the previous scene and its controller
        // are dropped.
        Scene scene = new Scene(page, MINIMUM_WINDOW_WIDTH, MINIMUM_WINDOW_HEIGHT);
        stage.setScene(scene);
        stage.sizeToScene();

        // None of the public exibir methods use the returned controller.
        return loader.getController();
    }

    //--------------------------------------------------------------------------

    public Stage getStage() {
        return stage;
    }

    /**
     * Atribui valores a uma lista de certificados do driver.
     * Os valores podem ser pegos com getListaCertificados().
     */
    public static void setListaCertificados(JSONArray array) {
        certificados = array;
    }

    /**
     * Retorna a lista de certificados do driver.
     */
    public static JSONArray getListaCertificados() {
        return certificados;
    }

    /**
     * Retorna uma lista de CertificadoView, para ser populada na table view.
     */
    public static ObservableList<ControllerConfirmacao.CertificadoView> getCertificadosView() {
        return certificadosView;
    }

    /**
     * Retorna os dados dos certificados marcados como selecionados, para serem
     * instalados.
     */
    public static JSONArray getCertificadosSelecionadosJSONArray() {
        JSONArray jsonArray = new JSONArray();
        
        // setCertificadosView must have been called first. A null list makes this loop throw.
        for (ControllerConfirmacao.CertificadoView certificadoView : certificadosView) {
            if (certificadoView.getSelecionado()) {
                jsonArray.put(certificadoView.getCertificado().get());
            }
        }

        return jsonArray;
    }

    public static void setCertificadosView(ObservableList<ControllerConfirmacao.CertificadoView> certificadosView) {
        Main.certificadosView = certificadosView;
    }

}
