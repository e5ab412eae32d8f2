package lannotix.util.so;

import java.io.IOException;

import lannotix.Servicos;

/**
 * Operações que dependem do sistema operacional em uso.
 */
public abstract class SO {

    private static SO atual = null;

    /**
     * Retorna a implementação para o SO em uso (só há a do Linux).
     */
    public static synchronized SO getAtual() {
        if (atual == null) {
            atual = new SOLinux();
        }
        return atual;
    }

    public static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }

    //--------------------------------------------------------------------------

    /**
     * Ambiente da aplicação: H, P, D ou T.
     */
    public abstract String getAmbiente();

    /**
     * Identificação do SO, enviada à API.
     */
    public abstract String getId();

    /**
     * Identificador da máquina cadastrada na API, ou string vazia.
     */
    public abstract String getUniqIDMaquina();

    public abstract void setUniqIDMaquina(String id);

    public abstract String getLocalLogDriver();

    public abstract String getHostName();

    public abstract String getUserName();

    /**
     * Configura o driver nos navegadores, preenchendo o resultado de cada um.
     */
    public abstract void configurarNeoID(Servicos.ResultadoInstalacao resultado);

    /**
     * Instala um certificado de AC: índice 0 é raiz, maior que 0 é intermediária.
     */
    public abstract void instalarCertAC(int indice, String nome, String arquivo);

    public abstract void removerCertsUsuario();

    public abstract void instalarCertUsuario(String id, String certificadoBase64) throws IOException;
}
