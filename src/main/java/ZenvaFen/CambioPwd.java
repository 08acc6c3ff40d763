/*
 * Command-line program that changes a password: it logs in through a Connettore built from the
 * parsed arguments, calls changepassword, logs out and calls spegni, moving the progress display
 * 50, 25 and 25 along the way. A fatal login is tolerated only when the connector reports
 * forzapwd, so the change still runs in that case. Afterwards a second login with the new password
 * checks the change, and a failure there writes an error outcome and exits -1. Success writes the
 * "00" completion outcome and exits 0.
 */
package ZenvaFen;

import uty.Connettore;
import uty.Gerrori;
import uty.IVideo;
import uty.RigaComando;
import uty.TsException;

public class CambioPwd {
    
    private static Gerrori err;
    private static Class classe = CambioPwd.class;
    private static IVideo vi;
 
    public  static void main(final String[] args) {
        RigaComando rc=new RigaComando(args,false,classe,"Utilizzo : "+classe.getCanonicalName()+" USERNAME PASSWORD DIRETTORIO NEWPWD=NEWPASSWORD <DEBUG> <\"PROXY=PROXYHOST:PROXYPORT\">");          
        vi = rc.video;   
        vi.setVisible(true);
        Connettore co = new Connettore(classe,rc,vi);
        vi.settalabel("Autenticazione");
        vi.avanza(50);
        co.autenticanew();
        if(co.fatal && !(co.forzapwd)) { System.exit(-1); }
        vi.settalabel("Cambio Password");
        vi.avanza(25);
        co.changepassword();
        if(co.fatal) { System.exit(-1); }  
        vi.avanza(25);
        vi.settalabel("Logout");
        co.logoutat();
        co.spegni();
        if(co.forzapwd) {
            vi.videolog("Password forzata.\nEseguo controllo aggiuntivo !");
            // The check has to log in with the new password, so it is copied into rc.password
            // before a fresh Connettore is built, because the first one was already closed with
            // spegni.
            rc.password=rc.newpwd;
            co = new Connettore(classe,rc,vi);
            vi.avanza(0,0F);
            vi.settalabel("Autenticazione");
            vi.avanza(50);
            co.autenticanew();
            if(co.fatal) {
                TsException te = new TsException(TsException.eErrori.GENERICO);
                te.smotivo="Errore in fase controllo cambio password forzato.Autenticazione fallita";
                err = new Gerrori(te,classe);
                err.scrivierrore(rc.esito);
                System.exit(-1);
            }
            vi.avanza(25);
            vi.settalabel("Logout");
            co.logoutat();
            co.spegni();
        }
        err = new Gerrori();
        err.seterrore("00|Operazione Completata"); 
        err.scrivierrore(rc.esito);                
        System.exit(0);
    } 
}
