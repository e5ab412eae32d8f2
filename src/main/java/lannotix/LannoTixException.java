package lannotix;

/**
 * Erro da aplicação, cuja mensagem é o código do erro (e.g. MAQ-NAO-AUT).
 */
public class LannoTixException extends Exception {

    public LannoTixException(String codigo) {
        super(codigo);
    }
}
