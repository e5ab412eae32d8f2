/*
 * Linux implementation of the OS operations. It keeps the machine identifier, the user's
 * certificate files and the log path under ~/.neoid, and reads the environment once from a
 * properties resource. It configures browsers by running certutil and modutil against each NSS
 * database that bancosNSS finds: one per Firefox profile holding cert9.db, plus the shared
 * ~/.pki/nssdb. executar runs each command and returns its combined output, or null on a non-zero
 * exit or error; configurarDriver turns those into null, true or false results.
 */
package lannotix.util.so;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import lannotix.Main;
import lannotix.Servicos;

/**
 * Implementação para Linux. Os arquivos do driver ficam em ~/.neoid, e os
 * navegadores guardam certificados e módulos em bancos NSS, alterados com
 * certutil e modutil (pacote libnss3-tools).
 */
class SOLinux extends SO {
    private Log log = LogFactory.getLog(SOLinux.class);

    /**
     * Read once when the instance is built, so a later change to user.home is not seen by this
     * object.
     */
    private final File home = new File(System.getProperty("user.home"));

    /**
     * Pasta do driver: identificador da máquina, certificados do usuário e log.
     */
    private final File pastaNeoID = new File(home, ".neoid");

    /**
     * Cached after the first call to getAmbiente.
     */
    private String ambiente = null;

    //--------------------------------------------------------------------------

    @Override
    public String getAmbiente() {
        if (ambiente == null) {
            Properties prop = new Properties();
            try (InputStream in = Main.class.getResourceAsStream("neoid.properties")) {
                prop.load(in);
            } catch (IOException e) {
                log.error("Erro ao ler neoid.properties", e);
            }
            // A read error leaves the property unset, so the environment becomes the empty string
            // and that value is cached rather than retried.
            ambiente = prop.getProperty("ambiente", "");
        }
        return ambiente;
    }

    @Override
    public String getId() {
        return "LINUX";
    }

    @Override
    public String getUniqIDMaquina() {
        File arq = new File(pastaNeoID, "maquina.id");
        try {
            // No file gives the empty string, the value for 'not registered'; trim drops
            // surrounding whitespace such as a trailing newline.
            return arq.isFile() ? Files.readString(arq.toPath()).trim() : "";
        } catch (IOException e) {
            log.error("Erro ao ler identificador da máquina", e);
            return "";
        }
    }

    @Override
    public void setUniqIDMaquina(String id) {
        try {
            // Creates ~/.neoid on first use; the result is not checked because an existing folder
            // also returns false, and a real failure surfaces as the write's IOException.
            pastaNeoID.mkdirs();
            // Writing the empty string, as the test's cadastrar does, makes getUniqIDMaquina
            // report no identifier.
            Files.writeString(new File(pastaNeoID, "maquina.id").toPath(), id);
        } catch (IOException e) {
            log.error("Erro ao gravar identificador da máquina", e);
        }
    }

    @Override
    public String getLocalLogDriver() {
        return new File(pastaNeoID, "neoid.log").getAbsolutePath();
    }

    @Override
    public String getHostName() {
        // Lido do arquivo, pois a resolução de nome do host local pode falhar.
        try {
            // Any read error yields the empty string, not an exception.
            return Files.readString(Paths.get("/etc/hostname")).trim();
        } catch (IOException e) {
            log.error("Erro ao ler nome do host", e);
            return "";
        }
    }

    @Override
    public String getUserName() {
        return System.getProperty("user.name");
    }

    //--------------------------------------------------------------------------

    @Override
    public void configurarNeoID(Servicos.ResultadoInstalacao resultado) {
        // Both browsers get the same library path, resolved through Servicos; each result is null,
        // true or false as described on configurarDriver.
        String driver = Servicos.resolverArquivo("tools/libneoid.so").getAbsolutePath();
        resultado.firefoxConfigurado = configurarDriver(bancosNSS(true), driver);
        resultado.chromeConfigurado = configurarDriver(bancosNSS(false), driver);
    }

    /**
     * Registra o driver em cada banco.
     * @return null se não há banco, true se todos aceitaram, false se algum falhou.
     */
    private Boolean configurarDriver(List<File> bancos, String driver) {
        // The &= below unboxes, so the start value is non-null whenever the loop runs; null is
        // returned unchanged only for an empty list. Example: two profiles whose second add fails
        // give true & true, then true & false, so false.
        Boolean configurado = bancos.isEmpty() ? null : true;
        for (File banco : bancos) {
            //Remove registro anterior, que impediria o novo.
            String modulos = executar("modutil", "-list", "-dbdir", "sql:" + banco);
            // Matches the module name as modutil -list prints it, after its list number and a dot
            // and followed by a newline; a null listing skips the delete.
            if (modulos != null && modulos.contains(". NeoID\n")) {
                executar("modutil", "-force", "-delete", "NeoID", "-dbdir", "sql:" + banco);
            }
            // Success means a zero exit from the add; the outcome of the delete above is not
            // counted.
            configurado &= executar("modutil", "-force", "-add", "NeoID", "-libfile", driver, "-dbdir", "sql:" + banco) != null;
        }
        return configurado;
    }

    @Override
    public void instalarCertAC(int indice, String nome, String arquivo) {
        // Authority certificates go into every database of both browsers; failures are only logged
        // inside executar, so this method reports nothing back.
        List<File> bancos = bancosNSS(true);
        bancos.addAll(bancosNSS(false));
        for (File banco : bancos) {
            // Index 0, a root, gets CT,C,C, trusted as an issuing authority in all three trust
            // fields (SSL, e-mail, object signing); any other index gets ',,', stored without
            // trust so it only helps build chains.
            executar("certutil", "-A", "-d", "sql:" + banco, "-n", nome, "-t", indice == 0 ? "CT,C,C" : ",,", "-i", arquivo);
        }
    }

    @Override
    public void removerCertsUsuario() {
        // listFiles gives null when the folder does not exist, so removing from an absent folder
        // does nothing.
        File[] certs = new File(pastaNeoID, "certificados").listFiles();
        if (certs != null) {
            for (File cert : certs) {
                cert.delete();
            }
        }
    }

    @Override
    public void instalarCertUsuario(String id, String certificadoBase64) throws IOException {
        File pasta = new File(pastaNeoID, "certificados");
        pasta.mkdirs();
        // The file is named after the certificate id plus .cer, which the test checks, and holds
        // the decoded bytes; an existing file of that name is overwritten.
        Files.write(new File(pasta, id + ".cer").toPath(), Base64.decodeBase64(certificadoBase64));
    }

    //--------------------------------------------------------------------------

    /**
     * Bancos NSS do Firefox (um por perfil) ou do Chrome, os que existem.
     */
    private List<File> bancosNSS(boolean firefox) {
        // For Firefox each child of the profiles folder is a candidate; for Chrome, only the one
        // shared folder. A missing profiles folder makes listFiles return null, giving an empty
        // list.
        File[] pastas = firefox ? new File(home, ".mozilla/firefox").listFiles()
                : new File[] {new File(home, ".pki/nssdb")};
        List<File> bancos = new ArrayList<>();
        if (pastas != null) {
            for (File pasta : pastas) {
                // Only folders holding cert9.db count: the SQL-format database that the 'sql:'
                // prefix in the commands opens.
                if (new File(pasta, "cert9.db").isFile()) {
                    bancos.add(pasta);
                }
            }
        }
        return bancos;
    }

    /**
     * Executa um comando.
     * @return a saída do comando, ou null se falhou.
     */
    private String executar(String... comando) {
        try {
            // stderr is merged into stdout so one read drains all output; reading it fully before
            // waitFor keeps a full pipe from stalling the process.
            Process processo = new ProcessBuilder(comando).redirectErrorStream(true).start();
            String saida = new String(processo.getInputStream().readAllBytes());
            // A non-zero exit is logged with the whole command line and its output, and null tells
            // callers it failed.
            if (processo.waitFor() != 0) {
                log.error(String.join(" ", comando) + ": " + saida);
                return null;
            }
            return saida;
        } catch (IOException | InterruptedException e) {
            // Also reached when the tool is not installed, since start then throws IOException.
            log.error("Erro ao executar " + comando[0], e);
            return null;
        }
    }
}
