/*
 * Body of an attachment request, keyed by codiceFornitura and serno; its private fields are read
 * only by serialization.
 */
package uty.ricevutedto;

public class RichiestaAllegato {

    private String codiceFornitura;
    private long serno;

    public RichiestaAllegato(String codiceFornitura, long serno) {
        this.codiceFornitura = codiceFornitura;
        this.serno = serno;
    }
}
