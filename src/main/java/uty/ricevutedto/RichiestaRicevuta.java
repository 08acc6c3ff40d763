/*
 * Body of a receipt download request, keyed by codiceFornitura and protocollo; its private fields
 * are read only by serialization.
 */
package uty.ricevutedto;

public class RichiestaRicevuta {

    private String codiceFornitura;
    private String protocollo;

    public RichiestaRicevuta(String codiceFornitura, String protocollo) {
        this.codiceFornitura = codiceFornitura;
        this.protocollo = protocollo;
    }
}
