package uty.ricevutedto;

/**
 * The reply to an attachment's download, of the same form as a receipt's.
 */
public class RispostaAllegato extends RispostaRicevuta {
}
