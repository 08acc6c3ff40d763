package uty;

public class TsException extends Exception {

    /**
     * The outcomes that the programs report by name, each with its code and text for esito.
     */
    public enum eErrori {
        GENERICO      ("99", "Errore generico"),
        NOTODO        ("01", "Nessun record valido in input o file di input assente"),
        INIT_ERROR    ("02", "Servizio ricevute non avviato"),
        NO_RECORD_OUT ("03", "Nessuna ricevuta trovata");

        public final String codice;
        public final String testo;

        eErrori(String codice, String testo) {
            this.codice = codice;
            this.testo = testo;
        }
    }

    public eErrori errore;
    /**
     * The text written after the code; starts as the error's own text and may be replaced.
     */
    public String smotivo;

    public TsException(eErrori errore) {
        super(errore.testo);
        this.errore = errore;
        this.smotivo = errore.testo;
    }
}
