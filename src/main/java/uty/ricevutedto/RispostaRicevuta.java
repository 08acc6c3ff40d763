package uty.ricevutedto;

/**
 * The reply to a download: esito ok with the file, or ko with messaggio.
 */
public class RispostaRicevuta {

    private String esito;
    private String messaggio;
    private FileDto file;

    public String getEsito() {
        return esito;
    }

    public FileDto getFile() {
        return file;
    }
}
