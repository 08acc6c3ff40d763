package uty.ricevutedto;

/**
 * A search of receipts: by protocol, or by the dates of sending (dd/MM/yyyy), both included.
 */
public class RicercaDto {

    private String protocollo = "";
    private String dataInizio = "";
    private String dataFine = "";

    public void setProtocollo(String protocollo) {
        this.protocollo = protocollo;
    }

    public void setDataInizio(String dataInizio) {
        this.dataInizio = dataInizio;
    }

    public void setDataFine(String dataFine) {
        this.dataFine = dataFine;
    }
}
