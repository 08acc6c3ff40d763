package uty;

import java.io.FileWriter;
import java.io.IOException;

public class Gerrori {

    private String errore = "";

    public Gerrori() {
    }

    /**
     * A TsException gives its code and smotivo; any other Throwable gives 99 with the caller's
     * name and the exception.
     */
    public Gerrori(Throwable t, Class classe) {
        if(t instanceof TsException) {
            TsException te = (TsException) t;
            errore = te.errore.codice + "|" + te.smotivo;
        } else {
            errore = TsException.eErrori.GENERICO.codice + "|" + classe.getSimpleName() + " : " + t;
        }
    }

    public void seterrore(String errore) {
        this.errore = errore;
    }

    /**
     * Writes the outcome line CODE|MESSAGE to the file, replacing what it held.
     */
    public void scrivierrore(String file) {
        try (FileWriter fw = new FileWriter(file)) {
            fw.write(errore.replace('\n', ' ') + System.lineSeparator());
        } catch(IOException io) {
            System.err.println("Impossibile scrivere " + file + " : " + io);
        }
    }
}
